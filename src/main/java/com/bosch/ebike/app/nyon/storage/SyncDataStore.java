/*
 * Stores sync data in SQLite tables through a shared database helper and announces changes on an
 * event bus. The data covers activities waiting for upload and their sync states, device rows in
 * the bui table, bike, user and bui settings, drive unit consumption, user events, dashboard JSON
 * and last-sync records. Every save that publishes events follows the same order: read the current
 * value, write the new row with replace-on-conflict, then compare old and new and post an added,
 * removed or changed event. Each notify method runs the inherited checkNotInTransaction guard
 * before posting. Some bike_settings columns hold lists and timestamps as Gson JSON strings.
 */
package com.bosch.ebike.app.nyon.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.BuiDevice;
import com.bosch.ebike.app.common.rest.dto.DriveUnit;
import com.bosch.ebike.app.common.rest.dto.Ebike;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.event.DeviceAddedEvent;
import com.bosch.ebike.app.common.system.event.DeviceRemovedEvent;
import com.bosch.ebike.app.common.system.event.DeviceUpdatedEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.nyon.NyonDevice;
import com.bosch.ebike.app.nyon.activities.ActivitySyncState;
import com.bosch.ebike.app.nyon.activities.ActivitySyncStateMappingKt;
import com.bosch.ebike.app.nyon.activities.SyncRequest;
import com.bosch.ebike.app.nyon.activities.SyncRequestMappingKt;
import com.bosch.ebike.app.nyon.consumption.ConsumptionContentValuesKt;
import com.bosch.ebike.app.nyon.consumption.DriveUnitConsumption;
import com.bosch.ebike.app.nyon.consumption.DriveUnitConsumptionAddedEvent;
import com.bosch.ebike.app.nyon.consumption.DriveUnitConsumptionList;
import com.bosch.ebike.app.nyon.consumption.DriveUnitConsumptionRemovedEvent;
import com.bosch.ebike.app.nyon.consumption.DriveUnitConsumptionUpdatedEvent;
import com.bosch.ebike.app.nyon.userevents.UserEvent;
import com.bosch.ebike.app.nyon.userevents.UserEventKt;
import com.bosch.ebike.app.nyon.sync.events.BikeSettingsAdded;
import com.bosch.ebike.app.nyon.sync.events.BikeSettingsChanged;
import com.bosch.ebike.app.nyon.sync.events.BikeSettingsRemoved;
import com.bosch.ebike.app.nyon.sync.events.BuiSettingsAdded;
import com.bosch.ebike.app.nyon.sync.events.BuiSettingsChanged;
import com.bosch.ebike.app.nyon.sync.events.BuiSettingsRemoved;
import com.bosch.ebike.app.nyon.sync.events.UserSettingsAdded;
import com.bosch.ebike.app.nyon.sync.events.UserSettingsChanged;
import com.bosch.ebike.app.nyon.sync.events.UserSettingsRemoved;
import com.bosch.ebike.app.nyon.sync.records.AssistanceLevel;
import com.bosch.ebike.app.nyon.sync.records.BikeSettings;
import com.bosch.ebike.app.nyon.sync.records.BikeSettingsTimestamps;
import com.bosch.ebike.app.nyon.sync.records.BuiSettings;
import com.bosch.ebike.app.nyon.sync.records.DashboardJson;
import com.bosch.ebike.app.nyon.sync.records.FavoriteScreen;
import com.bosch.ebike.app.nyon.sync.records.SettingsRecord;
import com.bosch.ebike.app.nyon.sync.records.SyncDoneRecord;
import com.bosch.ebike.app.nyon.sync.records.SyncDoneRecordKt;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Extends SqliteTableUtil, from which it uses deleteAllRows, appendColumns, getString and
 * checkNotInTransaction, and overrides its onBeforeDelete hook further down.
 */
public class SyncDataStore extends SqliteTableUtil {

    /**
     * Log tag passed to AppLog.error when a notify method gets null for both the old and the new
     * value.
     */
    private static final String TAG = "b";

    /**
     * Source of every database handle. Each method asks it for a fresh readable or writable handle
     * rather than keeping one in a field.
     */
    private final PersisterDatabaseHelper dbHelper;

    /**
     * Receives the events posted by the five notify methods, which cover bike, user and bui
     * settings, consumption and devices.
     */
    private final EventBus eventBus;

    /**
     * Both collaborators are stored as given. No database work happens until a method is called.
     */
    public SyncDataStore(PersisterDatabaseHelper dbHelper, EventBus eventBus) {
        this.dbHelper = dbHelper;
        this.eventBus = eventBus;
    }

