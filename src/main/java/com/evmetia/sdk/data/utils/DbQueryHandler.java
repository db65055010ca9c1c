package com.evmetia.sdk.data.utils;

import android.database.Cursor;

/**
 * Receives the cursor of a query; the cursor is closed once this returns.
 */
public interface DbQueryHandler {
    void onNewCursor(Cursor cursor);

    /** The text of the named column in the cursor's current row. */
    default String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
