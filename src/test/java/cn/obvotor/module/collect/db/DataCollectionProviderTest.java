/*
 * Drives the data collection content provider through a ContentResolver under Robolectric. For
 * each of its three tables, one row is inserted alone and two in bulk, then rows are read, changed
 * and deleted by id, and MIME types are checked for the table and for a row. A batch insert must
 * return the new row's uri, and an unknown path must be refused. Rows are only reached through the
 * provider's own URIs, built from BASE and the table names.
 */
package cn.obvotor.module.collect.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DeviceDataContract.DeviceInfoTable;
import unnamed.DeviceDataContract.MountedSdkAppInfoTable;
import unnamed.DeviceDataContract.ThirdAppInfoTable;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionProviderTest {
    /**
     * Table names are appended after the trailing slash to form table URIs; applyBatch is given
     * the same authority without the scheme.
     */
    private static final String BASE = "content://com.altetix.sdk.collection.provider.DataCollectionProvider/";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues row(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    /**
     * Returns the column from the first matching row, or null when nothing matches;
     * try-with-resources closes the cursor.
     */
    private String read(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * One row inserted alone and two in bulk; the lone one is then changed and deleted by id.
     */
    private void checkTable(String table, String column) {
        Uri tableUri = Uri.parse(BASE + table);
        Uri first = resolver.insert(tableUri, row(column, "one"));
        assertEquals(2, resolver.bulkInsert(tableUri, new ContentValues[]{row(column, "two"), row(column, "three")}));
        // The first bulk row is expected at the id right after the lone row's; with the lone row
        // at id 4, "two" is looked up at id 5.
        long secondId = ContentUris.parseId(first) + 1;
        Uri second = ContentUris.withAppendedId(tableUri, secondId);
        assertEquals("one", read(first, column));
        assertEquals("two", read(second, column));

        // The update goes through an id uri, so only that row may change: the count is 1 and the
        // next row still reads "two".
        assertEquals(1, resolver.update(first, row(column, "uno"), null, null));
        assertEquals("uno", read(first, column));
        assertEquals("two", read(second, column));

        assertEquals(1, resolver.delete(first, null, null));
        // Three rows went in and one was deleted, so two must remain.
        try (Cursor cursor = resolver.query(tableUri, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
        }
        // Both the table uri and a row's uri must resolve to a type.
        assertNotNull(resolver.getType(tableUri));
        assertNotNull(resolver.getType(second));
    }

    @Test
    public void eachTableServesRowsById() throws Exception {
        checkTable("deviceInfo", DeviceInfoTable.MODEL);
        checkTable("thirdAppInfo", ThirdAppInfoTable.PACKAGE_NAME);
        checkTable("mountedSdkAppInfo", MountedSdkAppInfoTable.APP_ID);

        // applyBatch returns one result per operation, and an insert's result carries the new
        // row's uri.
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(ContentProviderOperation.newInsert(Uri.parse(BASE + "deviceInfo"))
                .withValues(row(DeviceInfoTable.DEVICE_ID, "batch")).build());
        assertNotNull(resolver.applyBatch("com.altetix.sdk.collection.provider.DataCollectionProvider", batch)[0].uri);
    }

    /**
     * A path that names none of the three tables must throw instead of inserting.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownPathIsRefused() {
        resolver.insert(Uri.parse(BASE + "players"), row("name", "x"));
    }
}
