/*
 * Answers a CoAP request with the JVM's default time zone ID, packed in a TimezoneProtos message
 * and sent as the content payload over the request's transport.
 */
package com.bosch.ebike.app.common.communication.coap.handlers;

import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapResponse;
import com.bosch.ebike.app.common.communication.coap.CoapRouter;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.TimezoneProtos;

import java.util.TimeZone;

import org.eclipse.californium.core.coap.Response;

public class TimezoneResponder implements CoapRouter.EndpointHandler {

    @Override
    public CoapResponse createResponse(CoapRequest request) {
        CoapMessageFactory messageFactory = CoapMessageFactory.getInstance();
        // The default zone is read on every request, so a change to it shows up in the next
        // response.
        TimezoneProtos.Timezone timezone = TimezoneProtos.Timezone.newBuilder()
                .setTimezone(TimeZone.getDefault().getID())
                .build();
        Response response = messageFactory.createContentResponse(request.getMessage(), timezone.toByteArray());
        return new CoapResponse(response, request.getTransport());
    }
}
