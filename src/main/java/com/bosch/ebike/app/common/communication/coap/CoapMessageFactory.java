/*
 * Builds Californium CoAP requests and responses through one shared instance. Requests get a URI
 * path, content format 42, an empty token and a message id from a process-wide counter. Responses
 * copy the id and token from the request they answer, so the peer can pair them. The confirmable
 * and non-confirmable PUT creators share one builder that differs only in message type.
 */
package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.util.AppLog;

import org.eclipse.californium.core.coap.CoAP.Code;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.CoAP.Type;
import org.eclipse.californium.core.coap.OptionSet;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple factory for creating CoAP messages.
 */
public final class CoapMessageFactory {

    private final static String logTag = "e";
    /**
     * Static and atomic, so ids stay distinct across threads for every caller of the singleton.
     */
    private static AtomicInteger messageIdCounter = new AtomicInteger(0);
    private static final CoapMessageFactory INSTANCE = new CoapMessageFactory();

    private CoapMessageFactory() {
    }

    public static CoapMessageFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Yields 1 through 65535 and then wraps, keeping ids in CoAP's 16-bit message id range. With
     * the counter at 65535, incrementAndGet gives 65536, so the counter is reset and 0 is
     * returned. The next call returns 1.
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

    public Request createGetRequest(String path) {
        Request message =
                new Request(Code.GET);
        OptionSet opts = new OptionSet();
        opts.setUriPath(path);
        // 42 = application/octet-stream content format
        opts.setContentFormat(42);
        message.setOptions(opts);

        // CoapManager keys pending confirmable requests by this id, and its map put overwrites. A
        // wrapped id reused before the earlier reply arrives would route that reply to the newer
        // handler.
        message.setMID(nextMessageId());
        // Empty token -> not required
        message.setToken(new byte[0]);
        message.setType(Type.CON);
        return message;
    }

    public Request createPutRequest(String path, byte[] body) {
        return createPutRequestOfType(path,body, Type.CON);
    }

    /**
     * Used by both createPutRequest and createNonConfirmablePutRequest; only the type argument
     * differs.
     */
    private Request createPutRequestOfType(String path, byte[] body, Type type) {
        Request message =
                new Request(Code.PUT);
        // To path, with OCTET_STREAM content format
        OptionSet opts = new OptionSet();
        opts.setUriPath(path);
        opts.setContentFormat(42);
        // Payload octet stream of the given body
        message.setOptions(opts);
        message.setPayload(body);
        message.setMID(nextMessageId());
        // Empty token -> not required
        message.setToken(new byte[0]);
        message.setType(type);
        return message;
    }

    /**
     * CoapManager stores no handler for NON requests. A result handler passed with one is called
     * only with the failure returned when the manager is already shut down.
     */
    public Request createNonConfirmablePutRequest(String path, byte[] body) {
        return createPutRequestOfType(path, body, Type.NON);
    }

    public Request createPostRequest(String path, byte[] body) {
        Request message =
                new Request(Code.POST);
        // To path, with OCTET_STREAM content format
        OptionSet opts = new OptionSet();
        opts.setUriPath(path);
        opts.setContentFormat(42);
        message.setOptions(opts);
        // Payload octet stream of the given body
        message.setPayload(body);
        message.setMID(nextMessageId());
        // Empty token -> not required
        message.setToken(new byte[0]);
        message.setType(Type.CON);
        return message;
    }

    public Response createContentResponse(Request request, byte[] payload) {
        Response response = createResponse(request, ResponseCode.CONTENT);
        response.setPayload(payload);
        return response;
    }

    public Response createResponseWithText(Request request, ResponseCode code, String text) {
        Response response = createResponse(request, code);
        response.setPayload(text);
        return response;
    }

    /**
     * Reuses the request's option set, so the reply carries the same URI path and other options.
     * The matching MID and token let the sender pair the reply with its request.
     */
    public Response createResponse(Request request, ResponseCode code) {
        Response response =
                new Response(code);
        // Source options
        OptionSet options = request.getOptions();
        // Responses always use the octet-stream content format
        options.setContentFormat(42);
        response.setOptions(options);
        response.setMID(request.getMID());
        response.setToken(request.getToken());
        // Just a response to acknowledge the reception
        response.setType(Type.ACK);
        return response;
    }
}
