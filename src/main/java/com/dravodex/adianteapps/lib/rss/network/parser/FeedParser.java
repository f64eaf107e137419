package com.dravodex.adianteapps.lib.rss.network.parser;

import com.dravodex.adianteapps.lib.rss.model.FeedEntry;

import java.util.List;

/*
 * Turns a feed into its entries. Failures reach the caller as RuntimeExceptions.
 */
public interface FeedParser {
    List<FeedEntry> parse();
}
