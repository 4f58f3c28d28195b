/*
 * Robolectric test that starting MainActivity makes it UnityPlayer.currentActivity, checking the
 * same instance rather than an equal one.
 */
package jp.obririx.kyoshin;

import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAsTheUnityPlayerActivity() {
        MainActivity activity = UnityScripts.startMainActivity();
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
