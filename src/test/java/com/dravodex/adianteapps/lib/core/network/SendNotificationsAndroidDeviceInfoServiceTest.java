/*
 * Drives SendNotificationsAndroidDeviceInfoService end to end under Robolectric against an
 * AppServer. start() is expected to queue an intent for the service, which the test then creates
 * and runs itself. The service reports to a ResultReceiver: 1 once the server has recorded the
 * device registration, and 0 after the server is stopped.
 */
package com.dravodex.adianteapps.lib.core.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SendNotificationsAndroidDeviceInfoServiceTest {

	/**
	 * Result codes in arrival order, appended on the main looper by the receiver.
	 */
	private final List<Integer> results = new ArrayList<Integer>();

	private void register() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// counted first: starting the service idles the main looper, which may already deliver the result
		int expected = results.size() + 1;
		// The receiver's Handler runs on the main looper, so results arrive only while the loop
		// below idles that looper.
		SendNotificationsAndroidDeviceInfoService.start("sender-9", 1, new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				results.add(resultCode);
			}
		});
		// Robolectric records the started intent instead of running the service, so the service is
		// built and given that intent by hand.
		Intent intent = shadowOf(application).getNextStartedService();
		assertEquals(SendNotificationsAndroidDeviceInfoService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(SendNotificationsAndroidDeviceInfoService.class, intent).create().startCommand(0, 1);
		// Waits up to 10 s, idling the main looper every 20 ms, until one more result than before
		// has arrived.
		long end = System.currentTimeMillis() + 10000;
		while (results.size() < expected) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void postsDeviceFactsAndAnswersOneOnSuccessZeroOnFailure() throws Exception {
		Configuration.setContext(RuntimeEnvironment.getApplication());
		AppServer server = AppServer.start(0, new File("stubs/server/data"));
		Configuration.setConfigurationString("server_url", server.getUrl());
		register();
		assertEquals(Arrays.asList(1), results);
		// The registration is form-encoded in this field order; language and country come from
		// Configuration, so the expectation holds in any locale.
		assertEquals(Arrays.asList("device_id=" + Configuration.getDeviceId() + "&client_platform=ANDROID&language="
				+ Configuration.getLanguage() + "&country=" + Configuration.getCountry() + "&app_code=1&sender_id=sender-9"),
				server.getRegistrations());

		// With the server stopped, the same call must still answer, now with 0.
		server.stop();
		register();
		assertEquals(Arrays.asList(1, 0), results);
	}
}
