package jp.obririx.kyoshin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import jp.obririx.kyoshin.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiveActivityTest {
    @Test
    public void linkSetsTheFlagAndOpensMainActivity() {
        Activity link = Robolectric.buildActivity(IntentReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("jp.obririx.kyoshin://open"))).setup().get();
        assertEquals(1, link.getSharedPreferences(link.getPackageName(), Context.MODE_PRIVATE).getInt("jp.obririx.kyoshin", 0));

        // MainActivity is started only after the main looper advances; 10 ms covers the delay
        // here.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
        assertTrue(link.isFinishing());
    }
}
