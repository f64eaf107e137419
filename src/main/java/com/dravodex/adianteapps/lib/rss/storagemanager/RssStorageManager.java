/*
 * Sits between screens and RSS storage, starting feed updates and loading older entries while
 * reporting all outcomes to registered listeners. Update requests check the stored FeedExtended
 * state, then run RssUpdateService and map its result code to a finished or error callback. Paging
 * requests run a background task that asks RssStorage for entries older than a given code. Each
 * request is answered with a token that the listener callbacks echo back.
 */
package com.dravodex.adianteapps.lib.rss.storagemanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;
import com.dravodex.adianteapps.lib.rss.model.FeedExtended;
import com.dravodex.adianteapps.lib.rss.network.RssUpdateService;
import com.dravodex.adianteapps.lib.rss.storagemanager.storage.RssStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Rss storage manager.
 */
public class RssStorageManager {
    /**
     * Eagerly created single instance; the constructor is private, so getInstance is the only
     * access point.
     */
    private static RssStorageManager _instance = new RssStorageManager();
    /**
     * Shared by every notification; the same listener added twice is notified twice, and
     * unregister removes one occurrence.
     */
    private ArrayList<RssStorageManagerListener> listeners = new ArrayList<RssStorageManagerListener>();


    public static RssStorageManager getInstance() {
        if (_instance == null)
            _instance = new RssStorageManager();
        return _instance;
    }

    private RssStorageManager() {
    }


    /**
     * Get Entries with dates older than a given entry.
     * @param url Feed url.
     * @param oldestShownEntryCode An entry code of the oldest entry already shown in the caller screen.
     * @param limit Max number of entries to get.
     * @return The token of the started task; the entries are reported to the listeners.
     */
    public int asyncGetEntriesOlderThan(String url, String oldestShownEntryCode, int limit) {
        // The input object carries the arguments to the background thread; the returned token
        // matches the later onGetEntriesOlderThanOk or onGetEntriesOlderThanError call.
        GetEntriesOlderThanTaskInput getEntriesOlderThanTaskInput = new GetEntriesOlderThanTaskInput();
        getEntriesOlderThanTaskInput.url = url;
        getEntriesOlderThanTaskInput.oldestShownEntryCode = oldestShownEntryCode;
        getEntriesOlderThanTaskInput.limit = limit;

        return new GetEntriesOlderThanTask().executeAsync(getEntriesOlderThanTaskInput);
    }

    /**
     * Indicates if the feed is updating or not.
     * @param url String. Feed url.
     * @return boolean
     */
    public boolean isRssUpdating(String url) {
        // A feed with no stored state is reported as not updating.
        FeedExtended feedExtended = RssStorage.getFeedExtended(url);
        return feedExtended == null ? false : feedExtended.isUpdating();
    }

    /**
     * Get an entry.
     * @param code
     * @return The requested entry.
     */
    public FeedEntry getEntry(String code) {
        return RssStorage.getEntry(code);
    }


    public void registerListener(RssStorageManagerListener listener) {
        this.listeners.add(listener);
    }

    public void unregisterListener(RssStorageManagerListener listener) {
        this.listeners.remove(listener);
    }


    /**
     * Starts the service for unknown feeds. Feeds already updating are skipped even when force is
     * true, and otherwise force bypasses needsUpdate.
     */
    public void startUpdateRss(String url, boolean force) {
        FeedExtended feedExtended = RssStorage.getFeedExtended(url);
        if (feedExtended == null)
            startRssUpdateService(url);
        else {
            if (!feedExtended.isUpdating()) {
                if (force || feedExtended.needsUpdate()) {
                    startRssUpdateService(url);
                }
            }
        }
    }

    /**
     * Start a Rss update if it needs to be updated.
     * @param url
     */
    public void updateRssIfNeeded(String url) {
        startUpdateRss(url, false);
    }


    public void forceUpdateRss(String url) {
        startUpdateRss(url, true);
    }

