/*
 * Drives the shop screen. attachView marks each premium product unowned with an empty price, shows
 * progress and starts the billing connection, and results then arrive as EventBus events on the
 * main thread. The product list event stores the products and asks shopLoader to publish licenses.
 * The licenses event records the owned ids, merges them with the products and the device-based
 * flags, and refreshes the view. The view field is shared by all handlers and is null after
 * detachView, so no view method may run before attachView or after detachView.
 */
package com.bosch.ebike.app.ui.shop;

import android.app.Activity;

import com.bosch.ebike.app.common.billing.BikeLicenseChecker;
import com.bosch.ebike.app.common.billing.InAppPurchaseManager;
import com.bosch.ebike.app.common.billing.LicenseManager;
import com.bosch.ebike.app.common.billing.SkuProduct;
import com.bosch.ebike.app.common.billing.event.EmptyMarker;
import com.bosch.ebike.app.common.billing.event.ItemListHolder;
import com.bosch.ebike.app.common.billing.event.LabelIndex;
import com.bosch.ebike.app.common.billing.event.UserItemList;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.user.model.License;
import com.bosch.ebike.app.common.util.AppLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Loads the in-app purchase products and the user's licenses. When that process is done the available products,
 * prices and owned state will be shown and the user is able to buy or restore products.
 */
public class PurchasePresenter implements PresenterBase<ShopView> {
    private static final String TAG = "b";

    private final LicenseManager shopLoader;
    private final InAppPurchaseManager purchaseManager;
    private final BikeLicenseChecker licenseManager;
    private final EventBus eventBus;
    private final DeviceSyncManager settings;

    /**
     * Products from the latest ItemListHolder event. applyOwnedState walks this list, so licenses
     * are applied only to products that have already arrived.
     */
    private final List<SkuProduct> products = new ArrayList<>();
    /**
     * Product ids from the latest UserItemList event, matched against getSku() with an exact,
     * case-sensitive contains.
     */
    private final Set<String> ownedProductIds = new HashSet<>();

    private boolean restoreEnabled;

    /**
     * True when at least one device offers the product (for the lock, only when the user is also
     * eligible). applyOwnedState uses it to show an unlicensed product as buyable.
     */
    private boolean ownsRealReach;
    private boolean ownsCustomModes;
    private boolean ownsEbikeLock;

    /**
     * Creates a new business logic instance. This will not initialize in-app purchases immediately. Call
     * {@link #attachView(ShopView)} for initialization.
     *
     * @param shopLoader           loads user licenses
     * @param purchaseManager      handles in-app purchases
     * @param licenseManager       checks for eligibility for the ebike lock product
     * @param eventBus             subscribe on events
     * @param settings             device settings. Needed for knowing which premium products apply to the user's devices.
     * @param restoreEnabled whether the restore purchase option should be shown for this user
     */
    PurchasePresenter(LicenseManager shopLoader, InAppPurchaseManager purchaseManager, BikeLicenseChecker licenseManager, EventBus eventBus, DeviceSyncManager settings, boolean restoreEnabled) {
        this.shopLoader = shopLoader;
        this.purchaseManager = purchaseManager;
        this.licenseManager = licenseManager;
        this.eventBus = eventBus;
        this.settings = settings;
        this.restoreEnabled = restoreEnabled;
    }

    private ShopView view;

    @Override
    public void attachView(ShopView v) {
        view = v;
        // greenrobot EventBus throws when the same subscriber registers twice, so a second
        // attachView without detachView would fail without this check.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        updateOwnedFlags();
        // Placeholders until licenses load: empty price, not owned. A product that ends up neither
        // licensed nor offered by a device keeps this state.
        v.setRealReachOwned("", false);
        v.setCustomModesOwned("", false);
        v.setEbikeLockOwned("", false);

        // Drops products from an earlier attach so stale prices are not applied before the new
        // list arrives.
        products.clear();
        v.showProgress();

        if (restoreEnabled) {
            v.showRestoreOption();
        }

        purchaseManager.startConnection();
    }

    @Override
    public void detachView() {
        // The connection is ended and the presenter unregistered before view is cleared, so no
        // handler is left subscribed to run against a null view.
        purchaseManager.endConnection();
        eventBus.unregister(this);
        view = null;
    }

    /**
     * Forwarded straight to the view, so it may be called only while a view is attached.
     */
    void showPrice(String productId, String price) {
        view.showPrice(productId, price);
    }

    void hideProgress() {
        view.hideProgress();
    }

    void buyProduct(Activity activity, String productId) {
        view.showProgress();
        purchaseManager.launchPurchaseFlow(activity, productId);
    }

