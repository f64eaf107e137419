/*
 * Exercises several static helpers under Robolectric. It covers relative and formatted dates from
 * DateUtil, locale-dependent distance strings from LocationUtil and a maps link from ShareHelper.
 * It also checks the ok and error callbacks of a CustomAsyncTask subclass and which
 * GoogleAnalyticsHelper calls reach the analytics Tracker. Tests change the default Locale and may
 * fill the Configuration cache, so tearDown restores the Locale captured at construction and swaps
 * in an empty cache.
 */
package com.dravodex.adianteapps.lib.core.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() {
		Configuration.setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		ReflectionHelpers.setStaticField(Configuration.class, "configurationCache", new HashMap<String, String>());
	}

	@Test
	public void relativeAndFormattedDates() {
		// One instant serves as both reference and base for the offsets, so the expected strings
		// cannot drift while the test runs.
		long now = new Date().getTime();
		Date reference = new Date(now);
		assertEquals("5s", DateUtil.stringRelative(new Date(now - 5000), reference));
		// 125 s is 2 min 5 s; the expected 2min shows whole units are kept and the remainder
		// dropped.
		assertEquals("2min", DateUtil.stringRelative(new Date(now - 125000), reference));
		// Future dates get a plus sign: 100 min ahead is 1 h 40 min, which reads +1h.
		assertEquals("+1h", DateUtil.stringRelative(new Date(now + 100 * 60000L), reference));
		// 30 h back is one day and six hours, which reads 1d.
		assertEquals("1d", DateUtil.stringRelative(new Date(now - 30 * 3600000L), reference));
		assertEquals("+3d", DateUtil.stringRelative(new Date(now + 3 * 86400000L), reference));
		// At 40 days back no relative form is expected; the result must equal the platform short
		// date format for the application context.
		Date old = new Date(now - 40 * 86400000L);
		assertEquals(android.text.format.DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(old), DateUtil.stringRelative(old, reference));
		// A null date yields an empty string rather than an exception.
		assertEquals("", DateUtil.stringRelative(null, reference));

		// Locale.US fixes the month abbreviation expected below.
		Locale.setDefault(Locale.US);
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based constants; the day comes back as "5" with no leading
		// zero.
		calendar.set(2020, Calendar.MARCH, 5, 10, 0);
		assertEquals("5", DateUtil.dayOfMonth(calendar.getTime()));
		assertEquals("Mar", DateUtil.threeLetterMonth(calendar.getTime()));
		assertEquals(2020, DateUtil.yearInt(calendar.getTime()));
	}

	@Test
	public void readableDistancesAndMapsLink() {
		// UK is treated as metric: whole meters below 1 km, kilometers above it.
		Locale.setDefault(Locale.UK);
		// 500.7 m gives 500m, so the fraction is dropped rather than rounded up.
		assertEquals("500m", LocationUtil.getReadableDistance(500.7f));
		// 1234 m is 1.234 km, shown with one decimal.
		assertEquals("1.2km", LocationUtil.getReadableDistance(1234f));
		// At 150 km the expected form has no decimal.
		assertEquals("150km", LocationUtil.getReadableDistance(150000f));
		// 2000 km is expected to read far.
		assertEquals("far", LocationUtil.getReadableDistance(2000000f));
		// A null location gives "-".
		assertEquals("-", LocationUtil.getReadableDistance(null, 1, 1));
		Location here = new Location("");
		// A Location built with an empty provider sits at latitude 0, longitude 0. 0.01 degrees of
		// longitude on the equator is about 1.11 km, expected as 1.1km.
		assertEquals("1.1km", LocationUtil.getReadableDistance(here, 0, 0.01));

		Locale.setDefault(Locale.US);
		// Under US the units become feet and miles: 100 m is about 328.08 ft, shown as 328ft.
		assertEquals("328ft", LocationUtil.getReadableDistance(100f));
		// Exactly five statute miles of 1609.344 m each shows one decimal, 5.0mi.
		assertEquals("5.0mi", LocationUtil.getReadableDistance(5 * 1609.344f));
		assertEquals("far", LocationUtil.getReadableDistance(1000 * 1609.344f));

		Locale.setDefault(Locale.GERMANY);
		// Under GERMANY the coordinates still use a dot and six decimals. The comma between them
		// is percent-encoded as %2C, and the title Sol does not appear in the link.
		assertEquals("https://maps.google.com?q=40.416800%2C-3.703800", ShareHelper.buildGoogleMapsLink("Sol", 40.4168, -3.7038));
	}

	/**
	 * A CustomAsyncTask with Integer input and output that doubles its input and fails on negative
	 * input. The callbacks record the token and the result or error, then set done, which run()
	 * polls.
	 */
	static class Doubler extends CustomAsyncTask<Integer, Integer> {
		boolean done;
		int token;
		Integer output;
		Throwable error;

		@Override
		protected Integer executeInBackground(Integer input) throws Throwable {
			if (input < 0) {
				throw new IllegalArgumentException("negative");
			}
			return input * 2;
		}

		@Override
		protected void onOk(int token, Integer input, Integer output) {
			this.token = token;
			this.output = output;
			done = true;
		}

		@Override
		protected void onError(int token, Integer input, Throwable e) {
			this.token = token;
			this.error = e;
			done = true;
		}

		/**
		 * Starts the task, then polls up to 500 times at 10 ms (about 5 s), idling the main looper
		 * each round so queued callbacks can run. The token returned by executeAsync must match
		 * the one the callback received.
		 */
		Doubler run(int input) throws InterruptedException {
			int expectedToken = executeAsync(input);
			for (int i = 0; i < 500 && !done; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(expectedToken, token);
			return this;
		}
	}

	@Test
	public void asyncTaskReportsOkOrError() throws Exception {
		Doubler ok = new Doubler().run(21);
		assertEquals(Integer.valueOf(42), ok.output);
		assertNull(ok.error);
		Doubler failed = new Doubler().run(-1);
		assertEquals("negative", failed.error.getMessage());
		assertNull(failed.output);
	}

	@Test
	public void analyticsReachTrackerOnlyWithAccountId() {
		// Set first so getGoogleAnalyticsAccountId() below returns UA-1.
		GoogleAnalyticsHelper.setGoogleAnalyticsAccountId("UA-1");
		GoogleAnalyticsHelper.trackPageView(GoogleAnalyticsHelper.getGoogleAnalyticsAccountId(), "Home");
		GoogleAnalyticsHelper.trackException("UA-1", "Loading: ", new IllegalStateException("broken"), true);
		// Only two of the four calls are expected to log a hit: the drafts page view and the
		// exception with an empty account id must not reach the Tracker.
		GoogleAnalyticsHelper.trackPageView(GoogleAnalyticsHelper.getDraftsGoogleAnalyticsAccountId(), "Drafts");
		GoogleAnalyticsHelper.trackException("", "x", new RuntimeException(), false);

		// Robolectric's ShadowLog collects what the Tracker logs under its tag, one entry per hit.
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag(Tracker.TAG);
		assertEquals(2, hits.size());
		assertTrue(hits.get(0).msg.startsWith("hit for UA-1"));
		assertTrue(hits.get(0).msg.contains("hit_type=screenview") && hits.get(0).msg.contains("screen_name=Home"));
		assertTrue(hits.get(1).msg.contains("hit_type=exception") && hits.get(1).msg.contains("fatal=1"));
		// The description is the given prefix, then the exception's simple class name, a colon and
		// its message.
		assertTrue(hits.get(1).msg.contains("description=Loading: IllegalStateException: broken"));
	}
}
