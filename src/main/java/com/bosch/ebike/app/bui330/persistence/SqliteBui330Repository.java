/*
 * Stores firmware update metadata rows in the "firmware_update" table, keyed by bui_serial_number.
 * It also updates the next-update timestamp column of the "bui330" device table, using the helper
 * and event bus of its base class, which is given a device row mapper. Each write reads the
 * affected row before the change and compares it with the row or object after. It then posts a
 * matching EventBus event, so subscribers learn of additions, removals, state changes and other
 * edits without polling.
 */
package com.bosch.ebike.app.bui330.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bosch.ebike.app.bui330.BUI330Device;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetaDataAddedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetaDataRemovedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetaDataStateChangedEvent;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetaDataUpdatedEvent;
import com.bosch.ebike.app.bui330.firmware.model.FirmwareUpdateMetadata;
import com.bosch.ebike.app.common.persistence.bui.Bui330DatabaseHelper;
import com.bosch.ebike.app.common.persistence.bui.BuiEntityMapper;
import com.bosch.ebike.app.common.persistence.bui.BuiRepository;
import com.bosch.ebike.app.common.util.AppLog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SqliteBui330Repository
        extends BuiRepository<BUI330Device>
        implements Bui330Repository {

    private static final String TAG = "a";

    public SqliteBui330Repository(Bui330DatabaseHelper helper,
                                  EventBus eventBus) {
        super(helper, eventBus, new Bui330Mapper());
    }

    @Override
    public FirmwareUpdateMetadata findBySerialNumber(String serialNumber) {
        // Returns the first matching row, or null when the cursor is null or empty;
        // try-with-resources closes the cursor on every path.
        try (
                Cursor cursor = helper.getReadableDatabase().query(
                        "firmware_update",
                        null,
                        "bui_serial_number = ?",
                        new String[]{serialNumber},
                        null,
                        null,
                        null)) {

            if (cursor != null && cursor.moveToFirst()) {
                return FirmwareUpdateMetadata.fromCursor(cursor);
            }

            return null;
        }
    }

    @Override
    public FirmwareUpdateMetadata updateState(String buiSerialNumber,
                                              FirmwareUpdateMetadata.FirmwareUpdateState state) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        // Rejects a null or empty serial number before any row is touched, so no event is posted.
        if (TextUtils.isEmpty(buiSerialNumber)) {
            throw new IllegalArgumentException(
                    "Cannot insert or update FirmwareUpdateMetaData with no serialNumber");
        }

        cv.put("state", state.toString());

        String whereClause = "bui_serial_number = ?";
        String[] whereArgs = new String[]{buiSerialNumber};

        // The reads before and after the write let notifyChange classify the change. If no row has
        // this serial number, the update changes nothing and both reads are null. notifyChange
        // then only logs an error, and null is returned.
        FirmwareUpdateMetadata oldMetaData = findBySerialNumber(buiSerialNumber);
        db.update("firmware_update", cv, whereClause, whereArgs);
        FirmwareUpdateMetadata newMetaData = findBySerialNumber(buiSerialNumber);

        notifyChange(oldMetaData, newMetaData);
        return newMetaData;
    }

    @Override
    public void update(FirmwareUpdateMetadata firmwareUpdateMetaData) {
        // The old snapshot must be read before insert replaces the row.
        FirmwareUpdateMetadata oldFirmwareUpdateMetaData =
                findBySerialNumber(firmwareUpdateMetaData.getBuiSerialNumber());

        insert(firmwareUpdateMetaData);

        // Compares against the caller's object rather than a fresh read, so the event carries
        // exactly what was passed in.
        notifyChange(oldFirmwareUpdateMetaData, firmwareUpdateMetaData);
    }

    @Override
    public List<FirmwareUpdateMetadata> findAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<FirmwareUpdateMetadata> metaDataList = new ArrayList<>();

        try (Cursor cursor = db.query(
                "firmware_update", null, null, null, null, null, null)) {
            // An empty table yields an empty list, never null.
            while (cursor.moveToNext()) {
                FirmwareUpdateMetadata metaData = FirmwareUpdateMetadata.fromCursor(cursor);
                metaDataList.add(metaData);
            }
        }

        return metaDataList;
    }

    @Override
    public void remove(String buiSerialNumber) {
        FirmwareUpdateMetadata oldFirmwareUpdateMetadata = findBySerialNumber(buiSerialNumber);

        // Events are posted only when a row was actually deleted; removing an unknown serial
        // number is silent.
        if (deleteBySerialNumber(buiSerialNumber) > 0) {
            notifyChange(oldFirmwareUpdateMetadata, null);
        }
    }

    /**
     * Follows the same before-and-after pattern as updateState, but on the device table's
     * serial_number column. It publishes through publishChange instead of notifyChange.
     */
    public BUI330Device updateNextTimestamp(String buiSerialNumber, long nextTimestamp) {
        if (TextUtils.isEmpty(buiSerialNumber)) {
            throw new IllegalArgumentException(
                    "Cannot insert or update bui330 with no serialNumber");
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("firmware_update_next_timestamp", nextTimestamp);

        String whereClause = "serial_number = ?";
        String[] whereArgs = new String[]{buiSerialNumber};

        BUI330Device oldBui330Device = findBySerialNumber2(buiSerialNumber);
        db.update("bui330", cv, whereClause, whereArgs);
        BUI330Device newBui330Device = findBySerialNumber2(buiSerialNumber);

        publishChange(oldBui330Device, newBui330Device);
        return newBui330Device;
    }

    private void insert(FirmwareUpdateMetadata firmwareUpdateMetaData) {
        SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();

        try {
            // CONFLICT_REPLACE deletes any row that conflicts on a unique or primary key
            // constraint and inserts the new one, so this call both creates and overwrites.
            long id = db.insertWithOnConflict(
                    "firmware_update",
                    null,
                    firmwareUpdateMetaData.toContentValues(),
                    SQLiteDatabase.CONFLICT_REPLACE);

            // Throwing here skips setTransactionSuccessful, so endTransaction rolls back and the
            // calling update posts no event.
            if (id == -1) {
                throw new SQLException("Failed to insert firmwareUpdateMetadata");
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private int deleteBySerialNumber(String serialNumber) {
        SQLiteDatabase db = helper.getWritableDatabase();

        return db.delete(
                "firmware_update",
                "bui_serial_number = ?",
                new String[]{serialNumber});
    }

    /**
     * Maps an old/new pair to one event. A null old value means added, a null new value means
     * removed, and a differing state means a state change carrying only the new value. Any other
     * difference found by isChangedFrom is an update carrying both values. If isChangedFrom
     * reports no difference, nothing is posted.
     */
    private void notifyChange(FirmwareUpdateMetadata oldFirmwareUpdateMetaData,
                              FirmwareUpdateMetadata newFirmwareUpdateMetaData) {
        // Reached when updateState targets a serial number that has no row.
        if (oldFirmwareUpdateMetaData == null && newFirmwareUpdateMetaData == null) {
            AppLog.error(TAG,
                    "Cannot handle BUI330 change from null to null.");

            return;
        }

        if (oldFirmwareUpdateMetaData == null) {
            eventBus.post(new FirmwareUpdateMetaDataAddedEvent(
                    newFirmwareUpdateMetaData));

            return;
        }

        if (newFirmwareUpdateMetaData == null) {
            eventBus.post(new FirmwareUpdateMetaDataRemovedEvent(
                    oldFirmwareUpdateMetaData));

            return;
        }

        if (newFirmwareUpdateMetaData.isChangedFrom(oldFirmwareUpdateMetaData)) {
            // A state change takes precedence: if other fields changed as well, only the state
            // changed event is posted.
            if (oldFirmwareUpdateMetaData.getState() != newFirmwareUpdateMetaData.getState()) {
                eventBus.post(new FirmwareUpdateMetaDataStateChangedEvent(
                        newFirmwareUpdateMetaData));
            } else {
                eventBus.post(new FirmwareUpdateMetaDataUpdatedEvent(
                        oldFirmwareUpdateMetaData,
                        newFirmwareUpdateMetaData));
            }
        }
    }

    /**
     * Converts device rows for the base repository and tags every written row with the type
     * "bui330".
     */
    private static class Bui330Mapper implements BuiEntityMapper<BUI330Device> {

        @Override
        public BUI330Device fromCursor(Cursor cursor) {
            return BUI330Device.fromCursor(cursor);
        }

        @Override
        public ContentValues toContentValues(BUI330Device device) {
            ContentValues cv = device.toContentValues();
            // Put after the device's own values, so it overrides any type the device supplied.
            cv.put("type", getDeviceType());

            return cv;
        }

        @Override public String getDeviceType() {
            return "bui330";
        }
    }
}
