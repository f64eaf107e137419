/*
 * IntentService runs onHandleIntent on one worker thread, so start calls queue up and feeds are
 * processed in order. start packs the url and the receiver into an intent, and the handler
 * brackets the download with the updating flag in RssStorage.
 */
package com.dravodex.adianteapps.lib.rss.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;
import com.dravodex.adianteapps.lib.rss.network.parser.FeedParserFactory;
import com.dravodex.adianteapps.lib.rss.storagemanager.storage.RssStorage;

import java.util.Date;
import java.util.List;

/*
 * Downloads a feed and stores its entries, one feed at a time, then sends the result code to the
 * given receiver: 1 when updated, 0 on failure.
 */
public class RssUpdateService extends IntentService {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_RECEIVER = "receiver";

    public RssUpdateService() {
        super("RssUpdateService");
    }

    public static void start(String url, ResultReceiver resultReceiver) {
        Context context = Configuration.getContext();
        Intent intent = new Intent(context, RssUpdateService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        int resultCode;
        try {
            // Set before the download so that readers of the stored state see the feed as updating
            // for the whole run.
            RssStorage.setUpdating(url, true);
            List<FeedEntry> feedEntryList = FeedParserFactory.getParser(url).parse();
            RssStorage.storeEntries(url, feedEntryList);
            RssStorage.setUpdating(url, false);
            // Stamped only on success, so a failed feed keeps its old time and still reports
            // needsUpdate.
            RssStorage.setLastUpdatedAt(url, new Date());
            resultCode = 1;
        } catch (Throwable e) {
            Log.e(Configuration.TAG, "Could not update feed " + url, e);
            // Cleared on failure as well, so a failed run does not leave the feed marked as
            // updating.
            RssStorage.setUpdating(url, false);
            resultCode = 0;
        }

        // The receiver is optional; without one, the result shows only in the stored state.
        if (resultReceiver != null)
            resultReceiver.send(resultCode, null);
    }
}
