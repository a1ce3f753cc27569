package com.bosch.ebike.app.common.model.event;

import com.bosch.ebike.app.common.locations.Route2;

/**
 * Model class holding an origin location.
 */
public class OriginLocationHolder {

    private final Route2 location;

    public OriginLocationHolder(Route2 location) {
        // No getter exists, so the location stays hidden from code outside this class.
        this.location = location;
    }
}
