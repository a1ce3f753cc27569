/*
 * Wraps each incoming Californium CoAP request in a CoapRequest tagged with the channel it arrived
 * on, and returns whatever response the router produces for it.
 */
package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.communication.mcsp.ChannelId;

public class CoapTransport implements PacketFactory {
    private static final String TAG = "a";
    private final CoapRouter router;

    public CoapTransport(CoapRouter router) {
        this.router = router;
    }

    @Override
    public CoapResponse createPacket(ChannelId channelId, org.eclipse.californium.core.coap.Request message) {
        CoapRequest request = new CoapRequest(message, channelId);
        return router.handleRequest(request);
    }
}
