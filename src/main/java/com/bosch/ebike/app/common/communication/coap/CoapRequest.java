package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.communication.mcsp.ChannelId;

import org.a.a.a.a.l;

/**
 * Pairs an outgoing CoAP request with the MCSP channel it must be sent on.
 */
public class CoapRequest {

    private final l message;
    private final ChannelId transport;

    public CoapRequest(l message, ChannelId transport) {
        this.message = message;
        this.transport = transport;
    }

    public l getMessage() {
        return message;
    }

    public ChannelId getTransport() {
        return transport;
    }

}
