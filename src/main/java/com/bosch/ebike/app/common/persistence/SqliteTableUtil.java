/*
 * Gathers SQLite helpers: a static wipe of every table and view, an instance method that empties
 * tables after a subclass hook, typed cursor reads by column name, a column-list builder and a
 * transaction guard. Both wipe paths read names from sqlite_master and skip android_metadata and
 * sqlite_sequence.
 */
package com.bosch.ebike.app.common.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class SqliteTableUtil {

    public static void dropAllTables(final SQLiteDatabase database) {

        final List<String> tablesToBeDeleted = new ArrayList<>();
        // All names are gathered and the cursor is closed before any DROP runs, so the schema is
        // not changed while it is being read.
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table';", null)) {
            while (cursor.moveToNext()) {
                final String elementFromSql = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                // Android and SQLite maintain these two; sqlite_sequence holds the AUTOINCREMENT
                // counters.
                if (!elementFromSql.equals("android_metadata") && !elementFromSql.equals("sqlite_sequence")) {
                    tablesToBeDeleted.add(elementFromSql);
                }
            }
        }

        for (final String tableName : tablesToBeDeleted) {
            database.execSQL("DROP TABLE IF EXISTS " + tableName);
        }

        // Views are listed and dropped only after all tables are gone.
        final List<String> viewsToBeDeleted = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='view';", null)) {
            while (cursor.moveToNext()) {
                final String elementFromSql = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (!elementFromSql.equals("android_metadata") && !elementFromSql.equals("sqlite_sequence")) {
                    viewsToBeDeleted.add(elementFromSql);
                }
            }
        }

        for (final String viewName : viewsToBeDeleted) {
            database.execSQL("DROP VIEW IF EXISTS " + viewName);
        }
    }

    /**
     * Keeps the schema but removes every row. sqlite_sequence is skipped, so an AUTOINCREMENT
     * table whose last id was 42 hands out 43 next, not 1.
     */
    public void deleteAllRows(final SQLiteDatabase database) {
        // The hook runs first, even when there is nothing to delete.
        onBeforeDelete();
        final List<String> tablesToBeDeleted = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table';", null)) {
            while (cursor.moveToNext()) {
                final String elementFromSql = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                if (!elementFromSql.equals("android_metadata") && !elementFromSql.equals("sqlite_sequence")) {
                    tablesToBeDeleted.add(elementFromSql);
                }
            }
        }

        for (final String tableName : tablesToBeDeleted) {
            database.execSQL("DELETE FROM " + tableName);
        }
    }

    protected abstract void onBeforeDelete();

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, instead of
     * reading index -1.
     */
    public static String getString(final Cursor cursor, final String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    public static int getInt(final Cursor cursor, final String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    public static long getLong(final Cursor cursor, final String columnName) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    public static double getDouble(final Cursor cursor, final String columnName) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(columnName));
    }

    public static Double getNullableDouble(final Cursor cursor, final String columnName) {
        // Returns null for SQL NULL rather than the number getDouble would give.
        return cursor.isNull(cursor.getColumnIndexOrThrow(columnName)) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * Joins the extra columns with commas, then appends beginColumn after a space: ('FROM t', 'a',
     * 'b') gives 'a, b FROM t'. With no extra columns it returns null.
     */
    public static String appendColumns(final String beginColumn, final String... additionalColumns) {
        if (additionalColumns == null || additionalColumns.length == 0) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        appendJoined(sb, additionalColumns);
        return sb.append(" ").append(beginColumn).toString();
    }

    /**
     * Appends the tokens to the builder, separated by ", ".
     */
    private static void appendJoined(final StringBuilder sb, final String... tokens) {
        if (tokens == null || tokens.length == 0) {
            return;
        }
        sb.append(tokens[0]);
        for (int i = 1; i < tokens.length; i++) {
            sb.append(", ");
            sb.append(tokens[i]);
        }
    }

    public static void checkNotInTransaction(final SQLiteOpenHelper database) {
        // getReadableDatabase may open the database. inTransaction is true only when the calling
        // thread holds a transaction, so other threads' transactions do not trigger the exception.
        if (database.getReadableDatabase().inTransaction()) {
            throw new IllegalStateException("Operation not allowed during transaction.");
        }
    }
}
