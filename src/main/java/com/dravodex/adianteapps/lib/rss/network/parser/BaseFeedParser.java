package com.dravodex.adianteapps.lib.rss.network.parser;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.network.proxy.WebClient;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/*
 * Base of the RSS 2.0 parsers: holds the feed url, fetches the feed through WebClient and builds a
 * FeedEntry from the texts of an item's child elements, keyed by namespace + local name.
 */
public abstract class BaseFeedParser implements FeedParser {
    static final String RSS = "rss";
    static final String CHANNEL = "channel";
    static final String ITEM = "item";
    static final String PUB_DATE = "pubDate";
    static final String AUTHOR = "author";
    static final String TITLE = "title";
    static final String DESCRIPTION = "description";
    static final String LINK = "link";
    static final String DC_NAMESPACE = "http://purl.org/dc/elements/1.1/";
    static final String CREATOR = "creator";
    static final String CONTENT_NAMESPACE = "http://purl.org/rss/1.0/modules/content/";
    static final String ENCODED = "encoded";

    /**
     * The item children read, as {namespace, local name}.
     */
    static final String[][] ITEM_FIELDS = {
            {"", PUB_DATE}, {"", AUTHOR}, {DC_NAMESPACE, CREATOR}, {"", TITLE},
            {CONTENT_NAMESPACE, ENCODED}, {"", DESCRIPTION}, {"", LINK}};

    private final String feedUrl;

    protected BaseFeedParser(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    protected InputStream getInputStream() {
        try {
            return WebClient.getInstance().get(feedUrl, null);
        } catch (WebClient.WebClientException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The date is the RFC 822 pubDate, the current time when absent or unreadable. The author
     * falls back to dc:creator and content:encoded to the description.
     */
    protected FeedEntry createEntry(Map<String, String> item) {
        Date date = new Date();
        String pubDate = getText(item, PUB_DATE);
        if (!"".equals(pubDate)) {
            try {
                date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate);
            } catch (ParseException e) {
                Log.e(Configuration.TAG, "Could not parse feed date " + pubDate, e);
            }
        }

        String author = getText(item, AUTHOR);
        if ("".equals(author))
            author = getText(item, DC_NAMESPACE + CREATOR);

        String content = getText(item, CONTENT_NAMESPACE + ENCODED);
        if ("".equals(content))
            content = getText(item, DESCRIPTION);

        return new FeedEntry(feedUrl, null, date, author, getText(item, TITLE), content, getText(item, LINK));
    }

    private static String getText(Map<String, String> item, String key) {
        String text = item.get(key);
        return text == null ? "" : text.trim();
    }
}
