/*
 * Checks whether an endpoint answers over a connection whose certificate and hostname checks pass,
 * using one bodiless request (HEAD unless testMethod is changed). httpsTest resets the state and
 * starts an AsyncTask from the Unity UI thread. The caller then polls getStatus until it leaves 0.
 * Status 1 means an accepted response code, and -1 means anything else. getResult then gives 1 for
 * an accepted code, -1 for a handshake or hostname-verification failure, and 0 for other failures.
 */
package jp.obririx.kyoshin.network;

import android.app.Activity;
import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

import javax.net.ssl.SSLHandshakeException;

public class SslValidation {

	final private int defaultTimeoutMS = 3000;
	final private String defaultTestMethod = "HEAD";
	private String uri;
	private int result = 0;
	private volatile int status = 0;
	private String errorMessage = "";

	public int timeoutMS = defaultTimeoutMS;
	public String testMethod = defaultTestMethod;

	public SslValidation(String uristr) {
		uri = uristr;
	}

	public void httpsTest() {
		errorMessage = "";
		status = 0;
		Activity act = UnityPlayer.currentActivity;
		act.runOnUiThread(new Runnable() {
			public void run() {
				HttpsTestInner httpsTestInner = new HttpsTestInner(uri);
				httpsTestInner.execute();
			}
		});
	}

	class HttpsTestInner extends AsyncTask<Void, Void, Void> {
		String uristr;

		public HttpsTestInner(String Uri) {
			uristr = Uri;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			status = 0;
			HttpURLConnection conn = null;

			try {
				URI uri = new URI(uristr);
				conn = (HttpURLConnection)uri.toURL().openConnection();
				conn.setConnectTimeout(timeoutMS);
				conn.setReadTimeout(timeoutMS);
				conn.setRequestMethod(testMethod);
				conn.connect();
				int rc = conn.getResponseCode();
				// 400 and 405 count as success because the server still answered over the
				// established connection. For example, a server that rejects HEAD with 405 yields
				// result 1. A 404 or 500 gives result 0 and status -1.
				if (rc == 400 || rc == 405 || rc == 200) {
					result = 1;
					status = 1;
				} else {
					result = 0;
					status = -1;
				}

			} catch (Exception e) {
				errorMessage = e.toString();
				// Hostname mismatches are recognised by matching the exception text, and handshake
				// failures by type; both map to result -1, and every other exception maps to 0.
				if ((e instanceof IOException && e.toString().matches(".*Hostname.*was not verified.*")) ||
					(e instanceof SSLHandshakeException)) {
					result = -1;
				} else {
					result = 0;
				}
				status = -1;
			} finally {
				if(conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}
	}

	public int getStatus() {
		return this.status;
	}

	public int getResult() {
		return this.result;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

}
