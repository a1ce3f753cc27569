package com.bosch.ebike.app.ui.more;

/**
 * View of the "More" tab, driven by {@link MorePresenter}.
 */
public interface MoreView {
    /**
     * Each open method is a navigation call made by MorePresenter.
     */
    void openSettings();

    void openHelp();

    void openImprint();

    void openAbout();

    void openShop();

    /**
     * The user's devices changed, so the menu (shop row) is built again.
     */
    void onDevicesSynced();
}
