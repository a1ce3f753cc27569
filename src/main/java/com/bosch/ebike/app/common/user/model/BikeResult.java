/*
 * Holds either a bike or an error code, chosen by the factory that builds it; the private
 * constructor leaves the other slot null.
 */
package com.bosch.ebike.app.common.user.model;

import com.bosch.ebike.app.common.rest.ErrorCode;

import java.io.Serializable;

public final class BikeResult implements Serializable {
    private final Bike bike;

    private final ErrorCode error;

    public static BikeResult ofBike(Bike bike) {
        return new BikeResult(bike, null);
    }

    public static BikeResult ofError(ErrorCode errorCode) {
        return new BikeResult(null, errorCode);
    }

    public ErrorCode getError() {
        return error;
    }

    public Bike getBike() {
        return bike;
    }

    /**
     * Decides by the error slot alone: ofError(code) with a non-null code gives false, while
     * ofBike(b) gives true even when b is null.
     */
    public boolean hasBike() {
        return error == null;
    }

    private BikeResult(Bike bike, ErrorCode error) {
        this.bike = bike;
        this.error = error;
    }
}
