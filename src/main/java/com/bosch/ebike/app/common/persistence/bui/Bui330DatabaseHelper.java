/*
 * Creates and migrates bui330_persister.db, which holds the bui330 device table and a
 * firmware_update table tied to it. The base createStatements count as version 12. Upgrade entries
 * for 13 and 14 run on top of them, both for new files and for older ones. A failed upgrade or any
 * downgrade calls SqliteTableUtil.dropAllTables and rebuilds the schema, and unlike the main
 * helper this reset posts no event.
 */
package com.bosch.ebike.app.common.persistence.bui;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.util.AppLog;

public class Bui330DatabaseHelper extends SQLiteOpenHelper {
    /** The devices table that the statements below create. */
    public static final String DEVICE_TABLE = "bui330";
    private static final String logTag = "";
    /**
     * Keys are schema versions; each value is the SQL that brings the version before it up to that
     * key.
     */
    private static final SparseArray<String[]> upgradeStatements = new SparseArray<>(5);

    static {
        // Version 13 adds last_synced_time and sets it to 0 on every existing row, so those rows
        // hold 0 instead of NULL.
        upgradeStatements.append(13, new String[]{
                "ALTER TABLE bui330 ADD COLUMN " + "last_synced_time" + " INTEGER;",
                "UPDATE bui330 SET " + "last_synced_time" + " = 0;",
        });

        // Version 14 adds type and fills it with 'bui330' for existing rows, so rows stored before
        // the column existed still match a filter on type = 'bui330'.
        upgradeStatements.append(14, new String[]{
                "ALTER TABLE bui330 ADD COLUMN " + "type" + " TEXT;",
                "UPDATE bui330 SET " + "type" + " = '" + "bui330" + "';",
        });

    }

    /**
     * Version-12 base schema. The bui_serial_number primary key keeps at most one firmware_update
     * row per device, and the cascade deletes that row with its bui330 row while foreign keys are
     * on.
     */
    private static final String[] createStatements = new String[]{
            "CREATE TABLE IF NOT EXISTS " + "bui330" + " (" +
                    "serial_number" + " TEXT PRIMARY KEY," +
                    "device_line_name" + " TEXT," +
                    "device_name" + " TEXT," +
                    "software_version" + " TEXT," +
                    "hardware_version" + " TEXT," +
                    "type_part_number" + " TEXT," +
                    "address" + " TEXT, " +
                    "firmware_update_rollout_security_token" + " TEXT, " +
                    "firmware_update_next_timestamp" + " INTEGER," +
                    "drive_unit_serial_number" + " TEXT, " +
                    "drive_unit_part_number" + " TEXT, " +
                    "pre_shared_key" + " BLOB, " +
                    "bss_device_id" + " BLOB " +
                    ");",
            "CREATE TABLE IF NOT EXISTS firmware_update (" +
                    "bui_serial_number" + " TEXT PRIMARY KEY, " +
                    "state" + " TEXT NOT NULL, " +
                    "action_id" + " TEXT NOT NULL, " +
                    "firmware_version" + " TEXT, " +
                    "name" + " TEXT, " +
                    "download_href" + " TEXT, " +
                    "md5_hash" + " TEXT, " +
                    "size" + " TEXT, " +
                    "FOREIGN KEY (" + "bui_serial_number" + ")" +
                    "REFERENCES " + "bui330" + " (" + "serial_number" + ") ON DELETE CASCADE" +
                    ");",
    };

    public Bui330DatabaseHelper(final Context context) {
        // Schema version 14, which must equal the upper bound in upgradeToLatest, or new files
        // would miss steps.
        super(context, "bui330_persister.db", null, 14);
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        // SQLite enforces foreign keys only when enabled, per connection, and the firmware_update
        // cascade depends on it.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        createDatabase(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        try {
            upgradeDatabase(db, oldVersion, newVersion);
        } catch (SQLException e) {
            // A failed step is answered by rebuilding, which discards every stored device.
            resetDatabase(db);
        }
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Replaces SQLiteOpenHelper's default, which throws on downgrade.
        resetDatabase(db);
    }

    private void createTables(final SQLiteDatabase db) {
        for (final String statement : createStatements) {
            db.execSQL(statement);
        }
    }

    private void createDatabase(final SQLiteDatabase db) {
        AppLog.debug(logTag, "Creating database");
        createTables(db);
        upgradeToLatest(db);
    }

    private void upgradeToLatest(final SQLiteDatabase db) {
        upgradeDatabase(db, 12, 14);
    }

    private void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.debug(logTag, "Upgrading database from " + oldVersion + "" + newVersion);
        // Runs each entry above oldVersion through newVersion: 12 to 14 runs 13 and then 14. A
        // failing statement is logged and rethrown.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            if (upgradeStatements.get(version) != null) {
                for (String statement : upgradeStatements.get(version)) {
                    try {
                        db.execSQL(statement);
                    } catch (SQLException e) {
                        AppLog.debug(logTag, "Failing database upgrade at version " +
                                version + " statement: " + statement, e);
                        throw e;
                    }
                }
            } else {
                continue;
            }
        }
    }

    private void resetDatabase(SQLiteDatabase db) {
        // No statement in createStatements lacks IF NOT EXISTS, but dropping first still discards
        // the old rows before the rebuild.
        SqliteTableUtil.dropAllTables(db);
        createDatabase(db);

    }

}
