package com.bosch.ebike.app.common.communication.coap;

import org.a.a.a.a.m;

/**
 * Receives each incoming response together with its stored handler, which may be null.
 */
public interface ResponseHandler {

    void dispatch(m response, CoapResultHandler resultHandler);
}
