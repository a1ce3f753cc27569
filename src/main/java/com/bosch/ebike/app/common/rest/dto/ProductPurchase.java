/*
 * One purchase record from a purchase list response. Dates, receipt and identifiers are kept as
 * raw strings and returned unconverted by the getters.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data Transfer Object that represent a product purchase.
 */
public class ProductPurchase {

    /**
     * Dates arrive as strings and are not parsed here; converting them to time values is left to
     * callers.
     */
    @Expose
    @SerializedName("valid_until")
    private String validUntil;

    @Expose
    @SerializedName("purchase_date")
    private String purchaseDate;

    @Expose
    @SerializedName("product_id")
    private String productId;

    @Expose
    @SerializedName("store_receipt")
    private String storeReceipt;

    @Expose
    @SerializedName("original_transaction_identifier")
    private String originalTransactionIdentifier;

    /**
     * A primitive int, so an absent available key reads as 0, not null.
     */
    @Expose
    @SerializedName("available")
    private int available;

    @Expose
    @SerializedName("order_id")
    private String orderId;

    public String getValidUntil() {
        return validUntil;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getProductId() {
        return productId;
    }

    public String getStoreReceipt() {
        return storeReceipt;
    }

    public String getOriginalTransactionIdentifier() {
        return originalTransactionIdentifier;
    }

    public int getAvailable() {
        return available;
    }

    public String getOrderId() {
        return orderId;
    }
}
