package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.Bike;

/**
 * An event that indicates a bike has been removed
 */
public class BikeRemovedEvent {
    /**
     * Held for toString only; this class has no getter for it.
     */
    private final Bike bike;

    /**
     * Instantiates a new Bike removed event.
     *
     * @param bike bike being removed
     */
    public BikeRemovedEvent(Bike bike) {
        this.bike = bike;
    }

    @Override
    public String toString() {
        // Includes the bike's own toString, so the output depends on how Bike formats itself.
        return "BikeRemovedEvent{" +
                "bike=" + bike +
                '}';
    }
}
