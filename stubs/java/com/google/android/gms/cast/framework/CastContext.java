// Stand-in for Google Cast's com.google.android.gms.cast.framework.CastContext (Cast needs Play services on a device): one per process, with the app's CastOptions, a SessionManager and the cast state.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext sharedInstance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    /**
     * Starts at NOT_CONNECTED and moves only through setCastState; Cast reports
     * NO_DEVICES_AVAILABLE while discovery finds no receiver.
     */
    private int castState = CastState.NOT_CONNECTED;

    private CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    /** Builds the shared instance from the OptionsProvider named in the manifest's meta-data. */
    public static synchronized CastContext getSharedInstance(Context context) {
        // No main-thread check here, unlike Cast, which throws IllegalStateException when called
        // off the main thread.
        if (sharedInstance == null) {
            Context app = context.getApplicationContext();
            String providerName = null;
            try {
                ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                providerName = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (providerName == null) {
                throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER + ".");
            }
            try {
                OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
                sharedInstance = new CastContext(provider.getCastOptions(app));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
        }
        return sharedInstance;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !castStateListeners.contains(listener)) {
            castStateListeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    void setCastState(int newState) {
        if (newState == castState) return;
        castState = newState;
        for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
            listener.onCastStateChanged(newState);
        }
    }
}
