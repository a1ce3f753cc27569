package com.bosch.ebike.app.ui.locations.items;

import com.bosch.ebike.app.common.locations.Route;

/**
 * A saved location row; the flag is what the adapter passes (it uses "is last row").
 */
public class LocationItem implements TimedItem {
    private final Route location;
    private final boolean fromCache;

    public LocationItem(Route location, boolean fromCache) {
        this.location = location;
        this.fromCache = fromCache;
    }

    public Route getLocation() {
        return location;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    /**
     * Keyed on creation time, where PositionItem uses the last modification time.
     */
    @Override
    public long getTimestamp() {
        return location.getCreatedAt();
    }
}
