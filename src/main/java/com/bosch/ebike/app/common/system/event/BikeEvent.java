package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.Bike;

/**
 * An event that contains Bike
 */
public class BikeEvent {
    /**
     * Only the constructor reads or writes this field; it has no getter.
     */
    private final Bike bike;

    /**
     * Instantiates a new Bike event.
     *
     * @param bike the bike
     */
    public BikeEvent(Bike bike){
        this.bike = bike;
    }
}
