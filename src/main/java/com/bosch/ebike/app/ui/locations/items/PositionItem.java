package com.bosch.ebike.app.ui.locations.items;

import com.bosch.ebike.app.common.locations.Route2;

/**
 * A saved route row; the flag is what the adapter passes (it uses "is last row").
 */
public class PositionItem implements TimedItem {
    private final Route2 fix;
    private final boolean fromCache;

    public PositionItem(Route2 fix, boolean fromCache) {
        this.fix = fix;
        this.fromCache = fromCache;
    }

    public Route2 getFix() {
        return fix;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    /**
     * Keyed on the last modification time, so this row's id follows the route's lastModified
     * value.
     */
    @Override
    public long getTimestamp() {
        return fix.getLastModified();
    }
}
