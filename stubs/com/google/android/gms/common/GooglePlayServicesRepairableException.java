// Stand-in for Google Play services (a device service, not rebuilt here); the stand-ins never
// throw it, but callers catch it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    /**
     * Takes only a message, unlike the real exception, which also carries a status code and an
     * intent.
     */
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
