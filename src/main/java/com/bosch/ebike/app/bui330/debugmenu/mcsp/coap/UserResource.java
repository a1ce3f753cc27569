package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.communication.coap.protobuf.coap.UserProtos;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.util.AppLog;

import org.a.a.a.a.m;

public class UserResource extends org.a.a.a.a_2 {

    private static final String TAG = "g";

    public UserResource() {
        super("user");

        b().a("User Resource");
    }

    /**
     * Get the app user.
     */
    @Override
    public void b(org.a.a.a.d.a.a_2 exchange) {
        try {
            User appUser = AppServices.getInstance().getUserManager().getUser();

            // A missing user is reported as INTERNAL_SERVER_ERROR, the same code as an exception,
            // so the client cannot tell the two cases apart.
            if (appUser == null) {
                sendInternalError(exchange);

                return;
            }

            // Conversion runs inside the try block, so a failing toProto also ends in the error
            // response.
            UserProtos.User userProto = appUser.toProto();

            m response = new m(org.a.a.a.a.b_2.b_3.CONTENT);
            response.b(userProto.toByteArray());
            exchange.a(response);
        } catch (Exception e) {
            AppLog.error(TAG, "Failed to get app user: ", e);
            sendInternalError(exchange);
        }
    }

    /**
     * Shared by the null and exception paths so both answer with the same error code.
     */
    private void sendInternalError(org.a.a.a.d.a.a_2 exchange) {
        exchange.a(new m(org.a.a.a.a.b_2.b_3.INTERNAL_SERVER_ERROR));
    }
}
