/*
 * Derives an identifier for one device and one guid as the lowercase hex SHA-256 of ANDROID_ID
 * with guid appended.
 */
package jp.obririx.kyoshin.plugin;

import android.app.Activity;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 端末ID（ANDROID_ID）と guid から作る端末固有のハッシュ */
public class GetDeviceHash {
    public static String get(Activity activity, String guid) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // The two strings are joined with no separator, so only the joined text matters; the
            // 32-byte digest becomes 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((androidId + guid).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, e.g. byte 0x0a gives "0a" and byte -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
