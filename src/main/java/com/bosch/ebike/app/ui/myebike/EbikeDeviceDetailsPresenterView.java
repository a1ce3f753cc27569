package com.bosch.ebike.app.ui.myebike;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.system.BikeInfo;

/**
 * This is the view contract for EbikeDeviceDetailsPresenter. Every method is called on the main
 * thread.
 */
public interface EbikeDeviceDetailsPresenterView {

    /**
     * Displays the E-Bike.
     * 
     * @param bike The bike to be displayed.
     */
    void showBike(BikeInfo bike);

    /**
     * Displays the E-Bike name.
     * 
     * @param deviceName The name to be displayed.
     */
    void showBikeName(String deviceName);

    /**
     * Displays the loading information.
     */
    void showLoading();

    /**
     * Hide the loading indicator.
     */
    void hideLoading();

    /**
     * Shows an error while removing a bike.
     * @param title The user-facing name of the bike.
     * @param response The error response from the request.
     */
    void showDeleteError(String title, ErrorCode response);

    /**
     * Shows the dialog for removing the bike.
     * 
     * @param bikeTitle The user-facing name of the bike.
     * @param isLicensed The bike license status.
     */
    void showDeleteBlocked(String bikeTitle, boolean isLicensed);

    /**
     * Opens the remove screen for the bike.
     * @param bike The bike to remove.
     */
    void openRemoveScreen(BikeInfo bike);

    /**
     * Displays a message to the user about a removed device.
     * @param summary The summary message for the feature.
     * @param title The user-facing name of the removed bike.
     * @param connected A boolean indicating whether the bike was connected.
     */
    void showDeviceRemoved(String summary, String title, boolean connected);
}
