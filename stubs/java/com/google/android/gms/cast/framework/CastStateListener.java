// Stand-in for Google Cast's com.google.android.gms.cast.framework.CastStateListener (Cast needs Play services on a device).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
