/*
 * Checks the static Configuration helper under Robolectric. It covers three things: persisted
 * settings outliving a simulated process restart, resource, locale and folder lookups, and screen
 * density buckets derived from device qualifiers. setUp and tearDown both call restart() to clear
 * the static caches, so a value that survives can only have come from shared preferences. tearDown
 * also restores the JVM default Locale that a test changed.
 */
package com.dravodex.adianteapps.lib.core.helper;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	/**
	 * Captured when the test instance is built, before any test changes the default, so tearDown
	 * can put it back.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() {
		// Set first so every later Configuration call in the test has an application context.
		Configuration.setContext(RuntimeEnvironment.getApplication());
		restart();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		restart();
	}

	// What a new process starts with: only the shared preferences remain
	private void restart() {
		// The reference fields go to null and the int fields to 0, which are the values a freshly
		// loaded class would hold.
		for (String field : new String[] { "_deviceId", "_clientType", "_facebookAppId" }) {
			ReflectionHelpers.setStaticField(Configuration.class, field, null);
		}
		ReflectionHelpers.setStaticField(Configuration.class, "_standaloneAppCode", 0);
		ReflectionHelpers.setStaticField(Configuration.class, "screenDpi", 0);
		ReflectionHelpers.setStaticField(Configuration.class, "configurationCache", new HashMap<String, String>());
	}

	@Test
	public void settingsAreKeptAcrossRuns() {
		// Read before any setter, so the comparison after restart() checks that the same id comes
		// back.
		String deviceId = Configuration.getDeviceId();
		assertEquals(Configuration.CLIENT_TYPE_STANDALONE, Configuration.getClientType());
		assertFalse(Configuration.isStandalone());
		assertEquals(1, Configuration.getStandaloneAppCode());
		assertEquals("YOUR_FACEBOOK_APP_ID", Configuration.getFacebookAppId());
		assertEquals("def", Configuration.getConfigurationString("server_url", "def"));
		Configuration.setClientType(Configuration.CLIENT_TYPE_ADIANTE_DRAFTS_PREMIUM);
		Configuration.setStandaloneAppCode(7);
		Configuration.setFacebookAppId("fb1");
		Configuration.setConfigurationString("server_url", "http://127.0.0.1:1");

		// From here on, each getter must return the value set above, not the default asserted
		// earlier.
		restart();
		assertEquals(deviceId, Configuration.getDeviceId());
		assertEquals(Configuration.CLIENT_TYPE_ADIANTE_DRAFTS_PREMIUM, Configuration.getClientType());
		// The premium client type counts for isDraftsOrDraftsPremium() but not for isDrafts().
		assertTrue(Configuration.isDraftsOrDraftsPremium());
		assertFalse(Configuration.isDrafts());
		assertEquals(7, Configuration.getStandaloneAppCode());
		assertEquals("fb1", Configuration.getFacebookAppId());
		assertEquals("http://127.0.0.1:1", Configuration.getConfigurationString("server_url", "def"));
	}

	@Test
	public void resourcesLocaleAndPublicFolder() {
		assertEquals("Adiante Apps", Configuration.getString("app_name"));
		assertEquals("", Configuration.getString("no_such_string"));
		assertTrue(Configuration.getDrawable("no_such_drawable") instanceof ColorDrawable);

		// Locale.ROOT has an empty language and country, yet the expected results are en and ES.
		Locale.setDefault(Locale.ROOT);
		assertEquals("en", Configuration.getLanguage());
		assertEquals("ES", Configuration.getCountry());
		// Locale uppercases the country, so "us" becomes US, which must count as an
		// imperial-system country.
		Locale.setDefault(new Locale("es", "us"));
		assertEquals("es", Configuration.getLanguage());
		assertTrue(Configuration.countryUsesImperialSystem());

		File folder = Configuration.getApplicationPublicDataDirectory();
		assertEquals("adiante_apps", folder.getName());
		// The folder must exist on disk after the call, not just have the right name.
		assertTrue(folder.isDirectory());
	}

	@Test
	public void densityBuckets() {
		// Each row holds qualifiers, expected dpi and expected bucket. The w700dp-h900dp-mdpi row
		// has 160 dpi like plain mdpi but expects HDPI, so the bucket also depends on screen size.
		// The xhdpi row expects 240 dpi and HDPI.
		String[][] cases = { { "ldpi", "120", "LDPI" }, { "mdpi", "160", "MDPI" }, { "w700dp-h900dp-mdpi", "160", "HDPI" }, { "xhdpi", "240", "HDPI" } };
		for (String[] c : cases) {
			RuntimeEnvironment.setQualifiers(c[0]);
			// Resets screenDpi to 0 for each row so the previous row's value is not reused.
			restart();
			assertEquals(c[0], Integer.parseInt(c[1]), Configuration.getScreenDpi());
			assertEquals(c[0], c[2], Configuration.getScreenDensityString());
		}
		// xhdpi: 2 pixels a dip
		assertEquals(20, Configuration.fromDipToPixels(10));
		// The inverse conversion: 20 px at 2 px per dip gives 10 dip.
		assertEquals(10f, Configuration.fromPixelsToDip(20), 0.001f);
		// The last row's xhdpi qualifiers are still in force, and the expected display width is
		// 320 dip, within half a dip.
		assertEquals(320f, Configuration.getDisplaySizeDip().x, 0.5f);
	}
}
