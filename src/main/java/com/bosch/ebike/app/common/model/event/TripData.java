/*
 * Holds a list of Trip objects and a Long-keyed map of Ride lists. Both are stored and returned as
 * given, so callers share the same collections.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.Trip;

import java.util.List;
import java.util.Map;

/**
 * Model class for trip data.
 */
public class TripData {

    private final List<Trip> trips;
    private final Map<Long, List<Ride>> tripsByDate;

    public TripData(List<Trip> trips, Map<Long, List<Ride>> tripsByDate) {
        this.trips = trips;
        this.tripsByDate = tripsByDate;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    public Map<Long, List<Ride>> getTripsByDate() {
        return tripsByDate;
    }
}
