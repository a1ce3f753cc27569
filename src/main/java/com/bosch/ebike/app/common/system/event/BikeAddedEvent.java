package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.Bike;

/**
 * An event that indicates a bike has been added
 */
public class BikeAddedEvent {
    /**
     * Set once at construction; the constructor accepts null, so listeners should not assume a
     * bike is present.
     */
    private final Bike bike;

    /**
     * Instantiates a new Bike added event.
     *
     * @param bike the bike
     */
    public BikeAddedEvent(Bike bike) {
        // Stored as given, so later changes to the bike are visible through this event.
        this.bike = bike;
    }

    public Bike getBike() {
        return bike;
    }

    @Override
    public String toString() {
        return "BikeAddedEvent{" +
                "bike=" + bike +
                '}';
    }
}
