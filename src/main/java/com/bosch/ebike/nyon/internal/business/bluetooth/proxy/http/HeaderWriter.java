/*
 * Serialises an OkHttp Response into raw HTTP bytes and pushes them to a Sink. The status line and
 * headers go first as one block. The body follows in pieces no larger than the sink's chunk size.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.bosch.ebike.app.common.util.AppLog;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HeaderWriter {
    private static final String TAG = "h";

    public HeaderWriter() {
    }

    public String toHeaderString(Response request) {
        Headers headers = request.headers();
        String requestLine = request.protocol().toString() + " " + request.code() +
                " " + request.message();

        StringBuilder header = new StringBuilder();
        // The protocol's toString is lower case, for example http/1.1, so upper-casing gives
        // "HTTP/1.1 200 OK". The reason phrase is upper-cased as well.
        header.append(requestLine.toUpperCase()).append("\r\n");

        for (String name : headers.names()) {
            header.append(name)
                    .append(":")
                    .append(headers.get(name))
                    .append("\r\n");
        }

        // This blank line ends the header block.
        header.append("\r\n");

        return header.toString();
    }

    public void writeTo(Response request, Sink sink) throws IOException {
        byte[] headers = toHeaderString(request).getBytes();
        AppLog.debug(TAG, "Writing headers, length " + headers.length);
        sink.write(headers);
        ResponseBody body = request.body();
        if (body != null) {
            InputStream in = body.byteStream();
            // An unknown length (-1) leaves pending at or below zero, so no body bytes are
            // written. For example, 20000 bytes with an 8192 chunk size go out as 8192, 8192 and
            // 3616. readFully throws EOFException if the stream ends early.
            long length = body.contentLength();
            long pending = length;

            while (pending > 0) {
                byte[] chunk = new byte[(int)Math.min(pending, sink.getChunkSize())];
                new DataInputStream(in).readFully(chunk);
                pending = pending - chunk.length;
                AppLog.debug(TAG, "Writing body chunk, length " + chunk.length);
                sink.write(chunk);
            }
        }
    }

    public interface Sink {
        void write(byte[] chunkData);

        int getChunkSize();
    }
}
