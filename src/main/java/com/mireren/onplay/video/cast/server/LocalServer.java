/*
 * Keeps one shared CorHttpd instance in a static field and turns local file paths into URLs served
 * from it. startLocalServer creates the instance. The getLocalFileServer variants make sure it is
 * running and rooted at the wanted folder, retrying up to three times. getLocalUrl builds URLs
 * only while the server runs, and closeLocalServer stops it. The URL methods return an empty
 * string when no running server exists.
 */
package com.mireren.onplay.video.cast.server;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.mireren.onplay.video.cast.corhttpd.CorHttpd;

public class LocalServer {
    /**
     * Shared by all the static methods; null until startLocalServer runs, and replaced whenever
     * the current one is not running.
     */
    private static CorHttpd corHttpd;

    public static void startLocalServer(final Activity activity) {
        // A running server is reused, so repeated calls never create a second instance.
        if(null == corHttpd || !corHttpd.getServerStatus()) {
            corHttpd = new CorHttpd(activity);
        }
    }

    public static void closeLocalServer() {
        if (null != corHttpd &&  corHttpd.getServerStatus()) {
            corHttpd.stopServer();
            corHttpd.finish();
        }
    }

    public static String getLocalUrl(String filePath) {
        if(null != corHttpd &&  corHttpd.getServerStatus()) {
            return corHttpd.getURL()+"/" + filePath;
        }
        // An empty string, not null, means there is no running server, so callers must check for
        // it.
        return "";
    }

    public static String getLocalUrl(String filePath, String fileName) {
        if(null != corHttpd &&  corHttpd.getServerStatus()) {
            if (filePath.startsWith("/storage/")) {
                // For "/storage/emulated/0/Movies/" the split gives ["", "emulated/0/Movies/"], so
                // the URL becomes base + "/emulated/0/Movies/" + fileName. fileName is appended
                // directly, so filePath must end with a slash.
                String pathParts[] = filePath.split("/storage/");
                return corHttpd.getURL() + "/" + pathParts[1] + fileName;
            } else {
                return corHttpd.getURL() + "/" + fileName;
            }
        }
        return "";
    }

    public static String getLocalPath() {
        if(null != corHttpd) {
            return corHttpd.getLocalPath();
        }
        return "";
    }

    public static String getLocalFileServer(Context context, String path, String fileName) {
        // Each pass either returns a URL or tries to restart the server at path. After three
        // passes with no URL, the user sees a toast and gets an empty string.
        int errCnt = 0;

        while (errCnt < 3) {
            if(null != corHttpd &&  corHttpd.getServerStatus()) {
                String url = corHttpd.getURL();
                String localpath = corHttpd.getLocalPath();
                if (localpath == path) {
                    if (url != null && url != "" && localpath != null && localpath != "") {
                        return url + "/" + fileName;
                    }
                } else {
                    corHttpd.startServer(path);
                }
            } else if(null != corHttpd && !corHttpd.getServerStatus()) {
                corHttpd.startServer(path);
            }
            errCnt++;
        }

        Toast.makeText(context , fileName + "\n해당 파일 연결에 실패하였습니다. 앱 종료 후에 다시 시도해주세요.",Toast.LENGTH_LONG).show();
        return "";
    }

    public static String getLocalFileServer(Activity activity, String path, String fileName) {
        int errCnt = 0;

        while (errCnt < 3) {
            if(null != corHttpd &&  corHttpd.getServerStatus()) {
                String url = corHttpd.getURL();
                String localpath = corHttpd.getLocalPath();
                Log.d("corHttpd", "url : "+url);
                Log.d("corHttpd", "localpath : "+localpath);
                // Only the file's own folder is served, not the whole shared storage.
                if (localpath != path && ! localpath.equals(path)) {
                    // Restarting with the new root lets the next pass build the URL, since
                    // fileName is resolved relative to that folder.
                    corHttpd.startServer(path);
                } else {
                    if (url != null && url != "" && localpath != null && localpath != "") {
                        return url + "/" + fileName;
                    }
                }
            } else {
                // Creates the instance if it is missing or stopped, then starts it rooted at path;
                // the next pass reads its URL.
                startLocalServer(activity);
                if(!corHttpd.getServerStatus()) {
                    corHttpd.startServer(path);
                }
            }
            errCnt++;
        }

        Toast.makeText(activity.getApplicationContext() , fileName + "\n해당 파일 연결에 실패하였습니다. 앱 종료 후에 다시 시도해주세요.",Toast.LENGTH_LONG).show();
        return "";
    }

    public static String getLocalFileServer(Activity activity, String path) {
        int errCnt = 0;

        while (errCnt < 3) {
            if(null != corHttpd &&  corHttpd.getServerStatus()) {
                String url = corHttpd.getURL();
                String localpath = corHttpd.getLocalPath();
                Log.d("VideoPlayerActivity", "localpath : "+localpath);
                // Returns at once without checking the served root. It joins url and path with no
                // separator, so path must begin with a slash.
                return url + path;
            } else {
                startLocalServer(activity);
                if(!corHttpd.getServerStatus()) {
                    boolean status = corHttpd.startServer(path);
                    Log.d("VideoPlayerActivity", "서버시작 : "+status);
                }
            }
            errCnt++;
        }

        Toast.makeText(activity.getApplicationContext() , path + "\n해당 파일 연결에 실패하였습니다. 앱 종료 후에 다시 시도해주세요.",Toast.LENGTH_LONG).show();
        return "";
    }
}
