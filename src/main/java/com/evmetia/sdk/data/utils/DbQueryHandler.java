package com.evmetia.sdk.data.utils;

import android.database.Cursor;

/**
 * Receives the cursor of a query; the cursor is closed once this returns.
 */
public interface DbQueryHandler {
    void onNewCursor(Cursor cursor);
}
