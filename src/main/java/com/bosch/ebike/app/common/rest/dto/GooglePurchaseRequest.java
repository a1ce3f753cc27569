/*
 * Builds the JSON body that reports a store purchase. The constructor fills product, date and
 * token and fixes the store field to one constant.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent a Google Store purchase.
 */
public class GooglePurchaseRequest {

    @SerializedName("store")
    private final String store;

    @Expose
    @SerializedName("product_id")
    private String productId;

    @Expose
    @SerializedName("purchase_date")
    private String purchaseDate;

    @Expose
    @SerializedName("purchase_token")
    private String purchaseToken;

    public GooglePurchaseRequest(final String productId, final String purchaseDate, final String purchaseToken) {
        // Every instance gets this same store value, and callers cannot pass another.
        this.store = "GOOGLE_STORE";
        this.productId = productId;
        this.purchaseDate = purchaseDate;
        this.purchaseToken = purchaseToken;
    }
}