    void restoreProduct(String productId) {
        view.showProgress();
        purchaseManager.restorePurchase(productId);
    }

    /**
     * Maps the finder's three slots to the booleans. Null slots, meaning the mode is on no device,
     * are skipped.
     */
    private void updateOwnedFlags() {
        String[] owns = PremiumProductIdFinder.findPremiumProductIds(settings, licenseManager);

        for (String product : owns) {
            if (product == null) {
                continue;
            }

            switch (product) {
                case "com.bosch.ebike.premium.realreachview":
                    ownsRealReach = true;
                    break;
                case "com.bosch.ebike.premium.custommodes":
                    ownsCustomModes = true;
                    break;
                case "com.bosch.ebike.premium.ebikelock":
                    ownsEbikeLock = true;
                    break;
            }
        }
    }

    /**
     * For each product, a license gives owned=true with the price. Otherwise a device flag gives
     * owned=false with the price, so the product appears buyable. Otherwise the view keeps the
     * attachView placeholder. Example: custom modes unlicensed but on a bike calls
     * setCustomModesOwned(price, false), while real reach unlicensed and on no bike makes no call.
     * Ids are compared ignoring case here, but the license lookup is exact.
     */
    private void applyOwnedState() {
        for (SkuProduct product : products) {
            String productId = product.getSku();
            String formattedPrice = product.getPrice();
            boolean isOwned = ownedProductIds.contains(productId);

            if (productId.equalsIgnoreCase("com.bosch.ebike.premium.realreachview")) {
                if (isOwned) {
                    view.setRealReachOwned(formattedPrice, true);
                } else if (ownsRealReach) {
                    view.setRealReachOwned(formattedPrice, false);
                }
            } else if (productId.equalsIgnoreCase("com.bosch.ebike.premium.custommodes")) {
                if (isOwned) {
                    view.setCustomModesOwned(formattedPrice, true);
                } else if (ownsCustomModes) {
                    view.setCustomModesOwned(formattedPrice, false);
                }
            } else if (productId.equalsIgnoreCase("com.bosch.ebike.premium.ebikelock")) {
                if (isOwned) {
                    view.setEbikeLockOwned(formattedPrice, true);
                } else if (ownsEbikeLock) {
                    view.setEbikeLockOwned(formattedPrice, false);
                }
            } else {
                AppLog.info(TAG, "In-app purchase product '" + productId + "' is not supported by this version of the app.");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInAppPurchaseDataLoadedEvent(ItemListHolder event) {
        // A new product list replaces the old one completely, even when it is empty.
        products.clear();

        if (event.getItems().isEmpty()) {
            AppLog.warn(TAG, "WARNING! No in-app purchase products, therefore no available products");
        } else {
            AppLog.info(TAG, event.getItems().size() + " available in-app purchase products");
            for (SkuProduct product : event.getItems()) {
                AppLog.debug(TAG, "  Product id: '" + product.getSku() + "'");
                products.add(product);
            }
        }

        // Licenses are requested only after products are stored, because onLicensesLoadedEvent
        // applies them to this list. With no products it still refreshes the view but sets no
        // product state.
        shopLoader.publishLicenses();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLicensesLoadedEvent(UserItemList event) {
        // Replaced, not merged: a license missing from this event is no longer counted as owned.
        ownedProductIds.clear();
        if (event.getItems().isEmpty()) {
            AppLog.info(TAG, "User has no licenses");
        } else {
            AppLog.info(TAG, "User owns " + event.getItems().size() + " license(s)");
            for (License ownedItem : event.getItems()) {
                AppLog.debug(TAG, "  --> " + ownedItem.getProductId());
                ownedProductIds.add(ownedItem.getProductId());
            }
        }

        applyOwnedState();
        view.refreshUi();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInAppPurchaseFailedEvent(LabelIndex event) {
        AppLog.debug(TAG, "LicenseManager...onInAppPurchaseFailedEvent() --> productId:" + event.getLabel() + " response:" + event.getIndex());
        view.refreshUi();

        // 7: item already owned, 1: user cancelled
        switch (event.getIndex()) {
            case 7:
                AppLog.debug(TAG, "In-app purchase failed since item already owned; asking user to restore.");
                // The failed product id from getLabel() is handed to the view's restore prompt.
                view.askRestore(event.getLabel());
                break;
            case 1:
                AppLog.info(TAG, "User cancelled in-app purchase.");
                break;
            default:
                AppLog.debug(TAG, "Unhandled in-app purchase failed --> responseCode: " + event.getIndex());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLicenseRegistrationFailedEvent(EmptyMarker event) {
        view.refreshUi();
        // This event carries no data, so the error shown is not tied to any product.
        view.showRegistrationError();
    }
}
