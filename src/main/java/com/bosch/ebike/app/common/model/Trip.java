/*
 * Holds one trip header together with a List<Long> kept as sampleTimes, which is filled from the
 * DTO's header rides ids. It converts a trip between a SQLite cursor row, a REST TripHeaderDTO and
 * ContentValues. Header fields from the DTO follow the same null-to-zero rule as Ride, and a null
 * list is replaced by an empty one. toContentValues writes only the seven header columns, so the
 * list never reaches SQLite and a trip built from a cursor always has an empty list. As a result,
 * equals tells a stored copy apart from its REST source whenever the DTO list is not empty.
 */
package com.bosch.ebike.app.common.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.TripHeaderDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a trip header.
 */
@SuppressWarnings("unused")
public class Trip implements Serializable {

    private final long id;
    private final long startTime;
    private final long endTime;
    private final long drivingTime;
    @SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
    private final long totalDistance;
    private final String title;
    private final int status;
    /**
     * Never null: both constructors set either the DTO list or a new empty list.
     */
    private final List<Long> sampleTimes;

    /**
     * Static factory for creating a TripHeader starting from a sqlite database cursor.
     *
     * @param cursor a sqlite cursor
     * @return the TripHeader
     */
    public static Trip fromCursor(Cursor cursor) {
        return new Trip(cursor);
    }

    /**
     * Static factory for creating a TripHeader starting from a TripHeaderDTO.
     *
     * @param tripHeaderDTO a TripHeaderDTO
     * @return the TripHeader
     */
    public static Trip fromRest(TripHeaderDTO tripHeaderDTO) {
        return new Trip(tripHeaderDTO);
    }

    /**
     * Factory method to map the model into a ContentValue representation storable into SQLite.
     *
     * @return the {@link ContentValues}
     */
    public ContentValues toContentValues() {
        // sampleTimes is not written here, so it is lost when a trip is stored and read back.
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

    private Trip(Cursor cursor) {
        id = SqliteTableUtil.getLong(cursor, "id");
        startTime = SqliteTableUtil.getLong(cursor, "start_time");
        endTime = SqliteTableUtil.getLong(cursor, "end_time");
        drivingTime = SqliteTableUtil.getLong(cursor, "driving_time");
        totalDistance = SqliteTableUtil.getLong(cursor, "total_distance");
        title = SqliteTableUtil.getString(cursor, "title");
        status = SqliteTableUtil.getInt(cursor, "status");
        // No column holds the list, so trips read from SQLite start with an empty one.
        sampleTimes = new ArrayList<>();
    }

    private Trip(TripHeaderDTO tripHeaderDTO) {
        id = tripHeaderDTO.getId() != null ? tripHeaderDTO.getId() : 0;
        startTime = tripHeaderDTO.getStartTime() != null ? tripHeaderDTO.getStartTime() : 0;
        endTime = tripHeaderDTO.getEndTime() != null ? tripHeaderDTO.getEndTime() : 0;
        drivingTime = tripHeaderDTO.getDrivingTime() != null ? tripHeaderDTO.getDrivingTime() : 0;
        totalDistance = tripHeaderDTO.getTotalDistance() != null ? tripHeaderDTO.getTotalDistance() : 0;
        title = tripHeaderDTO.getTitle() != null ? tripHeaderDTO.getTitle() : null;
        status = tripHeaderDTO.getStatus() != null ? tripHeaderDTO.getStatus() : 0;
        // A null list is replaced by an empty one so that equals can call size() on it without a
        // null check.
        sampleTimes = tripHeaderDTO.getHeaderRidesIds() != null ? tripHeaderDTO.getHeaderRidesIds() : new ArrayList<>();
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

    public String getTitle() {
        return title;
    }

    public List<Long> getSampleTimes() {
        return sampleTimes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Trip tripHeader = (Trip) o;

        // The flag ends true only when both lists have the same length and equal elements in the
        // same order; for example, [5, 7] against [5, 8] has equal sizes, fails at index 1 and
        // ends false, while [5] against [5, 7] fails the size check at once.
        boolean bothListsAreNullOrEmpty = sampleTimes.size() == tripHeader.getSampleTimes().size();

        if(bothListsAreNullOrEmpty){

            List<Long> tripHeaderRidesIds = tripHeader.getSampleTimes();
            for(int index = 0, size = sampleTimes.size(); index < size; index++){
                if(!sampleTimes.get(index).equals(tripHeaderRidesIds.get(index))){
                    bothListsAreNullOrEmpty = false;
                    break;
                }
            }
        }

        // Every header field and the list result must match; hashCode uses a subset of these
        // fields, so objects equal here still share a hash.
        return !(!Objects.equals(id, tripHeader.id) ||
                !Objects.equals(startTime, tripHeader.startTime) ||
                !Objects.equals(endTime, tripHeader.endTime) ||
                !Objects.equals(drivingTime, tripHeader.drivingTime) ||
                !Objects.equals(totalDistance, tripHeader.totalDistance) ||
                !Objects.equals(title, tripHeader.title) ||
                !Objects.equals(status, tripHeader.status) ||
                !bothListsAreNullOrEmpty);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, startTime, endTime, drivingTime, totalDistance, title);
    }

    @Override
    public String toString() {
        return "TripHeader{" +
                "id=" + id +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", drivingTime=" + drivingTime +
                ", totalDistance=" + totalDistance +
                ", title='" + title +
                ", status='" + status + '\'' +
                '}';
    }
}
