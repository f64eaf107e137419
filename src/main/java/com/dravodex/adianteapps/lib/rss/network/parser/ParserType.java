package com.dravodex.adianteapps.lib.rss.network.parser;

/*
 * The XML APIs a FeedParser can be built on.
 */
public enum ParserType {
    SAX, DOM, ANDROID_SAX, XML_PULL
}
