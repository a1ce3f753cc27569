/*
 * Serves GET requests on the "timestamp" CoAP resource by answering with the device's current
 * wall-clock time, encoded as a protobuf Timestamp. Each response is built by hand as an
 * acknowledgement that echoes the request token and takes its message ID from a per-instance
 * counter. Any exception is logged and answered with an internal server error.
 */
package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

import com.bosch.ebike.app.common.util.AppLog;
import com.google.protobuf.Timestamp;

import org.eclipse.californium.core.coap.Response;

public class TimestampResource extends org.eclipse.californium.core.CoapResource {

    private static final String TAG = "e";
    /**
     * Starts at 0 and grows by one for each GET answered, so successive responses get distinct
     * message IDs.
     */
    private int messageId = 0;

    public TimestampResource() {
        super("timestamp");

        getAttributes().setTitle("Timestamp Resource");
    }

    /**
     * Get the current time as a timestamp.
     */
    @Override
    public void handleGET(org.eclipse.californium.core.server.resources.CoapExchange exchange) {
        try {
            Timestamp timestamp = buildTimestamp();
            Response response = new Response(org.eclipse.californium.core.coap.CoAP.ResponseCode.CONTENT);
            response.setPayload(timestamp.toByteArray());
            response.setMID(this.messageId++);
            // Copying the request token lets the client match this response to its request.
            response.setToken(exchange.advanced().getRequest().getToken());
            response.setType(org.eclipse.californium.core.coap.CoAP.Type.ACK);
            // The serialized bytes are used only for the debug log; the Response object is what
            // gets passed to respond.
            byte[] bytes = new org.eclipse.californium.core.network.serialization.DataSerializer().serializeResponse(response);
            AppLog.debug(TAG, new String(bytes));
            exchange.respond(response);
        } catch (Exception e) {
            AppLog.error(TAG, "Failed to get timestamp: ", e);
            exchange.respond(new Response(org.eclipse.californium.core.coap.CoAP.ResponseCode.INTERNAL_SERVER_ERROR));
        }
    }

    /**
     * Splits one millisecond reading into whole seconds and the leftover as nanoseconds: 1234567
     * ms gives seconds 1234 and nanos 567 * 1000000 = 567000000.
     */
    private static Timestamp buildTimestamp() {
        long now = System.currentTimeMillis();
        return Timestamp.newBuilder()
                .setSeconds(now / 1000)
                .setNanos((int) ((now % 1000) * 1000000))
                .build();
    }
}
