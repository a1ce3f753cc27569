/*
 * Receives one trip header from JSON. It holds an id, start and end times, operation and driving
 * time, type, status, distance, calories, the BUI serial, a title and the ids of the rides in the
 * trip. Getters read a subset of the fields. toString turns the start and end times into dates for
 * logging. TripHeadersSyncDTO carries a list of these headers.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * Container class to receive a trip header via json return codes.
 */
public class TripHeaderDTO {

    @SerializedName(value = "id")
    @Expose
    private Long id;

    /**
     * startTime and endTime are boxed Longs. toString multiplies them by 1000 before building a
     * Date, so it treats them as seconds since the epoch.
     */
    @SerializedName(value = "start_time")
    @Expose
    private Long startTime;

    @SerializedName(value = "end_time")
    @Expose
    private Long endTime;

    @SerializedName(value = "operation_time")
    @Expose
    private Long operationTime;

    @SerializedName(value = "driving_time")
    @Expose
    private Long drivingTime;

    @SerializedName(value = "type")
    @Expose
    private String type;

    @SerializedName(value = "status")
    @Expose
    private Integer status;

    @SerializedName(value = "total_distance")
    @Expose
    private Long totalDistance;

    @SerializedName(value = "calories")
    @Expose
    private Long calories;

    @SerializedName(value = "bui_serial")
    @Expose
    private String buiSerial;

    @SerializedName(value = "title")
    @Expose
    private String title;

    /**
     * The list is null when the key is absent. getHeaderRidesIds returns the stored list itself.
     */
    @SerializedName(value = "header_rides_ids")
    @Expose
    private List<Long> headerRidesIds;

    public Long getId() {
        return id;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getDrivingTime() {
        return drivingTime;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getTotalDistance() {
        return totalDistance;
    }

    public String getTitle() {
        return title;
    }

    public List<Long> getHeaderRidesIds() {
        return headerRidesIds;
    }

    @Override
    public String toString() {

        // Multiplying unboxes the Long, so toString throws NullPointerException when start_time or
        // end_time was missing. For example, a startTime of 60 gives new Date(60000), one minute
        // after the epoch. Date.toString prints that moment in the JVM's default time zone.
        final Date startTimeDate = new Date(startTime * 1000);
        final Date endTimeDate = new Date(endTime * 1000);
        // The value -1 marks a null list, so the log can tell a missing list from an empty one,
        // which prints 0.
        int headerRidesIdsSize = -1; // just in a case headerRidesIds list is null
        if (headerRidesIds != null) {
            headerRidesIdsSize = headerRidesIds.size();
        }

        // Only the count of ride ids is printed, not the ids themselves, so the output stays short
        // for long trips.
        return "TripHeaderDTO {"
                + "id='" + id + '\''
                + ", startTime='" + startTimeDate.toString() + '\''
                + ", endTime='" + endTimeDate.toString() + '\''
                + ", operationTime='" + operationTime + '\''
                + ", drivingTime='" + drivingTime + '\''
                + ", type='" + type + '\''
                + ", status='" + status + '\''
                + ", totalDistance='" + totalDistance + '\''
                + ", calories='" + calories + '\''
                + ", buiSerial='" + buiSerial + '\''
                + ", title='" + title + '\''
                + " (has " + headerRidesIdsSize + " ride ids)"
                + '}';
    }
}
