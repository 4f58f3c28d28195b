/*
 * Sends one POST request in the background and exposes its outcome through getters that the caller
 * polls. The caller sets headers and a body, then calls sendRequest and polls getStatus until it
 * leaves 0. A status of 1 means getResponseCode and getResponseData are filled, -1 means a general
 * failure and -2 a timeout, with the exception text in getErrorMessage. sendRequest hands off to
 * the current Unity activity's UI thread, which creates and starts an AsyncTask; the task's worker
 * thread writes the shared fields that the getters read.
 */
package jp.obririx.kyoshin.network;

import android.app.Activity;
import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsClientPlugin {

	final private int defaultTimeoutMS = 3000;
	public boolean allowUntrustedCertificate;

	private String uri;
	private HashMap<String, String> headers;
	private byte[] postData;
	/**
	 * Volatile because the worker thread writes it and the caller's thread reads it. responseCode
	 * and responseData are written before status becomes 1, so a reader that sees 1 here also sees
	 * them.
	 */
	private volatile int status = 0;
	private int responseCode = 0;
	private byte[] responseData;
	private String errorMessage = "";

	/**
	 * Used for both the connect and the read timeout, and read when the task runs, so a change
	 * made before the task starts still applies; it defaults to 3000 ms.
	 */
	public int timeoutMS = defaultTimeoutMS;

	public HttpsClientPlugin(String uristr) {
		uri = uristr;
		headers = new HashMap<String, String>();
		allowUntrustedCertificate = false;
	}

	public void setHeader(String key, String value) {
		headers.put(key, value);
	}

	/**
	 * Must be set before sendRequest: the task writes it unconditionally, and a null body makes
	 * that write throw, which ends in status -1.
	 */
	public void setPostData(byte data[]) {
		postData = data;
	}

	public void sendRequest() {
		// Reset before the task is posted, so polling right after this call sees 0 rather than the
		// previous request's outcome. errorMessage also needs the reset because the task appends
		// to it.
		errorMessage = "";
		status = 0;
		Activity act = UnityPlayer.currentActivity;
		act.runOnUiThread(new Runnable() {
			public void run() {
				HttpsClientInner httpsClientInner = new HttpsClientInner(uri);
				httpsClientInner.execute();
			}
		});
	}

	class HttpsClientInner extends AsyncTask<Void, Void, Void> {
		String uristr;

		public HttpsClientInner(String Uri) {
			uristr = Uri;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			status = 0;
			HttpURLConnection conn = null;

			try {
				URI uri = new URI(uristr);
				// With allowUntrustedCertificate set and an https scheme, the connection gets a
				// trust manager whose checks accept any certificate and a hostname verifier that
				// returns true for every host. Plain http always takes the else branch.
				if (allowUntrustedCertificate && uri.getScheme().equals("https")) {
					TrustManager[] tm = { new X509TrustManager() {
						public X509Certificate[] getAcceptedIssuers() {
							return null;
						}
						public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
						}
						public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
						}
					} };
					SSLContext sslcontext = SSLContext.getInstance("SSL");
			        sslcontext.init(null, tm, null);
			        HostnameVerifier allow_all_hostnames = new  HostnameVerifier() {
			            public boolean verify(String hostname, SSLSession session) {
			                return true;
			            }
			        };
					conn = (HttpsURLConnection)uri.toURL().openConnection();
					// only this connection skips hostname verification
					((HttpsURLConnection)conn).setHostnameVerifier( allow_all_hostnames );
					if (allowUntrustedCertificate) {
						((HttpsURLConnection)conn).setSSLSocketFactory(sslcontext.getSocketFactory());
					}

				} else {
					conn = (HttpURLConnection)uri.toURL().openConnection();
				}
				conn.setConnectTimeout(timeoutMS);
				conn.setReadTimeout(timeoutMS);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// Copies every stored header onto the request; a repeated setHeader with the same
				// key keeps only the last value, because the map replaces it.
				Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<String, String> e = it.next();
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
				conn.connect();
				OutputStream os = conn.getOutputStream();
				os.write(postData);
				os.close();
				// For 4xx or 5xx responses getInputStream throws IOException, so the request ends
				// with status -1 even though responseCode already holds the server's code.
				responseCode = conn.getResponseCode();

				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int b;
				// Copies the body one byte at a time until end of stream, so the full response
				// sits in memory before status is set.
				while ((b = is.read()) != -1) {
					bos.write(b);
				}
				is.close();
				responseData = bos.toByteArray();
				bos.close();
				status = 1;
			} catch (SocketTimeoutException e) {
				// Appended rather than assigned, so the message accumulates on top of whatever
				// sendRequest cleared it to.
				errorMessage += e.toString();
				status = -2;
				return null;
			} catch (Exception e) {
				errorMessage += e.toString();
				status = -1;
				return null;
			} finally {
				// Runs on success and on both failure paths, so every connection that was opened
				// is disconnected.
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

	public int getResponseCode() {
		return this.responseCode;
	}

	public byte[] getResponseData() {
		return this.responseData;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

}
