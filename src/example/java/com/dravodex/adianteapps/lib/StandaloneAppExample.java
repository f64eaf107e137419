/*
 * Runs the library's standalone launch flow from start to finish under Robolectric, against a
 * local AppServer. It points server_url at that server, opens StandaloneMainActivity, and then
 * keeps idling the main looper. Each pass builds whatever service or activity the app has queued,
 * as the system would. Every built activity goes through show, which counts the screen, prints its
 * visible texts and web page addresses, and saves a PNG when the view has been laid out. The loop
 * ends once more than one screen has been shown and the server holds a registration, or after 30
 * seconds.
 */
package com.dravodex.adianteapps.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.AppServer;

/**
 * The host's part, run under Robolectric: starts the server stand-in, points the app at it, opens
 * StandaloneMainActivity and then runs what the app starts, as Android would. Each screen's visible
 * texts are printed and its picture saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandaloneAppExample {

	/**
	 * Counts the screens shown so far; it numbers the picture files and controls the loop's exit,
	 * which needs at least two screens.
	 */
	private int screenNumber = 0;

	@Test
	public void runStandaloneApp() throws Exception {
		// The server is stopped in the finally block, so it is released even when the run throws.
		AppServer server = AppServer.start(0, new File("stubs/server/data"));
		try {
			Application application = RuntimeEnvironment.getApplication();
			// Configuration needs a context before the setting can be written; CoreActivity sets
			// it again in every onCreate.
			Configuration.setContext(application);
			// The registration service reads server_url first and falls back to the resource
			// default only when it is unset, so its post reaches this server.
			Configuration.setConfigurationString("server_url", server.getUrl());
			System.out.println("Server stand-in at " + server.getUrl());

			show(Robolectric.buildActivity(StandaloneMainActivity.class).setup().get());
			// Wall-clock limit of 30 seconds, so a flow that never registers still ends.
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				// Idling runs the main-thread work posted so far, which is what queues the next
				// service or activity intent.
				shadowOf(Looper.getMainLooper()).idle();
				Intent service = shadowOf(application).getNextStartedService();
				if (service != null) {
					System.out.println("Service started: " + service.getComponent().getShortClassName());
					// The class is loaded by the name in the intent's component and built with
					// that same intent, so its extras reach onStartCommand.
					Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
							.create().startCommand(0, 1);
				}
				Intent activity = shadowOf(application).getNextStartedActivity();
				if (activity != null) {
					show(Robolectric.buildActivity(Class.forName(activity.getComponent().getClassName()).asSubclass(Activity.class), activity)
							.setup().get());
				}
				// The exit test runs only when nothing was pending; otherwise the loop repeats at
				// once to drain further intents.
				if ((service == null) && (activity == null)) {
					// screenNumber > 1 means the launcher and at least one screen it started have
					// both been shown.
					if ((screenNumber > 1) && !server.getRegistrations().isEmpty()) {
						break;
					}
					// Short pause so background work can progress without a busy spin.
					Thread.sleep(50);
				}
			}
			System.out.println("Device registrations the server received: " + server.getRegistrations());
		}
		finally {
			server.stop();
		}
	}

	private void show(Activity activity) throws Exception {
		// Idle first so work posted during setup has finished before the texts and picture are
		// taken.
		shadowOf(Looper.getMainLooper()).idle();
		screenNumber++;
		String name = screenNumber + "-" + activity.getClass().getSimpleName();
		System.out.println("Screen " + name + (activity.isFinishing() ? " (finishing)" : ""));
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// A width of 0 means the decor view was never laid out, and createBitmap rejects a zero
		// size, so no picture is taken.
		if (root.getWidth() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/screens/" + name + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  picture: " + file.getPath());
		}
	}

	private void printTexts(View view) {
		// isShown is false when the view or any ancestor is hidden, so a whole hidden subtree is
		// skipped.
		if (!view.isShown()) {
			return;
		}
		// Empty text views are left out of the listing.
		if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
			System.out.println("  text: " + ((TextView) view).getText());
		}
		if (view instanceof WebView) {
			// The shadow reports the URL of the last loadUrl call, for example the map link
			// FullMapActivity builds.
			System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
