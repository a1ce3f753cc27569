package com.bosch.ebike.app.ui.myebike;

import com.bosch.ebike.app.common.rest.ErrorCode;

/**
 * Allows the user to remove unselected bike. Selected bike will have a message
 * that cannot remove the bike.
 */
public interface BikeRemoveView {

    /**
     * Sets the state of the screen to loading.
     */
    void showLoading();

    /**
     * Sets the state of the screen to loaded.
     */
    void hideLoading();

    /**
     * Shows or hides the message that the bike cannot be removed.
     */
    void setBlockedMessageVisible(boolean visible);

    /**
     * Displays the bike information to the user.
     * @param bikeTitle The user-facing name of the bike to be removed.
     * @param bikeColor The color name of the bike to be removed.
     */
    void showBikeInfo(String bikeTitle, String bikeColor);

    /**
     * Enables or disables removing the bike.
     * @param on A boolean indicating whether removing is enabled.
     */
    void setRemoveEnabled(boolean on);

    /**
     * Called when the bike has been removed.
     */
    void showBikeDeleted();

    /**
     * Displays the removal error.
     * @param title The user-facing name of the bike.
     * @param response The error response.
     */
    void showDeleteError(String title, ErrorCode response);
}
