package com.bosch.ebike.app.ui.shop;

/** View to buy products. Have a look on {@link PurchasePresenter} for the corresponding business logic. */
interface ShopView {
    /**
     * Implementations are driven by PurchasePresenter on the main thread.
     */
    void showPrice(String productId, String price);

    void hideProgress();

    void showProgress();

    void setRealReachOwned(String formattedPrice, boolean isOwned);

    void setCustomModesOwned(String formattedPrice, boolean isOwned);

    void setEbikeLockOwned(String formattedPrice, boolean isOwned);

    void askRestore(String productId);

    void refreshUi();

    void showRestoreOption();

    void showRegistrationError();
}
