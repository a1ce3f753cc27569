package com.bosch.ebike.app.common.system.event;

/**
 * An event that indicates that the availability has changed
 */
public class AvailabilityChangedEvent {

    /**
     * Carries only the new availability, not the old value.
     */
    private final boolean available;

    /**
     * Instantiates a new availability changed event.
     *
     * @param available whether it is available
     */
    public AvailabilityChangedEvent(boolean available) {
        // Stored as given; the event does not say what became available.
        this.available = available;
    }

    /**
     * Is available boolean.
     *
     * @return the boolean
     */
    public boolean isAvailable() {
        return available;
    }

}
