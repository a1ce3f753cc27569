/*
 * Kinds of data a target may support; full syncs iterate every value.
 */
package com.bosch.ebike.app.common;

public enum SyncType {
    ACTIVITIES,
    ACTIVITY_DATA_UPLOAD,
    USER_PROFILE,
    ROUTES,
    LOCATIONS,
    LICENSES,
    SYSTEM,
    DASHBOARD,
    SETTINGS,
    CONSUMPTION_TABLES,
    USER_EVENTS,
    CARDS,
    STATISTICS,
    BUI_LAST_SYNC_TIME
}
