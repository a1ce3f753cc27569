/*
 * Extracts parts of raw HTTP messages kept as byte arrays: header values, the request method and
 * path from the first line, the body, and the length of the header block. isComplete combines the
 * connection's buffer, its expected length and headerLength to decide whether a whole message has
 * arrived. Bytes are cast to char one by one, so only single-byte text is decoded correctly.
 */
package com.bosch.ebike.nyon.internal.business.http;

import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.Connection;
import com.bosch.ebike.nyon.internal.registry.ByteUtils;

import java.util.Arrays;

public class HttpParser {
    public static int parseContentLength(byte[] headers) {
        StringBuilder sb = new StringBuilder();
        // Each '\n' is appended to the new builder after it is checked, so every line after the
        // first starts with '\n'; trimLineEnding strips it. A final line without a '\n' is never
        // examined.
        for (byte aByte : headers) {
            if (aByte == '\n') {
                trimLineEnding(sb);
                String str = sb.toString();
                if (str.startsWith("Content-Length:")) {
                    // The match is case-sensitive; "Content-Length: 42\r\n" yields 42, and a
                    // non-numeric value throws NumberFormatException. A missing header returns 0.
                    return Integer.valueOf(str.substring("Content-Length:".length()).trim());
                }
                sb = new StringBuilder();
            }
            sb.append((char) aByte);
        }
        return 0;
    }

    public static String parseAccept(byte[] headers) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : headers) {
            if (aByte == '\n') {
                trimLineEnding(sb);
                String str = sb.toString();
                if (str.startsWith("Accept:")) {
                    // Returns the first Accept value with surrounding spaces trimmed, or "" if
                    // there is none.
                    return str.substring("Accept:".length()).trim();
                }
                sb = new StringBuilder();
            }
            sb.append((char) aByte);
        }
        return "";
    }

    /**
     * Removes at most one leading '\n' then '\r', and at most one trailing '\r' then '\n'.
     */
    private static void trimLineEnding(StringBuilder line) {
        if (line.length() > 0 && line.charAt(0) == '\n') {
            line.deleteCharAt(0);
        }
        if (line.length() > 0 && line.charAt(0) == '\r') {
            line.deleteCharAt(0);
        }
        if (line.length() > 0) {
            if (line.charAt(line.length() - 1) == '\r') {
                line.deleteCharAt(line.length() - 1);
            }
            if (line.charAt(line.length() - 1) == '\n') {
                line.deleteCharAt(line.length() - 1);
            }
        }
    }

    public static String firstLine(byte[] data) {
        StringBuilder sb = new StringBuilder("");
        for (byte aByte : data) {
            if (aByte == '\n' || aByte == '\r') {
                break;
            }
            sb.append((char) aByte);
        }
        return sb.toString();
    }

    public static String requestMethod(byte[] data) {
        String firstLine = firstLine(data);
        String[] split = firstLine.split(" ");
        // At least three space-separated parts are required: "GET /a HTTP/1.1" gives method "GET"
        // and path "/a", while "GET /a" gives "".
        if (split.length < 3) {
            return "";
        }
        return split[0];
    }

    public static String requestPath(byte[] data) {
        String firstLine = firstLine(data);
        String[] split = firstLine.split(" ");
        if (split.length < 3) {
            return "";
        }
        return split[1];
    }

    public static String parseBody(byte[] data, int contentLength) {
        if (data == null || data.length == 0) {
            return "";
        }
        if (contentLength > data.length) {
            throw new IllegalArgumentException("The body length is greater than the content length: "
                    + contentLength + ">" + data.length);
        }
        // The body is taken as the last contentLength bytes; with 100 bytes and a length of 20,
        // bytes 80 to 99 are used.
        int fromIndex = data.length - contentLength;
        byte[] bytes = Arrays.copyOfRange(data, fromIndex, data.length);
        return ByteUtils.bytesToString(bytes);
    }

    public static boolean isComplete(Connection connection) {
        final byte[] dataBuffer = connection.getDataBuffer();
        int receivedBytes = dataBuffer.length;
        final int expectedLength = connection.getExpectedLength();
        // When expectedLength is 0, the message counts as complete, so a request without
        // Content-Length is finished at once.
        if (expectedLength == 0) {//no content length - or not parsed yet
            return true;
        } else if (expectedLength > receivedBytes) {//still waiting for data
            return false;
        } else {//we have more than or exactly data which fit
            // Completion needs an exact total: with 50 header bytes and a length of 20, only 70
            // received bytes return true, and 69 or 71 return false.
            if (receivedBytes != expectedLength + headerLength(connection.getDataBuffer())) {//headers plus body must match the received data
                return false;
            }
            return true;
        }
    }

    public static int headerLength(byte[] data) {
        // The bound keeps i + 3 inside the array; a terminator at index 46 returns 50. Data
        // without "\r\n\r\n", or shorter than 4 bytes, returns 0.
        for (int i = 0; i < data.length - 3; i++) {
            if (isHeaderEnd(data, i)) {
                return i + 4;
            }
        }
        return 0;
    }

    private static boolean isHeaderEnd(byte[] data, int i) {
        return data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n';
    }
}
