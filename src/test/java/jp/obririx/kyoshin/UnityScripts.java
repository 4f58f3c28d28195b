package jp.obririx.kyoshin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Unity's part in tests: starts the player activity and waits for what the plug-ins send to Unity. */
public final class UnityScripts {
    public static MainActivity startMainActivity() {
        // Clears messages left by an earlier test, so an await cannot match a stale one.
        UnityPlayer.sentMessages.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The device gets Google Play services, signed unless it is to be a copy that is not authentic. */
    public static void installPlayServices() {
        installPlayServices(true);
    }

    public static void installPlayServices(boolean signed) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // A null signature list makes Play services count as not authentic; PushNotificationTest
        // expects a toast in that case.
        gms.signatures = signed ? new Signature[] {new Signature(new byte[] {1})} : null;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /** Waits up to 5 s, running the main looper, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms give a limit of about 5 s.
        for (int i = 0; i < 100; i++) {
            // Posted work, such as Unity messages sent from the main thread, only runs when the
            // looper idles.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for a message sent to Unity's method, takes it off the list and returns its text. */
    public static String awaitMessage(String method) throws InterruptedException {
        String[] text = new String[1];
        waitFor(() -> {
            for (String[] sent : UnityPlayer.sentMessages) {
                // The matched message is removed, so a later await on the same method needs a new
                // message.
                if (method.equals(sent[1]) && UnityPlayer.sentMessages.remove(sent)) {
                    text[0] = sent[2];
                    return true;
                }
            }
            return false;
        });
        return text[0];
    }

    public static boolean noMessage() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // Waits 200 ms for any message; true means none arrived.
        return UnityPlayer.sentMessages.poll(200, TimeUnit.MILLISECONDS) == null;
    }
}
