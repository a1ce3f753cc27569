package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.communication.mcsp.ChannelId;

import org.a.a.a.a.m;

/**
 * Pairs an outgoing CoAP reply with the MCSP channel it is sent back on.
 */
public class CoapResponse {

    private final m message;
    private final ChannelId transport;

    public CoapResponse(m message, ChannelId transport) {
        this.message = message;
        this.transport = transport;
    }

    public m getMessage() {
        return message;
    }

    public ChannelId getTransport() {
        return transport;
    }
}
