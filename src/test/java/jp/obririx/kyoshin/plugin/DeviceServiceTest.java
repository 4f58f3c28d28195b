/*
 * Tests DeviceService's advertising ID, network check, device hash and text-input dialog, with a
 * fresh MainActivity for each test. The advertising ID is fetched asynchronously and announced to
 * Unity, so each ID test waits for that message before reading the getters. Whether Play services
 * are installed and whether limit-ad-tracking is on decide what comes back.
 */
package jp.obririx.kyoshin.plugin;

import static jp.obririx.kyoshin.UnityScripts.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.obririx.kyoshin.UnityScripts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {
    Activity activity;
    DeviceService device;

    @Before
    public void start() {
        activity = UnityScripts.startMainActivity();
        device = new DeviceService();
    }

    @Test
    public void advertisingIdFromPlayServices() throws Exception {
        UnityScripts.installPlayServices();
        device.registerAdvertisingId("Device", "OnAdId");
        String id = awaitMessage("OnAdId");
        assertFalse(id.isEmpty());
        assertEquals(id, device.getAdvertisingId());
        assertFalse(device.isLimitAdTrackingEnabled());
    }

    @Test
    public void limitedTrackingGivesNoId() throws Exception {
        UnityScripts.installPlayServices();
        // With limit-ad-tracking on, the ID is the empty string while the flag reads true.
        AdvertisingIdClient.setLimitAdTracking(activity, true);
        device.registerAdvertisingId("Device", "OnAdId");
        assertEquals("", awaitMessage("OnAdId"));
        assertEquals("", device.getAdvertisingId());
        assertTrue(device.isLimitAdTrackingEnabled());
    }

    @Test
    public void noIdWithoutPlayServices() throws Exception {
        // Without Play services the message is empty but getAdvertisingId stays null, unlike the
        // limited case where it is the empty string, and tracking is reported as limited.
        device.registerAdvertisingId("Device", "OnAdId");
        assertEquals("", awaitMessage("OnAdId"));
        assertNull(device.getAdvertisingId());
        assertTrue(device.isLimitAdTrackingEnabled());
    }

    @Test
    public void networkAvailableOnlyWhenConnected() {
        // Robolectric's default active network counts as connected.
        assertTrue(device.isNetworkAvailable());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // A network that is present but DISCONNECTED counts as unavailable, and so does having no
        // active network at all.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(device.isNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(device.isNetworkAvailable());
    }

    @Test
    public void deviceUuidIsStableForOneGuid() {
        String uuid = device.getDeviceUUID("guid-1");
        // 64 characters is a SHA-256 digest in hex: 32 bytes at two characters each.
        assertEquals(64, uuid.length());
        // A second DeviceService gives the same value for the same guid, so the result depends on
        // the device and guid, not on the instance.
        assertEquals(uuid, new DeviceService().getDeviceUUID("guid-1"));
        assertNotEquals(uuid, new DeviceService().getDeviceUUID("guid-2"));
    }

    @Test
    public void inputKeyboardSendsTextOnDone() throws Exception {
        device.onShowInputKeyboard("Device", "OnText", "Player");
        // The dialog is shown through the main looper, so it exists only after idling.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(activity.getResources().getIdentifier("edittext", "id", activity.getPackageName()));
        // The third argument of onShowInputKeyboard becomes the initial text.
        assertEquals("Player", edit.getText().toString());
        edit.setText("Player One");
        // Done sends the edited text, not the initial one, and the dialog closes.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Player One", awaitMessage("OnText"));
        assertFalse(dialog.isShowing());
    }
}
