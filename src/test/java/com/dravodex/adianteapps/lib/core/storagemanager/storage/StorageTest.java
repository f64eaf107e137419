/*
 * Tests the storage layer: FileStorage, which saves, reads and deletes named files, and
 * AppDescriptionExtendedDbHelper, which stores rows whose description is read from a JSON file.
 * store() writes a string to a fresh random .json name. row() builds an AppDescriptionExtended
 * from such a file, so a row stays readable only while its file exists.
 */
package com.dravodex.adianteapps.lib.core.storagemanager.storage;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionExtended;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Before
	public void setUp() {
		Configuration.setContext(RuntimeEnvironment.getApplication());
	}

	private static String store(String text) throws Exception {
		String fileName = FileStorage.randomFileName(".json");
		FileStorage.put(fileName, new ByteArrayInputStream(text.getBytes("UTF-8")));
		return fileName;
	}

	/**
	 * The JSON has one remote_web module with id 3, named as the root module. The status date is
	 * one millisecond after the update date, so the two can be told apart in the assertions.
	 */
	private static AppDescriptionExtended row(int appCode, String title, long time) throws Exception {
		String fileName = store("{\"app_code\": " + appCode + ", \"title\": \"" + title + "\", \"root_module_id\": 3, \"modules\": [{\"id\": 3, \"type\": \"remote_web\"}]}");
		return new AppDescriptionExtended(appCode, AppDescription.safeParse(fileName), new Date(time), 2, "updated", new Date(time + 1));
	}

	@Test
	public void dbHelperInsertsUpdatesFindsAndListsRows() throws Exception {
		AppDescriptionExtendedDbHelper dbHelper = new AppDescriptionExtendedDbHelper(RuntimeEnvironment.getApplication());
		dbHelper.insert(row(1, "One", 1000));
		AppDescriptionExtended found = dbHelper.find(1);
		assertEquals("One", found.getAppDescription().getTitle());
		assertEquals(3, found.getAppDescription().getRootModule().getId());
		assertEquals(new Date(1000), found.getLastUpdatedAt());
		assertEquals(new Date(1001), found.getStatusUpdatedAt());
		assertEquals(2, found.getNextVersion());
		assertEquals("updated", found.getStatus());

		// A second insert with the same app code does not replace the stored row; only update()
		// does.
		dbHelper.insert(row(1, "Ignored", 2000));
		assertEquals("One", dbHelper.find(1).getAppDescription().getTitle());
		dbHelper.update(row(1, "Uno", 3000));
		assertEquals("Uno", dbHelper.find(1).getAppDescription().getTitle());
		assertEquals(new Date(3000), dbHelper.find(1).getLastUpdatedAt());
		// An unknown app code gives null.
		assertNull(dbHelper.find(9));

		AppDescriptionExtended gone = row(2, "Two", 4000);
		dbHelper.insert(gone);
		dbHelper.insert(row(3, "Three", 5000));
		// Deleting the row's JSON file makes the row unreadable: find returns null and all() keeps
		// a null entry in its place.
		FileStorage.delete(gone.getAppDescription().getJsonFileName());
		assertNull(dbHelper.find(2));
		// The three rows come back as apps 1, 2 and 3, with a null entry for app 2. The size
		// therefore counts rows, not readable descriptions.
		ArrayList<AppDescriptionExtended> all = dbHelper.all(0, 10);
		assertEquals(3, all.size());
		assertEquals("Uno", all.get(0).getAppDescription().getTitle());
		assertNull(all.get(1));
		assertEquals("Three", all.get(2).getAppDescription().getTitle());
		// all(2, 5) skips the first two rows and leaves only app 3, so the first argument acts as
		// an offset and the second as a maximum count.
		ArrayList<AppDescriptionExtended> page = dbHelper.all(2, 5);
		assertEquals(1, page.size());
		assertEquals(3, page.get(0).getAppCode());
	}

	@Test
	public void fileStorageStoresReadsAndDeletesFiles() throws Exception {
		String fileName = store("{\"title\": \"no modules\"}");
		// Random names are 32 lowercase hex characters followed by the given suffix.
		assertTrue(fileName.matches("[0-9a-f]{32}\\.json"));
		assertNotEquals(fileName, FileStorage.randomFileName(".json"));
		assertTrue(FileStorage.exists(fileName));
		FileInputStream fis = FileStorage.get(fileName);
		assertEquals("{\"title\": \"no modules\"}", new String(fis.readAllBytes(), "UTF-8"));
		fis.close();
		// A JSON object without modules does not parse to a description; safeParse returns null
		// rather than throwing.
		assertNull(AppDescription.safeParse(fileName));

		assertTrue(FileStorage.delete(fileName));
		assertFalse(FileStorage.exists(fileName));
		// After deletion, get returns null instead of throwing.
		assertNull(FileStorage.get(fileName));

		// The Bitmap overload of put encodes the image so it can be decoded back; the 5 by 7
		// bitmap keeps its height of 7.
		FileStorage.put("image.png", Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888));
		fis = FileStorage.get("image.png");
		assertEquals(7, BitmapFactory.decodeStream(fis).getHeight());
		fis.close();
	}
}
