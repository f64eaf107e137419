/*
 * Tests AppDescriptionStorageManager and ImageStorageManager against an AppServer whose URL is
 * written into the server_url setting before each test. Description updates are observed through a
 * listener that logs each started, finished and error callback as a string in events. Image
 * requests are observed through GetBitmapListener objects that log into the same list. waitFor
 * idles the main looper until enough events have arrived, and tearDown unregisters the listener
 * from the singleton manager and stops the server.
 */
package com.dravodex.adianteapps.lib.core.storagemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

	private AppServer server;
	/**
	 * Shared log of callbacks from both listener kinds, in the order they ran; tests compare it to
	 * exact lists.
	 */
	private final List<String> events = new ArrayList<String>();
	private final AppDescriptionStorageManager.AppDescriptionStorageManagerListener listener = new AppDescriptionStorageManager.AppDescriptionStorageManagerListener() {
		public void onUpdateStarted(int appCode) { events.add("started " + appCode); }
		public void onUpdateFinished(int appCode) { events.add("finished " + appCode); }
		public void onUpdateError(int appCode) { events.add("error " + appCode); }
	};

	@Before
	public void setUp() throws Exception {
		Configuration.setContext(RuntimeEnvironment.getApplication());
		// Port 0 is passed in, and tests read the actual address from getUrl().
		server = AppServer.start(0, new File("stubs/server/data"));
		Configuration.setConfigurationString("server_url", server.getUrl());
		// The manager is a single shared instance, so the listener is removed in tearDown to keep
		// it from staying registered for later tests.
		AppDescriptionStorageManager.getInstance().registerListener(listener);
	}

	@After
	public void tearDown() {
		AppDescriptionStorageManager.getInstance().unregisterListener(listener);
		server.stop();
	}

	/**
	 * Polls the condition every 20 ms, idling the main looper each time so queued callbacks run,
	 * and fails the test after 10 s.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * expectedEvents is a running total, not a count for this call. Each update adds a started
	 * event and a finished or error event, so successive calls wait for 2, 4 and 6.
	 */
	private void update(int appCode, int expectedEvents) throws InterruptedException {
		AppDescriptionStorageManager.getInstance().startUpdateApp(appCode);
		waitFor(() -> events.size() >= expectedEvents);
	}

	@Test
	public void updateStoresDescriptionOnceAndReplacesItsFile() throws Exception {
		AppDescriptionStorageManager manager = AppDescriptionStorageManager.getInstance();
		// A second start for app 1 follows at once. The exact list checked below expects a single
		// started and finished pair, so the duplicate must not add its own events.
		manager.startUpdateApp(1);
		update(1, 2);
		// Extra time and an idle give any late duplicate callback a chance to land before the list
		// is checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("started 1", "finished 1"), events);

		AppDescription appDescription = manager.get(1);
		assertEquals("Sample App", appDescription.getTitle());
		assertEquals("remote_web", appDescription.getRootModule().getModuleType());
		// The root module URL is expected to include the server's own address.
		assertEquals(server.getUrl() + "/pages/home.html", appDescription.getRootModule().getUrl());
		assertEquals("About", appDescription.getAppModule(2).getTitle());
		assertEquals("UA-00000000-1", appDescription.getGoogleAnalyticsTrackingId());

		// Kept to check that the second update writes a new file and deletes this one.
		String firstFile = appDescription.getJsonFileName();
		update(1, 4);
		assertEquals("finished 1", events.get(3));
		assertNotEquals(firstFile, manager.get(1).getJsonFileName());
		assertFalse(FileStorage.exists(firstFile));
	}

	@Test
	public void updateErrorsOnMissingAppNonDescriptionAndUnreachableServer() throws Exception {
		// App 7 is expected to be unknown to the server, giving started then error and no stored
		// description.
		update(7, 2);
		assertNull(AppDescriptionStorageManager.getInstance().get(7));

		// Points server_url at an HTML page. The reply is expected not to parse as a description,
		// so app 1 gets an error and nothing is stored.
		Configuration.setConfigurationString("server_url", server.getUrl() + "/pages/home.html?");
		update(1, 4);
		assertNull(AppDescriptionStorageManager.getInstance().get(1));

		server.stop();
		update(1, 6);
		assertEquals(Arrays.asList("started 7", "error 7", "started 1", "error 1", "started 1", "error 1"), events);
		// None of the failed updates may leave a file in the application's files.
		assertEquals(0, RuntimeEnvironment.getApplication().fileList().length);
	}

	/**
	 * Builds an image listener that logs ok or error with its name and token. On ok it returns a
	 * new ImageView, also kept in views, which is then expected to hold the bitmap.
	 */
	private ImageStorageManager.GetBitmapListener imageListener(final String name, final List<ImageView> views) {
		return new ImageStorageManager.GetBitmapListener() {
			public ImageView onOk(int token, String url) {
				events.add(name + " ok " + token);
				ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());
				views.add(imageView);
				return imageView;
			}
			public void onError(int token, String url) { events.add(name + " error " + token + " " + url); }
		};
	}

	@Test
	public void imageDownloadIsSharedThenServedFromFileCache() throws Exception {
		String url = server.getUrl() + "/image.png";
		List<ImageView> views = new ArrayList<ImageView>();
		// Two requests for the same URL before either finishes; each listener must get its own ok
		// with the token returned for it, a before b.
		int a = ImageStorageManager.asyncGetBitmap(url, ImageStorageManager.ImageStorageManagerPriority.RemoveMeWhenRequired, imageListener("a", views));
		int b = ImageStorageManager.asyncGetBitmap(url, ImageStorageManager.ImageStorageManagerPriority.RemoveMeWhenRequired, imageListener("b", views));
		waitFor(() -> events.size() >= 2);
		assertEquals(Arrays.asList("a ok " + a, "b ok " + b), events);
		for (ImageView view : views) {
			// Each returned view holds the full 32-pixel-wide image.
			assertEquals(32, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		}

		// With the server down, the calls below can only succeed from what the first download
		// stored.
		server.stop();
		// a down-sampled bitmap and the full-size one are decoded from the one stored file and cached apart
		assertEquals(16, ImageStorageManager.syncGetBitmap(url, 2).getHeight());
		Bitmap bitmap = ImageStorageManager.syncGetBitmap(url);
		assertEquals(32, bitmap.getHeight());
		// A second full-size request returns the very same Bitmap instance.
		assertSame(bitmap, ImageStorageManager.syncGetBitmap(url));
	}

	@Test
	public void failedImageDownloadIsReportedToEachListener() throws Exception {
		String url = server.getUrl() + "/missing.png";
		List<ImageView> views = new ArrayList<ImageView>();
		int a = ImageStorageManager.asyncGetBitmap(url, ImageStorageManager.ImageStorageManagerPriority.RemoveMeWhenRequired, imageListener("a", views));
		int b = ImageStorageManager.asyncGetBitmap(url, ImageStorageManager.ImageStorageManagerPriority.RemoveMeWhenRequired, imageListener("b", views));
		waitFor(() -> events.size() >= 2);
		// Each listener gets an error carrying its own token and the URL.
		assertEquals(Arrays.asList("a error " + a + " " + url, "b error " + b + " " + url), events);
		// A failed download leaves nothing for syncGetBitmap to return.
		assertNull(ImageStorageManager.syncGetBitmap(url));
	}
}
