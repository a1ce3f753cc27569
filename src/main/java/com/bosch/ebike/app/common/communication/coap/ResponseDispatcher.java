package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.util.AppLog;

import org.a.a.a.a.m;

public class ResponseDispatcher implements ResponseHandler {
    private static final String logTag = "h";

    @Override
    public void dispatch(m response, CoapResultHandler resultHandler) {
        // A missing handler is only logged; it covers unmatched responses and duplicate responses.
        if (resultHandler == null) {
            AppLog.error(logTag, "Action missing (null) for response with message id : " + response.c() + " (" + response.h().l() + ")");
            return;
        }
        resultHandler.execute(new CoapResult.Success(response));
    }
}
