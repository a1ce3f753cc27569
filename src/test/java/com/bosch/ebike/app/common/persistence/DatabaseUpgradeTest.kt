package com.bosch.ebike.app.common.persistence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bosch.ebike.app.TestBackend
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.persistence.bui.Bui330DatabaseHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseUpgradeTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The app's own helpers are open first, so the start's work does not create the files anew meanwhile. */
    @Before
    fun setUp() {
        AppServices.getInstance().databaseHelper.loadUser()
        AppServices.getInstance().wearableManager.writableDatabase
    }

    @After
    fun tearDown() = TestBackend.clearEventBus()

    /** An installed database file left at [version] holding only [table] as [create] makes it. */
    private fun installed(name: String, version: Int, table: String, create: String) {
        // Removes any file the app made for this name, so the hand-made file is the only one
        // there.
        context.deleteDatabase(name)
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null).use {
            it.execSQL(create)
            // One row, so the upgrade runs over a table that holds data.
            it.execSQL("INSERT INTO $table DEFAULT VALUES")
            // Sets SQLite's user_version, which SQLiteOpenHelper compares with its own version to
            // decide whether to call onUpgrade.
            it.version = version
        }
    }

    /**
     * Getting writableDatabase opens the file and runs the upgrade; use then closes the helper
     * once the columns are read.
     */
    private fun columns(helper: SQLiteOpenHelper, table: String) = helper.use {
        it.writableDatabase.rawQuery("PRAGMA table_info($table)", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("name")) else null }.toList()
        }
    }

    @Test
    fun anOlderDatabaseGetsEveryLaterVersionsColumnsPastTheVersionsWithoutChanges() {
        installed("ebike_persister.db", 38, "user", "CREATE TABLE user (user_id TEXT)")
        assertTrue(columns(EbikeDatabaseHelper(context), "user").containsAll(listOf("language", "language_confirmed")))

        installed("bui330_persister.db", 5, "bui330", "CREATE TABLE bui330 (serial_number TEXT PRIMARY KEY)")
        // An exact list: from version 5 the table gains only last_synced_time and type, in that
        // order.
        assertEquals(listOf("serial_number", "last_synced_time", "type"), columns(Bui330DatabaseHelper(context), "bui330"))
    }
}
