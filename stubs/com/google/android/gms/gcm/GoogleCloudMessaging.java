// Stand-in for Google Cloud Messaging (a messaging service, not rebuilt here): a registration
// token is made at random for this app and sender and kept; message types come from the intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new object in this stub, so register's lock covers only that object; Play
     * services' getInstance gives one shared instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String sender = String.join(",", senderIds);
        SharedPreferences tokens = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
        if (!tokens.contains(sender)) {
            tokens.edit().putString(sender, UUID.randomUUID().toString().replace("-", "")).commit();
        }
        return tokens.getString(sender, null);
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
    }
}
