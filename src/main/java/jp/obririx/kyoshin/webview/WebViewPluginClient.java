/*
 * Routes WebView navigation and reports load failures to a Unity game object. Web, file and
 * javascript URLs load in the view, action: and scene: URLs go to Unity as OnCallAction, and
 * others open in another app. A per-page error flag keeps onPageFinished from re-showing a view
 * that onReceivedError hid.
 */
package jp.obririx.kyoshin.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class WebViewPluginClient extends WebViewClient {

	/**
	 * May be null, in which case no Unity messages are sent.
	 */
	private String mGameObject;
	
	/**
	 * Set by onReceivedError and cleared at page start and finish.
	 */
	private boolean mReceivedError;
	
	public WebViewPluginClient(String objectName) {
		mGameObject = objectName;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handledByClient = true;
		try {
			if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("javascript:")) {
				handledByClient = false;
			}
			else if (url.startsWith("action:") || url.startsWith("scene:")) {
				// Call the page action within Unity
				if (mGameObject!=null)
					UnityPlayer.UnitySendMessage(mGameObject, "OnCallAction", url);
				
			}
			else {
				// mailto: uses ACTION_SENDTO; any other scheme, such as "tel:123", uses
				// ACTION_VIEW.
				Intent intent = new Intent(
						url.startsWith("mailto:")?Intent.ACTION_SENDTO:Intent.ACTION_VIEW, 
						Uri.parse(url)
				);
				view.getContext().startActivity(intent);
			}
		}
		catch (ActivityNotFoundException ex) {
			// No app handles the scheme, so the WebView tries to load the URL itself.
			handledByClient = false;
		}
		
		return handledByClient;
	}
	
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
    	mReceivedError = false;
    }
    
	@Override
	public void onPageFinished(WebView view, String url) {
		String title = view.getTitle();
		
		if (mReceivedError==false) {
			// A page titled exactly "404 Not Found" is treated as a load error even when
			// onReceivedError did not fire.
			if (title!=null && title.equals("404 Not Found")) {
				view.setVisibility(View.GONE);
				if (mGameObject!=null)
					UnityPlayer.UnitySendMessage(mGameObject, "OnLoadError", title);
			}
			else {
				view.setVisibility(View.VISIBLE);
			}
		}
		mReceivedError = false;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mReceivedError = true;
		view.setVisibility(View.GONE);
		if (mGameObject!=null)
			UnityPlayer.UnitySendMessage(mGameObject, "OnLoadError", description);
	}
	
}
