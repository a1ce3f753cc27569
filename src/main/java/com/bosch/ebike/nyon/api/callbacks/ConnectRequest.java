package com.bosch.ebike.nyon.api.callbacks;

/**
 * Simple connection request data class.
 */
public final class ConnectRequest {

    /**
     * Device address passed to the interactor's connect request.
     */
    private final String address;

    /**
     * Stored but never read by this class.
     */
    private final boolean connected;

    /**
     * Creates a request with the device address and the connection state.
     *
     * @param address   The device address.
     * @param connected The connection state.
     */
    public ConnectRequest(String address, boolean connected) {
        this.address = address;
        this.connected = connected;
    }

    /**
     * @return The device address
     */
    public String getAddress() {
        return address;
    }
}
