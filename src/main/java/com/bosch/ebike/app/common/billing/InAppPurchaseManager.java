package com.bosch.ebike.app.common.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bosch.ebike.app.common.billing.event.ItemListHolder;
import com.bosch.ebike.app.common.billing.event.LabelIndex;
import com.bosch.ebike.app.common.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;

/**
 * Connects to Google Play billing, queries the in-app products, launches purchases and
 * forwards completed purchases to the {@link LicenseManager}.
 */
public class InAppPurchaseManager {
    private static final String TAG = "b";

    /**
     * Product ids queried from Google Play.
     */
    private static final String[] SKUS = new String[]{
            "com.bosch.ebike.premium.realreachview",
            "com.bosch.ebike.premium.custommodes",
            "com.bosch.ebike.premium.ebikelock"};

    /**
     * Client used to talk to Google Play billing.
     */
    private BillingClient billingClient;

    /**
     * Set only once setup reports OK; cleared on disconnect, failed setup and endConnection.
     */
    private boolean connected;

    private final Executor executor;

    private final EventBus eventBus;

    private final Context context;

    private final LicenseManager purchaseListener;

    // The sku of the purchase flow in progress; cleared once the flow ends.
    private String pendingSku;


    public InAppPurchaseManager(EventBus eventBus, Executor executor, Context context, LicenseManager purchaseListener) {
        this.eventBus = eventBus;
        this.executor = executor;
        this.context = context;
        this.purchaseListener = purchaseListener;
    }


