/*
 * Immutable holder for a list of License objects; the getter returns exactly the reference passed
 * to the constructor.
 */
package com.bosch.ebike.app.common.billing.event;

import com.bosch.ebike.app.common.user.model.License;

import java.util.List;

/**
 * List of user items (licences).
 */
public class UserItemList {

    private final List<License> items;

    public UserItemList(final List<License> items) {
        this.items = items;
    }

    public List<License> getItems() {
        return items;
    }
}
