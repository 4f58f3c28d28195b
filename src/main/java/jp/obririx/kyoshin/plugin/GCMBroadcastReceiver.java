/*
 * Receives push broadcasts and hands each one, with the receiving intent, to GCMIntentService in
 * this package.
 */
package jp.obririx.kyoshin.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/** GCMの受信：ウェイクロックを取って GCMIntentService に渡す */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // startWakefulService takes a wake lock for the service it starts, so the device stays
        // awake until the push has been handled.
        startWakefulService(context, intent.setComponent(service));
        // RESULT_OK is set as the result of the ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
