/*
 * Tests, under Robolectric, how WebViewPluginClient routes links and reports failed loads to
 * Unity. Each test starts from a fresh activity and view, and start attaches the client to that
 * view. The view's title is whatever the test puts in the title field.
 */
package jp.obririx.kyoshin.webview;

import static jp.obririx.kyoshin.UnityScripts.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import jp.obririx.kyoshin.UnityScripts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginClientTest {
    Activity activity;
    String title;
    WebView view;
    WebViewPluginClient client;

    @Before
    public void start() {
        activity = UnityScripts.startMainActivity();
        // getTitle is overridden to return the title field, so a test chooses what title the
        // client sees when a page finishes, without loading anything.
        view = new WebView(activity) {
            @Override
            public String getTitle() {
                return title;
            }
        };
        client = new WebViewPluginClient("WebView");
        view.setWebViewClient(client);
    }

    @Test
    public void linksAreRouted() throws Exception {
        // Web links give false, so the view loads them itself; the other schemes below give true,
        // because the client handles them.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://example.com/news"));
        assertTrue(client.shouldOverrideUrlLoading(view, "action:openShop"));
        assertEquals("action:openShop", awaitMessage("OnCallAction"));

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@example.com"));
        // getNextStartedActivity takes started intents off in the order they were started, so the
        // mail intent must be read before the market link is routed.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=jp.obririx.kyoshin"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
    }

    @Test
    public void errorsHideTheViewAndReachUnity() throws Exception {
        title = "404 Not Found";
        client.onPageFinished(view, "https://example.com/gone");
        assertEquals(View.GONE, view.getVisibility());
        assertEquals("404 Not Found", awaitMessage("OnLoadError"));

        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.invalid/");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", awaitMessage("OnLoadError"));

        // A page with an ordinary title, started and finished after the errors, brings the view
        // back from GONE to VISIBLE.
        title = "News";
        client.onPageStarted(view, "https://example.com/news", null);
        client.onPageFinished(view, "https://example.com/news");
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
