/*
 * Holds one ride header as fixed values and converts it between three forms: a SQLite cursor row,
 * a REST TripHeaderDTO, and ContentValues for writing back to SQLite. The cursor constructor and
 * toContentValues use the same seven column names, so a header written by one is read back field
 * for field by the other. Values from the DTO are boxed and may be null. Each null number becomes
 * 0 and a null title stays null. Status 1 marks an active ride, and getDisplayTitle swaps empty or
 * placeholder titles for a localized default.
 */
package com.bosch.ebike.app.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bosch.ebike.app.common.AppResources;
import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.TripHeaderDTO;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents a ride header.
 */

@SuppressWarnings("PMD.TooManyMethods")
public class Ride implements Serializable {

    /**
     * Every field is final and set once by one of the two private constructors; there are no
     * setters, so a changed ride needs a new instance.
     */
    private final long id;
    private final long startTime;
    private final long endTime;
    private final long drivingTime;
    @SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
    private final long totalDistance;
    private final String title;
    private final int status;

    /**
     * Static factory for creating a Ride starting from a sqlite database cursor.
     *
     * @param cursor a sqlite cursor
     * @return the Ride
     */
    public static Ride fromCursor(Cursor cursor) {
        return new Ride(cursor);
    }

    /**
     * Static factory for creating a Ride starting from a TripHeaderDTO.
     *
     * @param tripHeaderDTO a TripHeaderDTO
     * @return the Ride
     */
    public static Ride fromRest(TripHeaderDTO tripHeaderDTO) {
        return new Ride(tripHeaderDTO);
    }

    /**
     * Factory method to map the model into a ContentValue representation storable into SQLite.
     *
     * @return the {@link ContentValues}
     */
    public ContentValues toContentValues() {
        // Keys here are the table's column names and must match those read in the cursor
        // constructor; renaming one side alone means that value is no longer read back from its
        // column on reload.
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("start_time", startTime);
        contentValues.put("end_time", endTime);
        contentValues.put("driving_time", drivingTime);
        contentValues.put("total_distance", totalDistance);
        contentValues.put("title", title);
        contentValues.put("status", status);
        return contentValues;
    }

    private Ride(Cursor cursor) {
        id = SqliteTableUtil.getLong(cursor, "id");
        startTime = SqliteTableUtil.getLong(cursor, "start_time");
        endTime = SqliteTableUtil.getLong(cursor, "end_time");
        drivingTime = SqliteTableUtil.getLong(cursor, "driving_time");
        totalDistance = SqliteTableUtil.getLong(cursor, "total_distance");
        title = SqliteTableUtil.getString(cursor, "title");
        status = SqliteTableUtil.getInt(cursor, "status");
    }

    private Ride(TripHeaderDTO tripHeaderDTO) {
        // Each boxed DTO value is unboxed only after a null check, so a missing field yields 0
        // instead of a NullPointerException; for example, a header with no endTime gets endTime 0.
        id = tripHeaderDTO.getId() != null ? tripHeaderDTO.getId() : 0;
        startTime = tripHeaderDTO.getStartTime() != null ? tripHeaderDTO.getStartTime() : 0;
        endTime = tripHeaderDTO.getEndTime() != null ? tripHeaderDTO.getEndTime() : 0;
        drivingTime = tripHeaderDTO.getDrivingTime() != null ? tripHeaderDTO.getDrivingTime() : 0;
        totalDistance = tripHeaderDTO.getTotalDistance() != null ? tripHeaderDTO.getTotalDistance() : 0;
        title = tripHeaderDTO.getTitle() != null ? tripHeaderDTO.getTitle() : null;
        status = tripHeaderDTO.getStatus() != null ? tripHeaderDTO.getStatus() : 0;
    }

    public long getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDrivingTime() {
        return drivingTime;
    }

    public long getTotalDistance() {
        return totalDistance;
    }

    @SuppressWarnings("SameReturnValue")
    public String getTitle() {
        return title;
    }

    /**
     * Only status 1 counts as active; 0, which is also what a missing DTO status becomes, and any
     * other value read as not active.
     */
    public boolean isActive() {
        return status == 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Ride rideHeader = (Ride) o;
        // Compares every field including status; hashCode below leaves status out, which still
        // gives equal objects equal hashes because equals is the stricter test.
        return !(!Objects.equals(id, rideHeader.id) ||
                !Objects.equals(startTime, rideHeader.startTime) ||
                !Objects.equals(endTime, rideHeader.endTime) ||
                !Objects.equals(drivingTime, rideHeader.drivingTime) ||
                !Objects.equals(totalDistance, rideHeader.totalDistance) ||
                !Objects.equals(title, rideHeader.title) ||
                !Objects.equals(status, rideHeader.status));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, startTime, endTime, drivingTime, totalDistance, title);
    }

    @Override
    public String toString() {
        return "RideHeader{" +
                "id=" + id +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", drivingTime=" + drivingTime +
                ", totalDistance=" + totalDistance +
                ", title='" + title +
                ", status='" + status + '\'' +
                '}';
    }

    /**
     * Gets the title of the ride.
     *
     * @param context the application context.
     * @return the display title of the ride.
     */
    public String getDisplayTitle(Context context) {
        // Falls back to the localized default when the title is null, empty, or the literal
        // placeholder "default_activity_title"; for example, title "Morning loop" is shown as is,
        // while title "" shows the resource string.
        return !TextUtils.isEmpty(title) && !title.equals("default_activity_title")
                ? getTitle() : context.getResources().getString(AppResources.StringIds.activities_default_title);
    }
}
