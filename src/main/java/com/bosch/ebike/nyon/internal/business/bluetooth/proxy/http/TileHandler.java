/*
 * Answers a tile request from the local resource store, or passes it on to the web. process
 * forwards an HTTP header built here and then the tile bytes in chunks, and closes the session
 * with notify when the last chunk has gone. When the tile is missing, the client gets a 404
 * header. If the store is ready and the network monitor reports online, the request goes to a
 * WebHandler instead, which becomes the listener and handler. The inherited running flag controls
 * the chunk loop.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.api.contracts.ResourceProvider;
import com.bosch.ebike.nyon.internal.NyonComponent;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.ProxySession;
import com.bosch.ebike.nyon.internal.registry.NetworkMonitor;

/*
This class is a subclass of StreamRelay, and will send the tile as HttpResponse back through the proxy
 */
public class TileHandler extends StreamRelay {
	
	private static final String TAG = "m";
    private String uri;
    private ResourceProvider tileStore;

    public TileHandler(ProxySession session, String requestHeader) {
		super(session);
        // The query string is cut off before lookup; for example "/a/b?x=1" becomes "/a/b", and a
        // path without '?' is kept whole.
        this.uri = requestHeader.contains("?") ? requestHeader.substring(0, requestHeader.indexOf("?")) : requestHeader;
		this.streamName = "tile";
        this.tileStore = NyonComponent.getInstance().getNyonContext().getResourceProvider();
	}

    /**
     * Left empty because all sending happens synchronously inside process, on the caller's thread.
     */
    @Override
    public void run() {
    }

    @Override
    public void process() {
		// Set before sendTile because the chunk loop runs only while this flag is true.
		running = true;
        // send tile from tile store
        sendTile();
    }

    private void sendTile() {
        // tile request
        byte[] buffer = connection.getDataBuffer();
        // A missing or empty request buffer closes the session with notify and sends nothing.
        if (buffer != null && buffer.length != 0) {
            // check if tile is in the local tile store
            AppLog.debug(TAG, "Read tile content for uri: " + uri);
            byte[] tile = tileStore.readResource(uri);
            // A zero-length tile is treated the same as a missing one.
            if (tile != null && tile.length != 0) {
                // tile found locally
                AppLog.debug(TAG, "Total tile length: " + tile.length);
                // Content-Length carries the full tile size, so the header is forwarded before any
                // chunk.
                byte[] header = buildHeader("HTTP/1.1 200 OK", tile.length);
                forward(header);
                // send response
                byte[] res;
                int offset = 0;
                int bytesLeft = tile.length;
                // Example: a 20000-byte tile goes out as chunks of 8192, 8192 and 3616 bytes. The
                // next pass finds bytesLeft at zero, clears running and closes the session. If
                // running is cleared elsewhere, the loop stops early and that close is skipped.
                while (running) {
                    if (bytesLeft == 0) {
                        //  done
                        running = false;
                        proxy.closeWithNotify();
                        AppLog.debug(TAG, "___DONE sending tile content for: " + uri);
                    } else {
                        int chunkSize = 8192;
                        if(bytesLeft < chunkSize) {
                            chunkSize = bytesLeft;
                        }
                        res = new byte[chunkSize];
                        System.arraycopy(tile, offset, res, 0, chunkSize);
                        forward(res);
                        AppLog.debug(TAG, "For " + uri + " Send chunk of " + chunkSize + " bytes");
                        offset += chunkSize;
                        bytesLeft -= chunkSize;
                    }
                }
            } else { // tile not found locally
                AppLog.debug(TAG, "No tile found!!");
                // Only a ready store allows the online path. A store that is ready while the
                // device is offline gets the 404 without a close; a store that is not ready gets
                // the 404 followed by a close.
                if (tileStore.isReady()) {
                    if (NetworkMonitor.getInstance().isOnline()) {
                        requestOnline();
                    } else {
                        AppLog.debug(TAG, "The tile cannot be downloaded!!");
                        buffer = buildHeader("HTTP/1.0 404 Not Found", 0);
                        forward(buffer);
                    }
                } else {
                    AppLog.debug(TAG, "Get tile from online is allowed only over wifi!!");
                    buffer = buildHeader("HTTP/1.0 404 Not Found", 0);
                    forward(buffer);
                    proxy.closeWithNotify();
                }
            }
        } else {
            proxy.closeWithNotify();
        }
    }

    /**
     * Build response header
     *
     * @return the byte buffer
     */
    private byte[] buildHeader(String ResponseCode, long lenght) {
        // The header ends with an empty line, and both 404 replies send Content-Length 0.
        String response = ResponseCode + "\r\n" +
                "Accept-Ranges: bytes\r\n" +
                "Content-Length: " + lenght + "\r\n" +
                "Connection: Close\r\n" +
                "Content-Type: text/plain; charset=UTF-8\r\n\r\n";
        AppLog.debug(TAG, "  Header: " + response);
        return response.getBytes();
    }

    private void requestOnline() {
        AppLog.debug(TAG, "Get tile from online!!");
        byte[] buffer = connection.getDataBuffer();
        if (buffer != null && buffer.length > 0) {

            // create socket if needed
            if (proxy.getProxySocket() == null) {
                // A new proxy socket is built from the connection's host and port only when the
                // session has none. If creation fails, the session closes and no handler is
                // installed.
                byte[] address = connection.getHostAddressBytes();
                byte[] portBytes = connection.getPortBytes();
                if (!proxy.createProxySocket(address, portBytes)) {
                    AppLog.debug(TAG, "Web socket not created!");
                    proxy.closeWithNotify();
                    return;
                }
            }
            // This is the same hand-off as ReadState.finishRead: the new WebHandler becomes
            // listener and handler before writeProcessRequest is called, and nothing happens if
            // the session is already closed.
            if (proxy.isOpen()) {
                proxy.setListener(new WebHandler(proxy));
                proxy.setHandler((ProxyState) proxy.getListener());
                proxy.writeProcessRequest();
            }
        } else {
            // An empty request buffer ends the session instead of going online.
            proxy.closeWithNotify();
        }
    }
}
