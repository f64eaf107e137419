/*
 * start builds the intent and calls startService through Configuration's context, so Configuration
 * must have a context first. onHandleIntent runs on the IntentService worker thread, not the main
 * thread, so the blocking post below is allowed there.
 */
package com.dravodex.adianteapps.lib.core.network;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.network.proxy.WebClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers this device for the app's notifications: posts the device's facts to the server's
 * /devices and answers the receiver with 1 on success, 0 on failure.
 */
public class SendNotificationsAndroidDeviceInfoService extends IntentService {

	public SendNotificationsAndroidDeviceInfoService() {
		super("SendNotificationsAndroidDeviceInfoService");
	}

	public static void start(String senderId, int appCode, ResultReceiver resultReceiver) {
		Intent intent = new Intent(Configuration.getContext(), SendNotificationsAndroidDeviceInfoService.class);
		intent.putExtra("sender_id", senderId);
		intent.putExtra("app_code", appCode);
		intent.putExtra("result_receiver", resultReceiver);
		Configuration.getContext().startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver resultReceiver = intent.getParcelableExtra("result_receiver");
		// Stays 0 unless the post returns without throwing.
		int resultCode = 0;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("device_id", Configuration.getDeviceId()));
			params.add(new BasicNameValuePair("client_platform", Configuration.getClientPlatform()));
			params.add(new BasicNameValuePair("language", Configuration.getLanguage()));
			params.add(new BasicNameValuePair("country", Configuration.getCountry()));
			// The app code becomes "0" when the intent has no app_code extra.
			params.add(new BasicNameValuePair("app_code", Integer.toString(intent.getIntExtra("app_code", 0))));
			params.add(new BasicNameValuePair("sender_id", intent.getStringExtra("sender_id")));

			// A configured server_url wins; otherwise the R.string.server_url resource is used.
			String serverUrl = Configuration.getConfigurationString("server_url", Configuration.getString(R.string.server_url));
			// Only success matters, not the answer body. WebClient has already read the body into
			// memory, so close only ends that in-memory copy.
			WebClient.getInstance().post(serverUrl + "/devices", params).close();
			resultCode = 1;
		} catch (Throwable e) {
			Log.e("AdianteApps", "Could not register the device for notifications", e);
		}

		// The receiver is optional; without one the outcome shows only in the log.
		if (resultReceiver != null) {
			resultReceiver.send(resultCode, null);
		}
	}
}
