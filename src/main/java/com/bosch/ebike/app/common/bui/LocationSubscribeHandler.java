/*
 * Handles a CoAP request carrying a LocationSubscribe protobuf. The subscribe flag is posted on
 * the event bus as a LocationSubscribeEvent, and the sender gets CREATED. Any exception along the
 * way, not just a parse error, turns into a BAD_REQUEST reply without text on the same transport.
 */
package com.bosch.ebike.app.common.bui;

import com.bosch.ebike.app.common.bui.event.LocationSubscribeEvent;
import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapResponse;
import com.bosch.ebike.app.common.communication.coap.CoapRouter;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.LocationSubscribeProtos;
import com.bosch.ebike.app.common.util.AppLog;

import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Response;
import org.greenrobot.eventbus.EventBus;

/**
 * Called by BUI to indicate whether location updates should be received by the app
 */
public class LocationSubscribeHandler implements CoapRouter.EndpointHandler {
    private static final String TAG = "d";
    private final EventBus eventBus;

    public LocationSubscribeHandler(final EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public CoapResponse createResponse(final CoapRequest request) {
        CoapMessageFactory messageFactory = CoapMessageFactory.getInstance();
        byte[] payload = request.getMessage().getPayload();
        try {
            LocationSubscribeProtos.LocationSubscribe locationSubscribe = LocationSubscribeProtos.LocationSubscribe.parseFrom(payload);
            // The flag is read before anything is posted, so a parse failure sends no event.
            boolean subscribe = locationSubscribe.getSubscribe();
            // The reply is built before posting but returned only after the post; if post throws,
            // the catch replies BAD_REQUEST instead.
            Response message = messageFactory.createResponse(request.getMessage(), CoAP.ResponseCode.CREATED);
            eventBus.post(new LocationSubscribeEvent(subscribe));
            return new CoapResponse(message, request.getTransport());
        } catch (Exception e) {
            AppLog.error(TAG, "Couldn't parse location subscribe message", e);
            // Unlike ActivityUploadHandler, this reply has no error text attached.
            Response message = messageFactory.createResponse(request.getMessage(), CoAP.ResponseCode.BAD_REQUEST);
            return new CoapResponse(message, request.getTransport());
        }
    }
}
