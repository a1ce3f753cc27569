/*
 * Holds a list of Trip objects and a Long-keyed map of Ride lists, both shared with the caller
 * without copying. It also stores a creation-time string.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.Trip;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Model class for trip data, stamped with its creation time.
 */
public class TimestampedTripData {

    private final List<Trip> trips;
    private final Map<Long, List<Ride>> tripsByDate;
    private final String createdAt;

    public TimestampedTripData(List<Trip> trips, Map<Long, List<Ride>> tripsByDate) {
        this.trips = trips;
        this.tripsByDate = tripsByDate;
        // Formatted once at construction using the default locale's date-time style, so it records
        // when this object was built.
        this.createdAt = DateFormat.getDateTimeInstance().format(new Date());
    }

    public List<Trip> getTrips() {
        return trips;
    }

    public Map<Long, List<Ride>> getTripsByDate() {
        return tripsByDate;
    }
}
