/*
 * Drives RssStorageManager through update, paging and error cases, with this test object as its
 * listener. Each callback is recorded as a short string in events, and the assertions compare
 * against those exact strings. Starting an update only queues an RssUpdateService intent with
 * Robolectric, so runService builds and runs that service by hand. waitFor then polls, idling the
 * main looper, until the expected event is recorded. Paging results arrive through
 * onGetEntriesOlderThanOk, which keeps the delivered list in page.
 */
package com.dravodex.adianteapps.lib.rss.storagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;
import com.dravodex.adianteapps.lib.rss.network.RssUpdateService;
import com.dravodex.adianteapps.lib.rss.storagemanager.storage.RssStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class RssStorageManagerTest implements RssStorageManager.RssStorageManagerListener {
    private final List<String> events = new ArrayList<String>();
    /**
     * Replaced by every successful paging callback, so it holds only the latest page.
     */
    private List<FeedEntry> page;
    private AppServer server;
    private String url;
    private Application app;
    /**
     * setUp registers this object as a listener and tearDown unregisters it, which keeps each
     * test's events in its own list.
     */
    private RssStorageManager manager = RssStorageManager.getInstance();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Configuration.setContext(app);
        // Each test gets a fresh server on a free port, so url differs between tests.
        server = AppServer.start(0, new File("stubs/server/data"));
        url = server.getUrl() + "/feed.xml";
        manager.registerListener(this);
    }

    @After
    public void tearDown() {
        manager.unregisterListener(this);
        server.stop();
    }

    @Test
    public void updateStoresTheFeedAndPagesOlderEntries() throws Exception {
        manager.startUpdateRss(url, false);
        // The started event is recorded at once, before any service has run.
        assertEquals("[started " + url + "]", events.toString());
        runService("finished " + url);
        assertFalse(manager.isRssUpdating(url));

        // A null code asks for the newest entries. The returned token comes back in the callback,
        // so waitFor matches this exact request. With 3 stored entries and a limit of 2,
        // thereAreMore is true.
        int token = manager.asyncGetEntriesOlderThan(url, null, 2);
        waitFor("ok " + token + " " + url + " true");
        assertEquals(2, page.size());
        assertEquals("Third news", page.get(0).getTitle());
        assertEquals("Second news", page.get(1).getTitle());

        // Passing the code of the last entry shown pages past it: one entry remains, so
        // thereAreMore is false.
        token = manager.asyncGetEntriesOlderThan(url, page.get(1).getCode(), 2);
        waitFor("ok " + token + " " + url + " false");
        assertEquals(1, page.size());
        assertEquals("First news", page.get(0).getTitle());

        // An unknown code yields all 3 entries from the newest one; with a limit of 5 there are no
        // more.
        token = manager.asyncGetEntriesOlderThan(url, "unknown", 5);
        waitFor("ok " + token + " " + url + " false");
        assertEquals(3, page.size());
        FeedEntry third = manager.getEntry(page.get(0).getCode());
        assertEquals("Ana", third.getAuthor());
        assertEquals(server.getUrl() + "/image.png", third.getImageUrl());
        // The summary is the content without its markup: "<p>The third news, with a
        // picture.</p><img..." gives this plain sentence.
        assertEquals("The third news, with a picture.", third.getSummary());
        assertEquals(1704276000000L, third.getDate().getTime());
        assertNull(manager.getEntry("unknown"));
    }

    @Test
    public void freshOrRunningFeedsAreOnlyUpdatedWhenAllowed() throws Exception {
        manager.updateRssIfNeeded(url);
        runService("finished " + url);
        events.clear();
        // Right after a finished update the feed counts as fresh, so no service starts and no
        // event fires.
        manager.updateRssIfNeeded(url);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(events.isEmpty());

        manager.forceUpdateRss(url);
        runService("finished " + url);
        // forceUpdateRss skips the freshness check; its two events are started and finished.
        assertEquals(2, events.size());

        events.clear();
        // Setting the updating flag directly in storage makes even a forced update do nothing.
        RssStorage.setUpdating(url, true);
        assertTrue(manager.isRssUpdating(url));
        manager.forceUpdateRss(url);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(events.isEmpty());
        // The updating flag is kept per URL.
        assertFalse(manager.isRssUpdating(server.getUrl() + "/other.xml"));
    }

    @Test
    public void unreachableFeedReportsAnErrorAndStaysDue() throws Exception {
        String missing = server.getUrl() + "/missing.xml";
        manager.startUpdateRss(missing, false);
        runService("error " + missing);
        assertFalse(manager.isRssUpdating(missing));
        // A failed update stores no entries, so the page is empty and thereAreMore is false.
        int token = manager.asyncGetEntriesOlderThan(missing, null, 5);
        waitFor("ok " + token + " " + missing + " false");
        assertTrue(page.isEmpty());

        events.clear();
        // A failed update leaves the feed due, so the next conditional update starts again.
        manager.updateRssIfNeeded(missing);
        assertEquals("[started " + missing + "]", events.toString());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Robolectric only records started services, so the queued intent is checked to target
     * RssUpdateService and then created and started here.
     */
    private void runService(String event) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RssUpdateService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(RssUpdateService.class, intent).create().startCommand(0, 1);
        waitFor(event);
    }

    private void waitFor(String event) throws Exception {
        // Waits up to 400 rounds of 25 ms, about 10 seconds. Each round idles the main looper so
        // that callbacks posted to it run.
        for (int i = 0; i < 400 && !events.contains(event); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message lists every recorded event, which shows what arrived instead.
        assertTrue(events.toString(), events.contains(event));
    }

    public void onRssUpdateStarted(String url) {
        events.add("started " + url);
    }

    public void onRssUpdateFinished(String url) {
        events.add("finished " + url);
    }

    public void onRssUpdateError(String url) {
        events.add("error " + url);
    }

    public void onGetEntriesOlderThanOk(int token, String url, List<FeedEntry> feedEntryList, boolean thereAreMore) {
        page = feedEntryList;
        events.add("ok " + token + " " + url + " " + thereAreMore);
    }

    public void onGetEntriesOlderThanError(int token, String url) {
        events.add("error " + token + " " + url);
    }
}
