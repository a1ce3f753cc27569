/*
 * Hands a received response to its waiting result handler, wrapped as a success.
 */
package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.util.AppLog;

import org.eclipse.californium.core.coap.Response;

public class ResponseDispatcher implements ResponseHandler {
    private static final String logTag = "h";

    @Override
    public void dispatch(Response response, CoapResultHandler resultHandler) {
        // Null when no pending confirmable request had this message id, for example a reply to a
        // NON request. The response is then logged and dropped.
        if (resultHandler == null) {
            AppLog.error(logTag, "Action missing (null) for response with message id : " + response.getMID() + " (" + response.getOptions().getUriPathString() + ")");
            return;
        }
        resultHandler.execute(new CoapResult.Success(response));
    }
}
