/*
 * Answers GET requests on the "timezone" CoAP resource with the default time zone ID, such as
 * "Europe/Berlin", wrapped in a protobuf Timezone message. Any exception is logged and answered
 * with an internal server error.
 */
package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

import com.bosch.ebike.app.common.communication.coap.protobuf.coap.TimezoneProtos;
import com.bosch.ebike.app.common.util.AppLog;

import java.util.TimeZone;

import org.eclipse.californium.core.coap.Response;

public class TimezoneResource extends org.eclipse.californium.core.CoapResource {

    private static final String TAG = "f";

    public TimezoneResource() {
        super("timezone");

        getAttributes().setTitle("Timezone Resource");
    }

    /**
     * Get the default time zone ID.
     */
    @Override
    public void handleGET(org.eclipse.californium.core.server.resources.CoapExchange exchange) {
        try {
            String zone = TimeZone.getDefault().getID();

            TimezoneProtos.Timezone timezone =
                    TimezoneProtos.Timezone.newBuilder()
                            .setTimezone(zone)
                            .build();

            Response response = new Response(org.eclipse.californium.core.coap.CoAP.ResponseCode.CONTENT);
            response.setPayload(timezone.toByteArray());
            // Unlike the timestamp resource, this sets no message ID, token or type itself and
            // leaves them to exchange.respond.
            exchange.respond(response);
        } catch (Exception e) {
            AppLog.error(TAG, "Failed to get timezone: ", e);
            exchange.respond(new Response(org.eclipse.californium.core.coap.CoAP.ResponseCode.INTERNAL_SERVER_ERROR));
        }
    }
}
