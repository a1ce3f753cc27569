/*
 * Answers a CoAP request with the current wall-clock time as a protobuf Timestamp, wrapped in a
 * TimestampProtos message and sent as the content payload over the request's transport.
 */
package com.bosch.ebike.app.common.communication.coap.handlers;

import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapResponse;
import com.bosch.ebike.app.common.communication.coap.CoapRouter;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.TimestampProtos;
import com.google.protobuf.Timestamp;

import org.eclipse.californium.core.coap.Response;

public class TimestampResponder implements CoapRouter.EndpointHandler {

    @Override
    public CoapResponse createResponse(CoapRequest request) {
        TimestampProtos.Timestamp timestamp = buildTimestamp();
        Response response = CoapMessageFactory.getInstance()
                .createContentResponse(request.getMessage(), timestamp.toByteArray());
        return new CoapResponse(response, request.getTransport());
    }


    private static TimestampProtos.Timestamp buildTimestamp() {
        long currentTimeMillis = System.currentTimeMillis();
        // Splits epoch milliseconds into whole seconds and leftover milliseconds scaled to nanos;
        // e.g. 1234567 ms gives 1234 seconds and 567000000 nanos, which always stays below one
        // second's worth.
        Timestamp timestamp = Timestamp.newBuilder()
                .setSeconds(currentTimeMillis / 1000)
                .setNanos((int) (1000000 * (currentTimeMillis % 1000)))
                .build();
        return TimestampProtos.Timestamp.newBuilder().setTimestamp(timestamp).build();
    }
}