    /**
     * Starts the connection between the app and Google Play and loads the products once
     * the setup has finished.
     */
    public void startConnection() {
        AppLog.debug(TAG, "InAppPurchaseManager.startConnectionAndLoadInAppPurchaseProducts()");

        // Stops a second client being built while one is connected. A start whose setup has not
        // finished yet is not covered, since connected is still false.
        if (connected) {
            AppLog.debug(TAG, "Warning; BillingClient is already connected");
            return;
        }

        billingClient =
                BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(
                            int responseCode, List<Purchase> purchases) {
                        AppLog.debug(TAG, "BillingClient..PurchasesUpdatedListener.onPurchasesUpdated() --> responseCode:" + responseCode);

                        // Handle the purchases.
                        if (responseCode == BillingResponse.OK) {
                            handlePurchases(purchases);
                        } else {
                            handleError(responseCode, purchases);
                        }
                    }
                }).build();

        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int responseCode) {
                        AppLog.debug(TAG, "BillingClient..BillingClientStateListener.onBillingSetupFinished() --> responseCode:" + responseCode);

                        // If Google Play connection was successful; load the products
                        if (responseCode == BillingResponse.OK) {
                            // Products load only after a successful setup, because queryProducts
                            // throws unless connected.
                            connected = true;
                            queryProducts();
                        } else {
                            AppLog.warn(TAG, "BillingClient..BillingClientStateListener.onBillingSetupFinished() BillingResponse not OK");
                            // A failed setup leaves a client built but not connected; ensureReady
                            // still rejects calls.
                            connected = false;
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        AppLog.warn(TAG, "BillingClient..BillingClientStateListener.onBillingServiceDisconnected()");
                        connected = false;
                    }
                });
    }

    /**
     * Ends the connection to Google Play billing.
     */
    public void endConnection() {
        AppLog.debug(TAG, "InAppPurchaseManager.endConnection() --> (isBillingClientConnected:" + connected + ")");
        // Throws if startConnection was never called, since the client is still null.
        billingClient.endConnection();
        connected = false;
    }

    /**
     * Queries the SKU details of the known products and posts the
     * available products on the event bus.
     */
    public void queryProducts() {
        // Checked on the calling thread so an unready client throws to the caller, not inside the
        // executor.
        ensureReady();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Prepare the request details
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // All products are queried as in-app items, not subscriptions.
                params.setSkusList(Arrays.asList(SKUS)).setType(BillingClient.SkuType.INAPP);

                // Initiate the request
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        AppLog.debug(TAG, "querySkuDetailsAsync()..SkuDetailsResponseListener.onSkuDetailsResponse() --> responseCode:" + responseCode);

                        if (responseCode != BillingResponse.OK) {
                            AppLog.warn(TAG, "querySkuDetailsAsync failed (responseCode not OK) ");
                            return;
                        }
                        // Null and OK but empty differ: only an empty list still posts an
                        // ItemListHolder.
                        if (skuDetailsList == null) {
                            AppLog.warn(TAG, "querySkuDetailsAsync failed (skuDetailsList is null) ");
                            return;
                        }

                        List<SkuProduct> availableSkuProducts = new ArrayList<>();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            SkuProduct skuProduct = SkuProduct.from(skuDetails);
                            availableSkuProducts.add(skuProduct);
                        }
                        if (availableSkuProducts.isEmpty()) {
                            AppLog.debug(TAG, "querySkuDetailsAsync successful, but skuDetailsList was empty");
                        } else {
                            AppLog.debug(TAG, "querySkuDetailsAsync successful;"
                                              + " inAppPurchaseProducts has " + availableSkuProducts.size() + " items");
                        }

                        // Posted even when the list is empty, so listeners can tell no products
                        // from a failed query.
                        ItemListHolder result = new ItemListHolder(availableSkuProducts);
                        eventBus.post(result);
                    }
                });
            }
        });
    }

    /**
     * Launches the Google Play purchase flow for the given sku. The outcome arrives in
     * handlePurchases() or handleError().
     */
    public void launchPurchaseFlow(Activity activity, String sku) {
        AppLog.info(TAG, "Initiate in-app purchase for: " + sku);

        // Both arguments are checked before the readiness check, so argument errors come first.
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }

        if (sku == null) {
            throw new IllegalArgumentException("Sku (a.k.a product id) cannot be null");
        }

        ensureReady();

        // Remember the sku until handleError() / handlePurchases() clears it.
        pendingSku = sku;

        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(BillingClient.SkuType.INAPP).build();

        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Registers all the provided purchases with the {@link LicenseManager}.
     *
     * @param purchases Contains all of the information about the newly purchased item
     *                  (or null if something unexpected occurred).
     */
    private void handlePurchases(List<Purchase> purchases) {
        // pendingSku stays set on this path, so a later error without purchases still reports it.
        if (purchases == null) {
            AppLog.warn(TAG, "WARNING... 'purchases' is null after a completed purchase; nothing to do");
            return;
        }

        // Each purchase goes to the backend on its own; order is the list order.
        for (Purchase purchase : purchases) {
            InAppPurchase inAppPurchase = InAppPurchase.from(purchase);
            purchaseListener.registerPurchase(inAppPurchase);
        }

        // flow is done
        pendingSku = null;
    }

    /**
     * Posts an error event for each affected purchase, or for the pending sku when there are none.
     *
     * @param responseCode The billing response code of the failed flow.
     * @param purchases    Contains all of the information about the item that was incurred an error.
     */
    private void handleError(final int responseCode, final List<Purchase> purchases) {
        if (purchases == null) {
            // An error with no purchases and no pending flow posts an empty label.
            String label = pendingSku == null ? "" : pendingSku;
            eventBus.post(new LabelIndex(label, responseCode));
        } else {
            for (Purchase purchase : purchases) {
                // The label is the purchase's sku, the same value restorePurchase compares to a sku.
                String label = purchase.getSku();
                eventBus.post(new LabelIndex(label, responseCode));
            }
        }

        // flow ended with an error
        pendingSku = null;
    }




    /**
     * Queries the already owned purchases and registers those matching the given sku again.
     */
    public void restorePurchase(final String sku) {

        // Does not call ensureReady, so it relies on startConnection having built the client; a
        // null client fails inside the executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AppLog.info(TAG, "Initiate restore of in-app purchase for: " + sku);

                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                int purchaseResponseCode = purchasesResult.getResponseCode();
                if (purchaseResponseCode != BillingResponse.OK) {
                    AppLog.warn(TAG, "WARNING... querying purchases returned response code: " + purchaseResponseCode);
                    return;
                }

                List<Purchase> purchases = purchasesResult.getPurchasesList();
                if (purchases.size() == 0) {
                    AppLog.warn(TAG, "WARNING... querying purchases returned that nothing is purchased");
                } else {
                    for (Purchase purchase : purchases) {
                        String currentSku = purchase.getSku();
                        // Case-insensitive match; a null sku argument throws here.
                        boolean skuEqualsAndIsValid = sku.equalsIgnoreCase(currentSku);
                        if (skuEqualsAndIsValid) {
                            AppLog.info(TAG, "Restoring in-app purchase for product: " + sku);
                            InAppPurchase inAppPurchase = InAppPurchase.from(purchase);
                            purchaseListener.registerPurchase(inAppPurchase);
                        }
                    }
                }
            }
        });
    }

    /**
     * Verifies that connection to library is established.
     *
     * @throws IllegalStateException if connection not established yet.
     */
    private void ensureReady() {
        if (billingClient == null) {
            throw new IllegalStateException(
                    "BillingClient is not created. Is connection started?");
        }
        if (!connected) {
            throw new IllegalStateException("BillingClient is not ready for action.");
        }
    }
}
