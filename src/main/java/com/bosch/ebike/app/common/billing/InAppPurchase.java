package com.bosch.ebike.app.common.billing;

import com.android.billingclient.api.Purchase;
import com.bosch.ebike.app.common.rest.dto.GooglePurchaseRequest;

import java.io.Serializable;

/**
 * Object class that stores the information needed of a purchased subscription to register it
 * against the backend (i.e. toRequest())
 */
public final class InAppPurchase implements Serializable {
    private static final String TAG = "a";

    private final String productId;
    /**
     * Kept as the raw long; toRequest sends it in decimal string form.
     */
    private final long purchaseTime;
    private final String purchaseToken;

    public static InAppPurchase from(Purchase purchase) {
        return new InAppPurchase(purchase);
    }

    private InAppPurchase(Purchase purchase) {
        productId = purchase.getSku();
        purchaseTime = purchase.getPurchaseTime();
        purchaseToken = purchase.getPurchaseToken();
    }

    /**
     * The purchase time goes to the backend as a numeric string, e.g. 1500000000000 becomes
     * "1500000000000".
     */
    public GooglePurchaseRequest toRequest() {
        String purchaseDate = String.valueOf(purchaseTime);
        return new GooglePurchaseRequest(productId, purchaseDate, purchaseToken);
    }
}
