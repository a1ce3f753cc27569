/*
 * Immutable holder for a list of SkuProduct items; the getter returns the same list reference the
 * constructor was given.
 */
package com.bosch.ebike.app.common.billing.event;

import com.bosch.ebike.app.common.billing.SkuProduct;

import java.util.List;

/**
 * Object to hold a list of items.
 */
public class ItemListHolder {

    private final List<SkuProduct> items;

    public ItemListHolder(final List<SkuProduct> items) {
        this.items = items;
    }

    public List<SkuProduct> getItems() {
        return items;
    }
}
