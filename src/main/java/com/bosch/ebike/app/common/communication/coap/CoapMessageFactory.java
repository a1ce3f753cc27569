package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.util.AppLog;

import org.a.a.a.a.b_2.a_2;
import org.a.a.a.a.b_2.b_3;
import org.a.a.a.a.b_2.c;
import org.a.a.a.a.k;
import org.a.a.a.a.l;
import org.a.a.a.a.m;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple factory for creating CoAP messages.
 */
public final class CoapMessageFactory {

    private final static String logTag = "e";
    private static AtomicInteger messageIdCounter = new AtomicInteger(0);
    private static final CoapMessageFactory INSTANCE = new CoapMessageFactory();

    private CoapMessageFactory() {
    }

    public static CoapMessageFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The counter goes 1..65535 and then wraps to 0. The increment and the reset are not one
     * atomic step, so concurrent callers near the wrap can receive duplicate ids.
     */
    private int nextMessageId() {
        int nextMessageId = messageIdCounter.incrementAndGet();
        if (nextMessageId > 65535) {
            messageIdCounter.set(0);
            nextMessageId = messageIdCounter.get();
            AppLog.debug(logTag, "Exceeded the CoAP message id limit (65535). Restarting at '0'");
        }
        return nextMessageId;
    }

    public l createGetRequest(String path) {
        l message =
                new l(a_2.GET);
        k opts = new k();
        opts.d(path);
        // 42 = application/octet-stream content format
        opts.b(42);
        message.a(opts);

        message.a(nextMessageId());
        // Empty token -> not required
        message.a(new byte[0]);
        message.a(c.CON);
        return message;
    }

    public l createPutRequest(String path, byte[] body) {
        return createPutRequestOfType(path,body, c.CON);
    }

    /**
     * The type decides whether CoapManager keeps a result handler: CON stores one, NON does not.
     */
    private l createPutRequestOfType(String path, byte[] body, c type) {
        l message =
                new l(a_2.PUT);
        // To path, with OCTET_STREAM content format
        k opts = new k();
        opts.d(path);
        opts.b(42);
        // Payload octet stream of the given body
        message.a(opts);
        message.d(body);
        message.a(nextMessageId());
        // Empty token -> not required
        message.a(new byte[0]);
        message.a(type);
        return message;
    }

    public l createNonConfirmablePutRequest(String path, byte[] body) {
        return createPutRequestOfType(path, body, c.NON);
    }

    public l createPostRequest(String path, byte[] body) {
        l message =
                new l(a_2.POST);
        // To path, with OCTET_STREAM content format
        k opts = new k();
        opts.d(path);
        opts.b(42);
        message.a(opts);
        // Payload octet stream of the given body
        message.d(body);
        message.a(nextMessageId());
        // Empty token -> not required
        message.a(new byte[0]);
        message.a(c.CON);
        return message;
    }

    public m createContentResponse(l request, byte[] payload) {
        m response = createResponse(request, b_3.CONTENT);
        response.b(payload);
        return response;
    }

    public m createResponseWithText(l request, b_3 code, String text) {
        m response = createResponse(request, code);
        response.a(text);
        return response;
    }

    /**
     * The request's own options object is modified in place and then reused for the response.
     */
    public m createResponse(l request, b_3 code) {
        m response =
                new m(code);
        // Source options
        k options = request.h();
        // Responses always use the octet-stream content format
        options.b(42);
        response.a(options);
        // Copying the request's message id is what allows the peer to match this ACK to its
        // request.
        response.a(request.c());
        response.a(request.f());
        // Just a response to acknowledge the reception
        response.a(c.ACK);
        return response;
    }
}
