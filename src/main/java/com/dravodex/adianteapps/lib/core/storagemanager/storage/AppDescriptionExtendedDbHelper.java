/*
 * Persists app description records in a local SQLite table keyed by integer app code, and rebuilds
 * them on read. Writes flatten a record into column values, storing the description only as the
 * name of its JSON file and dates as epoch milliseconds. Reads map a cursor row back and re-parse
 * the JSON through AppDescription.safeParse, after FileStorage confirms the file is still present.
 * find and all share that row mapping, so a row whose JSON file is gone reads back as null.
 */
package com.dravodex.adianteapps.lib.core.storagemanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionExtended;

import java.util.ArrayList;
import java.util.Date;

public class AppDescriptionExtendedDbHelper extends SQLiteOpenHelper {

	private static final String TABLE_NAME = "app_descriptions";
	private static final String COL_CODE = "code";
	private static final String COL_APP_DESCRIPTION = "app_description";
	private static final String COL_LAST_UPDATED_AT = "last_updated";
	private static final String COL_NEXT_VERSION = "next_version";
	private static final String COL_STATUS = "status";
	private static final String COL_STATUS_UPDATED_AT = "status_updated_at";

	/**
	 * Raising this number triggers onUpgrade, which discards all stored rows.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "AppDescriptionExtended";

	public AppDescriptionExtendedDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// code is the primary key, so each app code has at most one row; both date columns hold
		// INTEGER epoch milliseconds.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ COL_CODE + " INTEGER PRIMARY KEY , "
				+ COL_APP_DESCRIPTION + " TEXT, "
				+ COL_LAST_UPDATED_AT +" INTEGER, "
				+ COL_NEXT_VERSION + " INTEGER, "
				+ COL_STATUS + " TEXT, "
				+ COL_STATUS_UPDATED_AT + " INTEGER )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades do not migrate data: the table is dropped and recreated empty, so every cached
		// record has to be stored again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	public void insert(AppDescriptionExtended appDescriptionExtended) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues cv = getContentValues(appDescriptionExtended);
		
		// Because code is the primary key, inserting a code that already exists fails; existing
		// records go through update instead.
		db.insert(TABLE_NAME, null, cv);
	}
	
	public void update(AppDescriptionExtended appDescriptionExtended) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = getContentValues(appDescriptionExtended);
		
		// Rewrites every column, including code with its own value, on the row matching the
		// record's app code; no row is added if none matches.
		db.update(TABLE_NAME, cv, "code = ?", new String[] {String.valueOf(appDescriptionExtended.getAppCode())});
	}

	private ContentValues getContentValues(AppDescriptionExtended appDescriptionExtended) {
		ContentValues cv = new ContentValues();
		cv.put(COL_CODE, appDescriptionExtended.getAppCode());
		// Only the JSON file name is stored; the description content lives in that file and is
		// parsed again on every read.
		cv.put(COL_APP_DESCRIPTION, appDescriptionExtended.getAppDescription().getJsonFileName());
		cv.put(COL_LAST_UPDATED_AT, appDescriptionExtended.getLastUpdatedAt().getTime());
		cv.put(COL_NEXT_VERSION, appDescriptionExtended.getNextVersion());
		cv.put(COL_STATUS, appDescriptionExtended.getStatus());
		cv.put(COL_STATUS_UPDATED_AT, appDescriptionExtended.getStatusUpdatedAt().getTime());
		return cv;
	}

	private AppDescriptionExtended getAppDescriptionExtended(Cursor cursor) {
		AppDescriptionExtended appDescriptionExtended = null;
		String tmpJsonFileName = cursor.getString(cursor.getColumnIndex(COL_APP_DESCRIPTION));
		// A row with no file name, or whose file is no longer in storage, yields null rather than
		// a record.
		if (tmpJsonFileName != null && FileStorage.exists(tmpJsonFileName)) {
			appDescriptionExtended = new AppDescriptionExtended(
					cursor.getInt(cursor.getColumnIndex(COL_CODE)),
					AppDescription.safeParse(tmpJsonFileName),
					new Date(cursor.getLong(cursor.getColumnIndex(COL_LAST_UPDATED_AT))),
					cursor.getInt(cursor.getColumnIndex(COL_NEXT_VERSION)),
					cursor.getString(cursor.getColumnIndex(COL_STATUS)),
					new Date(cursor.getLong(cursor.getColumnIndex(COL_STATUS_UPDATED_AT))));
		}
		return appDescriptionExtended;
	}

	public AppDescriptionExtended find(int appCode) {
		SQLiteDatabase db = this.getReadableDatabase();

		// The final "1" limits the query to one row, matching the uniqueness of code.
		Cursor cursor = db.query(TABLE_NAME, 
				  new String[] {COL_CODE, COL_APP_DESCRIPTION, COL_LAST_UPDATED_AT, COL_NEXT_VERSION, COL_STATUS, COL_STATUS_UPDATED_AT}, 
				  COL_CODE + " = ?",
				  new String[] { String.valueOf(appCode)}, null, null, null, "1");
		
		AppDescriptionExtended appDescriptionExtended;
		// Returns null both when no row has this code and when the row's JSON file is missing.
		if (!cursor.moveToFirst()) {
			appDescriptionExtended = null;
		} else {
			appDescriptionExtended = getAppDescriptionExtended(cursor);
		}
		cursor.close();
		return appDescriptionExtended;
	}

	public ArrayList<AppDescriptionExtended> all(int offset, int limit) {
		SQLiteDatabase db = this.getReadableDatabase();

		// The limit string becomes SQLite's "LIMIT offset, count", so all(20, 10) returns at most
		// ten rows, the 21st through 30th by ascending code.
		Cursor cursor = db.query(TABLE_NAME,
				new String[] {COL_CODE, COL_APP_DESCRIPTION, COL_LAST_UPDATED_AT, COL_NEXT_VERSION, COL_STATUS, COL_STATUS_UPDATED_AT},
				null, null,
				null, null, COL_CODE + " ASC", Integer.toString(offset) + ", " + Integer.toString(limit));

		
		ArrayList<AppDescriptionExtended> appDescriptionExtendedList = new ArrayList<AppDescriptionExtended>();
		while (cursor.moveToNext()) {
			AppDescriptionExtended appDescriptionExtended = getAppDescriptionExtended(cursor);
			// Null results from missing JSON files are added as well, so callers must allow null
			// entries; the list size still equals the number of rows read.
			appDescriptionExtendedList.add(appDescriptionExtended);
		}
		cursor.close();
		return appDescriptionExtendedList;
	}
	
}
