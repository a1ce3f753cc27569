package com.bosch.ebike.app.ui.locations.items;

/**
 * A list row model with a time value; the saved-places adapters use it as the row's stable id.
 */
public interface TimedItem {
    /**
     * Values should be distinct within one list, since they serve as row ids.
     */
    long getTimestamp();
}
