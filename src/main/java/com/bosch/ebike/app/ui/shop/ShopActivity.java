/*
 * Lists three premium products, with prices and ownership supplied by PurchasePresenter through
 * the ShopView callbacks, and sends buy and restore taps back to it. Each buy or restore tap sets
 * purchaseStarted before calling the presenter, so a later report of an owned product sets
 * RESULT_PRODUCT_OWNED as the activity result. Ownership reported before any such tap leaves the
 * result unset, so products already owned when the screen opens do not trigger it. The progress
 * bar and the restore button change only through presenter callbacks.
 */
package com.bosch.ebike.app.ui.shop;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.CommonFlags;
import com.bosch.ebike.app.common.base.AnalyticsActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Shop of the premium features (real reach view, custom riding modes, eBike lock). Returns
 * {@link #RESULT_PRODUCT_OWNED} once a product bought or restored here is owned, so the caller can
 * show the eBike page.
 */
public class ShopActivity extends AnalyticsActivity implements ShopView {

    public static final int RESULT_PRODUCT_OWNED = 100;

    /**
     * Product IDs passed to the presenter and matched in showPrice; a price for any other ID is
     * ignored.
     */
    private static final String REAL_REACH = "com.bosch.ebike.premium.realreachview";
    private static final String CUSTOM_MODES = "com.bosch.ebike.premium.custommodes";
    private static final String EBIKE_LOCK = "com.bosch.ebike.premium.ebikelock";

    private PurchasePresenter presenter;
    private View progress;
    /** Set once the user started a purchase or restore on this screen. */
    private boolean purchaseStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        FrameLayout baseContent = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_shop, baseContent);
        progress = findViewById(R.id.shop_progress_bar);

        bindBuyButton(R.id.shop_real_reach_buy_button, REAL_REACH);
        bindBuyButton(R.id.shop_custom_modes_buy_button, CUSTOM_MODES);
        bindBuyButton(R.id.shop_ebike_lock_buy_button, EBIKE_LOCK);
        // Restores all three products, one presenter call each, after marking the purchase as
        // started.
        findViewById(R.id.shop_restore_button).setOnClickListener(v -> {
            purchaseStarted = true;
            presenter.restoreProduct(REAL_REACH);
            presenter.restoreProduct(CUSTOM_MODES);
            presenter.restoreProduct(EBIKE_LOCK);
        });

        AppServices services = AppServices.getInstance();
        // The button listeners read presenter only when tapped, so creating it after they are
        // bound works.
        presenter = new PurchasePresenter(services.getRouteManager(), services.getRouteSyncManager(),
                services.getSystemSync(), EventBus.getDefault(), services.getSettingsStore(),
                CommonFlags.debugEnabled);
        presenter.attachView(this);
    }

    /**
     * The flag is set before buyProduct, so ownership reported for this purchase reaches setResult
     * in showProduct.
     */
    private void bindBuyButton(int buttonId, final String productId) {
        findViewById(buttonId).setOnClickListener(v -> {
            purchaseStarted = true;
            presenter.buyProduct(this, productId);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenName() {
        return "s_shop";
    }

    @Override
    public void showPrice(String productId, String price) {
        int priceId;
        // An unknown product ID returns without touching any view.
        switch (productId) {
            case REAL_REACH:
                priceId = R.id.shop_real_reach_price;
                break;
            case CUSTOM_MODES:
                priceId = R.id.shop_custom_modes_price;
                break;
            case EBIKE_LOCK:
                priceId = R.id.shop_ebike_lock_price;
                break;
            default:
                return;
        }
        ((TextView) findViewById(priceId)).setText(price);
    }

    @Override
    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void setRealReachOwned(String formattedPrice, boolean isOwned) {
        showProduct(R.id.shop_real_reach_layout, R.id.shop_real_reach_price,
                R.id.shop_real_reach_buy_button, formattedPrice, isOwned);
    }

    @Override
    public void setCustomModesOwned(String formattedPrice, boolean isOwned) {
        showProduct(R.id.shop_custom_modes_layout, R.id.shop_custom_modes_price,
                R.id.shop_custom_modes_buy_button, formattedPrice, isOwned);
    }

    @Override
    public void setEbikeLockOwned(String formattedPrice, boolean isOwned) {
        showProduct(R.id.shop_ebike_lock_layout, R.id.shop_ebike_lock_price,
                R.id.shop_ebike_lock_buy_button, formattedPrice, isOwned);
    }

    /**
     * A product row is shown when it is owned or has a price; an owned product cannot be bought.
     */
    private void showProduct(int layoutId, int priceId, int buttonId, String formattedPrice, boolean isOwned) {
        boolean available = isOwned || (formattedPrice != null && !formattedPrice.isEmpty());
        findViewById(layoutId).setVisibility(available ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(priceId)).setText(isOwned ? getString(R.string.shop_owned) : formattedPrice);
        Button buyButton = (Button) findViewById(buttonId);
        buyButton.setEnabled(!isOwned);
        // setResult only records the code; the caller receives it when the activity finishes.
        if (isOwned && purchaseStarted) {
            setResult(RESULT_PRODUCT_OWNED);
        }
    }

    @Override
    public void askRestore(final String productId) {
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(R.string.shop_restore_title)
                .setMessage(R.string.shop_restore_description)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.shop_restore, (dialog, which) -> presenter.restoreProduct(productId))
                .show();
    }

    @Override
    public void refreshUi() {
        hideProgress();
    }

    @Override
    public void showRestoreOption() {
        findViewById(R.id.shop_restore_button).setVisibility(View.VISIBLE);
    }

    @Override
    public void showRegistrationError() {
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(R.string.general_error_connection_title)
                .setMessage(R.string.shop_registration_error_description)
                .setPositiveButton(R.string.general_ok, null)
                .show();
    }
}
