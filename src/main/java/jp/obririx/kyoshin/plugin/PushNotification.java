/*
 * Connects Unity scripts to device push messaging and local notifications. registerDeviceToken
 * obtains a registration id from Google Cloud Messaging on a background thread and reports it as
 * JSON to a caller-named GameObject. The id is cached in mRegistrationId for later calls and
 * getDeviceToken. Incoming message extras reach Unity through the static RecvNotification, which
 * uses the last constructed instance and the receiver set by SetNotificationReceiver.
 * sendNotification and the static ShowNotification build and post a system notification that
 * reopens MainActivity.
 */
package jp.obririx.kyoshin.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import jp.obririx.kyoshin.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification
{
    /**
     * Set by the constructor; RecvNotification drops messages while it is null.
     */
    static PushNotification mInstance;

    // Receiver
    String mReceiverObjName;
    /**
     * Unlike the purchase plugin's receiver, these are kept after each send, so every received
     * message goes to the same target until it is replaced.
     */
    String mReceiverMethodName;
    // GCM
    String mRegistrationId;
    NotificationManager mNotificationManager;

    public PushNotification()
    {
        Log.e("Unity Native", "PushNotification");
        mInstance = this;
    }

    public void funcA(String message)
    {
        Log.e("Unity Native", message);
    }
    public String funcB(String message)
    {
        Log.e("Unity Native", message);
        // Echo helper, e.g. funcB("hi") returns "Back hi".
        return "Back " + message;
    }
    public void funcC(String objName,String message)
    {
        // Always calls the fixed method "onCallBack" on the named object.
        UnityPlayer.UnitySendMessage(objName, "onCallBack",  message);
    }
    public void CallbackTest(String obj, String method, String param)
    {
        UnityPlayer.UnitySendMessage(obj, method, param);

    }


    // 通知のコールバック先を登録
    public void SetNotificationReceiver(String gameObj, String method)
    {
        // 通知を受け付けるオブジェクト
        mReceiverObjName = gameObj;
        mReceiverMethodName = method;
    }

    ////////////////
    // Notification Message
    public static void RecvNotification(Bundle extras)
    {
        // Messages that arrive before any instance exists are dropped.
        if (mInstance != null)
        {
            JSONObject json = new JSONObject();
            try
            {
                for (String key : extras.keySet())
                {
                    // Each extra is copied under its own key through JSONObject.put, so its JSON
                    // form depends on the value's type.
                    json.put(key, extras.get(key));
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            Log.e("Unity Native", "RecvNotification - " + json.toString());
            // Sends to whatever receiver was last set, so SetNotificationReceiver must be called
            // before messages arrive.
            UnityPlayer.UnitySendMessage(mInstance.mReceiverObjName, mInstance.mReceiverMethodName, json.toString());
        }
    }

    // GCMの登録代行
    public void registerDeviceToken(final String gameObjName, final String methodName, final String payload)
    {
        // AsyncTask keeps the blocking register call off the UI thread; the reply to Unity is also
        // sent from that background thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params)
            {
                boolean result = false;
                String senderId = null;

                // 設定から"productId" について取得
                try
                {
                    JSONObject json = new JSONObject(payload);
                    // The sender id is read from the payload's "productId" key; if it is missing,
                    // the id stays null and the reply reports false.
                    senderId = json.getString("productId");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // Once an id is cached, later calls skip the network and report true with the same
                // id, even if given a different sender id.
                if (mRegistrationId == null)
                {

                    if (senderId != null)
                    {
                        try {
                            // User Activity
                            Activity activity = UnityPlayer.currentActivity;
                            Context context = activity.getApplicationContext();
                            // Google Play Service接続
                            int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                            if (code == ConnectionResult.SUCCESS)
                            {
                                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                                // register blocks on the network; an IOException leaves
                                // mRegistrationId null and result false.
                                mRegistrationId = gcm.register(senderId);
                                result = true;
                            }
                            else
                            {
                                if (GooglePlayServicesUtil.isUserRecoverableError(code))
                                {
                                    // ダイアログ表示
                                    Log.e("Unity Native", "GooglePlayServices.isUserRecoverableError," + Integer.toString(code));

                                    showErrorDialog(code);
                                }
                                else
                                {
                                    Log.e("Unity Native", "GooglePlayServices.isNotRecoverableError," + Integer.toString(code));
                                    // Main Threadで実行
                                    activity.runOnUiThread(new Runnable() {
                                        public void run()
                                        {
                                            Toast.makeText(activity, "This device is not supported.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NoClassDefFoundError e)
                        {
                            // Catching NoClassDefFoundError lets the task still send a false reply
                            // when Play services classes cannot be loaded.
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    result = true;
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("result", result);
                    // org.json removes a key that is put with null, so "deviceToken" is absent
                    // from the reply when no id exists.
                    json.put("deviceToken", mRegistrationId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.e("Unity Native", "registerDeviceToken : " + methodName + " : " + json.toString());
                UnityPlayer.UnitySendMessage(gameObjName, methodName, json.toString());
                return null;
            }
        }.execute();
    }



    int getCurrentVersionCode()
    {
        int code = 0;
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            Context context = activity.getApplicationContext();
            // Only versionCode is read from the result. Returns 0 on any failure.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            code = pi.versionCode;

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Reads the stored version code from the private "setting" preferences; 0 when it was never
     * written or on any error.
     */
    int readPrefVersionCode()
    {
        int code = 0;
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            Context context = activity.getApplicationContext();
            final SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
            code = pref.getInt("versionCode", 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return code;
    }

    void writePrefVersionCode(int code)
    {
        try
        {
            Activity activity = UnityPlayer.currentActivity;
            Context context = activity.getApplicationContext();
            final SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
            // commit writes synchronously, so a following readPrefVersionCode sees the new value.
            pref.edit().putInt("versionCode", code).commit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    void showErrorDialog(final int code)
    {
        // User Activity
        Activity activity = UnityPlayer.currentActivity;


        // Main Threadで実行
        activity.runOnUiThread(new Runnable() {
            public void run()
            {
                // Request code attached to the Play services recovery dialog's activity result.
                final int REQUEST_CODE_RECOVER = 1001;

                try
                {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, activity, REQUEST_CODE_RECOVER);
                    if (dialog != null)
                    {
                        // Cancelling only dismisses the dialog; nothing more goes to Unity, since
                        // registerDeviceToken has already reported false.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                            }
                        });
                        dialog.show();
                    }
                    else
                    {
                        // getErrorDialog gives null when it has no dialog for the code, so a toast
                        // is shown instead.
                        Toast.makeText(activity, "GooglePlayServices.isUserRecoverableError.", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (NoClassDefFoundError e)
                {
                    e.printStackTrace();
                }
            }
        }
        );

    }

    // デバイストークン情報を返す
    public String getDeviceToken()
    {
        // Null until a registration succeeds and not cleared afterwards.
        return mRegistrationId;
    }

    // 通知した情報
    public void sendNotification(String payload)
    {
        // The default id is the clock truncated to int, so each call without "notificationId"
        // posts a separate notification; reusing an id replaces the notification posted under it.
        int notificationId = (int)System.currentTimeMillis();
        String ticker = null;
        String title = null;
        String msg = null;

        try
        {
            JSONObject json = new JSONObject(payload);
            // Every key is optional; invalid JSON leaves all fields at their defaults, and
            // ShowNotification then fills ticker and title from msg and the app name.
            if (json.has("notificationId"))
            {
                notificationId = json.getInt("notificationId");
            }
            if (json.has("ticker"))
            {
                ticker = json.getString("ticker");
            }
            if (json.has("title"))
            {
                title = json.getString("title");
            }
            if (json.has("msg"))
            {
                msg = json.getString("msg");
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        ShowNotification(context, notificationId, ticker, title, msg);
    }


    /**
     * Static so it can post without a PushNotification instance; any exception is swallowed and
     * then nothing is shown.
     */
    public static void ShowNotification(Context context, int notificationId, String ticker, String title, String msg)
    {
        try
        {
            // Fallback title, used only when the application info lookup fails.
            String app_name = "\u5de8\ufa19\u6226\u4e89";
            int iconResId = android.R.drawable.ic_dialog_info;
            int notificationIconResId = 0;
            ApplicationInfo info = null;
            PackageManager pm = context.getPackageManager();
            try
            {
                info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            if (info != null)
            {
                // The application's icon and label replace the defaults when its package info is
                // found.
                iconResId = info.icon;
                app_name = info.loadLabel(pm).toString();
            }

            Intent intent = new Intent(context, MainActivity.class);
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of starting another
            // copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent, updated in place.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // getIdentifier returns 0 when no drawable named "notification_icon" exists, and the
            // small icon then falls back to the app icon.
            notificationIconResId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());

            Bitmap largeIcon = null;
            try
            {
                // A null bitmap only skips the large icon below.
                largeIcon = BitmapFactory.decodeResource(context.getResources(), iconResId);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon((notificationIconResId != 0) ? notificationIconResId : iconResId);
            if (largeIcon != null)
            {
                builder.setLargeIcon(largeIcon);
            }
            builder.setWhen(System.currentTimeMillis());
            // The ticker falls back to msg and the title to the app name; msg has no fallback.
            builder.setTicker((ticker != null) ? ticker : msg);
            builder.setContentTitle((title != null) ? title : app_name);
            builder.setContentText(msg);
            builder.setContentIntent(contentIntent);
            // 音・バイブ・ライト
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

            Notification notification = builder.build();

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notificationId, notification);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


}
