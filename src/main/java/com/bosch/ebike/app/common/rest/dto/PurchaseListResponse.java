package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data Transfer Object that represent the list of product purchases.
 */
public class PurchaseListResponse {

    /**
     * The JSON array is read from the key "root", not "purchases".
     */
    @Expose
    @SerializedName("root")
    private List<ProductPurchase> purchases;

    public List<ProductPurchase> getPurchases() {
        return purchases;
    }
}
