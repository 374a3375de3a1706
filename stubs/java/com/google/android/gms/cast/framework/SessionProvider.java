// Stand-in for Google Cast's com.google.android.gms.cast.framework.SessionProvider (Cast needs Play services on a device); the app adds none.
package com.google.android.gms.cast.framework;

/**
 * Empty here, unlike Cast's SessionProvider, which declares abstract createSession and
 * isSessionRecoverable.
 */
public abstract class SessionProvider {
}
