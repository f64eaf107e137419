/*
 * Holds one RSS/Atom entry and derives display data from its HTML content on demand. fromSyndEntry
 * copies a parsed feed entry, trimming its fields and filling in gaps. The entry code, first
 * usable image URL and plain-text summary are each computed on first read and then cached.
 * makeImageUrlValid filters and completes image addresses, using the entry link as the base for
 * host-less paths. getFormattedDate shows a relative time for entries up to a week old and a
 * locale date after that.
 */
package com.dravodex.adianteapps.lib.rss.model;

import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.MD5Helper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndContent;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndEntry;

import java.util.Date;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/*
 * Represents a RSS/Atom Feed entry
 */
public class FeedEntry {
    /**
     * MD5-based identifier; it stays null until getCode generates it, unless it was passed in or
     * set.
     */
    private String code;
    private Date date;
    private String author;
    private String title;
    private String content;
    private String link;
    private String imageUrl = null;
    /**
     * Separate from imageUrl so that a computed result of null is cached and not recomputed on
     * every call.
     */
    private boolean imageUrlCalculated = false;
    private String summary = null;
    /**
     * Marks summary as final, even when it is null, so getSummary returns it without parsing
     * content.
     */
    private boolean summaryCalculated = false;
    private String feedUrl;
    /**
     * Built for each instance from the context returned by Configuration.getContext() when the
     * entry is constructed.
     */
    private java.text.DateFormat dateFormat = DateFormat.getDateFormat(Configuration.getContext());

    public FeedEntry(String feedUrl, String code, Date date, String author, String title, String content, String link) {
        this.feedUrl = feedUrl;
        this.code = code;
        this.date = date;
        this.author = author;
        this.title = title;
        this.content = content;
        this.link = link;
    }

