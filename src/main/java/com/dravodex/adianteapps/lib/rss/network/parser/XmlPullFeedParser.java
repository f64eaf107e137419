/*
 * Reads the feed with Android's XmlPull parser, pulling one event at a time and keeping its state
 * in local variables. An item with no namespace opens a map. Each direct child of the item adds
 * its text under namespace plus name, and closing the item turns the map into an entry through
 * createEntry. Depth comes from the parser itself, so nested elements inside a child add their
 * text to that child's value. Errors are rethrown as RuntimeException.
 */
package com.dravodex.adianteapps.lib.rss.network.parser;

import android.util.Xml;

import com.dravodex.adianteapps.lib.rss.model.FeedEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/*
 * Feed parser on the XmlPull API.
 */
public class XmlPullFeedParser extends BaseFeedParser {

    public XmlPullFeedParser(String feedUrl) {
        super(feedUrl);
    }

    public List<FeedEntry> parse() {
        InputStream is = getInputStream();
        List<FeedEntry> entries = new ArrayList<FeedEntry>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Without this feature, getNamespace would return "" for every element, so prefixed
            // fields such as dc:creator would lose their namespace keys.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(is, null);

            HashMap<String, String> item = null;
            int itemDepth = 0;
            String key = null;
            StringBuilder text = new StringBuilder();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (item == null) {
                        // With namespaces on, getNamespace is "" for an element in no namespace,
                        // which keeps a prefixed item from starting an entry.
                        if (ITEM.equals(parser.getName()) && "".equals(parser.getNamespace())) {
                            item = new HashMap<String, String>();
                            // On a START_TAG, getDepth already counts the new element. For rss,
                            // channel and item it is 3.
                            itemDepth = parser.getDepth();
                        }
                    } else if (parser.getDepth() == itemDepth + 1) {
                        key = parser.getNamespace() + parser.getName();
                        text.setLength(0);
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text comes in TEXT events and may be split over several of them, so it is
                    // appended while a child is open.
                    if (key != null)
                        text.append(parser.getText());
                } else if (eventType == XmlPullParser.END_TAG && item != null) {
                    // On an END_TAG, getDepth still counts the closing element, so this depth
                    // matches the one seen at its start.
                    if (parser.getDepth() == itemDepth + 1) {
                        item.put(key, text.toString());
                        key = null;
                    } else if (parser.getDepth() == itemDepth) {
                        entries.add(createEntry(item));
                        item = null;
                    }
                }
                // Event types not handled above, such as START_DOCUMENT, fall through to here and
                // are skipped.
                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return entries;
    }
}
