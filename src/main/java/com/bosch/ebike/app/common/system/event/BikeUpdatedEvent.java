package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.system.Bike;

/**
 * An event that indicates a bike has been updated
 */
public class BikeUpdatedEvent {
    /**
     * Kept alongside current so both states appear in toString; only current has a getter.
     */
    private final Bike previous;
    private final Bike current;

    /**
     * Instantiates a new Bike updated event.
     *
     * @param previous Bike before being updated
     * @param current  Bike current state
     */
    public BikeUpdatedEvent(Bike previous, Bike current) {
        this.previous = previous;
        this.current = current;
    }

    /**
     * Gets current Bike.
     *
     * @return the Bike
     */
    public Bike getCurrent() {
        return current;
    }

    @Override
    public String toString() {
        // Prints both states, so the log shows what the update changed.
        return "BikeUpdatedEvent{" +
                "previous=" + previous +
                ", current=" + current +
                '}';
    }
}
