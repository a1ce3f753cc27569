/*
 * Parses raw bytes from MCSP into either a CoAP request or a CoAP response using Californium's
 * DataParser. Once construction finishes, exactly one of the two fields is non-null, because each
 * setter clears the other.
 */
package com.bosch.ebike.app.common.communication.coap;

import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.serialization.DataParser;

public class IncomingMessage {
    private Request request;
    private Response response;


    public IncomingMessage(byte[] data) {
        DataParser decoder = new DataParser(data);
        if (decoder.isRequest()){
            // This is a CoAP request.
            setRequest(decoder.parseRequest());
        } else if (decoder.isResponse()){
            setResponse(decoder.parseResponse());
        } else {
            // Bytes that are neither a request nor a response make the constructor throw, so no
            // empty IncomingMessage is ever returned.
            throw new IllegalArgumentException();
        }
    }

    public boolean hasRequest() {
        return request != null;
    }

    public boolean hasResponse() {
        return response != null;
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    private void setRequest(Request request) {
        this.request = request;
        this.response = null;
    }

    private void setResponse(Response response) {
        this.response = response;
        this.request = null;
    }
}
