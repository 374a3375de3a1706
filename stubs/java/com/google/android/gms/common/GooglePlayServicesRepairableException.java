// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException (Play services cannot run on the host).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
