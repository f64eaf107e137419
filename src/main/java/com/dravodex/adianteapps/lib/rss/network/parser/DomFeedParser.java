/*
 * Reads the whole feed into a namespace-aware DOM tree, then handles each item element in turn.
 * For each item, the element children directly under it are collected into a map, keyed by
 * namespace URI plus local name, with their full text as the value. That map goes to createEntry,
 * so the keys must match the ones createEntry looks up, such as the Dublin Core namespace followed
 * by "creator". Any failure, from the download to the parse, is rethrown as a RuntimeException.
 */
package com.dravodex.adianteapps.lib.rss.network.parser;

import com.dravodex.adianteapps.lib.rss.model.FeedEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Feed parser on the DOM API: the whole feed is read into a document first.
 */
public class DomFeedParser extends BaseFeedParser {

    public DomFeedParser(String feedUrl) {
        super(feedUrl);
    }

    public List<FeedEntry> parse() {
        InputStream is = getInputStream();
        List<FeedEntry> entries = new ArrayList<FeedEntry>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getLocalName returns null and getNamespaceURI tells no
            // prefixes apart, so keys such as the content namespace plus "encoded" would never
            // form.
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(is);
            // This matches every element named item, at any depth below the root, in document
            // order.
            NodeList items = document.getDocumentElement().getElementsByTagName(ITEM);
            for (int i = 0; i < items.getLength(); i++) {
                HashMap<String, String> item = new HashMap<String, String>();
                NodeList children = items.item(i).getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node child = children.item(j);
                    // Text, whitespace and comment nodes between the children are skipped, so only
                    // elements become keys.
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        // An unprefixed child has no namespace, and mapping that to "" gives plain
                        // keys such as "title".
                        String namespace = child.getNamespaceURI() == null ? "" : child.getNamespaceURI();
                        // getTextContent joins the text of every descendant. When two children
                        // share a name, the later one replaces the earlier.
                        item.put(namespace + child.getLocalName(), child.getTextContent());
                    }
                }
                entries.add(createEntry(item));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return entries;
    }
}