    /**
     * Delegates to the inherited deleteAllRows with a writable handle. It posts no events, so
     * subscribers are not told about devices or settings that disappear this way.
     */
    public void clear() {
        deleteAllRows(dbHelper.getWritableDatabase());
    }

    /**
     * Upserts a queued activity by activity_id and returns the count of affected rows. Example: an
     * existing id makes the update return 1, which is returned at once. A new id makes the update
     * return 0, so the row is inserted and 1 is returned.
     */
    public int saveActivity(SyncRequest syncRequest) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = SyncRequestMappingKt.toContentValues(syncRequest);
        // The update is tried first, so an existing row keeps its rowid and all mapped columns
        // take the new values.
        int updates = db.update("unsynced_activities", values, "activity_id = ?", new String[]{syncRequest.getId()});
        if (updates > 0) {
            return updates;
        }
        // Reached only when no row had this activity_id. insert reports failure by returning -1
        // instead of throwing, which is why the code checks the result and throws SQLException
        // itself.
        long rowId = db.insert("unsynced_activities", null, values);
        if (rowId == -1) {
            throw new SQLException("Failed to insert " + syncRequest);
        }
        return 1;
    }

    /**
     * Returns the user's queued activities ordered oldest first by timestamp. An unknown userId
     * gives an empty list, not null.
     */
    public List<SyncRequest> getUnsyncedActivities(String userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "unsynced_activities",
                null,
                "user_id = ?",
                new String[]{userId},
                null,
                null,
                "timestamp ASC");
        List<SyncRequest> requests = new ArrayList<>();
        // Each row is mapped by the SyncRequestFactory singleton while the cursor sits on it.
        while (cursor.moveToNext()) {
            requests.add(SyncRequest.SyncRequestFactory.INSTANCE.fromCursor(cursor));
        }
        cursor.close();
        return requests;
    }

    /**
     * Plain insert with no conflict handling. It returns the new rowid, or -1 if SQLite rejected
     * the row, and leaves checking for -1 to the caller.
     */
    public long insertActivitySyncState(ActivitySyncState state) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = ActivitySyncStateMappingKt.toContentValues(state);
        long rowId = db.insert("activity_sync_states", null, values);
        return rowId;
    }

    /**
     * Finds the row by SQLite's implicit rowid, using the id held in the state. Returns the number
     * of changed rows, which is 0 when no row has that id.
     */
    public int updateActivitySyncState(ActivitySyncState state) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = ActivitySyncStateMappingKt.toContentValues(state);
        // The rowid is also put into the values, which sets it to the same id that the row is
        // matched on.
        values.put("rowid", state.getId());
        // Selection arguments must be strings, so the int id is converted. Example: id 7 is bound
        // as "7" against rowid.
        int rowsAffected = db.update("activity_sync_states", values, "rowid = ?", new String[]{Integer.toString(state.getId())});
        return rowsAffected;
    }

    /**
     * Removes one queued activity by id and returns 0 if it is already gone. No event is posted.
     */
    public int deleteUnsyncedActivity(String activityId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("unsynced_activities", "activity_id = ?", new String[]{activityId});
    }

    /**
     * Deletes a user's queued activities for one bui and drive unit pair whose timestamp is at or
     * below the given value. All four conditions must hold, and the bound lets a caller drop
     * everything up to and including the last confirmed upload. The long is bound as text, so 1500
     * becomes "1500".
     */
    public int deleteUnsyncedActivitiesBefore(String userId, String buiSerial, String driveUnitSerial, long timestamp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = "user_id = ? AND bui_serial = ? AND drive_unit_serial = ? AND timestamp <= ?";
        return db.delete("unsynced_activities", where, new String[]{userId, buiSerial, driveUnitSerial, Long.toString(timestamp)});
    }

    /**
     * Deletes the bui row whose serial_number equals the device's getDescription value.
     * notifyNyonChange(device, null) posts a removal only when a row was actually deleted, so
     * deleting an absent device is silent.
     */
    public int deleteNyon(NyonDevice nyonDevice) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsAffected = db.delete("bui", "serial_number = ?", new String[]{nyonDevice.getDescription()});
        if (rowsAffected > 0) {
            notifyNyonChange(nyonDevice, null);
        }
        return rowsAffected;
    }

    /**
     * Makes the bui table match the given list. First, each stored device with no match in the
     * list is deleted, with a removal event. Then each listed device is saved, which may post an
     * added or updated event. Example: stored A and B with list B and C deletes A, then saves B
     * and C, and C counts as added. An empty list deletes every stored device.
     */
    public void syncNyons(List<NyonDevice> nyonDevices) {
        List<NyonDevice> existingNyons = getAllNyons();
        for (NyonDevice existingNyon : existingNyons) {
            // Matching uses descriptions only, through isSameDevice. A stored device with a null
            // description never matches, so it is passed to deleteNyon.
            BikeInfo matchingNyon = findMatchingNyon(nyonDevices, existingNyon);
            if (matchingNyon == null) {
                deleteNyon(existingNyon);
            }
        }

        for (NyonDevice nyon : nyonDevices) {
            saveNyon(nyon);
        }
    }

    /**
     * Linear scan that returns the first list entry with the same description, or null. Across
     * syncNyons the number of comparisons is the stored count times the listed count.
     */
    private BikeInfo findMatchingNyon(List<NyonDevice> nyonDevices, BikeInfo nyonToFind) {
        for (BikeInfo nyon : nyonDevices) {
            if (isSameDevice(nyon, nyonToFind)) {
                return nyon;
            }
        }
        return null;
    }

    /**
     * Devices match only when both are non-null and both descriptions are non-null and equal. The
     * explicit null checks matter because TextUtils.equals(null, null) alone would return true.
     */
    private boolean isSameDevice(BikeInfo nyon1, BikeInfo nyon2) {
        if (nyon1 == null || nyon2 == null || nyon1.getDescription() == null || nyon2.getDescription() == null) {
            return false;
        }
        return TextUtils.equals(nyon1.getDescription(), nyon2.getDescription());
    }

    /**
     * Rebuilds the link from each bui row to its drive unit inside one transaction. First the
     * drive unit serial and part number are cleared on every bui row. Then, for each bike that has
     * a drive unit, that bike's buis are pointed at it. Bikes without a drive unit leave their
     * buis unlinked. If any step throws, the clearing is rolled back too. No events are posted.
     */
    public void replaceBuiConnections(List<Ebike> ebikeList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues clearedConnections = new ContentValues();
            // The String casts select the put(String, String) overload and store SQL NULL. A bare
            // null would be ambiguous among the ContentValues.put overloads and would not compile.
            clearedConnections.put("drive_unit_serial_number", (String) null);
            clearedConnections.put("drive_unit_part_number", (String) null);

            // A null where clause updates every row. The result is the count of changed rows, so 0
            // means the table was empty.
            long rowsAffected = db.update("bui", clearedConnections, null, null);

            if (rowsAffected == -1) {
                throw new SQLException("Failed to clear old connections");
            }

            for (Ebike ebike : ebikeList) {
                DriveUnit driveUnit = ebike.getDriveUnit();
                if (driveUnit == null) {
                    continue;
                }
                insertBuiConnection(db, ebike.getBuis(), driveUnit);
            }
            // Placed after the loop so that an SQLException thrown by insertBuiConnection skips
            // it, and endTransaction then rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates rather than inserts. The bui row that matches both serial number and type part
     * number gets the drive unit's serial and part number. A bui with no matching row changes
     * nothing and does not throw, because the update just affects 0 rows.
     */
    private void insertBuiConnection(SQLiteDatabase db, List<BuiDevice> buiList, DriveUnit forDriveUnit) {
        for (BuiDevice bui : buiList) {
            ContentValues values = new ContentValues();
            values.put("drive_unit_serial_number", forDriveUnit.getSerial());
            values.put("drive_unit_part_number", forDriveUnit.getPartNumber());
            String where = "serial_number = ? AND type_part_number = ?";
            String[] params = new String[]{bui.getSerial(), bui.getPartNumber()};
            // With CONFLICT_REPLACE, if the new values break a uniqueness constraint held by
            // another row, SQLite deletes that other row instead of failing the update.
            long updates = db.updateWithOnConflict("bui", values, where, params, SQLiteDatabase.CONFLICT_REPLACE);

            if (updates == -1) {
                throw new SQLException("Failed to insert " + bui);
            }
        }
    }

    /**
     * Returns every bui row as a NyonDevice, using the orderBy string that the inherited
     * appendColumns builds from "ASC" and serial_number. An empty table gives an empty list, and
     * try-with-resources closes the cursor even if mapping throws.
     */
    public List<NyonDevice> getAllNyons() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<NyonDevice> nyonDevices = new ArrayList<NyonDevice>();
        try (Cursor cursor = db.query(
                "bui",
                null,
                null,
                null,
                null,
                null,
                appendColumns("ASC", new String[]{"serial_number"})
        )) {
            while (cursor.moveToNext()) {
                nyonDevices.add(NyonDevice.fromCursor(cursor));
            }
        }
        return nyonDevices;
    }

    /**
     * Returns the first bui row whose serial_number equals serial, or null. It runs the same query
     * as getNyonBySerialNumber, written out inline here.
     */
    public NyonDevice getNyonBySerial(String serial) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query(
                "bui",
                null,
                "serial_number = ?",
                new String[]{serial},
                null, null, null)) {
            // moveToFirst is false when nothing matched, so execution falls through to the null
            // return after the block.
            if (cursor != null && cursor.moveToFirst()) {
                return NyonDevice.fromCursor(cursor);
            }
        }
        return null;
    }

    /**
     * All sync states of one user in the order SQLite returns them, since no orderBy is given. The
     * list is empty if there are none.
     */
    public List<ActivitySyncState> getActivitySyncStatesForUser(String userId) {
        return queryActivitySyncStates("user_id = ?", new String[]{userId});
    }

    /**
     * Narrows the lookup to one user, bui and drive unit. All three values must match exactly.
     */
    public List<ActivitySyncState> getActivitySyncStatesForBui(String userId, String buiSerial, String driveUnitSerial) {
        String where = "user_id = ? AND bui_serial = ? AND drive_unit_serial = ?";
        String[] param = new String[]{userId, buiSerial, driveUnitSerial};
        return queryActivitySyncStates(where, param);
    }

    /**
     * Shared query behind both public lookups. It selects only the column set named by
     * ActivitySyncState.Companion.getColumnNames, maps each row with the factory singleton, then
     * closes the cursor.
     */
    private List<ActivitySyncState> queryActivitySyncStates(String where, String[] params) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                "activity_sync_states",
                ActivitySyncState.Companion.getColumnNames(),
                where,
                params,
                null,
                null,
                null);
        List<ActivitySyncState> states = new ArrayList<>();
        while (cursor.moveToNext()) {
            states.add(ActivitySyncState.ActivitySyncStateFactory.INSTANCE.fromCursor(cursor));
        }
        cursor.close();
        return states;
    }

    /**
     * Stores the dashboard JSON as a row of key_value_data and throws on -1. getDashboardData
     * reads it back under the key dashboard_raw_json, so the values from toContentValues must use
     * that key for the data to round-trip.
     */
    public void saveDashboardData(DashboardJson dashboardJson) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insertWithOnConflict("key_value_data", null, dashboardJson.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1) {
            throw new SQLException("Failed to store dashboard data");
        }
    }

    /**
     * Wraps the first dashboard_raw_json row with DashboardJson's cursor constructor, or returns
     * null when nothing has been saved.
     */
    public DashboardJson getDashboardData() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query(
                "key_value_data",
                null, "key = ?",
                new String[]{"dashboard_raw_json"},
                null,
                null,
                null)) {
            if (cursor.moveToFirst()) {
                return new DashboardJson(cursor);
            } else {
                return null;
            }
        }
    }

    /**
     * Reads only the modified_at column of the bike's settings row and parses its JSON with Gson.
     * Returns null when the bike has no row, and Gson also returns null when the column value is
     * null.
     */
    public BikeSettingsTimestamps getModifiedAt(String bikeSerial) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try (Cursor cursor = database.query("bike_settings",
                new String[]{"modified_at"},
                "bike_serial = ?",
                new String[]{bikeSerial},
                null,
                null,
                null)) {
            if (cursor.moveToFirst()) {
                BikeSettingsTimestamps bikeSettings = new Gson().fromJson(getString(cursor, "modified_at"),
                        BikeSettingsTimestamps.class);
                return bikeSettings;
            } else {
                return null;
            }
        }
    }

    /**
     * Decodes the JSON array in assistance_levels. With no row, the initial empty list is
     * returned. When the row's column is null, Gson's null result replaces that list, so callers
     * can get null.
     */
    public List<AssistanceLevel> getAssistanceLevels(String bikeSerial) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<AssistanceLevel> assistanceLevels = new ArrayList<>();
        try (Cursor cursor = db.query(
                "bike_settings",
                new String[]{"assistance_levels"},
                "bike_serial = ?",
                new String[]{bikeSerial},
                null,
                null,
                null)) {
            if (cursor.moveToFirst()) {
                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds AssistanceLevel objects instead of maps.
                Type type = new TypeToken<ArrayList<AssistanceLevel>>() {
                }.getType();
                assistanceLevels = new Gson().fromJson(getString(cursor, "assistance_levels"), type);
            }
        }
        return assistanceLevels;
    }

    /**
     * Rewrites three JSON columns of an existing bike_settings row, with the favorite screens
     * going into custom_screens. Returns true only if a row with that bike_serial existed and was
     * changed. It never creates a row, and unlike saveBikeSettings it posts no settings event.
     */
    public boolean updateBikeSettingsRow(List<AssistanceLevel> assistanceLevels,
                                         List<FavoriteScreen> favoriteScreens,
                                         BikeSettingsTimestamps modifiedAt, String bikeSerial) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Gson gson = new Gson();
        ContentValues values = new ContentValues();
        values.put("assistance_levels", gson.toJson(assistanceLevels));
        values.put("custom_screens", gson.toJson(favoriteScreens));
        values.put("modified_at", gson.toJson(modifiedAt));
        String whereClause = "bike_serial = ?";
        String[] whereArgs = {bikeSerial};
        // Columns not put above keep their current values. Only assistance_levels, custom_screens
        // and modified_at change.
        int updated = db.updateWithOnConflict("bike_settings",
                values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        return updated > 0;
    }

    /**
     * Applies each entry separately, so each posts its own event, and an exception partway through
     * leaves earlier entries stored. An empty list does nothing.
     */
    public void saveBikeSettings(List<BikeSettings> bikeSettingsList) {
        for (BikeSettings bikeSettings : bikeSettingsList) {
            applyBikeSettings(bikeSettings);
        }
    }

    /**
     * The current row must be read before the write so notifyBikeSettingsChange can tell an add
     * from a change. Swapping the first two lines would read back the row just written and compare
     * it with itself.
     */
    private void applyBikeSettings(BikeSettings newSettings) {
        BikeSettings currentSettings = findBikeSettings(newSettings.getBikeSerial());
        insertBikeSettings(newSettings);
        notifyBikeSettingsChange(currentSettings, newSettings);
    }

    /**
     * Insert-or-replace: any row that conflicts with the new values on a uniqueness constraint is
     * replaced. Throws SQLException when SQLite returns -1.
     */
    private void insertBikeSettings(BikeSettings bikeSettings) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insertWithOnConflict("bike_settings", null, bikeSettings.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            throw new SQLException("Failed to insert or update bike settings data");
        }
    }

    /**
     * Picks the event by which side is null. A null old value means added, a null new value means
     * removed, and two values that differ by equals mean changed. Equal values post nothing, and
     * null on both sides only logs. Example: saving settings for a bike with no row posts
     * BikeSettingsAdded.
     */
    private void notifyBikeSettingsChange(BikeSettings oldSettings, BikeSettings newSettings) {
        checkNotInTransaction(dbHelper);
        if (oldSettings == null && newSettings == null) {
            AppLog.error(TAG, "Cannot handle BikeSettings change from null to null.");
        } else if (oldSettings == null) {
            eventBus.post(new BikeSettingsAdded(newSettings));
        } else if (newSettings == null) {
            eventBus.post(new BikeSettingsRemoved(oldSettings));
        } else if (!oldSettings.equals(newSettings)) {
            eventBus.post(new BikeSettingsChanged(oldSettings, newSettings));
        }
    }

    /**
     * Maps every bike_settings row through BikeSettings.fromCursor, in the order SQLite returns
     * them. Empty list if there are none.
     */
    public List<BikeSettings> getAllBikeSettings() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<BikeSettings> settingsList = new ArrayList<>();
        try (Cursor cursor = db.query("bike_settings", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                settingsList.add(BikeSettings.fromCursor(cursor));
            }
        }
        return settingsList;
    }

    /**
     * Returns the first row for the serial, or null. It supplies the old value to both
     * applyBikeSettings and removeBikeSettings.
     */
    private BikeSettings findBikeSettings(String bikeSerial) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query("bike_settings", null,
                "bike_serial = ?",
                new String[]{bikeSerial}, null, null, null)) {
            if (cursor.moveToNext()) {
                return BikeSettings.fromCursor(cursor);
            } else {
                return null;
            }
        }
    }

    /**
     * Captures the row before deleting it so the removal event can carry the old settings. Nothing
     * is posted when no row was deleted.
     */
    public void removeBikeSettings(String bikeSerial) {
        BikeSettings oldSettings = findBikeSettings(bikeSerial);
        int rowsAffected = deleteBikeSettings(bikeSerial);
        if (rowsAffected > 0) {
            notifyBikeSettingsChange(oldSettings, null);
        }
    }

    /**
     * Public delete that returns the row count but, unlike removeBikeSettings, posts no event. Its
     * argument is matched against bike_serial.
     */
    public int deleteBikeSettings(String buiSerial) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("bike_settings",
                "bike_serial = ?",
                new String[]{buiSerial});
    }

    /**
     * User settings are held as one record. The current record (the first row, if any) is read,
     * the table is emptied and refilled with the new record, and then the old-versus-new event is
     * posted.
     */
    public void saveUserSettings(SettingsRecord userSettings) {
        SettingsRecord currentRecord = getUserSettings();
        insertUserSettings(userSettings);
        notifyUserSettingsChange(currentRecord, userSettings);
    }

    /**
     * The delete-all and the insert share one transaction, so a failed insert rolls back the
     * delete and the previous record survives.
     */
    private void insertUserSettings(SettingsRecord userSettings) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Removing every row first leaves exactly one record once the insert commits.
            db.delete("user_settings", null, null);
            long rowId = db.insertWithOnConflict("user_settings", null, userSettings.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
            if (rowId == -1) {
                throw new SQLException("Failed to insert or update user settings");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uses the same decision rules as the bike settings notifier, with SettingsRecord.equals and
     * the UserSettings events. A record equal to the stored one posts nothing.
     */
    private void notifyUserSettingsChange(SettingsRecord oldSettings, SettingsRecord newSettings) {
        checkNotInTransaction(dbHelper);
        if (oldSettings == null && newSettings == null) {
            AppLog.error(TAG, "Cannot handle UserSettings change from null to null.");
        } else if (oldSettings == null) {
            eventBus.post(new UserSettingsAdded(newSettings));
        } else if (newSettings == null) {
            eventBus.post(new UserSettingsRemoved(oldSettings));
        } else if (!oldSettings.equals(newSettings)) {
            eventBus.post(new UserSettingsChanged(oldSettings, newSettings));
        }
    }

    /**
     * The loop returns on its first pass, so at most the first row is read. An empty table returns
     * null.
     */
    public SettingsRecord getUserSettings() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query("user_settings", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                return SettingsRecord.fromCursor(cursor);
            }
            return null;
        }
    }

    /**
     * Processes each entry on its own, like saveBikeSettings: a lookup, a write and an event per
     * entry.
     */
    public void saveBuiSettings(List<BuiSettings> buiSettingsList) {
        for (BuiSettings buiSettings : buiSettingsList) {
            applyBuiSettings(buiSettings);
        }
    }

    /**
     * Looks up by getBuiSerial. The read, write, notify order matters here for the same reason as
     * in applyBikeSettings.
     */
    private void applyBuiSettings(BuiSettings newSettings) {
        BuiSettings currentSettings = findBuiSettings(newSettings.getBuiSerial());
        insertBuiSettings(newSettings);
        notifyBuiSettingsChange(currentSettings, newSettings);
    }

    /**
     * With CONFLICT_REPLACE, a row that already exists for the key is replaced by the new one.
     */
    private void insertBuiSettings(BuiSettings buiSettings) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insertWithOnConflict("bui_settings", null, buiSettings.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Posts BuiSettingsAdded, BuiSettingsRemoved or BuiSettingsChanged using the same null and
     * equals rules. removeBuiSettings is the caller that passes a null new value.
     */
    private void notifyBuiSettingsChange(BuiSettings oldSettings, BuiSettings newSettings) {
        checkNotInTransaction(dbHelper);
        if (oldSettings == null && newSettings == null) {
            AppLog.error(TAG, "Cannot handle BuiSettings change from null to null.");
        } else if (oldSettings == null) {
            eventBus.post(new BuiSettingsAdded(newSettings));
        } else if (newSettings == null) {
            eventBus.post(new BuiSettingsRemoved(oldSettings));
        } else if (!oldSettings.equals(newSettings)) {
            eventBus.post(new BuiSettingsChanged(oldSettings, newSettings));
        }
    }

    /**
     * Uses the query overload that takes a limit. Passing null for the limit returns all rows.
     */
    public List<BuiSettings> getAllBuiSettings() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<BuiSettings> settingsList = new ArrayList<>();
        try (Cursor cursor = db.query("bui_settings", null, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                settingsList.add(BuiSettings.fromCursor(cursor));
            }
        }
        return settingsList;
    }

    /**
     * Returns the first row for the bui serial, or null. It supplies the old value for both
     * applyBuiSettings and removeBuiSettings.
     */
    private BuiSettings findBuiSettings(String buiSerial) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query("bui_settings", null,
                "bui_serial = ?",
                new String[]{buiSerial}, null, null, null)) {
            if (cursor.moveToNext()) {
                return BuiSettings.fromCursor(cursor);
            } else {
                return null;
            }
        }
    }

    /**
     * Reads the old row first so BuiSettingsRemoved can carry it. Nothing is posted when no row
     * matched.
     */
    public void removeBuiSettings(String buiSerial) {
        BuiSettings oldSettings = findBuiSettings(buiSerial);
        int rowsAffected = deleteBuiSettings(buiSerial);
        if (rowsAffected > 0) {
            notifyBuiSettingsChange(oldSettings, null);
        }
    }

    /**
     * Private, unlike deleteBikeSettings, so outside callers can remove bui settings only through
     * removeBuiSettings, which posts the event.
     */
    private int deleteBuiSettings(String buiSerial) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("bui_settings",
                "bui_serial = ?",
                new String[]{buiSerial});
    }

    /**
     * Unwraps the list holder and applies each drive unit's consumption separately, in list order.
     */
    public void saveConsumptionData(DriveUnitConsumptionList consumptionList) {
        for (DriveUnitConsumption consumption : consumptionList.getDriveUnitConsumptionList()) {
            applyConsumption(consumption);
        }
    }

    /**
     * Same read, write, notify order. The old value comes from getConsumptionBySerial, so the
     * comparison is against what the mapper rebuilds from the stored row.
     */
    private void applyConsumption(DriveUnitConsumption newConsumption) {
        DriveUnitConsumption currentConsumption = getConsumptionBySerial(newConsumption.getDriveUnitSerial());
        insertConsumption(newConsumption);
        notifyConsumptionChange(currentConsumption, newConsumption);
    }

    /**
     * Insert-or-replace into consumption_tables. The failure message includes the drive unit
     * serial to identify the failing entry.
     */
    private void insertConsumption(DriveUnitConsumption consumption) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insertWithOnConflict("consumption_tables", null, ConsumptionContentValuesKt.toContentValues(consumption), SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            throw new SQLException("Failed to insert or update consumption data for: " + consumption.getDriveUnitSerial());
        }
    }

    /**
     * Posts the added, removed or updated consumption event by the same null and equals rules.
     * Equal consumption posts nothing.
     */
    private void notifyConsumptionChange(DriveUnitConsumption oldConsumption, DriveUnitConsumption newConsumption) {
        checkNotInTransaction(dbHelper);
        if (oldConsumption == null && newConsumption == null) {
            AppLog.error(TAG, "Cannot handle DriveUnitConsumption change from null to null.");
        } else if (oldConsumption == null) {
            eventBus.post(new DriveUnitConsumptionAddedEvent(newConsumption));
        } else if (newConsumption == null) {
            eventBus.post(new DriveUnitConsumptionRemovedEvent(oldConsumption));
        } else if (!oldConsumption.equals(newConsumption)) {
            eventBus.post(new DriveUnitConsumptionUpdatedEvent(oldConsumption, newConsumption));
        }
    }

    /**
     * Returns the first row for the drive unit serial, or null. It is public and also gives
     * applyConsumption its old value.
     */
    public DriveUnitConsumption getConsumptionBySerial(String driveUnitSerial) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query("consumption_tables", null,
                "drive_unit_serial = ?",
                new String[]{driveUnitSerial}, null, null, null)) {
            if (cursor.moveToNext()) {
                return DriveUnitConsumption.Mapper.INSTANCE.fromCursor(cursor);
            }
        }
        return null;
    }

    /**
     * Maps every consumption_tables row with the Mapper singleton. Empty list if there are none.
     */
    public List<DriveUnitConsumption> getAllConsumptions() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<DriveUnitConsumption> consumptionList = new ArrayList<>();
        try (Cursor cursor = db.query("consumption_tables", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                DriveUnitConsumption consumption = DriveUnitConsumption.Mapper.INSTANCE.fromCursor(cursor);
                consumptionList.add(consumption);
            }
        }
        return consumptionList;
    }

    /**
     * Appends all events in one transaction. A plain insert does not merge duplicates, and one
     * failed insert throws and rolls back the whole batch. An empty list commits an empty
     * transaction.
     */
    public void saveUserEvents(List<UserEvent> userEvents) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (UserEvent userEvent : userEvents) {
                long id = db.insert("user_events", null, UserEventKt.toContentValues(userEvent));
                if (id == -1) {
                    throw new SQLException("Failed to insert user event: " + userEvent);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every stored user event in the order SQLite returns them, and leaves the rows in
     * place.
     */
    public List<UserEvent> getUserEvents() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<UserEvent> userEvents = new ArrayList<UserEvent>();
        try (Cursor cursor = db.query("user_events", null, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                UserEvent userEvent = UserEvent.CursorFactory.INSTANCE.fromCursor(cursor);
                userEvents.add(userEvent);
            }
        }
        return userEvents;
    }

    /**
     * Deletes every user_events row without posting anything. Events saved after the last
     * getUserEvents call are removed as well.
     */
    public void clearUserEvents() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("user_events", null, null);
    }

    /**
     * Insert-or-replace of one sync-done record. A record that conflicts on a uniqueness
     * constraint replaces the earlier row, and -1 causes a throw.
     */
    public void insertLastSyncTimestamp(SyncDoneRecord syncDoneRecord) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insertWithOnConflict("last_sync_timestamps", null, SyncDoneRecordKt.toContentValues(syncDoneRecord), SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            throw new SQLException("Failed to insert " + syncDoneRecord);
        }
    }

    /**
     * Maps every last_sync_timestamps row with the Factory singleton. Empty list if there are
     * none.
     */
    public List<SyncDoneRecord> getLastSyncTimestamps() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<SyncDoneRecord> syncDoneRecords = new ArrayList<>();
        try (Cursor cursor = db.query("last_sync_timestamps", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                SyncDoneRecord syncDoneRecord = SyncDoneRecord.Factory.INSTANCE.fromCursor(cursor);
                syncDoneRecords.add(syncDoneRecord);
            }
        }
        return syncDoneRecords;
    }

    /**
     * Empty override of the base-class hook. This store adds no work before rows are deleted.
     */
    @Override
    protected void onBeforeDelete() {

    }

    /**
     * Looks up a bui row by serial_number. saveNyon calls it with the device description to find
     * the previously stored version.
     */
    public NyonDevice getNyonBySerialNumber(String serialNumber) {
        return findNyonByColumn("serial_number", serialNumber);
    }

    /**
     * The column name is joined into the where clause as text, while the value is bound as an
     * argument. The callers pass the fixed names serial_number and encoded_serial_number. Returns
     * the first match or null.
     */
    private NyonDevice findNyonByColumn(String columnName, String value) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String whereClause = columnName + " = ?";
        String[] whereArgs = {value};
        try (Cursor cursor = database.query(
                "bui",
                null,
                whereClause,
                whereArgs,
                null,
                null,
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return NyonDevice.fromCursor(cursor);
            }
        }
        return null;
    }

    /**
     * Same lookup on encoded_serial_number, returning the first match or null.
     */
    public NyonDevice getNyonByEncodedSerial(String encodedSerial) {
        return findNyonByColumn("encoded_serial_number", encodedSerial);
    }

    /**
     * Reads the stored device by description before replacing its row, so notifyNyonChange can
     * choose between added and updated. Example: a device with no stored row posts
     * DeviceAddedEvent.
     */
    public void saveNyon(NyonDevice nyonDevice) {
        NyonDevice currentDevice = getNyonBySerialNumber(nyonDevice.getDescription());
        insertNyon(nyonDevice);
        notifyNyonChange(currentDevice, nyonDevice);
    }

    /**
     * Insert-or-replace of the full row built by toContentValues. Throws SQLException when SQLite
     * returns -1.
     */
    private void insertNyon(NyonDevice nyonDevice) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insertWithOnConflict("bui", null, nyonDevice.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId == -1) {
            throw new SQLException("Failed to insert Nyon");
        }
    }

    /**
     * Unlike the other notifiers, an update is posted only when newDevice.isRejected(oldDevice)
     * returns true, not when equals says the values differ. When it returns false, nothing is
     * posted. Null on both sides only logs an error.
     */
    private void notifyNyonChange(NyonDevice oldDevice, NyonDevice newDevice) {
        checkNotInTransaction(dbHelper);
        if (oldDevice == null && newDevice == null) {
            AppLog.error(TAG, "Cannot handle Nyon change from null to null.");
        } else if (oldDevice == null) {
            eventBus.post(new DeviceAddedEvent(newDevice));
        } else if (newDevice == null) {
            eventBus.post(new DeviceRemovedEvent(oldDevice));
        } else if (newDevice.isRejected(oldDevice)) {
            eventBus.post(new DeviceUpdatedEvent(oldDevice, newDevice));
        }
    }

}
