/*
 * Shared base for the request handlers that builds OkHttp Response objects with HTTP/1.1, a Date
 * header, a Content-Type and a Content-Length. Subclasses implement handle and use one of four
 * builders: serialized error objects, raw bytes, a streamed body, or no body.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers;

import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.RequestHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;
import com.bosch.ebike.nyon.internal.registry.DateUtils2;
import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Base class for all response handlers.
 */

public abstract class ResponseHandler implements RequestHandler {

    private static final String TAG = ResponseHandler.class.getSimpleName();

    /**
     * One Gson instance per handler object, used only to serialize error responses.
     */
    private Gson gson = new Gson();

    protected Response buildJsonResponse(
            int status, String message, ErrorResponse error) {
        // Gson turns the ErrorResponse into JSON, so that object's fields define the error body
        // the client sees.
        String json = gson.toJson(error);
        String contentType = "application/json";
        return buildBytesResponse(status, message, contentType, json.getBytes());
    }

    protected Response buildBytesResponse(
            int status, String message, String contentType, byte[] bytes) {
        return new Response.Builder().protocol(Protocol.HTTP_1_1)
                .code(status)
                .message(message)
                .header("Date",  DateUtils2.getHttpDate())
                .header("Content-Type", contentType)
                .header("Content-Length", bytes.length + "")
                .request(new Request.Builder()
                        .url("http://localhost")
                        .build()
                )
                .body(ResponseBody.create(MediaType.parse(contentType), bytes))
                .build();
    }

    /**
     * The Content-Type and Content-Length headers are read from the body before any bytes are
     * consumed, so the body must report a content type and should know its length.
     */
    protected Response buildStreamResponse(int status, String message, ResponseBody responseBody) {
        return new Response.Builder().protocol(Protocol.HTTP_1_1)
                .code(status)
                .message(message)
                .header("Date",  DateUtils2.getHttpDate())
                .header("Content-Type", responseBody.contentType().toString())
                .header("Content-Length", String.valueOf(responseBody.contentLength()))
                .request(new Request.Builder()
                        .url("http://localhost")
                        .build()
                )
                .body(responseBody)
                .build();
    }

    /**
     * No body is set, yet the headers still say JSON with length 0, so the client gets only the
     * status and message.
     */
    protected Response buildEmptyResponse(int status, String message) {
        return new Response.Builder().protocol(Protocol.HTTP_1_1)
                .code(status)
                .message(message)
                .header("Date",  DateUtils2.getHttpDate())
                .header("Content-Type", "application/json")
                .header("Content-Length", "0")
                .request(new Request.Builder()
                        .url("http://localhost")
                        .build()
                )
                .build();
    }
}
