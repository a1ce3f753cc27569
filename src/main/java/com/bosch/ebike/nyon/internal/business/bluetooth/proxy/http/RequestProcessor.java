/*
 * Handles one buffered HTTP request received over Bluetooth. The constructor reads the
 * Content-Length from the raw bytes. process() parses the Accept header, method, path and body,
 * then lets RequestRouter choose an Endpoint and a handler. The handler's Response goes back
 * through HeaderWriter, which calls write() for each chunk and so forwards it to Bluetooth.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import java.io.IOException;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.ProxySession;
import com.bosch.ebike.nyon.internal.business.http.HttpParser;

import okhttp3.Response;

/**
 * processing individual HTTP-Message
 */
public class RequestProcessor extends StreamRelay implements HeaderWriter.Sink {
    private static final String TAG = "j";
    private final byte[] data;
    private final int dataLength;
    /**
     * Handlers come from the RequestRouter in the routing subpackage. It is named in full because
     * this package's own RequestRouter, used below for endpoint resolution, has the same simple
     * name.
     */
    private HandlerRegistry registry =
            new com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http.routing.RequestRouter().getDispatcher();
    private HeaderWriter headerWriter = new HeaderWriter();
    private RequestRouter router = new RequestRouter();

    public RequestProcessor(ProxySession proxy, byte[] bytesRead) {
        super(proxy);
        this.data = bytesRead;
        dataLength = HttpParser.parseContentLength(bytesRead);
    }

    @Override
    public void process() throws IOException {
        String version = HttpParser.parseAccept(data);
        String method = HttpParser.requestMethod(data);
        String path = HttpParser.requestPath(data);
        String body = HttpParser.parseBody(data, dataLength);

        AppLog.debug(TAG, "Processing " + method + " " + path);
        Endpoint e = router.parseRequest(method, path, version);
        RequestHandler handler = router.route(registry, e);
        Response res = handler.handle("http://localhost" + path, body.getBytes());

        AppLog.debug(TAG, "Sending response " + res.message() + " for " + e.toString() +
                " with headers \n" + res.headers().toString());
        sendResponse(res);
    }

    private void sendResponse(Response res) throws IOException {
        headerWriter.writeTo(res, this);
    }

    @Override
    public void write(byte[] chunkData) {
        forward(chunkData);
    }

    @Override
    public int getChunkSize() {
        // 8 KiB, the same buffer size StreamRelay uses when reading a chunk.
        return 8 * 1024;
    }
}
