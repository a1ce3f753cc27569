/*
 * Describes an HTTP request as a method, path, version, body and headers. Only the nested Builder
 * can fill it in, because the constructor is private. The Builder creates the request up front,
 * sets the version to HTTP/1.1 and starts an empty header map. Each setter writes straight into
 * that same object, so build() returns it and any later builder call still changes it.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.messages;

import java.util.HashMap;

public class HttpRequest {

    private String method;
    private String path;
    private String version;
    private String body;

    private HashMap<String, String> headers;

    private HttpRequest() {

    }

    public String getMethod() {
        // Upper-cases on every read, so the builder's method must not be null; "get" comes back as
        // "GET".
        return method.toUpperCase();
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }

    public boolean hasBody() {
        return body != null && body.length() > 0;
    }

    public String getBody() {
        return body;
    }

    public int getBodyLength() {

        if (hasBody()) {
            // Counts encoded bytes in the platform default charset rather than characters, so a
            // multibyte character adds more than one.
            return body.getBytes().length;
        }

        return 0;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public static class Builder {

        private HttpRequest request;

        public Builder(String method) {
            request = new HttpRequest();
            request.method = method;
            request.headers = new HashMap<>();
            request.version = "HTTP/1.1";
        }

        public HttpRequest build() {
            return request;
        }

        public Builder setPath(String path) {
            request.path = path;
            return this;
        }

        public Builder setBody(String body) {
            request.body = body;
            return this;
        }

        /**
         * Replaces the whole map, so headers added earlier are lost and later addHeader calls
         * write into the given map.
         */
        public Builder setHeaders(HashMap<String, String> headers) {
            request.headers = headers;
            return this;
        }

        public Builder addHeader(String header, String value) {
            request.headers.put(header, value);
            return this;
        }
    }
}
