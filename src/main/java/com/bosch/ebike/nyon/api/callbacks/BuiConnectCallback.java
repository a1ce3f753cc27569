package com.bosch.ebike.nyon.api.callbacks;

import com.bosch.ebike.nyon.internal.business.interactor.register.BuiConnectException;

/**
 * Callback used in {@link BuiConnectPresenter}.
 */
public interface BuiConnectCallback {
    /**
     * Called when the connection to the device is established.
     */
    void onConnectBui();

    /**
     * Called on error during connection.
     * @param e the exception causing the failure.
     */
    void onError(BuiConnectException e);
}
