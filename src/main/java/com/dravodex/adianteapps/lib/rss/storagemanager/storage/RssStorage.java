/*
 * Keeps feeds and their entries in one SQLite database of two tables. The feeds table holds one
 * row per feed url, with an updating flag and the time of the last update. The entries table holds
 * one row per entry, keyed by entry code, with its date as epoch milliseconds. Each public method
 * gets the helper through getInstance, so Configuration's context must be set before any call.
 * getOlderThan pages through a feed's entries by date and code, carrying on from the last entry a
 * caller already has.
 */
package com.dravodex.adianteapps.lib.rss.storagemanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;
import com.dravodex.adianteapps.lib.rss.model.FeedExtended;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores one row per feed (its update state) and one row per feed entry, unique by entry code.
 * All access is static, through one helper bound to the shared context.
 */
public class RssStorage extends SQLiteOpenHelper {

    private static final String TABLE_FEEDS = "feeds";
    private static final String COL_URL = "url";
    private static final String COL_UPDATING = "updating";
    private static final String COL_LAST_UPDATED_AT = "last_updated";

    private static final String TABLE_ENTRIES = "entries";
    private static final String COL_CODE = "code";
    private static final String COL_FEED_URL = "feed_url";
    private static final String COL_DATE = "date";
    private static final String COL_AUTHOR = "author";
    private static final String COL_TITLE = "title";
    private static final String COL_CONTENT = "content";
    private static final String COL_LINK = "link";
    private static final String COL_IMAGE_URL = "image_url";
    private static final String COL_SUMMARY = "summary";
    /**
     * getFeedEntry reads columns by position in this order, so any change here must be matched
     * there.
     */
    private static final String[] ENTRY_COLUMNS = {COL_FEED_URL, COL_CODE, COL_DATE, COL_AUTHOR, COL_TITLE, COL_CONTENT, COL_LINK, COL_IMAGE_URL, COL_SUMMARY};

    /**
     * onUpgrade runs when this number is raised above the one stored in the existing database
     * file.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Rss";

    /**
     * This single helper is shared by every static method and is replaced under the lock in
     * getInstance.
     */
    private static RssStorage _instance = null;
    private Context context;

