/*
 * Handles a GCM intent on the IntentService worker thread after a wakeful broadcast receiver hands
 * it over. For a regular message with a non-empty bundle, it shows a notification when a "message"
 * extra is present. It then passes the whole bundle to PushNotification.RecvNotification.
 * Send-error and deleted types are only logged, and only in debug builds. Finally it calls
 * completeWakefulIntent, releasing the receiver's wake lock for this intent.
 */
package jp.obririx.kyoshin.plugin;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class GCMIntentService extends IntentService {
    public GCMIntentService() {
        // スレッド名書き換えるだけ
        super("IntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // 起動時インテントから情報を受け取り分析しましょう
        Context context = this;
	    // Uses the Unity activity's application context when one exists, and otherwise the service
	    // itself, so messages arriving without a running activity are still handled.
	    Activity activity = UnityPlayer.currentActivity;
	    if (activity != null) context = activity.getApplicationContext();

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) { // Bundleは空ではないかい？
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // エラー発生
                if(BuildConfig.DEBUG) Log.e("LOG", "messageType(error): " + messageType + ",body:" + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // 削除された？
                if(BuildConfig.DEBUG) Log.e("LOG", "messageType(deleted): " + messageType + ",body:" + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                if(BuildConfig.DEBUG) Log.e("LOG", "messageType(message): " + messageType + ",body:" + extras.toString());

                //値が存在する場合のみ表示
                if (extras.containsKey("message")) {
                    // The current time in milliseconds, cut to an int, so successive notifications
                    // usually get different IDs and don't replace one another.
                    int notificationId = (int) System.currentTimeMillis();

                    String ticker = null;
                    String title = null;

                    // Ticker and title stay null when the payload lacks them, and are passed on as
                    // null.
                    if(extras.containsKey("ticker")){ ticker = extras.getString("ticker"); }
                    if(extras.containsKey("title")){ title = extras.getString("title"); }

                    String message = extras.getString("message");
                    PushNotification.ShowNotification(this, notificationId, ticker, title, message);
                }
                // Called for every regular message, including ones without a "message" extra, so
                // Unity-side handling doesn't depend on a notification being shown.
                PushNotification.RecvNotification(extras);
            }
        }
        
        // ウェイクロックを解放する
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
