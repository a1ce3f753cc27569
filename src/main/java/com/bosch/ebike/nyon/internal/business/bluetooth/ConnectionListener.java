package com.bosch.ebike.nyon.internal.business.bluetooth;

/**
 * Callback for the result of a bluetooth connection.
 */
public interface ConnectionListener {
    /**
     * Connection has failed.
     */
    void onFailure();

    /**
     * Connection was rejected by the remote.
     */
    void onRejected();

    /**
     * The remote answered the request.
     */
    void onCompleted();

    /**
     * The request was aborted (timeout or lost connection).
     */
    void onError();

}
