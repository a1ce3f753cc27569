/*
 * Answers GET requests on the "user" CoAP resource with the current user from the app's user
 * manager, converted to its protobuf form. A missing user and a thrown exception both end in the
 * same internal server error response. The status code alone therefore does not tell a client
 * which of the two happened.
 */
package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.UserProtos;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.util.AppLog;

import org.eclipse.californium.core.coap.Response;

public class UserResource extends org.eclipse.californium.core.CoapResource {

    private static final String TAG = "g";

    public UserResource() {
        super("user");

        getAttributes().setTitle("User Resource");
    }

    /**
     * Get the app user.
     */
    @Override
    public void handleGET(org.eclipse.californium.core.server.resources.CoapExchange exchange) {
        try {
            User appUser = AppServices.getInstance().getUserManager().getCurrentUser();

            // Having no current user is treated as a failure, not as a success with an empty
            // payload.
            if (appUser == null) {
                sendInternalError(exchange);

                return;
            }

            UserProtos.User userProto = appUser.toProto();

            Response response = new Response(org.eclipse.californium.core.coap.CoAP.ResponseCode.CONTENT);
            response.setPayload(userProto.toByteArray());
            exchange.respond(response);
        } catch (Exception e) {
            AppLog.error(TAG, "Failed to get app user: ", e);
            sendInternalError(exchange);
        }
    }

    private void sendInternalError(org.eclipse.californium.core.server.resources.CoapExchange exchange) {
        exchange.respond(new Response(org.eclipse.californium.core.coap.CoAP.ResponseCode.INTERNAL_SERVER_ERROR));
    }
}
