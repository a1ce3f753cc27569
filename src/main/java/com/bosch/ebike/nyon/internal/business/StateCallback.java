/*
 * Declares callbacks for a connection being established or lost.
 */
package com.bosch.ebike.nyon.internal.business;

public interface StateCallback {
    void onConnected();

    void onDisconnected();
}
