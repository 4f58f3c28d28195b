/*
 * Receives launches that carry a data URI and records the URI's scheme as a key set to 1 in the
 * package-named shared preferences. After a 10 ms delay it starts MainActivity and finishes
 * itself. The handoff goes through a static Handler and the static mThisActivity, which is cleared
 * after use.
 */
package jp.obririx.kyoshin.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.obririx.kyoshin.MainActivity;

public class IntentReceiveActivity extends Activity {
	static Activity mThisActivity = null;
	static Handler mMoveActivityHandler = new Handler()
	{
        public void handleMessage(Message msg)
		{
			// A message that arrives after the handoff has run finds null here and does nothing.
			if(mThisActivity == null) return;
            Intent i = new Intent(mThisActivity.getApplication(), MainActivity.class);
            mThisActivity.startActivity(i);
            mThisActivity.finish();
            mThisActivity = null;
        }
	};
	
	public IntentReceiveActivity()
	{
		android.util.Log.e("Unity Native", "IntentReceiveActivity");
	}
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
    	
		Context context = getApplicationContext();
		SharedPreferences preference = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		Uri uri = this.getIntent().getData();
		editor.putInt(uri.getScheme(), 1);
		// commit writes synchronously, so the scheme flag is stored before MainActivity is
		// started.
		editor.commit();
		
		mThisActivity = this;
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
    }
	
	@Override
	public void onBackPressed() {
	  // Back presses are ignored, so the activity cannot be closed before the handoff runs.
	  return;
	}
}
