/*
 * Owns at most one WebServer at a time: startServer replaces it, and stopServer and finish drop
 * it. getURL builds the address a receiver would use from the device IP and the server's listening
 * port. localPath records the last path that started successfully and is cleared only by finish.
 */
package com.mireren.onplay.video.cast.corhttpd;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;

import kr.co.belrator.lib.player.PlayerUtils;

/**
 * Runs one WebServer for a local folder, so a cast receiver can fetch a downloaded file over HTTP.
 */
public class CorHttpd {
    private static final String TAG = "CorHttpd";

    private Activity activity;
    private WebServer webServer;
    private String localPath = "";

    public CorHttpd(Activity activity) {
        this.activity = activity;
    }

    /**
     * Serves path on a free port, replacing a server already running.
     */
    public boolean startServer(String path) {
        stopServer();
        try {
            webServer = new WebServer(0, new AndroidFile(path));
            localPath = path;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "startServer : " + e.getMessage());
            // On failure no server is held, so getServerStatus returns false and getURL returns an
            // empty string, while localPath keeps its earlier value.
            webServer = null;
            return false;
        }
    }

    public void stopServer() {
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }
    }

    public boolean getServerStatus() {
        // A server object can outlive its listener, so isAlive is checked as well as null.
        return webServer != null && webServer.isAlive();
    }

    /**
     * The address of this device on Wi-Fi, or 127.0.0.1 without one.
     */
    public String getURL() {
        if (webServer == null) return "";
        String ip = PlayerUtils.getIpAddr(activity);
        if (ip.equals("0.0.0.0")) ip = "127.0.0.1";
        return "http://" + ip + ":" + webServer.getListeningPort();
    }

    public String getLocalPath() {
        return localPath;
    }

    public void finish() {
        stopServer();
        localPath = "";
        activity = null;
    }
}
