/*
 * Holds string keys: one intent extra name, and the field names of JSON objects that describe an
 * item by its URLs, file names, size, hash, version, server, title, track, subtitle and login
 * values.
 */
package kr.co.belrator.lib.grid;

public class Constants {

    public static abstract class IntentData {
        public static final String ParamContent = "content";
    }

    public static abstract class Json {
        public static final String MobileUrl = "mobile_url";
        public static final String IsForceUpdate = "isupdate";
        public static final String LocalFilename = "localfilename";
        public static final String NotGrid = "not_grid";
        public static final String Filesize = "filesize";
        public static final String Version = "version";
        public static final String Hash = "hash";
        public static final String Site = "site";
        public static final String SubtitlePath = "subtitle";
        public static final String Tracklocalfilename = "tracklocalfilename";
        public static final String Index = "index";
        public static final String Server = "server";
        /**
         * The key "serverfilename" is also read from a download row's decoded json in
         * WebShellTest, where it holds the origin URL's path without its query.
         */
        public static final String ServerFilename = "serverfilename";
        public static final String User_name = "user_name";
        public static final String User_pwd = "user_pwd";
        public static final String User_params= "user_params";
        public static final String Title = "title";
        public static final String TrackURI = "track";
        public static final String StreamingUrl = "streaming_url";
    }
}
