package com.bosch.ebike.app.common.bui;

import com.bosch.ebike.app.common.bui.event.LocationSubscribeEvent;
import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapResponse;
import com.bosch.ebike.app.common.communication.coap.CoapRouter;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.LocationSubscribeProtos;
import com.bosch.ebike.app.common.util.AppLog;

import org.a.a.a.a.m;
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

    /**
     * Answers CREATED after a successful parse, otherwise BAD_REQUEST. Any exception, not only
     * parse errors, takes the BAD_REQUEST path.
     */
    @Override
    public CoapResponse createResponse(final CoapRequest request) {
        CoapMessageFactory messageFactory = CoapMessageFactory.getInstance();
        byte[] payload = request.getMessage().j();
        try {
            LocationSubscribeProtos.LocationSubscribe locationSubscribe = LocationSubscribeProtos.LocationSubscribe.parseFrom(payload);
            boolean subscribe = locationSubscribe.getSubscribe();
            // The response is built before the event is posted. If posting throws, a BAD_REQUEST
            // is still returned even though the parse succeeded.
            m message = messageFactory.createResponse(request.getMessage(), org.a.a.a.a.b_2.b_3.CREATED);
            // Subscribers receive the BUI's requested subscribe state.
            eventBus.d(new LocationSubscribeEvent(subscribe));
            return new CoapResponse(message, request.getTransport());
        } catch (Exception e) {
            AppLog.error(TAG, "Couldn't parse location subscribe message", e);
            m message = messageFactory.createResponse(request.getMessage(), org.a.a.a.a.b_2.b_3.BAD_REQUEST);
            return new CoapResponse(message, request.getTransport());
        }
    }
}
