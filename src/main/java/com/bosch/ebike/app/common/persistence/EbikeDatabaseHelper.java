/*
 * Creates and migrates the app's main SQLite database, ebike_persister.db, through Android's
 * SQLiteOpenHelper callbacks. A new database is built in two steps. First createStatements lay
 * down a base schema that counts as version 39. Then the upgradeStatements entries for 40 to 47
 * run on top of it, so new and upgraded installs reach the same schema through the same
 * statements. An upgrade replays only the entries above the stored version. If a statement fails,
 * or the file's version is newer than the code's, SqliteTableUtil.dropAllTables is called, the
 * schema is rebuilt and an EmptyConfig is posted as a sticky EventBus event.
 */
package com.bosch.ebike.app.common.persistence;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.bosch.ebike.app.common.config.EmptyConfig;
import com.bosch.ebike.app.common.util.AppLog;

import org.greenrobot.eventbus.EventBus;

public class EbikeDatabaseHelper extends SQLiteOpenHelper {

    private static final String logTag = "";
    /**
     * Maps a schema version to the SQL that moves the database from the version before it to that
     * one. Keys are appended in ascending order, and versions with no key have no step. The
     * capacity of 20 only sizes the backing arrays.
     */
    private static final SparseArray<String[]> upgradeStatements = new SparseArray<>(20);

    static {
        // Version 40 adds settings columns to user. ADD COLUMN leaves existing rows with NULL in
        // each new column. It fails with an SQLException if the column already exists, and
        // onUpgrade answers that with a full reset.
        upgradeStatements.append(40, new String[]{
                "ALTER TABLE user ADD COLUMN language TEXT;",
                "ALTER TABLE user ADD COLUMN time_format TEXT;",
                "ALTER TABLE user ADD COLUMN date_format TEXT;",
                "ALTER TABLE user ADD COLUMN overall_fitness INTEGER;",
                "ALTER TABLE user ADD COLUMN detailed_fitness INTEGER;",
                "ALTER TABLE user ADD COLUMN pedelec INTEGER;",
                "ALTER TABLE user ADD COLUMN newsletter_allowed INTEGER;"
        });
        // Version 41 creates battery_level, keyed by drive unit serial. Version 47 drops it again,
        // so the table exists only in databases at versions 41 to 46.
        upgradeStatements.append(41, new String[]{
                "CREATE TABLE IF NOT EXISTS battery_level (" +
                        "battery_drive_unit_serial TEXT PRIMARY KEY," +
                        "battery_level INTEGER," +
                        "battery_level_timestamp TEXT" +
                        ");",
        });
        // Version 42 adds statistics_data; the blank lines inside the concatenation only group the
        // columns and add nothing to the SQL.
        upgradeStatements.append(42, new String[]{
                "CREATE TABLE IF NOT EXISTS statistics_data (" +
                        "id INTEGER PRIMARY KEY," +
                        "time REAL," +
                        "priority INTEGER," +

                        "current_month_distance REAL," +
                        "current_month_speed REAL," +
                        "current_month_calories REAL," +
                        "current_month_elevation REAL," +

                        "last_month_distance REAL," +
                        "last_month_speed REAL," +
                        "last_month_calories REAL," +
                        "last_month_elevation REAL," +

                        "best_month_distance REAL," +
                        "total_distance REAL," +
                        "total_elevation REAL" +
                        ");",
        });

        // Version 43 adds activity_upload. Its _id is an INTEGER PRIMARY KEY and so acts as
        // SQLite's rowid alias, assigned automatically when an insert leaves it out.
        upgradeStatements.append(43, new String[]{
                "CREATE TABLE IF NOT EXISTS activity_upload (" +
                        "_id INTEGER PRIMARY KEY," +
                        "user_id TEXT," +
                        "time INTEGER, " +
                        "data BLOB, " +
                        "retry_count INTEGER, " +
                        "retry_time INTEGER" +
                        ");"
        });

        // Version 44 drops latest_position and creates it again with a position_id key column. A
        // bare CREATE IF NOT EXISTS would have kept the keyless layout from createStatements. Any
        // stored positions are lost by the drop.
        upgradeStatements.append(44, new String[]{
                "DROP TABLE IF EXISTS latest_position",
                "CREATE TABLE IF NOT EXISTS latest_position (" +
                        "position_id INTEGER PRIMARY KEY," +
                        "created_time INTEGER," +
                        "latitude REAL," +
                        "longitude REAL" +
                        ");"
        });

        upgradeStatements.append(45, new String[]{
                "ALTER TABLE user ADD COLUMN language_confirmed INTEGER;",
        });

        // Version 46 removes latest_position altogether. At version 47 the table is therefore
        // absent on both new and upgraded databases, even though createStatements and version 44
        // create it first.
        upgradeStatements.append(46, new String[]{
                "DROP TABLE IF EXISTS latest_position;",
        });

        // Version 47 replaces battery_level with bike_extra, keyed by drive_unit_serial; battery
        // rows are dropped, not copied across.
        upgradeStatements.append(47, new String[]{
                "DROP TABLE IF EXISTS battery_level",
                "CREATE TABLE IF NOT EXISTS bike_extra (" +
                        "drive_unit_serial TEXT PRIMARY KEY," +
                        "battery_level INTEGER," +
                        "battery_level_timestamp TEXT," +
                        "disabler_service_status INTEGER," +
                        "disabler_service_bui STRING" +
                        ");"
        });
    }

