/*
 * Opens the local SQLite database behind the Nyon persister. Its tables hold display records,
 * unsynced activities, sync states, key-value data, user, bike and display settings, consumption
 * tables, user events and last-sync timestamps. SQLiteOpenHelper calls onCreate for a new file,
 * and onUpgrade or onDowngrade when the stored version differs from SCHEMA_VERSION. All three run
 * the same SCHEMA_STATEMENTS in order, but a version change first drops every table, so no stored
 * data survives it. onOpen turns on foreign key enforcement for writable connections.
 */
package com.bosch.ebike.app.nyon.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;

public class PersisterDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Changing this number makes existing installs run onUpgrade or onDowngrade, which wipes all
     * stored rows instead of migrating them.
     */
    private static final int SCHEMA_VERSION = 19;
    private static final String DATABASE_NAME = "nyon_persister.db";
    /**
     * Each statement uses IF NOT EXISTS, so rerunning the list leaves existing tables and their
     * rows untouched. A new column reaches existing installs only if SCHEMA_VERSION also changes.
     * In bui, serial_number is the primary key and encoded_serial_number is UNIQUE.
     * unsynced_activities and user_events have no key, so duplicate rows are accepted.
     * activity_sync_states allows one row per (user_id, bui_serial, drive_unit_serial) triple. The
     * bike_settings columns custom_screens, assistance_levels and modified_at hold the JSON text
     * written by BikeSettings.
     */
    private static final String[] SCHEMA_STATEMENTS = {
            "CREATE TABLE IF NOT EXISTS bui (device_name TEXT NOT NULL, serial_number  TEXT PRIMARY KEY, " +
                    "software_version TEXT, " +
                    "bluetooth_address TEXT, " +
                    "type_part_number TEXT, " +
                    "capacity TEXT, " +
                    "activities_uploaded_until TEXT, " +
                    "last_synced TEXT, " +
                    "drive_unit_serial_number TEXT, " +
                    "drive_unit_part_number TEXT, " +
                    "sw_version_from_system_set TEXT, " +
                    "wifi_token TEXT, " +
                    "encoded_serial_number TEXT UNIQUE" +
                    ");",
            "CREATE TABLE IF NOT EXISTS unsynced_activities (" +
                    "activity_id TEXT, " +
                    "timestamp INTEGER, " +
                    "bui_serial TEXT, " +
                    "user_id TEXT, " +
                    "drive_unit_serial TEXT, " +
                    "battery_packs TEXT, " +
                    "start_times TEXT" +
                    ");",
            "CREATE TABLE IF NOT EXISTS activity_sync_states (" +
                    "user_id TEXT, " +
                    "drive_unit_serial TEXT, " +
                    "bui_serial TEXT, " +
                    "cached_until INTEGER, " +
                    "uploaded_until INTEGER, " +
                    "UNIQUE (user_id, bui_serial, drive_unit_serial)" +
                    ");",
            "CREATE TABLE IF NOT EXISTS key_value_data (" +
                    "key TEXT PRIMARY KEY, " +
                    "value TEXT" +
                    ");",
            "CREATE TABLE IF NOT EXISTS user_settings (" +
                    "user_id TEXT PRIMARY KEY," +
                    "language TEXT," +
                    "units TEXT, " +
                    "time_format TEXT, " +
                    "date_format TEXT, " +
                    "overall_fitness INTEGER, " +
                    "detailed_fitness INTEGER, " +
                    "s_pedelec INTEGER, " +
                    "fitness_data_allowed INTEGER, " +
                    "fitness_data_allowed_since TEXT, " +
                    "geo_data_allowed INTEGER, " +
                    "geo_data_allowed_since TEXT, " +
                    "analytics_allowed INTEGER, " +
                    "analytics_allowed_since TEXT, " +
                    "mobile_settings TEXT," +
                    "acknowledged_iotp_version INTEGER " +
                    ");",
            "CREATE TABLE IF NOT EXISTS bike_settings (" +
                    "bike_serial TEXT PRIMARY KEY," +
                    "name TEXT," +
                    "modified_at TEXT," +
                    "custom_screens TEXT," +
                    "assistance_levels TEXT," +
                    "weight REAL," +
                    "equipment_weight REAL," +
                    "wheel_size_circumference REAL" +
                    ");",
            "CREATE TABLE IF NOT EXISTS bui_settings (" +
                    "activity_data_size TEXT, " +
                    "bui_serial TEXT PRIMARY KEY, " +
                    "bui_name TEXT, " +
                    "free_memory INTEGER, " +
                    "map_cache_size TEXT, " +
                    "operating_system TEXT, " +
                    "total_memory INTEGER" +
                    ");",
            "CREATE TABLE IF NOT EXISTS consumption_tables (" +
                    "drive_unit_serial TEXT PRIMARY KEY, " +
                    "consumption_data TEXT" +
                    ");",
            "CREATE TABLE IF NOT EXISTS user_events ("+
                    "payload TEXT, " +
                    "timestamp TEXT, " +
                    "type TEXT"+
                    ");",
            "CREATE TABLE IF NOT EXISTS last_sync_timestamps (" +
                    "bui_serial TEXT PRIMARY KEY, " +
                    "timestamp TEXT " +
                    ");"
    };

    public PersisterDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            // SQLite leaves foreign_keys off by default and the setting applies per connection, so
            // it is set on every open; read-only connections are skipped.
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs in array order on a brand-new file, where IF NOT EXISTS never skips anything.
        for (final String statement : SCHEMA_STATEMENTS) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping first is what lets the IF NOT EXISTS statements below recreate every table with
        // the current columns rather than skipping tables that already exist.
        SqliteTableUtil.dropAllTables(db);
        for (final String statement : SCHEMA_STATEMENTS) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The default SQLiteOpenHelper.onDowngrade throws, so overriding it lets an older build
        // open a newer file at the price of the same full wipe as an upgrade.
        SqliteTableUtil.dropAllTables(db);
        for (final String statement : SCHEMA_STATEMENTS) {
            db.execSQL(statement);
        }
    }
}
