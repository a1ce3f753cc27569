package com.bosch.ebike.nyon.internal.business.bluetooth;

import com.bosch.ebike.nyon.internal.business.StateCallback;

/**
 * Callback for the result of a bluetooth connection.
 */
public interface ConnectionListener extends StateCallback {
    /**
     * Connection has failed.
     */
    void onFailure();

    /**
     * Connection has succeeded.
     */
    void onSuccess();

}
