/*
 * Checks the values FeedEntry derives: the image URL taken from the HTML content, the plain-text
 * summary, the code that identifies an entry, and the relative or absolute date text. It also
 * checks how fromSyndEntry fills an entry from a SyndEntry and which fields win when several are
 * given. Entries come from entry(), which fixes the feed URL, a null code, the current date, an
 * empty author and a title, so only content and link vary. setUp gives Configuration the
 * application context before each test.
 */
package com.dravodex.adianteapps.lib.rss.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.text.format.DateFormat;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndContent;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndEntry;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedEntryTest {
    private static final String FEED = "http://feeds.example.org/rss";

    @Before
    public void setUp() {
        Configuration.setContext(RuntimeEnvironment.getApplication());
    }

    private FeedEntry entry(String content, String link) {
        return new FeedEntry(FEED, null, new Date(), "", "Title", content, link);
    }

    @Test
    public void imageUrlIsTheFirstValidImage() {
        // Each of these images is skipped: the tracker and ad hosts, an inline data: image, a 1x1
        // image and an empty src.
        String skipped = "<img src=\"http://stats.wordpress.com/b.gif\"><img src=\"http://ad.doubleclick.net/a.jpg\">"
                + "<img src=\"http://ads.pheedo.com/i.png\"><img src=\"data:image/png;base64,iVBOR\">"
                + "<img src=\"http://example.org/pixel.gif\" width=\"1\" height=\"1\"><img src=\"\">";
        // A site-relative src is resolved against the link's scheme and host, and a width of 0
        // with a nonzero height is not skipped, so this first usable image wins over the later
        // absolute one.
        assertEquals("https://news.example.org/img/a.png",
                entry(skipped + "<img src=\"/img/a.png\" width=\"0\" height=\"300\"><img src=\"http://x.org/b.png\">",
                        "https://news.example.org/post/1").getImageUrl());
        // A protocol-relative src gets http: even when the link is empty.
        assertEquals("http://cdn.example.org/c.png", entry("<p><img src=\"//cdn.example.org/c.png\" height=\"10\"></p>", "").getImageUrl());
        // A relative src with no link to resolve it against gives null, as do content with only
        // skipped images and null content.
        assertNull(entry(skipped + "<img src=\"/img/a.png\">", "").getImageUrl());
        assertNull(entry(skipped, "http://example.org").getImageUrl());
        assertNull(entry(null, "http://example.org").getImageUrl());
    }

    @Test
    public void summaryCodeAndFormattedDate() {
        // Tags are stripped and the surrounding spaces trimmed; null content gives an empty
        // summary.
        FeedEntry entry = entry("<p> Hello <b>world</b> </p>", "http://example.org/1");
        assertEquals("Hello world", entry.getSummary());
        assertEquals("", entry(null, "").getSummary());

        // The code depends on the feed URL and the link, not on the content: the same pair gives
        // the same code, another feed or link gives another, and a given code is kept as is.
        String code = entry.getCode();
        assertEquals(code, entry("other", "http://example.org/1").getCode());
        assertNotEquals(code, new FeedEntry(FEED + "2", null, new Date(), "", "Title", "", "http://example.org/1").getCode());
        assertNotEquals(code, entry("", "http://example.org/2").getCode());
        assertEquals("given", new FeedEntry(FEED, "given", new Date(), "", "Title", "", "").getCode());

        // Two minutes and five seconds ago reads as a relative time; eight days ago falls back to
        // the platform's short date format.
        entry.setDate(new Date(System.currentTimeMillis() - 2 * 60 * 1000 - 5000));
        assertEquals("2 minutes ago", entry.getFormattedDate());
        Date old = new Date(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        entry.setDate(old);
        assertEquals(DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(old), entry.getFormattedDate());
    }

    @Test
    public void fromSyndEntryFallsBack() {
        // Title and link carry spaces to show they are trimmed; the only content is blank, so the
        // description is used instead.
        SyndEntry syndEntry = new SyndEntry();
        syndEntry.setTitle(" Title ");
        syndEntry.setLink(" http://example.org/1 ");
        syndEntry.setUpdatedDate(new Date(1000));
        SyndContent blank = new SyndContent();
        blank.setValue("  ");
        SyndContent description = new SyndContent();
        description.setValue(" <p>Described</p> ");
        syndEntry.setContents(Arrays.asList(blank));
        syndEntry.setDescription(description);

        // The content is trimmed, the updated date is used when there is no published date, a
        // missing author becomes empty, and the code matches one made from the same feed and
        // trimmed link.
        FeedEntry entry = FeedEntry.fromSyndEntry(FEED, syndEntry);
        assertEquals("<p>Described</p>", entry.getContent());
        assertEquals(1000, entry.getDate().getTime());
        assertEquals("Title", entry.getTitle());
        assertEquals("http://example.org/1", entry.getLink());
        assertEquals("", entry.getAuthor());
        assertEquals(entry(null, "http://example.org/1").getCode(), entry.getCode());

        // Non-blank content wins over the description, and a published date wins over the updated
        // one.
        SyndContent content = new SyndContent();
        content.setValue("<p>Content</p>");
        syndEntry.setContents(Arrays.asList(content));
        syndEntry.setPublishedDate(new Date(2000));
        entry = FeedEntry.fromSyndEntry(FEED, syndEntry);
        assertEquals("<p>Content</p>", entry.getContent());
        assertEquals(2000, entry.getDate().getTime());
    }
}
