// Stand-in for Play Billing's BillingClient (not served by any registry): an unpaid store; only a test's own call records products or purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Response codes of the billing calls. */
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    /** Product types. */
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The store's products and owned in-app purchases; empty unless a test records some.
    private static final List<SkuDetails> TEST_SKU_DETAILS = new ArrayList<>();
    private static final List<Purchase> TEST_PURCHASES = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context goes unused here, unlike Play Billing, which needs it to reach the store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: lists a product in the store. */
    public static void addSkuDetailsForTest(SkuDetails details) {
        synchronized (TEST_SKU_DETAILS) {
            TEST_SKU_DETAILS.add(details);
        }
    }

    /** Test hook: records an in-app purchase as owned. */
    public static void recordPurchaseForTest(Purchase purchase) {
        synchronized (TEST_PURCHASES) {
            TEST_PURCHASES.add(purchase);
        }
    }

    /** Test hook: empties the store again. */
    public static void resetForTest() {
        synchronized (TEST_SKU_DETAILS) {
            TEST_SKU_DETAILS.clear();
        }
        synchronized (TEST_PURCHASES) {
            TEST_PURCHASES.clear();
        }
    }

    /**
     * Setup always reports OK, and onBillingServiceDisconnected is never called, unlike Play
     * Billing after a lost connection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public void endConnection() {
        ready = false;
    }

    /** Answers on the main thread with the listed products matching the ids and type. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        if (!ready) {
            mainHandler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (TEST_SKU_DETAILS) {
            for (SkuDetails details : TEST_SKU_DETAILS) {
                if (params.getSkusList().contains(details.getSku()) && details.getType().equals(params.getSkuType())) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    /**
     * Nobody pays in this store: the flow ends cancelled without a purchase, or as already owned
     * when the product was recorded as bought.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        final int outcome = SkuType.INAPP.equals(params.getSkuType()) && owns(params.getSku())
                ? BillingResponse.ITEM_ALREADY_OWNED : BillingResponse.USER_CANCELED;
        mainHandler.post(() -> listener.onPurchasesUpdated(outcome, null));
        return BillingResponse.OK;
    }

    /** The owned purchases of a type; only in-app purchases are ever recorded. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> owned = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (TEST_PURCHASES) {
                owned.addAll(TEST_PURCHASES);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned);
    }

    private static boolean owns(String sku) {
        synchronized (TEST_PURCHASES) {
            for (Purchase purchase : TEST_PURCHASES) {
                if (purchase.getSku().equals(sku)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
