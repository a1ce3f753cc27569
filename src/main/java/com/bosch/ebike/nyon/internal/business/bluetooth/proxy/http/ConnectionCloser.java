/*
 * Processing state that relays nothing: process() closes the proxy session with notification
 * straight away.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.ProxySession;

public class ConnectionCloser extends StreamRelay {
    public ConnectionCloser(ProxySession proxy) {
        super(proxy);
    }

    @Override
    public void process() {
        proxy.closeWithNotify();
    }
}
