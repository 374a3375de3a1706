// Stand-in for Google Cast's com.google.android.gms.cast.framework.CastSession (Cast needs Play services on a device): connection state and the RemoteMediaClient of one session.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private boolean connecting = true;
    private boolean connected;

    CastSession() {
    }

    void connect() {
        connecting = false;
        connected = true;
    }

    void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** The client of a connected session; null otherwise. */
    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? remoteMediaClient : null;
    }
}
