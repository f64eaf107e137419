/*
 * Tests ActivityLauncherHelper under Robolectric from a plain Activity. It opens modules from
 * applinks against a local AppServer and declines to launch a module of unknown type. It hands
 * external urls to other apps, or shows a toast when none can open them. It also builds the
 * intents for routes, dialing, email and sharing. Started intents are read back one at a time
 * through the application's shadow.
 */
package com.dravodex.adianteapps.lib.core.helper;

import static com.dravodex.adianteapps.lib.core.activity.LaunchAppActivityTest.find;
import static com.dravodex.adianteapps.lib.core.activity.LaunchAppActivityTest.storeApp;
import static com.dravodex.adianteapps.lib.core.activity.LaunchAppActivityTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.dravodex.adianteapps.lib.remote_web.activity.RemoteWebStartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherHelperTest {

	private Application app;
	private Activity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Configuration.setContext(app);
		// A bare Activity is enough as the launcher, because each test checks only the intents it
		// starts.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * This pops the next started intent, checks it targets a module screen with the expected
	 * "app_module_id" extra, and builds that screen from it.
	 */
	private RemoteWebStartActivity openNextModule(int expectedModuleId) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(RemoteWebStartActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(expectedModuleId, intent.getIntExtra("app_module_id", 0));
		return Robolectric.buildActivity(RemoteWebStartActivity.class, intent).setup().get();
	}

	/**
	 * Calling the WebViewClient directly stands in for a tap on a link. A true result means the
	 * client handled the url itself.
	 */
	private static boolean followLink(Activity module, String url) {
		WebView webView = find(module, WebView.class).get(0);
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	@Test
	public void applinksNavigateBetweenModules() throws Exception {
		AppServer server = AppServer.start(0, new File("stubs/server/data"));
		try {
			Configuration.setConfigurationString("server_url", server.getUrl());
			storeApp(1);
			ActivityLauncherHelper.launchModule(activity, 1, 1, true);
			RemoteWebStartActivity root = openNextModule(1);

			// a link of the root module's page opens module 2, which has a back button
			assertTrue(followLink(root, "applink://navigate_to?module_id=2"));
			RemoteWebStartActivity child = openNextModule(2);
			// "Back" comes before the title "About", showing that a non-root module gets a back
			// button.
			assertTrue(texts(child).contains("|Back|About|"));

			// navigate_back closes module 2 but not the root module
			assertTrue(followLink(root, "applink://navigate_back"));
			assertFalse(root.isFinishing());
			assertTrue(followLink(child, "applink://navigate_back"));
			assertTrue(child.isFinishing());
			// null shows that no navigate_back started a new activity.
			assertNull(shadowOf(app).getNextStartedActivity());
		}
		finally {
			server.stop();
		}
	}

	@Test
	public void unknownModuleTypeOpensNothing() throws Exception {
		File data = Files.createTempDirectory("apps").toFile();
		new File(data, "apps").mkdir();
		// This makes an app 5 whose only module, also its root, has a type no screen handles.
		Files.write(new File(data, "apps/5.json").toPath(), "{\"app_code\":5,\"root_module_id\":1,\"modules\":[{\"id\":1,\"type\":\"no_such_type\"}]}".getBytes());
		AppServer server = AppServer.start(0, data);
		try {
			Configuration.setConfigurationString("server_url", server.getUrl());
			storeApp(5);
			ActivityLauncherHelper.launchModule(activity, 5, 1, true);
			ActivityLauncherHelper.launchExternalOrInternalUrl(activity, 5, 1, "applink://navigate_to?module_id=1");
			// null shows that neither launching the module directly nor through an applink started
			// anything.
			assertNull(shadowOf(app).getNextStartedActivity());
		}
		finally {
			server.stop();
		}
	}

	@Test
	public void externalUrlGoesToAnAppOrToasts() {
		ActivityLauncherHelper.launchExternalOrInternalUrl(activity, 1, 1, "https://example.com/page");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/page", intent.getDataString());

		// With this on, starting an intent that no activity can resolve throws, as on a device.
		// The toast shows the helper handles that case.
		shadowOf(app).checkActivities(true);
		ActivityLauncherHelper.launchExternalOrInternalUrl(activity, 1, 1, "nosuchscheme://x");
		assertEquals("No app can open this", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void handOffsToOtherApps() {
		ActivityLauncherHelper.showRouteOnExternalApp(activity, 40.4, -3.7, 41.3, 2.1);
		// The route url carries the start as saddr and the end as daddr, each as
		// latitude,longitude.
		assertEquals("https://maps.google.com/maps?saddr=40.4,-3.7&daddr=41.3,2.1", shadowOf(app).getNextStartedActivity().getDataString());

		ActivityLauncherHelper.dialPhoneOnExternalApp(activity, "+34600111222");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+34600111222", dial.getDataString());

		ActivityLauncherHelper.sendEmailOnExternalApp(activity, new String[0], "Hi", "Body");
		// With no recipients, no email intent is started.
		assertNull(shadowOf(app).getNextStartedActivity());
		ActivityLauncherHelper.sendEmailOnExternalApp(activity, new String[] {"a@example.com"}, "Hi", "Body");
		Intent email = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(Arrays.asList("a@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));

		ActivityLauncherHelper.shareText(activity, "Look at this");
		// Sharing text goes through a chooser titled "Share using", with the send intent stored as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Look at this", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		ActivityLauncherHelper.shareImage(activity, "file:///sdcard/photo.png");
		Intent image = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", image.getType());
		assertEquals(Uri.parse("file:///sdcard/photo.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
