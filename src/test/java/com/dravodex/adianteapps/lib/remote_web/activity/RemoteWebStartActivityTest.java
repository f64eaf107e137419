/*
 * Runs RemoteWebStartActivity against an AppServer serving files from stubs/server/data, with
 * server_url pointed at it and app 1 stored through storeApp, then drives the activity's WebView
 * through its client. It checks that recreating the activity, as a rotation does, brings back both
 * the visited page and the error page. It also checks that a refused login does not stop later
 * pages from reaching the screen. setUp starts a server before each test and tearDown stops it
 * afterwards.
 */
package com.dravodex.adianteapps.lib.remote_web.activity;

import static com.dravodex.adianteapps.lib.core.activity.LaunchAppActivityTest.find;
import static com.dravodex.adianteapps.lib.core.activity.LaunchAppActivityTest.storeApp;
import static com.dravodex.adianteapps.lib.core.activity.LaunchAppActivityTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteWebStartActivityTest {

	private AppServer server;
	private ActivityController<RemoteWebStartActivity> controller;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Configuration.setContext(app);
		// Whatever URL the started server reports becomes the server_url configuration value.
		server = AppServer.start(0, new File("stubs/server/data"));
		Configuration.setConfigurationString("server_url", server.getUrl());
		storeApp(1);
		// The extras point the screen at the app stored just above.
		Intent intent = new Intent(app, RemoteWebStartActivity.class).putExtra("app_code", 1).putExtra("app_module_id", 1);
		controller = Robolectric.buildActivity(RemoteWebStartActivity.class, intent).setup();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private WebView webView() {
		return find(controller.get(), WebView.class).get(0);
	}

	@Test
	public void recreatedScreenKeepsTheVisitedPageAndTheErrorPage() {
		WebView web = webView();
		String about = server.getUrl() + "/pages/about.html";
		// The about page goes into the WebView's history, then a failure puts the error page on
		// top of it.
		shadowOf(web).pushEntryToHistory(about);
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", "http://h/fail");

		// a rotation
		controller.recreate();
		// The recreated activity has a new WebView, which loads the last history page again and
		// shows the error page again.
		web = webView();
		assertEquals(about, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("ERROR_TITLE"));
	}

	@Test
	public void pagesAreReportedAgainAfterARefusedLogin() {
		WebView web = webView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Page a loads normally; page b then meets a login request that is refused before it
		// finishes.
		web.loadUrl("http://h/a");
		client.onPageStarted(web, "http://h/a", null);
		client.onPageFinished(web, "http://h/a");
		client.onPageStarted(web, "http://h/b", null);
		client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			public void cancel() { }
		}, "h", "realm");
		client.onPageFinished(web, "http://h/b");

		// the user goes on to page C, whose title is what this web view reports
		web.loadUrl("http://h/c");
		client.onPageStarted(web, "http://h/c", null);
		client.onPageFinished(web, "http://h/c");
		// Page c still reaches the screen after the refused login, since its URL appears among the
		// visible texts.
		String texts = texts(controller.get());
		assertTrue(texts, texts.contains("|http://h/c|"));
	}
}
