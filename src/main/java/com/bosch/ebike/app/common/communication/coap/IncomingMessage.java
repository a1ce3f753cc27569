package com.bosch.ebike.app.common.communication.coap;

import org.a.a.a.a.l;
import org.a.a.a.a.m;
import org.a.a.a.b.d.a_2;

/**
 * Holds either a decoded request or a decoded response, never both at once.
 */
public class IncomingMessage {
    private l request;
    private m response;


    /**
     * Throws IllegalArgumentException when the data decodes as neither a request nor a response.
     */
    public IncomingMessage(byte[] data) {
        a_2 decoder = new a_2(data);
        if (decoder.c()){
            // This is a CoAP request.
            setRequest(decoder.f());
        } else if (decoder.d()){
            setResponse(decoder.g());
        } else {
            throw new IllegalArgumentException();
        }
    }

    public boolean hasRequest() {
        return request != null;
    }

    public boolean hasResponse() {
        return response != null;
    }

    public l getRequest() {
        return request;
    }

    public m getResponse() {
        return response;
    }

    private void setRequest(l request) {
        this.request = request;
        this.response = null;
    }

    private void setResponse(m response) {
        this.response = response;
        this.request = null;
    }
}
