/*
 * Receives each incoming response together with its handler, which may be null.
 */
package com.bosch.ebike.app.common.communication.coap;

import org.eclipse.californium.core.coap.Response;

public interface ResponseHandler {

    void dispatch(Response response, CoapResultHandler resultHandler);
}
