/*
 * Creates a feed parser bound to a feed URL for the requested ParserType, using the Android SAX
 * implementation unless a type is given.
 */
package com.dravodex.adianteapps.lib.rss.network.parser;

/*
 * Class used to get a FeedParser from the desired parser type.
 */
public abstract class FeedParserFactory {

    /**
     * Convenience overload that always selects ANDROID_SAX.
     */
    public static FeedParser getParser(String feedUrl) {
        return getParser(ParserType.ANDROID_SAX, feedUrl);
    }

    /**
     * Each call returns a new parser instance; the switch covers SAX, DOM, ANDROID_SAX and
     * XML_PULL.
     */
    public static FeedParser getParser(ParserType type, String feedUrl) {

        BaseFeedParser parser = null;

        switch (type) {
            case SAX:
                parser = new SaxFeedParser(feedUrl);
                break;

            case DOM:
                parser = new DomFeedParser(feedUrl);
                break;

            case ANDROID_SAX:
                parser = new AndroidSaxFeedParser(feedUrl);
                break;

            case XML_PULL:
                parser = new XmlPullFeedParser(feedUrl);
                break;
        }

        return parser;
    }
}
