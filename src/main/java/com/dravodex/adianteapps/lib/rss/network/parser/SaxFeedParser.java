/*
 * Streams the feed through a namespace-aware SAX parser and builds entries while it reads, without
 * holding the document in memory. The inner handler counts element depth, so it can tell an item's
 * direct children from deeper elements. It collects each child's text under namespace URI plus
 * local name and hands the finished map to createEntry when the item closes. Entries come back in
 * document order, and any failure is rethrown as a RuntimeException.
 */
package com.dravodex.adianteapps.lib.rss.network.parser;

import com.dravodex.adianteapps.lib.rss.model.FeedEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Feed parser on the plain SAX API.
 */
public class SaxFeedParser extends BaseFeedParser {

    public SaxFeedParser(String feedUrl) {
        super(feedUrl);
    }

    public List<FeedEntry> parse() {
        InputStream is = getInputStream();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            RssHandler handler = new RssHandler();
            // parse returns only after the whole stream has gone through the handler, so its
            // entries list is complete here.
            parser.parse(is, handler);
            return handler.entries;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * item is non-null only while inside an item, and itemDepth is the depth that item opened at.
     * key is non-null only while inside one of the item's direct children.
     */
    private class RssHandler extends DefaultHandler {
        private List<FeedEntry> entries = new ArrayList<FeedEntry>();
        private HashMap<String, String> item = null;
        private String key = null;
        private StringBuilder text = new StringBuilder();
        private int depth = 0;
        private int itemDepth = 0;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // depth counts open elements, including this one. For rss, channel, item and title the
            // depths are 1, 2, 3 and 4.
            depth++;
            if (item == null) {
                // Only an item with no namespace starts an entry, and the item check runs only
                // while no item is open.
                if (ITEM.equals(localName) && "".equals(uri)) {
                    item = new HashMap<String, String>();
                    itemDepth = depth;
                }
            } else if (depth == itemDepth + 1) {
                key = uri + localName;
                // The builder is shared by all children, so it is emptied here before each one.
                text.setLength(0);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // The parser may deliver one text in several chunks, so the chunks are added up
            // instead of replaced.
            if (key != null)
                text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (item != null) {
                // depth is decreased only at the end of this method, so here it still equals the
                // depth at which the closing element opened.
                if (depth == itemDepth + 1) {
                    item.put(key, text.toString());
                    key = null;
                } else if (depth == itemDepth) {
                    // Closing the item itself turns the collected map into an entry and lets the
                    // next item start.
                    entries.add(createEntry(item));
                    item = null;
                }
            }
            depth--;
        }
    }
}
