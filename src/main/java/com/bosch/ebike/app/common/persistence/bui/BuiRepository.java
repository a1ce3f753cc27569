/*
 * Reads and writes device rows of one device type in the bui330 table and announces changes on an
 * EventBus. A BuiEntityMapper supplies the type value that loadAll filters on and converts rows to
 * and from T. saveDevice, updateLastSyncedTime and updateAddress read the stored device before
 * writing. They then pass the old and new objects to publishChange, which picks an added, removed
 * or updated event. assignDriveUnit runs in one transaction and posts no events.
 */
package com.bosch.ebike.app.common.persistence.bui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.SerialPartNumber;
import com.bosch.ebike.app.common.system.event.DeviceAddedEvent;
import com.bosch.ebike.app.common.system.event.DeviceRemovedEvent;
import com.bosch.ebike.app.common.system.event.DeviceUpdatedEvent;
import com.bosch.ebike.app.common.util.AppLog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository for BUI devices of a specific type.
 */
public class BuiRepository<T extends BikeInfo> extends SqliteTableUtil implements BuiLister<T> {

    private static final String logTag = "";

    protected final Bui330DatabaseHelper helper;
    protected final EventBus eventBus;

    private final BuiEntityMapper<T> mapper;

    public BuiRepository(final Bui330DatabaseHelper helper,
                         final EventBus eventBus,
                         final BuiEntityMapper<T> mapper) {
        this.helper = helper;
        this.eventBus = eventBus;
        this.mapper = mapper;
    }

    /**
     * Calls the inherited deleteAllRows on the writable database; this method itself runs no
     * CREATE or DROP.
     */
    public void recreateTables() {
        final SQLiteDatabase database = helper.getWritableDatabase();
        deleteAllRows(database);
    }

    public long deleteDevice(final T bui) {
        final SQLiteDatabase db = helper.getWritableDatabase();

        // delete returns the number of rows removed, so the value is 0 when no row matches. The
        // value of getDescription() serves as the serial_number key, and the cascade also removes
        // that device's firmware_update row.
        long rowId = db.delete(Bui330DatabaseHelper.DEVICE_TABLE, "serial_number = ?", new String[]{bui.getDescription()});

        if (rowId > 0) {
            publishChange(bui, null);
        }

        return rowId;
    }

    @Override
    public List<T> loadAll() {

        final SQLiteDatabase database = helper.getReadableDatabase();

        final List<T> result = new ArrayList<>();
        // Only rows whose type equals the mapper's device type are returned, so the table can hold
        // several types; no match yields an empty list.
        try (Cursor cursor = database.query(Bui330DatabaseHelper.DEVICE_TABLE, null,
                "type = ?",
                new String[]{mapper.getDeviceType()},
                null,
                null,
                appendColumns("", new String[]{})))
        {

            while (cursor.moveToNext()) {
                result.add(mapper.fromCursor(cursor));
            }
        }

        return result;
    }

    public T findBySerialNumber2(final String serialNumber) {
        final SQLiteDatabase database = helper.getReadableDatabase();

        final String[] selectionArgs = new String[]{serialNumber};

        try (Cursor cursor =
                     database.query(Bui330DatabaseHelper.DEVICE_TABLE, null, "serial_number = ?", selectionArgs, null, null, null)) {
            // serial_number is the primary key, so at most one row matches. Unlike loadAll, no
            // type filter applies here. Returns null when nothing matches.
            if (cursor != null && cursor.moveToFirst()) {
                return mapper.fromCursor(cursor);
            }
        }

        return null;
    }

    @Override
    protected void onBeforeDelete() {
    }

    /**
     * Replaces all BUI’s.
     *
     * @param devices the new devices to store
     */
    public void replaceAll(List<T> devices) {
        // Only devices of this mapper's type are compared, and contains relies on T's equals. For
        // example, with A and B stored and the list B, C: A is deleted with a removal event, B is
        // saved, and C is inserted with an added event.
        for (T oldBui : loadAll()) {
            if (!devices.contains(oldBui)) {
                deleteDevice(oldBui);
            }
        }

        // No transaction wraps these saves, so each one commits and publishes on its own.
        for (T bui : devices) {
            saveDevice(bui);
        }
    }

    /**
     * Inserts or updates a device.
     *
     * @param bui the device to store/update
     */
    public void saveDevice(final T bui) {
        // Reading first lets publishChange tell an insert, where the old value is null, from an
        // update.
        T oldDevice = findBySerialNumber2(bui.getDescription());
        insertDevice(bui);
        publishChange(oldDevice, bui);
    }

