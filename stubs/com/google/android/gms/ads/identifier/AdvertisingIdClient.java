// Stand-in for Google Play services' advertising ID client (an ad service, not rebuilt here):
// the device's ID is made once at random and kept, beside the user's limit-tracking switch.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    static final String DEVICE_SETTINGS = "com.google.android.gms.ads.identifier";

    /**
     * This stub answers on any thread, unlike Play services, which throws IllegalStateException
     * when this is called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (code != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(code);
        }
        SharedPreferences settings = context.getSharedPreferences(DEVICE_SETTINGS, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            if (!settings.contains("id")) {
                settings.edit().putString("id", UUID.randomUUID().toString()).commit();
            }
        }
        return new Info(settings.getString("id", null), settings.getBoolean("limitAdTracking", false));
    }

    /** The device user's switch; off unless turned on (by a test). */
    public static void setLimitAdTracking(Context context, boolean limit) {
        context.getSharedPreferences(DEVICE_SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("limitAdTracking", limit).commit();
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
