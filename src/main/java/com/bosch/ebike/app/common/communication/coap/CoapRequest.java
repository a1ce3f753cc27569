/*
 * Pairs an outgoing CoAP request with the MCSP channel it is to be sent on, as returned by each
 * CoapRequests creator.
 */
package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.communication.mcsp.ChannelId;

import org.eclipse.californium.core.coap.Request;

public class CoapRequest {

    private final Request message;
    private final ChannelId transport;

    public CoapRequest(Request message, ChannelId transport) {
        this.message = message;
        this.transport = transport;
    }

    public Request getMessage() {
        return message;
    }

    public ChannelId getTransport() {
        return transport;
    }

}