    /**
     * Base schema, counted as version 39. Several statements are plain CREATE TABLE, CREATE INDEX
     * or CREATE VIEW without IF NOT EXISTS, so this array can only run against a database lacking
     * those objects: a new file in onCreate, or one just passed to dropAllTables in resetDatabase.
     * The cascades remove card_attributes rows with their card and a details row with its trip or
     * ride header, but only while onOpen has enabled foreign keys. trip_and_ride_view pairs each
     * ride header with the trip_id that relation rows link it to.
     */
    private static final String[] createStatements = new String[]{
            "CREATE TABLE card (" +
                    "_id INTEGER PRIMARY KEY," +
                    "type TEXT NOT NULL," +
                    "created_time INTEGER NOT NULL," +
                    "priority INTEGER NOT NULL," +
                    "visibility TEXT NOT NULL" +
                    ");",
            "CREATE TABLE card_attributes (" +
                    "_id INTEGER," +
                    "key TEXT NOT NULL," +
                    "value TEXT, " +
                    "FOREIGN KEY (_id)" +
                    "REFERENCES card (_id) ON DELETE CASCADE" +
                    ");",
            "CREATE INDEX card_attribute_index ON card_attributes (_id);",
            "CREATE TABLE user (" +
                    "user_id TEXT PRIMARY KEY," +
                    "email TEXT NOT NULL," +
                    "first_name TEXT," +
                    "last_name TEXT," +
                    "home_address TEXT," +
                    "work_address TEXT," +
                    "date_of_birth TEXT," +
                    "gender TEXT," +
                    "height INTEGER," +
                    "twitter TEXT," +
                    "facebook TEXT," +
                    "picture TEXT," +
                    "weight INTEGER," +
                    "activity_level INTEGER," +
                    "units TEXT," +
                    "fitness_data INTEGER," +
                    "fitness_data_since TEXT," +
                    "geo_data INTEGER," +
                    "geo_data_since TEXT," +
                    "analytics INTEGER," +
                    "analytics_since TEXT," +
                    "acknowledged_iotp_version INTEGER," +
                    "mobile_phone_number TEXT," +
                    "country_code TEXT," +
                    "iso3_country_code TEXT" +
                    ");",
            "CREATE TABLE IF NOT EXISTS bike (" +
                    "serial_number TEXT PRIMARY KEY," +
                    "encoded_serial_number TEXT," +
                    "device_type TEXT," +
                    "device_name TEXT," +
                    "software_version TEXT," +
                    "hardware_version TEXT," +
                    "bike_manufacturer_name TEXT," +
                    "device_line_name TEXT," +
                    "part_number TEXT," +
                    "max_speed_for_udam INTEGER," +
                    "max_assist_factor INTEGER," +
                    "assistance_level_points TEXT," +
                    "custom_ride_screens TEXT," +
                    "active_custom_ride_screen_layout INTEGER," +
                    "custom_fitness_screens TEXT," +
                    "active_custom_fitness_screen_layout INTEGER," +
                    "timestamp_id TEXT," +
                    "custom_assistance_levels_timestamp TEXT," +
                    "favorite_screen_bike_timestamp TEXT," +
                    "favorite_screen_fitness_timeStamp TEXT," +
                    "is_s_pedelec INTEGER" +
                    ");",
            "CREATE TABLE IF NOT EXISTS battery (" +
                    "serial_number TEXT PRIMARY KEY," +
                    "part_number TEXT," +
                    "software_version TEXT," +
                    "hardware_version TEXT," +
                    "drive_unit_serial_number TEXT," +
                    "drive_unit_part_number TEXT" +
                    ");",
            "CREATE TABLE IF NOT EXISTS trip_header (" +
                    "id INTEGER PRIMARY KEY," +
                    "start_time INTEGER," +
                    "end_time INTEGER," +
                    "driving_time INTEGER," +
                    "total_distance INTEGER," +
                    "title TEXT," +
                    "status INTEGER" +
                    ");",
            "CREATE TABLE IF NOT EXISTS ride_header (" +
                    "id INTEGER PRIMARY KEY," +
                    "start_time INTEGER," +
                    "end_time INTEGER," +
                    "driving_time INTEGER," +
                    "total_distance INTEGER," +
                    "title TEXT," +
                    "status INTEGER" +
                    ");",
            "CREATE TABLE IF NOT EXISTS trip_ride_relation (" +
                    "trip_id INTEGER NOT NULL," +
                    "ride_id INTEGER NOT NULL," +
                    "PRIMARY KEY (trip_id,ride_id)" +
                    ");",
            "CREATE VIEW trip_and_ride_view AS SELECT trip_id,id," +
                    "start_time,end_time,driving_time," +
                    "total_distance,title,status " +
                    "FROM trip_ride_relation " +
                    "INNER JOIN ride_header ON trip_ride_relation.ride_id = ride_header.id;",
            "CREATE TABLE trip_details (" +
                    "id INTEGER PRIMARY KEY," +
                    "status INTEGER," +
                    "coordinates TEXT," +
                    "portal_altitudes TEXT," +
                    "speed TEXT," +
                    "cadence TEXT," +
                    "heart_rate TEXT," +
                    "power_output TEXT," +
                    "calories REAL," +
                    "avg_speed REAL," +
                    "max_speed REAL," +
                    "avg_heart_rate REAL," +
                    "avg_cadence REAL," +
                    "elevation_gain REAL," +
                    "elevation_loss REAL," +
                    "total_driver_consumtion_percentage REAL," +
                    "total_battery_consumtion_percentage REAL," +
                    "insignificant_assistance_level REAL," +
                    "significant_assistance_level STRING, " +
                    "bui_decoded_serial_number STRING, " +
                    "bui_decoded_part_number STRING, " +
                    "drive_unit_decoded_serial_number STRING, " +
                    "drive_unit_decoded_part_number STRING, " +
                    "FOREIGN KEY (id)" +
                    "REFERENCES trip_header (id) ON DELETE CASCADE" +
                    ");",
            "CREATE TABLE ride_details (" +
                    "id INTEGER PRIMARY KEY," +
                    "status INTEGER," +
                    "coordinates TEXT," +
                    "portal_altitudes TEXT," +
                    "speed TEXT," +
                    "cadence TEXT," +
                    "heart_rate TEXT," +
                    "power_output TEXT," +
                    "calories REAL," +
                    "avg_speed REAL," +
                    "max_speed REAL," +
                    "avg_heart_rate REAL," +
                    "avg_cadence REAL," +
                    "elevation_gain REAL," +
                    "elevation_loss REAL," +
                    "total_driver_consumtion_percentage REAL," +
                    "total_battery_consumtion_percentage REAL," +
                    "insignificant_assistance_level REAL," +
                    "significant_assistance_level STRING, " +
                    "bui_decoded_serial_number STRING, " +
                    "bui_decoded_part_number STRING, " +
                    "drive_unit_decoded_serial_number STRING, " +
                    "drive_unit_decoded_part_number STRING, " +
                    "FOREIGN KEY (id)" +
                    "REFERENCES ride_header (id) ON DELETE CASCADE" +
                    ");",
            "CREATE TABLE IF NOT EXISTS latest_position (" +
                    "created_time INTEGER," +
                    "latitude REAL," +
                    "longitude REAL" +
                    ");",
            "CREATE TABLE IF NOT EXISTS destination_data (" +
                    "id INTEGER PRIMARY KEY," +
                    "name TEXT," +
                    "type TEXT," +
                    "created_on TEXT," +
                    "created_at INTEGER," +
                    "last_modified INTEGER," +

                    "city TEXT," +
                    "street TEXT," +
                    "latitude REAL," +
                    "longitude REAL" +
                    ");",
            "CREATE TABLE IF NOT EXISTS route_data (" +
                    "id INTEGER PRIMARY KEY," +
                    "name TEXT," +
                    "distance REAL," +
                    "routing_profile TEXT," +
                    "created_on TEXT," +
                    "created_at INTEGER," +
                    "type TEXT," +
                    "routable INTEGER," +
                    "last_modified INTEGER," +

                    "start_id INTEGER," +
                    "start_name TEXT," +
                    "start_latitude REAL," +
                    "start_longitude REAL," +
                    "destination_id INTEGER," +
                    "destination_name TEXT," +
                    "destination_latitude REAL," +
                    "destination_longitude REAL," +
                    "gpx_points TEXT," +
                    "alternative_gpx_points TEXT" +
                    ");",
            "CREATE TABLE IF NOT EXISTS route_gpx_data (" +
                    "route_id INTEGER, " +
                    "altitude REAL, " +
                    "latitude REAL, " +
                    "longitude REAL" +
                    ");",
            "CREATE TABLE IF NOT EXISTS route_intermediate_data (" +
                    "id INTEGER," +
                    "route_id INTEGER," +
                    "name TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "PRIMARY KEY (id,route_id)" +
                    ");",
            "CREATE TABLE IF NOT EXISTS licenses (" +
                    "valid_until TEXT," +
                    "purchase_date TEXT," +
                    "product_id TEXT," +
                    "store_receipt TEXT," +
                    "transaction_id TEXT," +
                    "available INTEGER," +
                    "order_id TEXT" +
                    ");",
            "CREATE TABLE IF NOT EXISTS licenses (" +
                    "valid_until TEXT," +
                    "purchase_date TEXT," +
                    "product_id TEXT," +
                    "store_receipt TEXT," +
                    "transaction_id TEXT," +
                    "available INTEGER," +
                    "order_id TEXT" +
                    ");",
            "CREATE TABLE IF NOT EXISTS news_entry (" +
                    "id TEXT," +
                    "date INTEGER," +
                    "title TEXT," +
                    "teaser TEXT," +
                    "text TEXT," +
                    "image_id TEXT," +
                    "language TEXT" +
                    ");",
    };

