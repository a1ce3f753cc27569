/*
 * Wraps one RideDetails payload and returns the same reference through getTripRideDetails. The
 * field is not final.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.model.RideDetails;

/**
 * Model class holding trip ride details.
 */
public class TripRideDetailsHolder {
    private RideDetails tripRideDetails;

    public TripRideDetailsHolder(RideDetails tripRideDetails) {
        this.tripRideDetails = tripRideDetails;
    }

    public RideDetails getTripRideDetails() {
        return tripRideDetails;
    }
}
