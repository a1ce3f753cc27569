/*
 * Event announcing added RideDetails. The details have no getter and are shown only through
 * toString, which embeds the RideDetails' own text.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.model.RideDetails;

/**
 * Event for added trip ride details.
 */
public class TripRideDetailsAddedEvent {
    private RideDetails tripRideDetails;

    public TripRideDetailsAddedEvent(RideDetails tripRideDetails) {
        this.tripRideDetails = tripRideDetails;
    }

    @Override
    public String toString() {
        return "TripRideDetailsAddedEvent{" +
                "tripRideDetails=" + tripRideDetails +
                '}';
    }
}
