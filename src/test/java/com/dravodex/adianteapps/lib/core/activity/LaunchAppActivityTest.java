/*
 * Tests the app launch screens under Robolectric against a local AppServer that serves files from
 * stubs/server/data. The tests cover a stored app opening its root module at once, an app loaded
 * first, and a standalone app whose load fails and is retried. Update events are recorded through
 * a listener on the shared AppDescriptionStorageManager as "started", "finished" or "error" plus
 * the app code. Tests wait for those strings by idling the main looper. The static helpers at the
 * end also serve the other screens' tests, for setting up apps, waiting and finding or clicking
 * views.
 */
package com.dravodex.adianteapps.lib.core.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.GoogleAnalyticsHelper;
import com.dravodex.adianteapps.lib.core.network.SendNotificationsAndroidDeviceInfoService;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager;
import com.dravodex.adianteapps.lib.remote_web.activity.RemoteWebStartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchAppActivityTest {

	private Application app;
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Configuration.setContext(app);
		// Each test starts its own server, and storing its url as "server_url" points every
		// download at it.
		server = AppServer.start(0, new File("stubs/server/data"));
		Configuration.setConfigurationString("server_url", server.getUrl());
		Configuration.setClientType(Configuration.CLIENT_TYPE_STANDALONE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void storedDescriptionOpensRootModuleAtOnceAndRefreshes() throws Exception {
		// The description is stored before the activity starts, so the screen can skip loading and
		// open the root module during setup.
		storeApp(1);
		List<String> updates = recordUpdates();
		ActivityController<LaunchAppActivity> controller = Robolectric.buildActivity(LaunchAppActivity.class, appIntent(1)).setup();
		assertTrue(controller.get().isFinishing());
		// The first event comes right after setup, which shows the launch already started a
		// refresh even though a description was stored.
		assertEquals("started 1", updates.get(0));

		// standalone: the device is registered and the app's ids are stored
		assertEquals(SendNotificationsAndroidDeviceInfoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("100000000000001", Configuration.getFacebookAppId());
		assertEquals("sample_twitter_key", Configuration.getConfigurationString("twitter_consumer_key", null));
		assertEquals("UA-00000000-1", GoogleAnalyticsHelper.getGoogleAnalyticsAccountId());

		// the root module clears the task, shows its page and title and no back button
		Intent root = shadowOf(app).getNextStartedActivity();
		assertEquals(RemoteWebStartActivity.class.getName(), root.getComponent().getClassName());
		assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		RemoteWebStartActivity module = Robolectric.buildActivity(RemoteWebStartActivity.class, root).setup().get();
		// The root module's page is the server url plus /pages/home.html, taken from the stub app
		// description.
		assertEquals(server.getUrl() + "/pages/home.html", shadowOf(find(module, WebView.class).get(0)).getLastLoadedUrl());
		assertTrue(texts(module).contains("|Home|"));
		assertFalse(texts(module).contains("Back"));

		// The test waits for the refresh to finish before destroying the activity.
		idleUntil(() -> updates.contains("finished 1"));
		controller.destroy();
	}

	@Test
	public void noStoredDescriptionLoadsThenOpensRootModule() throws Exception {
		List<String> updates = recordUpdates();
		ActivityController<LaunchAppActivity> controller = Robolectric.buildActivity(LaunchAppActivity.class, appIntent(1)).setup();
		LaunchAppActivity activity = controller.get();
		// Nothing is stored yet, so right after setup the loading view shows and the error view
		// stays hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.launch_app_container_loading).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.launch_app_container_error).getVisibility());

		idleUntil(() -> updates.contains("finished 1"));
		assertTrue(activity.isFinishing());
		assertEquals(RemoteWebStartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// After "finished 1", the downloaded description can be read back from the storage
		// manager.
		assertNotNull(AppDescriptionStorageManager.getInstance().get(1));
		controller.destroy();
	}

	@Test
	public void standaloneAppFromFailingServerShowsErrorAndRetries() throws Exception {
		// the standalone app code wins over the intent's: app 99 is not on the server
		Configuration.setStandaloneAppCode(99);
		try {
			List<String> updates = recordUpdates();
			ActivityController<StandaloneLaunchAppActivity> controller = Robolectric.buildActivity(StandaloneLaunchAppActivity.class, appIntent(1)).setup();
			StandaloneLaunchAppActivity activity = controller.get();
			// App 99 is absent from the server's data, so the update ends in "error 99".
			idleUntil(() -> updates.contains("error 99"));
			assertEquals(View.GONE, activity.findViewById(R.id.launch_app_container_loading).getVisibility());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.launch_app_container_error).getVisibility());
			assertTrue(texts(activity).contains("The app could not be loaded|Retry"));
			// null means no activity was started, so a failed load opens no module.
			assertNull(shadowOf(app).getNextStartedActivity());

			activity.findViewById(R.id.launch_app_retry_button).performClick();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.launch_app_container_loading).getVisibility());
			assertEquals(View.GONE, activity.findViewById(R.id.launch_app_container_error).getVisibility());
			// The retry click starts a second update. Two errors and two starts for app 99 show it
			// went to the server again and failed the same way.
			idleUntil(() -> Collections.frequency(updates, "error 99") == 2);
			assertEquals(2, Collections.frequency(updates, "started 99"));
			assertFalse(activity.isFinishing());
			controller.destroy();
		}
		finally {
			// The standalone code is set through Configuration, so it is reset here even when an
			// assertion fails. Later tests then see 0.
			Configuration.setStandaloneAppCode(0);
		}
	}

	private Intent appIntent(int appCode) {
		return new Intent(app, LaunchAppActivity.class).putExtra("app_code", appCode);
	}

	// Helpers shared by the screens' tests

	/**
	 * Runs the main looper until done holds; the updates' downloads run on real threads.
	 */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// This allows up to 400 rounds of 25 ms, about 10 seconds, before the final assertion
		// fails.
		for (int i = 0; (i < 400) && !done.getAsBoolean(); i++) {
			// Idling runs the tasks queued on the main looper, so results the download threads
			// post there get handled.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Each call registers another listener on the shared manager, so each list sees only the
	 * events from its own registration on.
	 */
	public static List<String> recordUpdates() {
		final List<String> updates = new ArrayList<String>();
		AppDescriptionStorageManager.getInstance().registerListener(new AppDescriptionStorageManager.AppDescriptionStorageManagerListener() {
			public void onUpdateStarted(int appCode) { updates.add("started " + appCode); }
			public void onUpdateFinished(int appCode) { updates.add("finished " + appCode); }
			public void onUpdateError(int appCode) { updates.add("error " + appCode); }
		});
		return updates;
	}

	/**
	 * Downloads and stores an app's description from the server that "server_url" names.
	 */
	public static void storeApp(int appCode) throws InterruptedException {
		// A fresh list is used, so a "finished" from an earlier update cannot end the wait early.
		List<String> updates = recordUpdates();
		AppDescriptionStorageManager.getInstance().startUpdateApp(appCode);
		idleUntil(() -> updates.contains("finished " + appCode));
	}

	public static <T extends View> List<T> find(Activity activity, Class<T> viewClass) {
		List<T> found = new ArrayList<T>();
		collect(activity.getWindow().getDecorView(), viewClass, found);
		return found;
	}

	/**
	 * Depth-first with the parent before its children, so find returns views in the layout's
	 * top-down order.
	 */
	private static <T extends View> void collect(View view, Class<T> viewClass, List<T> found) {
		if (viewClass.isInstance(view)) {
			found.add(viewClass.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), viewClass, found);
			}
		}
	}

	/**
	 * The texts shown on screen, each followed by "|".
	 */
	public static String texts(Activity activity) {
		// Starting with "|" and ending every text with "|" lets a test match whole texts. Views
		// showing "Home" then "Back" give "|Home|Back|", and "|Home|" cannot match inside "Homes".
		StringBuilder texts = new StringBuilder("|");
		for (TextView textView : find(activity, TextView.class)) {
			// Hidden and empty TextViews are left out, so only what a user would see is listed.
			if (textView.isShown() && (textView.getText().length() > 0)) {
				texts.append(textView.getText()).append('|');
			}
		}
		return texts.toString();
	}

	public static void click(Activity activity, String text) {
		for (TextView textView : find(activity, TextView.class)) {
			// contentEquals compares the CharSequence as is, so styled text matches too. Only the
			// first shown exact match is clicked.
			if (textView.isShown() && text.contentEquals(textView.getText())) {
				textView.performClick();
				return;
			}
		}
		fail("No view shows " + text);
	}
}
