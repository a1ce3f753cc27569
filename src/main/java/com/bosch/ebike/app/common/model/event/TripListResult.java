/*
 * Result wrapper whose list holds Ride elements; the list is kept and returned by reference,
 * without copying.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.model.Ride;

import java.util.List;

/**
 * Model class for trips list result.
 */
public class TripListResult {

    private final List<Ride> trips;

    public TripListResult(List<Ride> trips) {
        this.trips = trips;
    }

    public List<Ride> getTrips() {
        return trips;
    }
}
