/*
 * Holds the description of one remote media file (server, login, hash, size, caption and local
 * cache name) together with its live transfer state in mGridState. Values arrive either as plain
 * JSON through setJson or as base64-wrapped, optionally key-decrypted data through
 * setParseEncodeJson. They leave as a JSON string from makeGridJson or makeGridJsonToStreaming, or
 * as a login-bearing URI from getServerURI. Status replies go through parseStartDown and
 * parseDownInfo, which write into the shared mGridState. The local filename is always resolved
 * under the app cache directory, so it must be set before any JSON is built.
 */
package kr.co.belrator.lib.grid;

import android.content.Context;

import app.stream.grid.MultiValueMap;
import app.stream.grid.GridState;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GridFileInfo implements Serializable {
    private static final String TAG = "GridFileInfo";

    private long FileSize;
    private String FileIndex;
    private String FileHash;
    private String ServerIP;
    private String ServerFilename;
    private String Title;
    private String CaptionURL;
    private String CaptionFilename;
    private String LocalFilename;
    private String UserID;
    private String UserPassword;
    private String UserParams;
    /**
     * Starts as an empty string rather than null, so getSite and toString give "" before any
     * setter runs.
     */
    private String Site = "";
    private String MobileURL;

    /**
     * Boxed, so it stays null until setForceUpdate or setParseEncodeJson assigns it.
     */
    private Boolean IsForceUpdate;
    private int Version;

    /**
     * Captured once at construction; every local path is built and checked against this directory.
     */
    private final File mCacheDir;


    /**
     * Public and shared: parseStartDown and parseDownInfo overwrite its fields in place, and
     * callers read them directly.
     */
    public GridState mGridState = new GridState();


    private long PlayStartTime;


    public GridFileInfo(Context context){
        mCacheDir = context.getCacheDir();
    }

    public String getCaptionFilename() {
        return CaptionFilename;
    }

    public String getCaptionURL() {
        return CaptionURL;
    }

    public String getFileHash() {
        return FileHash;
    }

    public String getFileIndex() {
        return FileIndex;
    }

    public long getFileSize() {
        return FileSize;
    }

    public Boolean getForceUpdate() {
        return IsForceUpdate;
    }

    public String getLocalFilename() {
        // The name is joined to the cache directory as given, so relative parts such as ".." are
        // only resolved by the canonical check below.
        String path = mCacheDir + File.separator + LocalFilename;
        // For example, a LocalFilename of "../x" resolves to a sibling of the cache directory and
        // throws. An empty name resolves to the cache directory itself, which lacks the trailing
        // separator the check needs, so it throws too.
        if (!isInsideCacheDir(new File(path))) {
            throw new IllegalArgumentException("local filename outside cache dir");
        }
        return path;
    }

    private boolean isInsideCacheDir(File file) {
        try {
            // The trailing separator keeps a sibling directory whose name only begins with the
            // cache directory's name from passing the prefix test. If canonicalisation fails, the
            // file is treated as outside.
            String base = mCacheDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public String getMobileURL() {
        return MobileURL;
    }

    public long getPlayStartTime() {
        return PlayStartTime;
    }

    public String getServerFilename() {
        return ServerFilename;
    }

    public String getServerIP() {
        return ServerIP;
    }

    public String getServerURI() {
        String uri = String.format("http://%s:%s@%s/%s?%s", UserID, UserPassword, ServerIP, ServerFilename, UserParams);

        // the password is masked in the log
        LogUtils.i(TAG, "server uri", String.format("http://%s:***@%s/%s?%s", UserID, ServerIP, ServerFilename, UserParams));

        return uri;
    }

    public String getSite() {
        return Site;
    }

    public String getTitle() {
        return Title;
    }

    public String getUserID() {
        return UserID;
    }

    public String getUserParams() {
        return UserParams;
    }

    public String getUserPassword() {
        return UserPassword;
    }

    public int getVersion() {
        return Version;
    }


    /**
     * Builds the key set that setJson reads back, minus the title and plus the resolved local
     * path.
     */
    public String makeGridJson(){
        String ret = "";

        JSONObject jObj = new JSONObject();
        try {
            jObj.put(Constants.Json.Site, getSite());
            jObj.put(Constants.Json.Hash, getFileHash());
            jObj.put(Constants.Json.Index, getFileIndex());
            jObj.put(Constants.Json.Filesize, getFileSize());

            jObj.put(Constants.Json.Server, getServerIP());
            jObj.put(Constants.Json.ServerFilename, getServerFilename());

            // getLocalFilename may throw IllegalArgumentException. The catch below then swallows
            // it, so the user and track keys that follow are left out of the returned string.
            jObj.put(Constants.Json.LocalFilename, getLocalFilename());

            jObj.put(Constants.Json.User_name, getUserID());
            jObj.put(Constants.Json.User_pwd, getUserPassword());
            jObj.put(Constants.Json.User_params, getUserParams());

            jObj.put(Constants.Json.TrackURI, getCaptionURL());
            jObj.put(Constants.Json.Tracklocalfilename, getCaptionFilename());



        } catch (Exception e) {
            e.printStackTrace();
        }

        ret = jObj.toString();


        return ret;
    }

    /**
     * Writes the same keys in the same order as makeGridJson, so both return the same text for the
     * same object.
     */
    public String makeGridJsonToStreaming(){
        String ret = "";

        JSONObject jObj = new JSONObject();
        try {
            jObj.put(Constants.Json.Site, getSite());
            jObj.put(Constants.Json.Hash, getFileHash());
            jObj.put(Constants.Json.Index, getFileIndex());
            jObj.put(Constants.Json.Filesize, getFileSize());

            jObj.put(Constants.Json.Server, getServerIP());
            jObj.put(Constants.Json.ServerFilename, getServerFilename());

            jObj.put(Constants.Json.LocalFilename, getLocalFilename());

            jObj.put(Constants.Json.User_name, getUserID());
            jObj.put(Constants.Json.User_pwd, getUserPassword());
            jObj.put(Constants.Json.User_params, getUserParams());

            jObj.put(Constants.Json.TrackURI, getCaptionURL());
            jObj.put(Constants.Json.Tracklocalfilename, getCaptionFilename());



        } catch (Exception e) {
            e.printStackTrace();
        }

        ret = jObj.toString();


        return ret;
    }


    /**
     * Every key is mandatory. A missing or mistyped key throws JSONException, which is only
     * printed, so the fields assigned before it keep their new values and the later ones keep
     * their old ones.
     */
    public void parseDownInfo(String jsonString){
        try {

            JSONObject job = new JSONObject(jsonString);


            mGridState.status = job.getInt("state");
            // known states need no extra handling here
            switch (mGridState.status){
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    break;
            }

            // read but not kept
            job.getLong("current_file_size");
            mGridState.speed = job.getInt("speed");
            // read but not kept
            job.getInt("remain_time");

            mGridState.serverCount = job.getInt("server_count");
            mGridState.serverSpeed = job.getInt("server_speed");
            mGridState.serverReceiveSize = job.getLong("server_receive_size");

            mGridState.peerCount = job.getInt("peer_count");
            mGridState.peerSpeed = job.getInt("peer_speed");
            mGridState.peerReceiveSize = job.getLong("peer_receive_size");

            // The playback position and the received position are stored as the start and end of a
            // range.
            mGridState.rangeStart = job.getLong("current_play_position");
            mGridState.rangeEnd = job.getLong("current_rev_position");

            mGridState.hasHash = job.getBoolean("gethash");
            mGridState.hasPeers = job.getBoolean("getpeers");
            mGridState.hasCrc = job.getBoolean("getcrc");

            mGridState.plCount = job.getInt("getplcount");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The result is the server's "err" code, -100 for an empty string (mGridState is then left
     * untouched), or -99 when the text is not valid JSON or lacks "err". A null argument throws
     * before any parsing.
     */
    public int parseStartDown(String jsonString){
        if(jsonString.isEmpty()){
            return -100;
        }

        try {
            JSONObject job = new JSONObject(jsonString);

            mGridState.startCode = job.getInt("err");
            // known error codes need no extra handling here
            switch (mGridState.startCode){
                case -6:
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                case 0:
                    break;
            }

            // The video URL and the subtitle path are overwritten only when present, so a reply
            // without them leaves the values from an earlier call in place.
            if(job.has("url")){
                mGridState.videoUrl = job.getString("url");
            }

            if(job.has(Constants.Json.SubtitlePath)){
                mGridState.subtitleUrl = job.getString(Constants.Json.SubtitlePath);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // When parsing fails after "err" was read, this replaces that already-stored code.
            mGridState.startCode = -99;
        }


        return mGridState.startCode;
    }


    public void setCaptionFilename(String captionFilename) {
        CaptionFilename = captionFilename;
    }

    public void setCaptionURL(String captionURL) {
        CaptionURL = captionURL;
    }

    public void setFileHash(String fileHash) {
        FileHash = fileHash;
    }

    public void setFileIndex(String fileIndex) {
        FileIndex = fileIndex;
    }

    public void setFileSize(long fileSize) {
        FileSize = fileSize;
    }

    public void setForceUpdate(Boolean forceUpdate) {
        IsForceUpdate = forceUpdate;
    }

    /**
     * All eleven keys, including the title, must be present as strings, with the size as a long.
     * On the first missing key it returns false, but the setters already called keep their values.
     * The local filename, mobile URL, version and force flag are not touched here.
     */
    public boolean setJson(String json){
        // the json holds the password, so it is not logged
        LogUtils.i(TAG, "setJson");
        try {
            JSONObject job = new JSONObject(json);

            setSite(job.getString(Constants.Json.Site));
            setFileIndex(job.getString(Constants.Json.Index));

            setServerIP(job.getString(Constants.Json.Server));
            setServerFilename(job.getString(Constants.Json.ServerFilename));
            setFileHash(job.getString(Constants.Json.Hash));
            setFileSize(job.getLong(Constants.Json.Filesize));

            setUserID(job.getString(Constants.Json.User_name));
            setUserPassword(job.getString(Constants.Json.User_pwd));
            setUserParams(job.getString(Constants.Json.User_params));

            setCaptionURL(job.getString(Constants.Json.TrackURI));
            setCaptionFilename(job.getString(Constants.Json.Tracklocalfilename));

            setTitle(job.getString(Constants.Json.Title));

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setLocalFilename(String localFilename) {
        LocalFilename = localFilename;
    }

    public void setMobileURL(String mobileURL) {
        MobileURL = mobileURL;
    }

    public void setPlayStartTime(long playStartTime) {
        PlayStartTime = playStartTime;
    }

    public void setServerFilename(String serverFilename) {
        ServerFilename = serverFilename;
    }

    public void setServerIP(String serverIP) {
        ServerIP = serverIP;
    }

    public void setSite(String site) {
        Site = site;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public void setUserParams(String userParams) {
        UserParams = userParams;
    }

    public void setUserPassword(String userPassword) {
        UserPassword = userPassword;
    }

    public void setVersion(int version) {
        Version = version;
    }

    @Override
    public String toString() {
        // For example, site "s1", server "host", hash "abc" and size 1024 give "s1, host,
        // abc_1024".
        return String.format("%s, %s, %s_%d", getSite(), getServerIP(), getFileHash(), getFileSize());
    }



    /**
     * Runs in three steps: base64-decode the argument, parse the text into a MultiValueMap, then
     * take its "data" entry as the payload. It returns true whenever it returns normally; failures
     * come back as the declared exceptions or as unchecked ones from the number parsing.
     */
    public boolean setParseEncodeJson(String encodeJson, String roomKey) throws UnsupportedEncodingException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String sJson = null;
        MultiValueMap jobj = null;
        MultiValueMap data = null;
        sJson = PlayerUtils.base64Decode(encodeJson);
        LogUtils.i("setParseEncodeJson");


        jobj = PlayerUtils.jsonToBoxUsingJackson(sJson);

        data = (MultiValueMap) jobj.get("data");
        LogUtils.i("setParseEncodeJson");

        // decrypt the payload with the given key
        if (!roomKey.isEmpty()) {
            // An empty key skips this step, so the payload is read as it came in the "data" entry.
            data = PlayerUtils.cloneBoxForAes256Key(data, roomKey);
        }

        // the decrypted payload holds the password, so it is not logged
        LogUtils.i(TAG, "setParseEncodeJson");

        // Each missing key falls back to an empty string, or to "0" for size and version, so none
        // of the stored strings is null after this method.
        String site = data.containsKey(Constants.Json.Site) ? data.get(Constants.Json.Site).toString() : "";
        String index = data.containsKey(Constants.Json.Index) ? data.get(Constants.Json.Index).toString() : "";
        String server = data.containsKey(Constants.Json.Server) ? data.get(Constants.Json.Server).toString() : "";
        String serverfilename = data.containsKey(Constants.Json.ServerFilename) ? data.get(Constants.Json.ServerFilename).toString() : "";
        String hash = data.containsKey(Constants.Json.Hash) ? data.get(Constants.Json.Hash).toString() : "";
        // The value is later passed to Long.parseLong, so a non-numeric size throws
        // NumberFormatException, and that happens only after the setters before it have run.
        String filesize = data.containsKey(Constants.Json.Filesize) ? data.get(Constants.Json.Filesize).toString() : "0";
        String user_name = data.containsKey(Constants.Json.User_name) ? data.get(Constants.Json.User_name).toString() : "";
        String user_pwd = data.containsKey(Constants.Json.User_pwd) ? data.get(Constants.Json.User_pwd).toString() : "";
        String user_params = data.containsKey(Constants.Json.User_params) ? data.get(Constants.Json.User_params).toString() : "";
        String track = data.containsKey(Constants.Json.TrackURI) ? data.get(Constants.Json.TrackURI).toString() : "";
        String tracklocalfilename = data.containsKey(Constants.Json.Tracklocalfilename) ? data.get(Constants.Json.Tracklocalfilename).toString() : "";

        String title = data.containsKey(Constants.Json.Title) ? data.get(Constants.Json.Title).toString() : "";
        String localfilename = data.containsKey(Constants.Json.LocalFilename) ? data.get(Constants.Json.LocalFilename).toString() : "";

        String mobileURL = data.containsKey(Constants.Json.MobileUrl) ? data.get(Constants.Json.MobileUrl).toString() : "";



        String version = data.containsKey(Constants.Json.Version) ? data.get(Constants.Json.Version).toString() : "0";
        // Boolean.parseBoolean is true only for the text "true" in any case, so a missing key or
        // any other value gives false.
        boolean forceupdate = Boolean.parseBoolean(data.containsKey(Constants.Json.IsForceUpdate) ? data.get(Constants.Json.IsForceUpdate).toString() : "");




        setSite(site);
        setFileIndex(index);
        setServerIP(server);
        setServerFilename(serverfilename);
        setFileHash(hash);
        // The earlier setters have already replaced their fields by the time this parse can fail.
        setFileSize(Long.parseLong(filesize));
        setUserID(user_name);
        setUserPassword(user_pwd);
        setUserParams(user_params);
        setCaptionURL(track);
        setCaptionFilename(tracklocalfilename);

        setTitle(title);
        // Unlike setJson, this path sets the local filename, which makes the object ready for
        // getLocalFilename and the JSON builders.
        setLocalFilename(localfilename);

        setMobileURL(mobileURL);
        setVersion(Integer.parseInt(version));
        setForceUpdate(forceupdate);


        // MobileURL is never null here, because a missing key was turned into "".
        if(!MobileURL.isEmpty())
        {
            MobileURL = MobileURL.replaceFirst("//", "http://");

            LogUtils.i("setParseEncodeJson MobileURL=", MobileURL);
        }



        return true;
    }






}
