/*
 * Event pairing the RideDetails before and after an update. Neither value has a getter; toString
 * prints both, and a null value appears as "null".
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.model.RideDetails;

/**
 * Event for updated trip ride details.
 */
public class TripRideDetailsUpdatedEvent {
    private final RideDetails previous;
    private final RideDetails current;

    public TripRideDetailsUpdatedEvent(RideDetails previous, RideDetails current) {
        this.previous = previous;
        this.current = current;
    }

    @Override
    public String toString() {
        return "TripRideDetailsUpdatedEvent{" +
                "previous=" + previous +
                ", current=" + current +
                '}';
    }
}
