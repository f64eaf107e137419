/*
 * Parses an RSS stream by wiring listeners onto rss/channel/item. Each item start clears a shared
 * map, each field end stores its text, and each item end turns the map into a FeedEntry. A
 * namespace-aware SAX reader then drives these listeners over the stream from getInputStream.
 */
package com.dravodex.adianteapps.lib.rss.network.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.dravodex.adianteapps.lib.rss.model.FeedEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/*
 * Feed parser on the android.sax API: listeners on the rss/channel/item elements.
 */
public class AndroidSaxFeedParser extends BaseFeedParser {

    public AndroidSaxFeedParser(String feedUrl) {
        super(feedUrl);
    }

    public List<FeedEntry> parse() {
        final List<FeedEntry> entries = new ArrayList<FeedEntry>();
        // One map is reused by every item; it is cleared at each item start so fields from a
        // previous item do not carry over.
        final HashMap<String, String> item = new HashMap<String, String>();

        RootElement root = new RootElement(RSS);
        Element itemElement = root.getChild(CHANNEL).getChild(ITEM);
        itemElement.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                item.clear();
            }
        });
        itemElement.setEndElementListener(new EndElementListener() {
            public void end() {
                entries.add(createEntry(item));
            }
        });
        for (final String[] field : ITEM_FIELDS) {
            itemElement.getChild(field[0], field[1]).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // Keyed by the namespace URI followed by the local name, the same two parts
                    // passed to getChild.
                    item.put(field[0] + field[1], body);
                }
            });
        }

        InputStream is = getInputStream();
        try {
            // A SAX reader from the platform factory drives the android.sax handlers.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Needed so that elements are matched by namespace URI and local name, as the getChild
            // calls expect.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(root.getContentHandler());
            reader.parse(new InputSource(is));
        } catch (Exception e) {
            // Reader setup and parse failures surface as an unchecked exception, so parse declares
            // no checked exceptions.
            throw new RuntimeException(e);
        }

        return entries;
    }
}