    /**
     * Updates the time stamp of the last sync.
     *
     * @param lastSyncedTime    the time of the last synchronization
     */
    public void updateLastSyncedTime(final String serialNumber,
                                     final long lastSyncedTime) {
        final SQLiteDatabase database = helper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        final String[] safeWhereArgs = new String[]{serialNumber};

        T oldDevice = findBySerialNumber2(serialNumber);

        values.put("last_synced_time", lastSyncedTime);
        // update returns the changed row count; with no matching serial, no event is posted.
        if (database.update(Bui330DatabaseHelper.DEVICE_TABLE, values, "serial_number" + " = ?", safeWhereArgs) >= 1) {
            publishChange(oldDevice, findBySerialNumber2(serialNumber));
        }
    }

    public void assignDriveUnit(List<SerialPartNumber> bluetoothDevices, SerialPartNumber driveUnit) {
        SQLiteDatabase db = helper.getWritableDatabase();

        // An exception skips setTransactionSuccessful, so endTransaction rolls back every
        // assignment made in the loop.
        db.beginTransaction();
        try {
            for (SerialPartNumber bluetoothDevice : bluetoothDevices) {
                ContentValues values = new ContentValues();
                values.put("drive_unit_serial_number", driveUnit.serialNumber);
                values.put("drive_unit_part_number", driveUnit.partNumber);
                // Matches on both serial and part number; a device with no such row affects 0 rows
                // and is left as it is.
                final long rowId = db.updateWithOnConflict(
                        Bui330DatabaseHelper.DEVICE_TABLE,
                        values,
                        "serial_number = ? AND type_part_number = ?",
                        new String[]{bluetoothDevice.serialNumber, bluetoothDevice.partNumber},
                        SQLiteDatabase.CONFLICT_REPLACE
                );
                if (rowId == -1) {
                    throw new SQLException("Failed to insert " + bluetoothDevice);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateAddress(String serialNumber, String address) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Both checks throw before any write, refusing a null or empty serial or address.
        if (TextUtils.isEmpty(serialNumber)) {
            throw new IllegalArgumentException("Cannot insert or update device with no serial number");
        }

        values.put("serial_number", serialNumber);

        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("Invalid device address: '" + address + "'");
        }

        values.put("address", address);

        final String[] safeWhereArgs = new String[]{serialNumber};

        T oldDevice = findBySerialNumber2(serialNumber);
        // An unknown serial is ignored, with no row inserted and no event posted.
        if (oldDevice == null) {
            return;
        }

        db.update(Bui330DatabaseHelper.DEVICE_TABLE, values, "serial_number = ?", safeWhereArgs);
        publishChange(oldDevice, findBySerialNumber2(serialNumber));
    }

    private void insertDevice(T device) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final ContentValues values = mapper.toContentValues(device);

        // A stored device is updated in place: replacing its row would cascade to its firmware
        // update and drop the columns that the mapped values leave out.
        if (db.update(Bui330DatabaseHelper.DEVICE_TABLE, values, "serial_number = ?", new String[]{device.getDescription()}) > 0) {
            return;
        }
        // Reached only when no row has this serial; -1 means the insert failed.
        long rowId =
                db.insertWithOnConflict(Bui330DatabaseHelper.DEVICE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            throw new SQLException("Failed to insert bui data");
        }
    }


    /**
     * Publishes a database change on the event bus.
     * @param oldBui    the old BUI, can be {@code null}
     * @param newBui    the new BUI, can be {@code null}
     */
    protected void publishChange(T oldBui, T newBui) {
        checkNotInTransaction(helper);
        if (oldBui == null && newBui == null) {
            AppLog.error(logTag, "Cannot handle bui change from null to null.");
            return;
        }

        // A null old side means a row was added; a null new side means one was removed.
        if (oldBui == null) {
            eventBus.post(new DeviceAddedEvent(newBui));
        } else if (newBui == null) {
            eventBus.post(new DeviceRemovedEvent(oldBui));
        } else if (newBui.isRejected(oldBui)) {
            // For two non-null devices, an update event is posted only when
            // newBui.isRejected(oldBui) is true; otherwise nothing is posted.
            eventBus.post(new DeviceUpdatedEvent(oldBui, newBui));
        }
    }

}
