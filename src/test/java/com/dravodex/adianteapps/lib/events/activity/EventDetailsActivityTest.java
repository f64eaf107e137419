/*
 * Opens EventDetailsActivity the way the app does, through its static start from another activity,
 * and checks the visible texts, the share text and the buttons for an event without and with a
 * location. The texts helper returns the visible values as one string with each value between '|'
 * marks, so a run such as |Concert|date|Bring friends| also proves their order. For a located
 * event, the test follows Map into FullMapActivity and tries the route button both before and
 * after a location fix is simulated.
 */
package com.dravodex.adianteapps.lib.events.activity;

import static com.dravodex.adianteapps.lib.core.activity.LaunchAppActivityTest.click;
import static com.dravodex.adianteapps.lib.core.activity.LaunchAppActivityTest.find;
import static com.dravodex.adianteapps.lib.core.activity.LaunchAppActivityTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.dravodex.adianteapps.lib.core.activity.FullMapActivity;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.DateUtil;
import com.dravodex.adianteapps.lib.core.helper.LocationUtil;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.events.model.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsActivityTest {

	private Application app;
	/**
	 * A fixed instant; expected texts use DateUtil.fullDateTime of it rather than a literal, so
	 * they follow that method's format.
	 */
	private Date date = new Date(1700000000000L);

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Configuration.setContext(app);
	}

	/**
	 * Starts the details screen from a throwaway activity, then builds it from the intent that
	 * start recorded, so it gets exactly the extras the app would send.
	 */
	private Activity open(Event event) {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		EventDetailsActivity.start(from, 1, 3, event, null);
		return Robolectric.buildActivity(EventDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/**
	 * Share is the last CustomButton on the screen; it starts a chooser whose wrapped intent holds
	 * the text to share.
	 */
	private String share(Activity activity) {
		List<CustomButton> buttons = find(activity, CustomButton.class);
		buttons.get(buttons.size() - 1).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void eventWithoutLocation() {
		// With no coordinates or place, there is no Map button, and the share text is the title,
		// the date in parentheses, then the description.
		Activity activity = open(new Event("Concert", date, null, null, null, "Bring friends"));
		String dateText = DateUtil.fullDateTime(date);
		assertTrue(texts(activity).contains("|Concert|" + dateText + "|Bring friends|"));
		assertFalse(texts(activity).contains("Map"));
		assertEquals("Concert (" + dateText + "). Bring friends", share(activity));
	}

	@Test
	public void eventWithLocation() {
		Event event = new Event("Fair", date, 40.4168, -3.7038, "Puerta del Sol", "");
		Activity activity = open(event);
		assertTrue(texts(activity).contains("|Puerta del Sol|-|Map|Take me there|"));
		// With a place, the share text adds the place and a maps link whose query is the
		// coordinates with six decimals, the comma encoded as %2C.
		assertEquals("Fair (" + DateUtil.fullDateTime(date) + ") - Puerta del Sol (https://maps.google.com?q=40.416800%2C-3.703800)", share(activity));

		// While no location is known, the route button only shows a toast and starts nothing.
		click(activity, "Take me there");
		assertEquals("Your location is not known yet", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Map opens the point on a map, with the event's title in the bar
		click(activity, "Map");
		// The map screen shows the event title in its bar and loads the same maps link as the
		// share text.
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals(FullMapActivity.class.getName(), map.getComponent().getClassName());
		Activity mapActivity = Robolectric.buildActivity(FullMapActivity.class, map).setup().get();
		assertTrue(texts(mapActivity).contains("|Fair|"));
		assertEquals("https://maps.google.com?q=40.416800%2C-3.703800", shadowOf(find(mapActivity, WebView.class).get(0)).getLastLoadedUrl());

		// once the user's location is known: the distance and a route from there
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A fresh fix from an enabled GPS provider makes the user's position known.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.4);
		location.setLongitude(-3.7);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).simulateLocation(location);
		click(activity, "Take me there");
		// The route opens a directions URL from the fix as the start to the event's coordinates as
		// the destination.
		assertEquals("https://maps.google.com/maps?saddr=40.4,-3.7&daddr=40.4168,-3.7038", shadowOf(app).getNextStartedActivity().getDataString());
		// Reopening the screen shows the distance from the fix, as LocationUtil formats it, where
		// "-" stood before.
		assertTrue(texts(open(event)).contains("|Puerta del Sol|" + LocationUtil.getReadableDistance(location, 40.4168, -3.7038) + "|"));
	}
}
