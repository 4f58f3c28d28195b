// Stand-in for Google Play services (a device service, not rebuilt here): available when the
// device has the Play services package installed and signed; an unsigned copy is not authentic.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            PackageInfo gms = context.getPackageManager()
                    .getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, PackageManager.GET_SIGNATURES);
            return (gms.signatures == null || gms.signatures.length == 0)
                    ? ConnectionResult.SERVICE_INVALID : ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * In this stub, requestCode is ignored and the dialog's OK button only closes it; Play
     * services' dialog starts the activity that resolves the error, for a result with that code.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (!isUserRecoverableError(errorCode)) {
            return null;
        }
        String problem = (errorCode == ConnectionResult.SERVICE_MISSING) ? "is missing"
                : (errorCode == ConnectionResult.SERVICE_DISABLED) ? "is disabled" : "needs an update";
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services " + problem + " on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