    private RssStorage(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * A new helper is made when the shared context changes.
     */
    private static synchronized RssStorage getInstance() {
        // The context is compared by identity, so an equal but distinct context still gets a new
        // helper.
        Context context = Configuration.getContext();
        if (_instance == null || _instance.context != context)
            _instance = new RssStorage(context);
        return _instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // last_updated stays NULL until setLastUpdatedAt runs, and getFeedExtended reports that as
        // a null date.
        db.execSQL("CREATE TABLE " + TABLE_FEEDS + " ("
                + COL_URL + " TEXT PRIMARY KEY, "
                + COL_UPDATING + " INTEGER, "
                + COL_LAST_UPDATED_AT + " INTEGER )");
        // The primary key on code is what lets storeEntries replace an entry instead of adding a
        // duplicate.
        db.execSQL("CREATE TABLE " + TABLE_ENTRIES + " ("
                + COL_CODE + " TEXT PRIMARY KEY, "
                + COL_FEED_URL + " TEXT, "
                + COL_DATE + " INTEGER, "
                + COL_AUTHOR + " TEXT, "
                + COL_TITLE + " TEXT, "
                + COL_CONTENT + " TEXT, "
                + COL_LINK + " TEXT, "
                + COL_IMAGE_URL + " TEXT, "
                + COL_SUMMARY + " TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Feeds are downloaded again, so dropping everything on upgrade loses nothing for good.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRIES);
        onCreate(db);
    }

    /**
     * @return The feed's state, null for a feed never stored.
     */
    public static FeedExtended getFeedExtended(String url) {
        Cursor cursor = getInstance().getReadableDatabase().query(TABLE_FEEDS,
                new String[] {COL_UPDATING, COL_LAST_UPDATED_AT},
                COL_URL + " = ?", new String[] {url}, null, null, null, "1");

        FeedExtended feedExtended = null;
        if (cursor.moveToFirst()) {
            // The updating flag is stored as 0 or 1, so any non-zero value reads as true.
            feedExtended = new FeedExtended(cursor.getInt(0) != 0,
                    cursor.isNull(1) ? null : new Date(cursor.getLong(1)));
        }
        cursor.close();
        return feedExtended;
    }

    /**
     * Stores the feed first when it is new, as never updated.
     */
    public static void setUpdating(String url, boolean updating) {
        SQLiteDatabase db = getInstance().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_URL, url);
        cv.put(COL_UPDATING, updating ? 1 : 0);
        // Trying the update first keeps an existing row's last_updated. The insert runs only when
        // no row matched, and leaves last_updated NULL.
        if (db.update(TABLE_FEEDS, cv, COL_URL + " = ?", new String[] {url}) == 0)
            db.insert(TABLE_FEEDS, null, cv);
    }

    /**
     * This is an update only, so it changes nothing for a url that setUpdating has not stored yet.
     */
    public static void setLastUpdatedAt(String url, Date lastUpdatedAt) {
        ContentValues cv = new ContentValues();
        cv.put(COL_LAST_UPDATED_AT, lastUpdatedAt.getTime());
        getInstance().getWritableDatabase().update(TABLE_FEEDS, cv, COL_URL + " = ?", new String[] {url});
    }

    /**
     * An entry whose code is already stored replaces the stored one.
     */
    public static void storeEntries(String url, List<FeedEntry> feedEntryList) {
        SQLiteDatabase db = getInstance().getWritableDatabase();
        // All rows are written in one transaction. If any put or insert throws, endTransaction
        // rolls back the whole list, since it is not marked successful.
        db.beginTransaction();
        try {
            for (FeedEntry feedEntry : feedEntryList) {
                ContentValues cv = new ContentValues();
                cv.put(COL_CODE, feedEntry.getCode());
                cv.put(COL_FEED_URL, url);
                // Dates are stored as epoch milliseconds, the same value getFeedEntry rebuilds
                // with new Date.
                cv.put(COL_DATE, feedEntry.getDate().getTime());
                cv.put(COL_AUTHOR, feedEntry.getAuthor());
                cv.put(COL_TITLE, feedEntry.getTitle());
                cv.put(COL_CONTENT, feedEntry.getContent());
                cv.put(COL_LINK, feedEntry.getLink());
                cv.put(COL_IMAGE_URL, feedEntry.getImageUrl());
                cv.put(COL_SUMMARY, feedEntry.getSummary());
                // A conflict on code deletes the old row and inserts this one, so every column,
                // feed url included, comes from the new entry.
                db.insertWithOnConflict(TABLE_ENTRIES, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static FeedEntry getEntry(String code) {
        Cursor cursor = getInstance().getReadableDatabase().query(TABLE_ENTRIES, ENTRY_COLUMNS,
                COL_CODE + " = ?", new String[] {code}, null, null, null, "1");

        // An unknown code gives null. The limit of "1" stops after the single match the primary
        // key allows.
        FeedEntry feedEntry = cursor.moveToFirst() ? getFeedEntry(cursor) : null;
        cursor.close();
        return feedEntry;
    }

    /**
     * The feed's entries newest first, starting after the given entry (from the newest when the
     * code is null or not of this feed), at most limit of them.
     */
    public static GetOlderThanResult getOlderThan(String url, String oldestShownEntryCode, int limit) {
        String selection = COL_FEED_URL + " = ?";
        String[] selectionArgs = new String[] {url};
        FeedEntry oldestShownEntry = oldestShownEntryCode == null ? null : getEntry(oldestShownEntryCode);
        // An entry of another feed is ignored as a starting point, so the query starts from the
        // newest entry instead.
        if (oldestShownEntry != null && url.equals(oldestShownEntry.getFeedUrl())) {
            String date = Long.toString(oldestShownEntry.getDate().getTime());
            // Rows come after the shown entry in the sort order of date, then code, both
            // descending. Say the stored entries are b at 300, c and a at 200, and d at 100, and c
            // is the last one shown. The filter keeps a and d, and the order returns a before d.
            selection += " AND (" + COL_DATE + " < ? OR (" + COL_DATE + " = ? AND " + COL_CODE + " < ?))";
            // The date is bound twice because the selection has two date placeholders, one for "<"
            // and one for "=".
            selectionArgs = new String[] {url, date, date, oldestShownEntryCode};
        }

        // One more than asked tells whether others remain.
        Cursor cursor = getInstance().getReadableDatabase().query(TABLE_ENTRIES, ENTRY_COLUMNS,
                selection, selectionArgs, null, null, COL_DATE + " DESC, " + COL_CODE + " DESC", Integer.toString(limit + 1));

        GetOlderThanResult result = new GetOlderThanResult();
        result.feedEntryList = new ArrayList<FeedEntry>();
        // With limit 1 in the example, the query returns a and d, the loop takes only a, and the
        // count of 2 sets thereAreMore.
        while (result.feedEntryList.size() < limit && cursor.moveToNext())
            result.feedEntryList.add(getFeedEntry(cursor));
        result.thereAreMore = cursor.getCount() > limit;
        cursor.close();
        return result;
    }

    private static FeedEntry getFeedEntry(Cursor cursor) {
        // The arguments follow ENTRY_COLUMNS: feed url, code, date, author, title, content, link,
        // image url and summary.
        return new FeedEntry(
                cursor.getString(0),
                cursor.getString(1),
                new Date(cursor.getLong(2)),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8));
    }

    /**
     * thereAreMore is true when at least one more entry lies beyond the returned list, so the
     * caller can ask for the next page starting from the list's last code.
     */
    public static class GetOlderThanResult {
        public List<FeedEntry> feedEntryList;
        public boolean thereAreMore;
    }
}
