/*
 * Answers a CoAP request with a content response that carries the request's own payload back
 * unchanged, over the transport the request arrived on.
 */
package com.bosch.ebike.app.common.communication.coap.handlers;

import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapResponse;
import com.bosch.ebike.app.common.communication.coap.CoapRouter;

import org.eclipse.californium.core.coap.Response;

public class EchoResponder implements CoapRouter.EndpointHandler {
    @Override
    public CoapResponse createResponse(CoapRequest request) {
        // The factory receives the full request message, not just its payload, to build the
        // response.
        Response response = CoapMessageFactory.getInstance().createContentResponse(request.getMessage(), request.getMessage().getPayload());
        return new CoapResponse(response, request.getTransport());
    }
}