    /**
     * Listeners hear onRssUpdateStarted before the service starts, so the started callback comes
     * before the finished or error callback.
     */
    private void startRssUpdateService(String url) {
        this.reportListenersUpdateStarted(url);

        // new Handler() binds to the calling thread's Looper, so this must run on a thread with a
        // Looper, and the result callbacks run there.
        RssUpdateService.start(url, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only result code 1 means success; any other code is reported as an error.
                if (resultCode != 1)
                    reportListenersUpdateError(url);
                else
                    reportListenersUpdateFinished(url);
            }
        });
    }




    /**
     * The ArrayList iterator is fail-fast, so a listener that registers or unregisters from inside
     * a callback triggers a ConcurrentModificationException.
     */
    private void reportListenersUpdateStarted(String url) {
        Iterator<RssStorageManagerListener> i = this.listeners.iterator();
        while (i.hasNext()) {
            RssStorageManagerListener listener = i.next();
            listener.onRssUpdateStarted(url);
        }
    }

    private void reportListenersUpdateFinished(String url) {
        Iterator<RssStorageManagerListener> i = this.listeners.iterator();
        while (i.hasNext()) {
            RssStorageManagerListener listener = i.next();
            listener.onRssUpdateFinished(url);
        }
    }

    private void reportListenersUpdateError(String url) {
        Iterator<RssStorageManagerListener> i = this.listeners.iterator();
        while (i.hasNext()) {
            RssStorageManagerListener listener = i.next();
            listener.onRssUpdateError(url);
        }
    }

    private void reportListenersGetEntriesOlderThanOk(int token, String url, List<FeedEntry> feedEntryList, boolean thereAreMore) {
        Iterator<RssStorageManagerListener> i = this.listeners.iterator();
        while (i.hasNext()) {
            RssStorageManagerListener listener = i.next();
            listener.onGetEntriesOlderThanOk(token, url, feedEntryList, thereAreMore);
        }
    }

    private void reportListenersGetEntriesOlderThanError(int token, String url) {
        Iterator<RssStorageManagerListener> i = this.listeners.iterator();
        while (i.hasNext()) {
            RssStorageManagerListener listener = i.next();
            listener.onGetEntriesOlderThanError(token, url);
        }
    }


    /**
     * Update callbacks carry only the feed URL, while paging callbacks also carry the token from
     * asyncGetEntriesOlderThan.
     */
    public interface RssStorageManagerListener {
        public void onRssUpdateStarted(String url);
        public void onRssUpdateFinished(String url);
        public void onRssUpdateError(String url);
        public void onGetEntriesOlderThanOk(int token, String url, List<FeedEntry> feedEntryList, boolean thereAreMore);
        public void onGetEntriesOlderThanError(int token, String url);
    }

    private class GetEntriesOlderThanTaskInput {
        String url;
        String oldestShownEntryCode;
        int limit;
    }

    private class GetEntriesOlderThanTaskOutput {
        List<FeedEntry> feedEntryList;
        boolean thereAreMore;
    }

    /**
     * Reads storage off the calling thread and hands the result to onOk, or hands the failure to
     * onError, for listener notification.
     */
    private class GetEntriesOlderThanTask extends CustomAsyncTask<GetEntriesOlderThanTaskInput, GetEntriesOlderThanTaskOutput> {
        @Override
        protected GetEntriesOlderThanTaskOutput executeInBackground(GetEntriesOlderThanTaskInput input) throws Throwable {
            GetEntriesOlderThanTaskOutput getEntriesOlderThanTaskOutput = new GetEntriesOlderThanTaskOutput();
            getEntriesOlderThanTaskOutput.feedEntryList = new ArrayList<FeedEntry>();
            // These defaults make an unknown feed or a null storage result produce an empty list
            // with thereAreMore false, not an error.
            getEntriesOlderThanTaskOutput.thereAreMore = false;

            FeedExtended feedExtended = RssStorage.getFeedExtended(input.url);
            if (feedExtended != null) {
                RssStorage.GetOlderThanResult getOlderThanResult = RssStorage.getOlderThan(
                        input.url,
                        input.oldestShownEntryCode,
                        input.limit);
                if (getOlderThanResult != null) {
                    getEntriesOlderThanTaskOutput.feedEntryList = getOlderThanResult.feedEntryList;
                    getEntriesOlderThanTaskOutput.thereAreMore = getOlderThanResult.thereAreMore;
                }
            }

            return getEntriesOlderThanTaskOutput;
        }

        /**
         * Only the token and URL reach the listeners; the throwable is not passed on.
         */
        @Override
        protected void onError(int token, GetEntriesOlderThanTaskInput input, Throwable throwable) {
            reportListenersGetEntriesOlderThanError(token, input.url);
        }

        @Override
        protected void onOk(int token, GetEntriesOlderThanTaskInput input, GetEntriesOlderThanTaskOutput output) {
            reportListenersGetEntriesOlderThanOk(token, input.url, output.feedEntryList, output.thereAreMore);
        }
    }

}
