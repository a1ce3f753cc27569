/*
 * Result wrapper for a list of Ride objects; the list is stored and returned as given, without
 * copying.
 */
package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.model.Ride;

import java.util.List;

/**
 * Model class for user rides list.
 */
public class RideListResult {

    private final List<Ride> rides;

    public RideListResult(List<Ride> rides) {
        this.rides = rides;
    }

    public List<Ride> getRides() {
        return rides;
    }
}
