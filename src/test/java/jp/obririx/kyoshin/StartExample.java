/*
 * Drives each plug-in once in a game's order inside a single Robolectric test, printing values
 * through unityReads instead of asserting them. The steps share one MainActivity, one
 * PushNotification and the Application, and later steps rely on earlier ones: the local server
 * must be up for steps 3 and 4 and is stopped after them, Play services are installed before the
 * device and push steps, and each asynchronous call is followed by a wait on a status or on a
 * message to Unity.
 */
package jp.obririx.kyoshin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.vending.billing.util.IabHelper;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetSocketAddress;

import jp.obririx.kyoshin.network.HttpsClientPlugin;
import jp.obririx.kyoshin.network.SslValidation;
import jp.obririx.kyoshin.plugin.DeviceService;
import jp.obririx.kyoshin.plugin.GCMIntentService;
import jp.obririx.kyoshin.plugin.IntentReceiveActivity;
import jp.obririx.kyoshin.plugin.PurchaseService;
import jp.obririx.kyoshin.plugin.PushNotification;
import jp.obririx.kyoshin.webview.WebViewPluginClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example, kept out of the default test run: Unity's part and no more, under
 * Robolectric. It starts MainActivity, calls each plug-in job once as a Unity script would (a JDK
 * HttpServer on 127.0.0.1 stands in for the game's server), delivers one link and one push as the
 * device would, and prints what Unity receives.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Only prints; this method checks nothing, so a wrong value shows only in the output.
     */
    static void unityReads(String what, Object value) {
        System.out.println("Unity reads " + what + ": " + value);
    }

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, which the url below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"ok\":true}".getBytes();
            boolean post = "POST".equals(exchange.getRequestMethod());
            // Only POST gets 200 with the JSON body; any other method gets 405 with length -1,
            // which sends no body, and NetworkPluginsTest shows SslValidation counts a 405 as
            // reachable.
            exchange.sendResponseHeaders(post ? 200 : 405, post ? body.length : -1);
            if (post) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // The device has Google Play services.
        Application app = RuntimeEnvironment.getApplication();
        // Installed before the player starts so the advertising-ID and push-token steps find Play
        // services; DeviceServiceTest and PushNotificationTest show that without them the ID is
        // empty and the token answer is false.
        UnityScripts.installPlayServices();

        // 1: Android starts the player.
        MainActivity activity = UnityScripts.startMainActivity();
        unityReads("currentActivity", UnityPlayer.currentActivity);

        // 2: bridge checks.
        PushNotification push = new PushNotification();
        // funcC and CallbackTest send messages to Unity that this run never collects, so they stay
        // in UnityPlayer.sentMessages.
        push.funcA("hello");
        unityReads("funcB", push.funcB("hello"));
        push.funcC("Bridge", "hello");
        push.CallbackTest("Bridge", "OnTest", "param");

        // 3: a POST to the game's server.
        HttpsClientPlugin client = new HttpsClientPlugin(url + "api");
        client.setHeader("Content-Type", "application/json");
        client.setPostData("{\"hello\":1}".getBytes());
        client.sendRequest();
        // The request completes asynchronously; status 0 means pending, and waitFor runs the main
        // looper up to 100 times at 50 ms until it changes.
        UnityScripts.waitFor(() -> client.getStatus() != 0);
        unityReads("HttpsClientPlugin", client.getStatus() + " " + client.getResponseCode() + " "
                + new String(client.getResponseData()));

        // 4: is the server reachable?
        SslValidation validation = new SslValidation(url);
        // The status leaves 0 when the probe ends, and getResult then holds the verdict:
        // NetworkPluginsTest shows 1 for a reachable server, 0 for an error code or refused
        // connection, -1 for an untrusted certificate.
        validation.httpsTest();
        UnityScripts.waitFor(() -> validation.getStatus() != 0);
        unityReads("SslValidation", validation.getStatus() + " " + validation.getResult());
        // Stopped right after the two network steps since nothing later talks to it; delay 0
        // closes it at once.
        server.stop(0);

        // 5 to 8: the device.
        DeviceService device = new DeviceService();
        device.registerAdvertisingId("Device", "OnAdvertisingId");
        // The advertising ID arrives asynchronously, so the getters are read only after
        // OnAdvertisingId has been sent to Unity.
        UnityScripts.awaitMessage("OnAdvertisingId");
        unityReads("getAdvertisingId", device.getAdvertisingId());
        unityReads("isLimitAdTrackingEnabled", device.isLimitAdTrackingEnabled());
        unityReads("isNetworkAvailable", device.isNetworkAvailable());
        // Needs no wait; DeviceServiceTest shows a 64-character value that stays the same for one
        // guid.
        unityReads("getDeviceUUID", device.getDeviceUUID("guid-1"));
        device.onShowInputKeyboard("Device", "OnInputText", "name");
        // Running the main looper lets the keyboard dialog appear before its EditText is looked up
        // by the resource id named edittext.
        ShadowLooper.idleMainLooper();
        EditText edit = ShadowDialog.getLatestDialog().findViewById(
                activity.getResources().getIdentifier("edittext", "id", activity.getPackageName()));
        edit.setText("Player One");
        // Done sends the edited text to OnInputText and closes the dialog, as DeviceServiceTest
        // checks; the message is not awaited here.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // 9 to 13: in-app purchases; the store answers unpaid.
        IabHelper.addStoreProduct("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"\u00a5120\","
                + "\"title\":\"100 gems\",\"description\":\"A bag of gems\","
                + "\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\"}");
        // PurchaseServiceTest shows 1200000000 micros reported as priceInt 1200, so this product's
        // 120000000 micros comes out as 120.
        PurchaseService purchase = new PurchaseService();
        // Setup needs a publicKey in the JSON; with {} it answers result false and the service
        // stays disabled, as PurchaseServiceTest checks.
        purchase.startSetup("Shop", "OnSetup", "{\"publicKey\":\"MIIBIjAN\"}");
        unityReads("isEnableService", purchase.isEnableService());
        unityReads("isAvailableService", purchase.isAvailableService());
        purchase.requestProducts("Shop", "OnProducts", "{\"products\":[\"gem_100\"]}");
        unityReads("getProducts", purchase.getProducts());
        purchase.launchPurchase("Shop", "OnPurchase", "{\"productId\":\"gem_100\",\"nonce\":\"n-1\"}");
        // The purchase screen was started for a result; receiveResult answers it with RESULT_OK
        // through MainActivity.onActivityResult to the billing helper, and with the store unpaid
        // the purchase answers false and the inventory stays empty.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        purchase.queryInventory("Shop", "OnInventory");
        unityReads("getInventory", purchase.getInventory());
        // A token the store never issued is refused with result false, so nothing is consumed.
        purchase.consumeProduct("Shop", "OnConsume", "{\"token\":\"unknown\"}");

        // 14 to 16: push notifications.
        push.registerDeviceToken("Push", "OnDeviceToken", "{\"productId\":\"123456789\"}");
        UnityScripts.awaitMessage("OnDeviceToken");
        unityReads("getDeviceToken", push.getDeviceToken());
        push.SetNotificationReceiver("Push", "OnNotification");
        // An ordered broadcast with this action and category reaches GCMBroadcastReceiver; the
        // null permission asks nothing of receivers.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("jp.obririx.kyoshin")
                .putExtra("title", "Event").putExtra("message", "The raid starts now"), null);
        // Idling runs the receiver, which under Robolectric only records the service start, so the
        // service is built and run by hand below.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand makes the IntentService handle the captured intent, which carries the title
        // and message extras.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().startCommand(0, 1);
        UnityScripts.awaitMessage("OnNotification");
        // PushNotificationTest shows this posts notification 7 whose tap opens MainActivity; the
        // count printed below is of all notifications posted so far.
        push.sendNotification("{\"notificationId\":7,\"title\":\"Stamina\",\"msg\":\"Stamina is full\"}");
        unityReads("notifications", shadowOf(activity.getSystemService(android.app.NotificationManager.class))
                .size());

        // 17: a link opens the app.
        Robolectric.buildActivity(IntentReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("jp.obririx.kyoshin://open"))).setup();
        // The link activity opens MainActivity only once the main looper advances, so it is moved
        // on by 10 ms as IntentReceiveActivityTest does.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The flag is an int under the key jp.obririx.kyoshin in preferences named after the
        // package; IntentReceiveActivityTest shows a link sets it to 1, and 0 is the default read
        // here.
        unityReads("link flag", app.getSharedPreferences(app.getPackageName(), 0).getInt("jp.obririx.kyoshin", 0));

        // 18: a WebView's links.
        WebView webView = new WebView(activity);
        WebViewPluginClient webClient = new WebViewPluginClient("WebView");
        webView.setWebViewClient(webClient);
        // Called directly rather than through a page load, to show how the client treats an
        // action: link.
        webClient.shouldOverrideUrlLoading(webView, "action:openShop");
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, matching the name-not-resolved description.
        webClient.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://example.invalid/");
    }
}
