/*
 * Pairs an outgoing CoAP response with the MCSP channel it goes back on. CoapManager reads both
 * when it serializes and sends a reply built by a PacketFactory.
 */
package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.communication.mcsp.ChannelId;

import org.eclipse.californium.core.coap.Response;

public class CoapResponse {

    private final Response message;
    private final ChannelId transport;

    public CoapResponse(Response message, ChannelId transport) {
        this.message = message;
        this.transport = transport;
    }

    public Response getMessage() {
        return message;
    }

    public ChannelId getTransport() {
        return transport;
    }
}
