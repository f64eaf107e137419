/*
 * Tests the notification screen under Robolectric. Without a "message" extra the screen finishes
 * during setup. With one, it shows the app name, the message and an OK button, and stays open.
 * Clicking OK starts the standalone main activity and finishes the screen.
 */
package com.dravodex.adianteapps.lib.core.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dravodex.adianteapps.lib.StandaloneMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowNotificationActivityTest {

	@Test
	public void showsMessageAndOkOpensStandaloneApp() {
		Application app = RuntimeEnvironment.getApplication();
		// Without the "message" extra, the activity finishes during setup.
		assertTrue(Robolectric.buildActivity(ShowNotificationActivity.class).setup().get().isFinishing());

		ShowNotificationActivity activity = Robolectric.buildActivity(ShowNotificationActivity.class,
				new Intent(app, ShowNotificationActivity.class).putExtra("message", "New offers today")).setup().get();
		// The expected string is in the texts helper's format, with every shown text between bars,
		// in layout order.
		assertEquals("|Adiante Apps|New offers today|OK|", LaunchAppActivityTest.texts(activity));
		assertFalse(activity.isFinishing());

		LaunchAppActivityTest.click(activity, "OK");
		assertEquals(StandaloneMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
