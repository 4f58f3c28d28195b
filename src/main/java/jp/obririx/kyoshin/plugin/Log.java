/*
 * Forwards plug-in error messages to android.util.Log.e under the given tag.
 */
package jp.obririx.kyoshin.plugin;

/** プラグインのログ（android.util.Log に出力） */
public class Log {
    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
