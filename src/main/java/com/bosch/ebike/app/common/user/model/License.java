/*
 * Purchased product licence that moves between three forms: Gson JSON through the SerializedName
 * keys, an SQLite row read from a Cursor, and the REST ProductPurchase transfer object. fromData
 * and fromCursor are the two ways in. toContentValues writes a row whose column names match what
 * the Cursor constructor reads, so a stored licence round-trips unchanged. All fields are final
 * and set once in one of the two private constructors.
 */
package com.bosch.ebike.app.common.user.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.bosch.ebike.app.common.persistence.SqliteTableUtil;
import com.bosch.ebike.app.common.rest.dto.ProductPurchase;
import com.google.gson.annotations.SerializedName;

public class License {

    @SerializedName("valid_until")
    private final String validUntil;

    @SerializedName("purchase_date")
    private final String purchaseDate;

    @SerializedName("product_id")
    private final String productId;

    @SerializedName("store_receipt")
    private final String storeReceipt;

    /**
     * The JSON key is original_transaction_identifier but the database column is transaction_id;
     * editing one mapping must not change the other.
     */
    @SerializedName("original_transaction_identifier")
    private final String transactionId;

    /**
     * Stored as an int in the "available" column and read back with getInt.
     */
    @SerializedName("available")
    private final int availability;

    @SerializedName("order_id")
    private final String orderId;

    /**
     * Column keys here must stay identical to those read in the Cursor constructor; renaming a key
     * on one side only breaks the round trip for that value.
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("valid_until", this.validUntil);
        values.put("purchase_date", this.purchaseDate);
        values.put("product_id", this.productId);
        values.put("store_receipt", this.storeReceipt);
        values.put("transaction_id", this.transactionId);
        values.put("available", this.availability);
        values.put("order_id", this.orderId);
        return values;
    }

    public static License fromCursor(Cursor cursor) {
        return new License(cursor);
    }

    /**
     * Looks up each column by name through SqliteTableUtil, using the same keys that
     * toContentValues writes.
     */
    private License(Cursor cursor) {
        this.validUntil = SqliteTableUtil.getString(cursor, "valid_until");
        this.purchaseDate = SqliteTableUtil.getString(cursor, "purchase_date");
        this.productId = SqliteTableUtil.getString(cursor, "product_id");
        this.storeReceipt = SqliteTableUtil.getString(cursor, "store_receipt");
        this.transactionId = SqliteTableUtil.getString(cursor, "transaction_id");
        this.availability = SqliteTableUtil.getInt(cursor, "available");
        this.orderId = SqliteTableUtil.getString(cursor, "order_id");
    }

    public static License fromData(ProductPurchase productPurchase) {
        return new License(productPurchase);
    }

    /**
     * Maps getOriginalTransactionIdentifier onto transactionId; every other value is copied under
     * a matching name.
     */
    private License(ProductPurchase productPurchase) {
        this.validUntil = productPurchase.getValidUntil();
        this.purchaseDate = productPurchase.getPurchaseDate();
        this.productId = productPurchase.getProductId();
        this.storeReceipt = productPurchase.getStoreReceipt();
        this.transactionId = productPurchase.getOriginalTransactionIdentifier();
        this.availability = productPurchase.getAvailable();
        this.orderId = productPurchase.getOrderId();
    }

    public String getValidUntil() {
        return validUntil;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The raw integer as stored or received; no meaning is attached to its values here.
     */
    public int getAvailability() {
        return availability;
    }

    @Override
    public String toString() {
        return "License{" +
                "validUntil='" + validUntil + '\'' +
                ", purchaseDate='" + purchaseDate + '\'' +
                ", productId='" + productId + '\'' +
                ", storeReceipt='" + storeReceipt + '\'' +
                ", transactionIdentifier='" + transactionId + '\'' +
                ", availability=" + availability +
                ", orderId='" + orderId + '\'' +
                '}';
    }
}
