/*
 * Turns an HttpRequest into its HTTP/1.1 text form, all inside the constructor: request line,
 * header lines, a blank line, then the body if there is one; toString returns the result. Lines
 * end in CRLF.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.messages;

import java.util.HashMap;

public class RequestSerializer {

    private StringBuilder output;

    public RequestSerializer(HttpRequest request) {

        output = new StringBuilder();

        writeStatusLine(request.getMethod(), request.getPath(), request.getVersion());
        writeHeaders(request.getHeaders(), request.getBodyLength());

        if (request.hasBody()) {
            output.append(request.getBody());
            // The body is followed by a further CRLF pair that Content-Length does not count.
            output.append("\r\n\r\n");
        }
    }

    @Override
    public String toString() {
        return output.toString();
    }

    private void writeStatusLine(String method, String path, String version) {
        output.append(method)
                .append(" ")
                .append(path)
                .append(" ")
                .append(version)
                .append("\r\n");
    }

    private void writeHeaders(HashMap<String, String> headers, long bodyLength) {
        // HashMap iteration order is unspecified, so the order of headers in the output is not
        // fixed.
        for (String header : headers.keySet()) {
            output.append(header)
                    .append(": ")
                    .append(headers.get(header))
                    .append("\r\n");
        }

        // getBodyLength is never negative, so this line is always written; a request without a
        // body gets "Content-Length: 0".
        if (bodyLength >= 0) {
            output.append("Content-Length")
                    .append(": ")
                    .append(bodyLength)
                    .append("\r\n");
        }

        output.append("\r\n");
    }
}
