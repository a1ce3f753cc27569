package com.bosch.ebike.app.common.system.event;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.system.Bike;

/**
 * An event that contains Bike and its ErrorCode
 */
public class BikeResponseEvent {
    /**
     * The bike the response relates to; either field may be null since the constructor checks
     * neither.
     */
    private final Bike bike;
    private final ErrorCode response;

    /**
     * Instantiates a new Bike response event.
     *
     * @param bike      the bike
     * @param response the response
     */
    public BikeResponseEvent(Bike bike, ErrorCode response) {
        // Both references are stored as given, unchanged.
        this.bike = bike;
        this.response = response;
    }

    public Bike getBike() {
        return bike;
    }

    public ErrorCode getResponse() {
        return response;
    }
}