    /**
     * Opens ebike_persister.db with the default cursor factory at schema version 47.
     * SQLiteOpenHelper compares this number with the file's stored version to choose between
     * onCreate, onUpgrade and onDowngrade.
     */
    public EbikeDatabaseHelper(Context context) {
        super(context, "ebike_persister.db", null, 47);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite keeps foreign key enforcement off by default, and the setting holds per
        // connection, so it is switched on at each writable open. Without it the ON DELETE CASCADE
        // clauses do nothing. Read-only connections are left unchanged.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Exceptions from createDatabase are not caught here, so a failing create statement makes
        // opening the database fail.
        createDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper runs this callback inside a transaction and records newVersion only
        // after it returns normally.
        try {
            upgradeDatabase(db, oldVersion, newVersion);
        } catch (SQLException e) {
            // A failed step is swallowed and answered with a rebuild, so the upgrade still
            // completes at the current schema, with all earlier data discarded.
            resetDatabase(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws. Here the file is rebuilt at the current
        // schema instead, losing its data.
        resetDatabase(db);
    }

    private void createTables(SQLiteDatabase db) {
        // Runs in array order, because later statements depend on earlier ones: card_attributes
        // references card, and the view reads trip_ride_relation and ride_header.
        for (String statement : createStatements) {
            db.execSQL(statement);
        }
    }


    private void createDatabase(SQLiteDatabase db) {
        AppLog.debug(logTag, "Creating database");
        createTables(db);
        // Without this step a new database would stay at the version-39 layout while
        // SQLiteOpenHelper records version 47.
        upgradeToLatest(db);
    }

    private void upgradeToLatest(SQLiteDatabase db) {
        // Version 39 is the schema createStatements build, so the loop starts at 40. This upper
        // bound must equal the constructor's version; if only the constructor is raised, new
        // databases miss the new step.
        upgradeDatabase(db, 39, 47);
    }

    private void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.debug(logTag, "Upgrading database from " + oldVersion + "" + newVersion);
        // Walks each version after oldVersion up to and including newVersion: 44 to 47 runs the
        // entries for 45, 46 and 47 in that order. When oldVersion is not below newVersion,
        // nothing runs.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            // Versions without an entry are passed over.
            if (upgradeStatements.get(version) != null) {
                for (String statement : upgradeStatements.get(version)) {
                    try {
                        db.execSQL(statement);
                    } catch (SQLException e) {
                        // Each failure is logged with its version and statement, then rethrown so
                        // onUpgrade can reset; statements already run are not undone by this
                        // method.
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
        // Runs before createDatabase because createStatements holds plain CREATE statements that
        // fail if the objects still exist.
        SqliteTableUtil.dropAllTables(db);
        createDatabase(db);

        // Sticky posting keeps this EmptyConfig in EventBus, so subscribers that register after
        // the reset still receive it.
        EventBus.getDefault().postSticky(new EmptyConfig());
    }
}
