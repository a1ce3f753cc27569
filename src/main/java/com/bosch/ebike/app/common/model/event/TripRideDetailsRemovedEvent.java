/*
 * Event announcing removed RideDetails. The final field has no getter, so its only use within this
 * class is toString, which embeds the details' own text.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.model.RideDetails;

/**
 * Event for removed trip ride details.
 */
public class TripRideDetailsRemovedEvent {
    private final RideDetails tripRideDetails;

    public TripRideDetailsRemovedEvent(RideDetails tripRideDetails) {
        this.tripRideDetails = tripRideDetails;
    }

    @Override
    public String toString() {
        return "TripRideDetailsRemovedEvent{" +
                "tripRideDetails=" + tripRideDetails +
                '}';
    }
}
