/*
 * Serializable snapshot of one ride or trip, with its display strings worked out once at
 * construction. Both constructors fill the same fields: the driving duration, the distance split
 * into text and a unit, the raw distance and a formatted start-to-end time range. A ride uses its
 * display title as the place, while a trip uses its own title for both place and title. After
 * construction, only the title can change, through setTitle.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Context;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.Trip;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.util.DistanceFormatter;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityListItem implements Serializable {

    public enum ItemType {
        RIDE, TRIP
    }

    private ItemType type;
    private long id;
    private String durationText;
    private String distanceText;

    /**
     * Both constructors set this to the hour abbreviation resource.
     */
    private int unitLabelRes;
    private int distanceUnit;
    private long distance;
    private String timeRange;
    private String placeName;
    private String title;
    private long startTime;

    public ActivityListItem(Context ctx, Ride ride) {
        type = ItemType.RIDE;
        id = ride.getId();
        durationText = AppUtils.formatHoursMinutes(ride.getDrivingTime());
        unitLabelRes = R.string.general_time_units_hour_abbreviation;
        // The Pair is raw, so both parts need a cast. The first part is the number text, the
        // second is an Integer unit.
        android.support.v4.util.Pair distanceParts = DistanceFormatter.splitDistance(ride.getTotalDistance(), 2);
        distanceText = (String) distanceParts.first;
        distanceUnit = (Integer) distanceParts.second;
        distance = ride.getTotalDistance();
        placeName = ride.getDisplayTitle(ctx);
        title = ride.getTitle();
        timeRange = formatTimeRange(ride.getStartTime(), ride.getEndTime());
        startTime = ride.getStartTime();
    }

    public ActivityListItem(Trip trip) {
        type = ItemType.TRIP;
        id = trip.getId();
        durationText = AppUtils.formatHoursMinutes(trip.getDrivingTime());
        unitLabelRes = R.string.general_time_units_hour_abbreviation;
        android.support.v4.util.Pair distanceParts = DistanceFormatter.splitDistance(trip.getTotalDistance(), 2);
        distanceText = (String) distanceParts.first;
        distanceUnit = (Integer) distanceParts.second;
        distance = trip.getTotalDistance();
        // A trip has no separate place name, so its title is used here.
        placeName = trip.getTitle();
        title = trip.getTitle();
        timeRange = formatTimeRange(trip.getStartTime(), trip.getEndTime());
        startTime = trip.getStartTime();
    }

    /**
     * Uses the default locale and time zone. On the same day it gives a long date with the start
     * time, then only the end time. Across days it gives the medium date and time for both ends.
     */
    private String formatTimeRange(long startMillis, long endMillis) {
        Date start = new Date(startMillis);
        Date end = new Date(endMillis);
        if (isSameDay(start, end)) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            DateFormat hourFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            return dateFormat.format(start) + " - " + hourFormat.format(end);
        } else {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            return dateFormat.format(start) + " - " + dateFormat.format(end);
        }
    }

    /**
     * Compares the calendar year and the day of the year. Example: 23:30 on 31 December and 00:10
     * on 1 January differ in year, so the result is false.
     */
    private boolean isSameDay(Date a, Date b) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(a);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int year1 = cal1.get(Calendar.YEAR);
        cal1.setTime(b);
        return (year1 == cal1.get(Calendar.YEAR)) && (day1 == cal1.get(Calendar.DAY_OF_YEAR));
    }

    public ItemType getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public long getDistance() {
        return distance;
    }

    public String getDuration() {
        return durationText;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getPlace() {
        return placeName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDistanceUnit() {
        return distanceUnit;
    }

    public int getUnitLabel() {
        return unitLabelRes;
    }

}
