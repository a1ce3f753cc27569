/*
 * Answers a CoAP request with the current user from the injected UserManager, serialized through
 * toProto as the content payload; with no current user it answers INTERNAL_SERVER_ERROR instead,
 * in both cases over the request's own transport.
 */
package com.bosch.ebike.app.common.communication.coap.handlers;

import com.bosch.ebike.app.common.communication.coap.CoapMessageFactory;
import com.bosch.ebike.app.common.communication.coap.CoapRequest;
import com.bosch.ebike.app.common.communication.coap.CoapResponse;
import com.bosch.ebike.app.common.communication.coap.CoapRouter;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.UserProtos;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.UserManager;

import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Response;

public class UserResponder implements CoapRouter.EndpointHandler {

    private final UserManager userManager;

    public UserResponder(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public CoapResponse createResponse(CoapRequest request) {
        // Looked up on every request, so the response reflects whoever is current at that moment.
        User currentUser = userManager.getCurrentUser();
        CoapMessageFactory messageFactory = CoapMessageFactory.getInstance();
        // A null user stops here, so toProto is only called on an existing user.
        if (null == currentUser) {
            Response response = messageFactory.createResponse(request.getMessage(), CoAP.ResponseCode.INTERNAL_SERVER_ERROR);
            return new CoapResponse(response, request.getTransport());
        }

        UserProtos.User userProto = currentUser.toProto();
        Response response = messageFactory.createContentResponse(request.getMessage(), userProto.toByteArray());
        return new CoapResponse(response, request.getTransport());
    }
}
