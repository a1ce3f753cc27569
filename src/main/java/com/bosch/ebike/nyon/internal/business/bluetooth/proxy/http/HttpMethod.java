/*
 * HTTP methods the proxy handles, with a parser that matches names regardless of case. Null, or
 * any other name such as DELETE, becomes UNSUPPORTED.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

public enum HttpMethod {
    UNSUPPORTED(-1),
    GET(0x1),
    POST(0x2),
    PUT(0x3);

    private int code;

    HttpMethod(int i) {
        code = i;
    }

    public static HttpMethod fromString(String method) {
        if (method != null) {
            switch (method.toUpperCase()) {
                case "GET":
                    return GET;
                case "POST":
                    return POST;
                case "PUT":
                    return PUT;
                default:
                    break;
            }
        }

        return UNSUPPORTED;
    }
}