    /**
     * The date falls back from published to updated to the current time, so the entry never holds
     * a null date; a null author, title or link becomes an empty string.
     */
    public static FeedEntry fromSyndEntry(String feedUrl, SyndEntry syndEntry) {
        Date date = syndEntry.getPublishedDate();
        if (date == null)
            date = syndEntry.getUpdatedDate();

        if (date == null)
            date = new Date();

        String author = "";
        if (syndEntry.getAuthor() != null)
            author = syndEntry.getAuthor().trim();

        String title = "";
        if (syndEntry.getTitle() != null)
            title = syndEntry.getTitle().trim();

        String content = "";
        // Only the first content element is used, and the description is read only when that
        // leaves content empty.
        if (syndEntry.getContents() != null && syndEntry.getContents().size() > 0) {
            SyndContent syndContent = (SyndContent)syndEntry.getContents().get(0);
            if (syndContent.getValue() != null)
                content = syndContent.getValue().trim();
        }

        if ("".equals(content)) {
            if (syndEntry.getDescription() != null)
                if (syndEntry.getDescription().getValue() != null)
                    content = syndEntry.getDescription().getValue().trim();
        }

        String link = "";
        if (syndEntry.getLink() != null)
            link = syndEntry.getLink().trim();

        // The code is passed as null so getCode derives it later from the feed URL and these
        // fields.
        return new FeedEntry(feedUrl, null, date, author, title, content, link);
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    /**
     * Passing null for imageUrl or summary still marks them as computed, so the getters return
     * null and never parse content.
     */
    public FeedEntry(String feedUrl, String code, Date date, String author, String title, String content, String link, String imageUrl, String summary) {
        this(feedUrl, code, date, author, title, content, link);
        setImageUrl(imageUrl);
        setSummary(summary);
    }

    /**
     * Lazily generates and stores the code, so later calls return the same value.
     */
    public String getCode() {
        if (this.code == null)
            generateCode();

        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Entries older than WEEK_IN_MILLIS use the locale date format; newer ones get a relative span
     * string with second granularity.
     */
    public String getFormattedDate() {
        return new Date().getTime() - date.getTime() > DateUtils.WEEK_IN_MILLIS ?
                dateFormat.format(date) :
                DateUtils.getRelativeTimeSpanString(date.getTime(), new Date().getTime(), DateUtils.SECOND_IN_MILLIS).toString();
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Scans img tags in document order and caches the first src that makeImageUrlValid accepts;
     * when content is empty or no image passes, null is cached.
     */
    public String getImageUrl() {
        String ret;
        if (imageUrlCalculated)
            ret = imageUrl;
        else {
            if (StringHelper.isNullOrEmpty(content))
                ret = setImageUrl(null);
            else {
                Document docContent = Jsoup.parse(content);
                Elements imgElements = docContent.select("img");

                for (int i = 0; i < imgElements.size(); i++) {
                    Element img = imgElements.get(i);
                    String imgURL = "";
                    String imgWidth = "";
                    String imgHeight = "";
                    if (img != null) {
                        imgURL = img.attr("src");
                        imgWidth = img.attr("width");
                        imgHeight = img.attr("height");
                        imgURL = makeImageUrlValid(imgURL, imgWidth, imgHeight);
                        if (!StringHelper.isNullOrEmpty(imgURL)) {
                            return setImageUrl(imgURL);
                        }
                    }
                }

                // Reached only when no image passed the filter, so null is remembered as the
                // result.
                ret = setImageUrl(null);
            }
        }

        return ret;
    }

    /**
     * Returns null for empty URLs, known ad or stats hosts, inline base64 data, or a width or
     * height between 1 and 9. Otherwise it returns an absolute URL.
     */
    public String makeImageUrlValid(String imgURL, String stringWidth, String stringHeight) {
        String parsedUrl = imgURL;
        String ret;
        if (StringHelper.isNullOrEmpty(imgURL))
            ret = null;
        else if (imgURL.contains("doubleclick.net"))
            ret = null;
        else if (imgURL.contains("ads.pheedo.com"))
            ret = null;
        else if (imgURL.contains("stats.wordpress.com"))
            ret = null;
        else if (!isDimensionValid(stringWidth))
            ret = null;
        else if (!isDimensionValid(stringHeight))
            ret = null;
        else if (imgURL.contains("data:") && imgURL.contains(";base64,"))
            ret = null;
        else {
            parsedUrl = imgURL;
            if (!parsedUrl.startsWith("http://") && !parsedUrl.startsWith("https://")) {
                if (parsedUrl.startsWith("//"))
                    parsedUrl = "http:" + parsedUrl;
                else
                    parsedUrl = "http://" + parsedUrl;
            }

            // Valida url = host + caminho
            Uri urlUri = Uri.parse(parsedUrl);
            ret = parsedUrl;
            // A leading-slash path yields no host after prefixing, so the entry link supplies the
            // host and scheme; with no usable link the image is rejected.
            if (StringHelper.isNullOrEmpty(urlUri.getHost())) {
                if (StringHelper.isNullOrEmpty(getLink()))
                    ret = null;
                else {
                    Uri linkUri = Uri.parse(getLink());
                    if (StringHelper.isNullOrEmpty(linkUri.getHost()))
                        ret = null;
                    else {

                        parsedUrl = linkUri.getHost() + imgURL;
                        if (!StringHelper.isNullOrEmpty(linkUri.getScheme()))
                            parsedUrl = linkUri.getScheme() + "://" + parsedUrl;
                        else
                            parsedUrl = "http://" + parsedUrl;
                        ret = parsedUrl;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Marks the value as computed and returns it, so getImageUrl can cache and return in one step.
     */
    public String setImageUrl(String imageUrl) {
        imageUrlCalculated = true;
        this.imageUrl = imageUrl;
        return this.imageUrl;
    }

    /**
     * Strips HTML from content with Jsoup and caches the trimmed text.
     */
    public String getSummary() {
        String ret;
        if (summaryCalculated)
            ret = summary;
        else {
            // When content is null, "" is returned without caching, so a later call parses any
            // content set in the meantime.
            if (content == null)
                ret = "";
            else {
                Document docDescription = Jsoup.parse(content);
                String onlyText = docDescription.text();
                if (onlyText == null)
                    setSummary("");
                else
                    setSummary(onlyText.trim());
                ret = summary;
            }
        }

        return ret;
    }

    public void setSummary(String summary) {
        this.summary = summary;
        this.summaryCalculated = true;
    }

    /**
     * Empty, null or non-numeric values count as valid because the parsed number stays 0; "1" or
     * "-5" is rejected, and "10" or "auto" is accepted.
     */
    private boolean isDimensionValid(String stringDimension) {
        boolean valid = true;
        if (stringDimension != null && !"".equals(stringDimension)) {
            int dimension = 0;
            try {
                dimension = Integer.parseInt(stringDimension);
            } catch (NumberFormatException ex) {
            }

            if (dimension != 0 && dimension < 10) {
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Hashes feedUrl plus title and link. It falls back to content, then to a random integer, so
     * entries with no title, link or content get a different code each time.
     */
    private void generateCode() {
        String _title = title == null ? "" : title;
        String _link = link == null ? "" : link;
        String _source = _title + _link;
        if ("".equals(_source)) {
            _source = content == null ? "" : content;
        }

        if ("".equals(_source)) {
            _source = Integer.toString(new Random().nextInt());
        }

        String _finalSource = this.feedUrl + _source;

        this.code = MD5Helper.md5(_finalSource);
    }

    /**
     * An entry counts as empty only by its title, whatever its content or link.
     */
    public boolean isEmpty() {
        return title == null || "".equals(title) ? true : false;
    }
}
