package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.Bike;

/**
 * An event for when a bike has been selected
 */
public class BikeSelectedEvent {
    /**
     * The bike passed at construction; it is never reassigned afterwards.
     */
    private final Bike bike;

    /**
     * Instantiates a new Bike selected event.
     *
     * @param bike bike being selected
     */
    public BikeSelectedEvent(Bike bike) {
        this.bike = bike;
    }

    /**
     * Gets bike.
     *
     * @return the bike
     */
    public Bike getBike() {
        // Returns the same reference that was passed in.
        return bike;
    }

}
