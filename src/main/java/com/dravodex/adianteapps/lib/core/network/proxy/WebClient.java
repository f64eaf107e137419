/*
 * One shared instance sends GET and POST requests through HttpURLConnection. get adds the
 * form-encoded params to the URL, and post sends them as the body. Both go through request, which
 * checks the status, copies the whole answer into memory and disconnects before returning. Callers
 * get a ByteArrayInputStream that no longer depends on the connection.
 */
package com.dravodex.adianteapps.lib.core.network.proxy;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Plain HTTP client. Every answer is read whole before it is returned, so any I/O failure or an
 * answer other than 2xx reaches the caller as a WebClientException.
 */
public class WebClient {

	/**
	 * Created when the class loads; the class has no instance fields, so all callers share one
	 * instance with no state.
	 */
	private static WebClient _instance = new WebClient();

	public static WebClient getInstance() {
		return _instance;
	}

	private WebClient() {
	}

	/**
	 * The params, when given, are added to the query string.
	 */
	public InputStream get(String url, List<NameValuePair> params) throws WebClientException {
		if (params != null && params.size() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
		}
		return request("GET", url, null);
	}

	/**
	 * The params are sent as a form-encoded body.
	 */
	public InputStream post(String url, List<NameValuePair> params) throws WebClientException {
		// Null params give an empty body, not a null one, so output is still enabled and the form
		// Content-Type is still sent.
		return request("POST", url, params == null ? "" : URLEncodedUtils.format(params, "UTF-8"));
	}

	private InputStream request(String method, String url, String body) throws WebClientException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			// 15 seconds to connect and 30 seconds per read; a timeout surfaces as an IOException
			// and is wrapped below.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = connection.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}

			int status = connection.getResponseCode();
			// Any status outside 200–299 fails; for example, 201 passes and 404 throws.
			if (status < 200 || status > 299) {
				// WebClientException is not an IOException, so it skips the catch below and is not
				// logged; the finally block still disconnects.
				throw new WebClientException("HTTP " + status + " from " + url);
			}

			InputStream is = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int count;
			while ((count = is.read(data)) != -1) {
				bos.write(data, 0, count);
			}
			is.close();
			// The whole answer is copied into memory, so the stream returned stays readable after
			// the finally block disconnects.
			return new ByteArrayInputStream(bos.toByteArray());
		} catch (IOException e) {
			Log.e("AdianteApps", "WebClient: " + method + " " + url + " failed", e);
			throw new WebClientException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static class WebClientException extends Exception {
		private static final long serialVersionUID = 4305137658232468541L;

		public WebClientException(String message) {
			super(message);
		}

		public WebClientException(Throwable cause) {
			super(cause);
		}
	}
}
