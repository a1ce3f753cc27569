package com.bosch.ebike.app.common.billing;

import com.android.billingclient.api.SkuDetails;

/**
 *  Rich object contains all information needed about a product (a subscription) to show
 *  it to the user (i.e. getSku() and getPrice())
 */
public final class SkuProduct {

    /**
     * String value used by Google for the subscription's product id (a.k.a. sku)
     */
    private final String sku;

    /**
     * Type and title are stored but have no getters here.
     */
    private final String type;

    private final String title;

    /**
     * String value used by Google for the subscription's price
     */
    private final String price;

    /**
     * The getter order differs from the constructor order; keep each value matched to its
     * parameter.
     */
    public static SkuProduct from(SkuDetails skuDetails) {
        return new SkuProduct(skuDetails.getSku(),
                              skuDetails.getType(),
                              skuDetails.getTitle(),
                              skuDetails.getPrice());
    }

    private SkuProduct(String sku,
                       String type,
                       String title,
                       String price) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
