/*
 * Works on EventSQLiteHelper's events table directly through SQLiteDatabase. It inserts three
 * rows, deletes the second, and checks the row ids and the stored data.
 */
package com.evvofen.android.eventdispatcher.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventSQLiteHelperTest {

    /**
     * Inserts a row with only the data column set and returns the new row id, which
     * SQLiteDatabase.insert gives as -1 on failure.
     */
    private static long insert(SQLiteDatabase db, String data) {
        ContentValues values = new ContentValues();
        values.put(EventSQLiteHelper.COLUMN_DATA, data);
        return db.insert(EventSQLiteHelper.TABLE_EVENTS, null, values);
    }

    @Test
    public void queuedEventsKeepTheirDataAndDeletedIdsAreNotReused() {
        SQLiteDatabase db = new EventSQLiteHelper(RuntimeEnvironment.getApplication(), "bi_events.db")
                .getWritableDatabase();
        long first = insert(db, "{\"event\":\"AppLaunch\"}");
        long second = insert(db, "{\"event\":\"Second\"}");
        db.delete(EventSQLiteHelper.TABLE_EVENTS, EventSQLiteHelper.COLUMN_ID + " = ?",
                new String[] {String.valueOf(second)});
        long third = insert(db, "{\"event\":\"Third\"}");

        // The row inserted after a deletion gets the deleted id plus one, never the deleted id
        // itself. For example, with ids 1 and 2, deleting 2 and inserting again must yield 3, not
        // 2.
        assertEquals(second + 1, third);
        // Ordered by id, so the first row read is the first insert.
        Cursor cursor = db.query(EventSQLiteHelper.TABLE_EVENTS, null, null, null, null, null,
                EventSQLiteHelper.COLUMN_ID);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        // Column 0 is read as the id and column 1 as the data, so the table is expected to hold
        // those two columns in that order.
        assertEquals(first, cursor.getLong(0));
        assertEquals("{\"event\":\"AppLaunch\"}", cursor.getString(1));
        cursor.close();
        db.close();
    }
}
