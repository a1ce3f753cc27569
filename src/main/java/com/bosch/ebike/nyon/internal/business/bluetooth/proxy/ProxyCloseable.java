package com.bosch.ebike.nyon.internal.business.bluetooth.proxy;

/**
 * Any proxy component that can be closed should implement this interface.
 *
 * Additional work besides closing its own logic can be done after calling close().
 */
public interface ProxyCloseable {

    /**
     * Closes the component. ProxySession forwards to its close listener after closing itself.
     */
    void close();
}
