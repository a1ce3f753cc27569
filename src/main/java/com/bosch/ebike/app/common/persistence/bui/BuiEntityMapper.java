package com.bosch.ebike.app.common.persistence.bui;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * Mapping operations between {@link BikeInfo} entities and database tuples.
 */
public interface BuiEntityMapper<T extends BikeInfo> {
    T fromCursor(Cursor cursor);

    ContentValues toContentValues(T bui);

    String getDeviceType();
}
