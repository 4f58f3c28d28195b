/*
 * Answers device queries for Unity: advertising ID, ad-tracking limit, connectivity and a cached
 * device hash, and shows a text-entry dialog. Advertising ID lookups first check that Google Play
 * services is available. The result is cached in mAdvertisingId, where "" stands for limited
 * tracking and null for a lookup that did not succeed, so a later call tries again.
 * registerAdvertisingId does the lookup on a new thread and delivers the result through
 * UnitySendMessage, while getAdvertisingId does the same lookup on the calling thread.
 * onShowInputKeyboard builds a dialog on the UI thread and sends the typed text back when the IME
 * Done action fires.
 */
package jp.obririx.kyoshin.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class DeviceService {

	/**
	 * Null until a lookup succeeds, "" when the user limits ad tracking, otherwise the ID itself;
	 * both advertising ID methods share this cache.
	 */
	String mAdvertisingId;
	/**
	 * Holds the first device hash computed, so later calls skip the computation.
	 */
	String mDeviceUDID;
	
	public DeviceService()
	{
		Log.e("Unity Native", "DeviceService");
	}
	
	public void registerAdvertisingId(final String gameObjName, final String methodName) {
		// The lookup blocks on Play services, so it runs on its own thread, and the answer goes
		// back to Unity as a message instead of a return value.
		new Thread(new Runnable() {
			public void run() {
				// Skips the lookup once an ID or "" is cached; it still sends the message, so
				// every call gets a reply.
				if (mAdvertisingId == null){
					try {
					    Context context = UnityPlayer.currentActivity.getApplicationContext();
		                int result = GooglePlayServicesUtil
		                	.isGooglePlayServicesAvailable(context);
		                if (result == ConnectionResult.SUCCESS) {
		                	Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
	                		boolean limitTracking = info.isLimitAdTrackingEnabled();
		                    // With limited tracking the ID is dropped and "" is cached, so later
		                    // calls also return "" without asking Play services again.
		                    if (limitTracking) {
		                    	mAdvertisingId = "";
		                    } else {
		                    	mAdvertisingId = info.getId();
		                    }
		                } else {
		                	// Play services is unavailable: only logs, leaving mAdvertisingId null
		                	// so the next call retries.
		                	if(GooglePlayServicesUtil.isUserRecoverableError(result))
		                	{
		                		Log.e("Unity Native", "GooglePlayServices.isUserRecoverableError");
		                	}
		                	else
		                	{
		                		Log.e("Unity Native", "GooglePlayServices.isNotRecoverableError");
		                	}
		                }
		            } catch (IOException e) {
		            	e.printStackTrace();
		            } catch (IllegalStateException e) {
		            	e.printStackTrace();
		            } catch(GooglePlayServicesRepairableException e)
		            {
		            	e.printStackTrace();
		            } catch(GooglePlayServicesNotAvailableException e)
		            {
		            	e.printStackTrace();
		            } catch(NoClassDefFoundError e)
		            {
		            	e.printStackTrace();
		            }
				}
				Log.e("Unity Native", "registerAdvertisingId : " + methodName + " : " + mAdvertisingId);
				// Null is sent as "", so Unity receives the same empty string for limited tracking
				// and for a failed lookup.
				UnityPlayer.UnitySendMessage(gameObjName, methodName, (mAdvertisingId==null)?"":mAdvertisingId);
			}
		}).start();
	}
	
	/**
	 * Same lookup and cache as registerAdvertisingId, but it blocks the calling thread and returns
	 * null when the lookup fails.
	 */
	public String getAdvertisingId()
	{
		if (mAdvertisingId == null){
			try {
			    Context context = UnityPlayer.currentActivity.getApplicationContext();
                int result = GooglePlayServicesUtil
                	.isGooglePlayServicesAvailable(context);
                if (result == ConnectionResult.SUCCESS) {
                	Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            		boolean limitTracking = info.isLimitAdTrackingEnabled();
                    if (limitTracking) {
                    	mAdvertisingId = "";
                    } else {
                        mAdvertisingId = info.getId();
                    }
                } else {
                	if(GooglePlayServicesUtil.isUserRecoverableError(result))
                	{
                		Log.e("Unity Native", "GooglePlayServices.isUserRecoverableError");
                	}
                	else
                	{
                		Log.e("Unity Native", "GooglePlayServices.isNotRecoverableError");
                	}
                }
            } catch (IOException e) {
            	e.printStackTrace();
            } catch (IllegalStateException e) {
            	e.printStackTrace();
            } catch(GooglePlayServicesRepairableException e)
            {
            	e.printStackTrace();
            } catch(GooglePlayServicesNotAvailableException e)
            {
            	e.printStackTrace();
            } catch(NoClassDefFoundError e)
            {
            	e.printStackTrace();
            }
		}
		return mAdvertisingId;
	}

	/**
	 * Asks Play services on each call without touching the cache.
	 */
	public boolean isLimitAdTrackingEnabled() {
		try {
		    Context context = UnityPlayer.currentActivity.getApplicationContext();
            int result = GooglePlayServicesUtil
            	.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
            	Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        		boolean limitTracking = info.isLimitAdTrackingEnabled();
                if (limitTracking) {
                	return true;
                } else {
                    return false;
                }
            } else {
            	if(GooglePlayServicesUtil.isUserRecoverableError(result))
            	{
            		Log.e("Unity Native", "GooglePlayServices.isUserRecoverableError");
            	}
            	else
            	{
            		Log.e("Unity Native", "GooglePlayServices.isNotRecoverableError");
            	}
            }
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (IllegalStateException e) {
        	e.printStackTrace();
        } catch(GooglePlayServicesRepairableException e)
        {
        	e.printStackTrace();
        } catch(GooglePlayServicesNotAvailableException e)
        {
        	e.printStackTrace();
        } catch(NoClassDefFoundError e)
        {
        	e.printStackTrace();
        }
        // Reached whenever the answer can't be obtained (services unavailable or an exception), so
        // failure reads as tracking limited.
        return true;
	}
	
	public boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // unavailable.
        return (ni != null) && ni.isConnected();
	}

	public String getDeviceUUID(String guid)
	{
		// Only the first call's guid is used, with null passed on as ""; later calls return the
		// cached hash whatever guid they pass.
		if(mDeviceUDID == null) mDeviceUDID = GetDeviceHash.get(UnityPlayer.currentActivity, (guid == null) ? "" : guid );
		return mDeviceUDID;
	}

	public void onShowInputKeyboard(final String gameObjName, final String methodName, final String defaultText) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The layout "mydialog" and the view "edittext" are looked up by name at run time.
				// getIdentifier returns 0 when a name is missing from the app's resources.
				int dlgId = activity.getResources().getIdentifier("mydialog", "layout", activity.getPackageName());
				final Dialog dialog = new Dialog(activity);
				dialog.setContentView(dlgId);

				// The text field is wired up and the keyboard requested only once the dialog is
				// showing, when its views can be found and focused.
				dialog.setOnShowListener(
					new DialogInterface.OnShowListener() {
						public void onShow(DialogInterface arg0) {
							int editTextId = activity.getResources().getIdentifier("edittext", "id", activity.getPackageName());

							// キーボードの表示
							final InputMethodManager inputMethodManager =
								(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

							EditText editText = (EditText)dialog.findViewById(editTextId);
							editText.setText(defaultText);

							// テキスト監視
							editText.addTextChangedListener(new TextWatcher() {
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) { }

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

								@Override
								public void afterTextChanged(Editable s) { }
							});

							// IMEアクション時のリスナーを設定
							editText.setOnEditorActionListener(new OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									// Only the Done action sends the text and closes the dialog.
									// Returning false for other actions leaves them to default
									// handling, and a dialog closed any other way sends nothing.
									if(actionId == EditorInfo.IME_ACTION_DONE) {
										// キーボードを隠す
										inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
										Log.e("Unity Native", "IME_ACTION_DONE : " + v.getText());
										UnityPlayer.UnitySendMessage(gameObjName, methodName, v.getText().toString());
										dialog.dismiss();
										return true;
									}
									return false;
								}
							});

							// キーボードを表示
							inputMethodManager.showSoftInput(editText, 0);
						}
					});
				dialog.show();
			}
		});
	}

}
