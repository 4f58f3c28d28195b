/*
 * Tests PushNotification's bridge calls, device token registration and notifications. Registration
 * depends on Play services: installed and signed gives a token, missing shows an error dialog,
 * unsigned shows a toast, and both failures answer result false. Pushes go out as an ordered
 * broadcast, the receiver's service start is captured, and GCMIntentService is then run by hand so
 * its notification and its message to Unity can be checked.
 */
package jp.obririx.kyoshin.plugin;

import static jp.obririx.kyoshin.UnityScripts.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import jp.obririx.kyoshin.MainActivity;
import jp.obririx.kyoshin.UnityScripts;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    Activity activity;
    PushNotification push;
    ShadowNotificationManager notifications;

    @Before
    public void start() {
        activity = UnityScripts.startMainActivity();
        push = new PushNotification();
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @Test
    public void bridgeChecksReachUnity() throws Exception {
        // funcB returns its argument with "Back " in front and sends nothing to Unity.
        assertEquals("Back hello", push.funcB("hello"));
        push.funcC("Bridge", "hi");
        // funcC sends its text to a method named onCallBack on the given object.
        assertEquals("hi", awaitMessage("onCallBack"));
        push.CallbackTest("Bridge", "OnTest", "param");
        assertEquals("param", awaitMessage("OnTest"));
    }

    @Test
    public void registerDeviceTokenWithPlayServices() throws Exception {
        UnityScripts.installPlayServices();
        push.registerDeviceToken("Push", "OnToken", "{\"productId\":\"123456789\"}");
        JSONObject answer = new JSONObject(awaitMessage("OnToken"));
        assertTrue(answer.getBoolean("result"));
        assertEquals(answer.getString("deviceToken"), push.getDeviceToken());

        // Without productId in the JSON, registration answers result false even with Play services
        // present.
        new PushNotification().registerDeviceToken("Push", "OnToken", "{}");
        assertEquals("{\"result\":false}", awaitMessage("OnToken"));
    }

    @Test
    public void registerDeviceTokenWithoutPlayServicesShowsTheErrorDialog() throws Exception {
        push.registerDeviceToken("Push", "OnToken", "{\"productId\":\"123456789\"}");
        assertEquals("{\"result\":false}", awaitMessage("OnToken"));
        // The error dialog appears on the main looper after the answer has been sent.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void registerDeviceTokenWithPlayServicesThatAreNotAuthenticShowsAToast() throws Exception {
        // false installs Play services with no signatures.
        UnityScripts.installPlayServices(false);
        push.registerDeviceToken("Push", "OnToken", "{\"productId\":\"123456789\"}");
        assertEquals("{\"result\":false}", awaitMessage("OnToken"));
        ShadowLooper.idleMainLooper();
        assertEquals("This device is not supported.", ShadowToast.getTextOfLatestToast());
    }

    void deliverPush(Intent push) {
        Application app = RuntimeEnvironment.getApplication();
        // The action and a category equal to the package name reach GCMBroadcastReceiver; the null
        // permission asks nothing of receivers.
        app.sendOrderedBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()), null);
        // Idling runs the receiver, which only records the service start; the service does not run
        // on its own.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly on a created service with the captured intent, which
        // carries the push extras.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void pushShowsANotificationAndReachesTheReceiver() throws Exception {
        push.SetNotificationReceiver("Push", "OnNotification");
        // The id extra is a string and comes back as the string "7" in the JSON sent to Unity.
        deliverPush(new Intent().putExtra("title", "Event").putExtra("message", "Raid now").putExtra("id", "7"));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Event", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Raid now", shown.extras.getString(Notification.EXTRA_TEXT));
        // The receiver gets the push extras as one JSON object, message and id included.
        JSONObject extras = new JSONObject(awaitMessage("OnNotification"));
        assertEquals("Raid now", extras.getString("message"));
        assertEquals("7", extras.getString("id"));
    }

    @Test
    public void deletedMessagesPushDoesNothing() throws Exception {
        push.SetNotificationReceiver("Push", "OnNotification");
        // message_type deleted_messages shows no notification and sends nothing to Unity, even
        // though a message extra is present.
        deliverPush(new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "Raid now"));
        assertEquals(0, notifications.size());
        // noMessage waits up to 200 ms for any message to Unity and is true only if none came.
        assertTrue(UnityScripts.noMessage());
    }

    @Test
    public void sendNotificationOpensMainActivity() throws Exception {
        push.sendNotification("{\"notificationId\":7,\"title\":\"Stamina\",\"msg\":\"Stamina is full\"}");
        Notification shown = notifications.getNotification(7);
        assertEquals("Stamina", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        push.sendNotification("{\"notificationId\":8,\"msg\":\"Stamina is full\"}");
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // With no title the notification falls back to the application's label.
        assertEquals(appName, notifications.getNotification(8).extras.getString(Notification.EXTRA_TITLE));
    }
}
