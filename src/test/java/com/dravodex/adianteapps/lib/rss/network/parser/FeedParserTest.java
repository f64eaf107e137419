/*
 * Checks that every ParserType turns the same served RSS fixture into the same list of entries,
 * and that a minimal hand-written feed gets the expected defaults. Two local AppServers on free
 * ports serve the files: one serves the shared data folder, the other the test's temporary folder.
 * Each entry field is asserted once per parser type, with the type's name as the failure message,
 * so a failure shows which parser broke.
 */
package com.dravodex.adianteapps.lib.rss.network.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachParserTypeTurnsTheServedFeedIntoEntries() throws Exception {
        // Runs first so that Configuration has the Robolectric application as its context before
        // any parser is created.
        Configuration.setContext(RuntimeEnvironment.getApplication());
        // The bare item has only a padded title plus a second title inside a foreign-namespace
        // element; the later asserts expect the trimmed outer title, empty content and a date no
        // earlier than the parse.
        Files.write(new File(folder.getRoot(), "bare.xml").toPath(),
                "<rss><channel><item><title> Bare </title><x:g xmlns:x=\"urn:x\"><title>No</title></x:g></item></channel></rss>".getBytes("UTF-8"));
        AppServer server = AppServer.start(0, new File("stubs/server/data"));
        // A second server is needed because bare.xml lives in the temporary folder, not in the
        // shared data folder.
        AppServer bareServer = AppServer.start(0, folder.getRoot());
        try {
            String url = server.getUrl() + "/feed.xml";
            for (ParserType type : ParserType.values()) {
                String t = type.name();
                List<FeedEntry> entries = FeedParserFactory.getParser(type, url).parse();
                assertEquals(t, 3, entries.size());
                // Index 0 holds the entry titled "Third news" and index 2 holds "First news", so
                // the expected order runs from third to first.
                FeedEntry third = entries.get(0);
                assertEquals(t, url, third.getFeedUrl());
                assertEquals(t, "Third news", third.getTitle());
                // The port is random, so these URLs can only match through AppServer replacing
                // "{server}" in the text it serves.
                assertEquals(t, server.getUrl() + "/news/3", third.getLink());
                assertEquals(t, 1704276000000L, third.getDate().getTime());
                // dc:creator stands in for author, content:encoded wins over description
                assertEquals(t, "Ana", third.getAuthor());
                assertTrue(t, third.getContent().startsWith("<p>The third news, with a picture.</p><img"));
                assertEquals(t, server.getUrl() + "/image.png", third.getImageUrl());
                assertEquals(t, "bob@example.com (Bob)", entries.get(1).getAuthor());
                assertEquals(t, "Short text of the second news.", entries.get(1).getContent());
                // An entry with no author gives an empty string, not null.
                assertEquals(t, "", entries.get(2).getAuthor());
                assertEquals(t, "First news", entries.get(2).getTitle());

                // Taken just before parsing so that the filled-in date of the date-less bare item
                // can be checked as not earlier.
                long before = System.currentTimeMillis();
                List<FeedEntry> bare = FeedParserFactory.getParser(type, bareServer.getUrl() + "/bare.xml").parse();
                assertEquals(t, 1, bare.size());
                assertEquals(t, "Bare", bare.get(0).getTitle());
                assertEquals(t, "", bare.get(0).getContent());
                assertTrue(t, bare.get(0).getDate().getTime() >= before);
            }
            // The single-argument overload picks the Android SAX parser.
            assertEquals(AndroidSaxFeedParser.class, FeedParserFactory.getParser(url).getClass());
        } finally {
            server.stop();
            bareServer.stop();
        }
    }
}
