/*
 * Resolves a request first to an Endpoint and then to a handler, substituting canned error
 * responses where no handler applies.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.a.handlers.StaticResponseHandler;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.handlers.model.ErrorResponse;

import okhttp3.HttpUrl;

public class RequestRouter {
    public static final ApiVersion LATEST_VERSION = ApiVersion.latest();

    public Endpoint parseRequest(String method, String path, String version) {
        ApiVersion apiVersion = ApiVersion.fromMimeType(version);
        // With LATEST_VERSION as VERSION_4, VERSION_4 passes by equality, and VERSION_2, VERSION_3
        // and UNDEFINED pass through supports. Only TOO_LARGE yields UNSUPPORTED.
        if (!isSupported(apiVersion)) {
            return Endpoint.UNSUPPORTED;
        }
        HttpMethod httpMethod = HttpMethod.fromString(method);
        HttpUrl url = HttpUrl.parse("http://localhost" + path);

        // A request without a recognised version is matched against the VERSION_2 endpoints.
        if (apiVersion.equals(ApiVersion.UNDEFINED)) {
            return Endpoint.find(httpMethod, url, ApiVersion.VERSION_2);
        } else {
            return Endpoint.find(httpMethod, url, apiVersion);
        }
    }

    private boolean isSupported(ApiVersion version) {
        return LATEST_VERSION.equals(version) || LATEST_VERSION.supports(version);
    }

    public RequestHandler route(HandlerRegistry handlerRegistry, Endpoint e) {
        // An unmatched path gives 404. A matched endpoint with no registered handler, UNSUPPORTED
        // included, gives 501.
        if (e.equals(Endpoint.UNDEFINED))
            return new StaticResponseHandler(404, "NOT FOUND", new ErrorResponse(-19,
                    "This request not supported"));
        RequestHandler handler = handlerRegistry.getHandler(e);
        if (handler.equals(RequestHandler.NULL_HANDLER))
            return new StaticResponseHandler(501, "NOT IMPLEMENTED", new ErrorResponse(-19, "This request is not implemented"));
        return handler;
    }

}
