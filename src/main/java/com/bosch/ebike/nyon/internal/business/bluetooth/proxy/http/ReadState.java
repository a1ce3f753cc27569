/*
 * Reads one packet from the Bluetooth socket into the session's Connection and decides what
 * handles it next. read parses the packet while holding Connection.LOCK, and a nonzero status
 * leads to advance. advance picks a RelayThread from the buffered request and makes it the
 * session's listener; if the session is still open, it also becomes the handler and processing is
 * requested. A local-host request waits until it is complete, a tile path goes to TileHandler, and
 * other remote requests go to WebHandler once a web socket exists.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.Connection;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.ProxySession;
import com.bosch.ebike.nyon.internal.business.http.HttpParser;
import com.bosch.ebike.nyon.internal.business.http.WifiLockManager;
import com.bosch.ebike.nyon.internal.registry.ByteUtils;
import com.bosch.ebike.nyon.internal.registry.CachePathMatcher;

import java.io.IOException;
import java.io.InputStream;

// Read packets from  the bluetooth socket and parse them
public class ReadState extends AbstractReadState {
	private static final String TAG = "o";

	/**
	 * Static, so every ReadState uses the socket passed to the most recently constructed instance.
	 */
	private static BluetoothSocket socket;
	private ProxySession proxy;
	private Connection connection;

	public ReadState(ProxySession session, BluetoothSocket bluetoothSocket) {
		this.proxy = session;
		this.connection = proxy.getConnection();
		ReadState.socket = bluetoothSocket;
	}

	@Override
	public void read() {
		AppLog.verbose(TAG, "START READING FROM REMOTE DEVICE:___________________");
		// Holding Connection.LOCK keeps the parse and the choice of next state from overlapping
		// other code that synchronizes on the same object.
		synchronized (Connection.LOCK) {
			try {
                InputStream inputStream = socket.getInputStream();
                connection.read(inputStream);
                // The status from the packet header decides the path: zero closes the socket
                // without advancing, and any other value hands the buffered data on.
                int status = ByteUtils.bytesToInt(connection.getStatusBytes());
                if (status != 0) {
                    AppLog.verbose(TAG,"DONE READING FROM REMOTE DEVICE:_______________________");
                    advance();
                } else {
                    proxy.closeSocket();
                }
            } catch (IOException e) {
                AppLog.warn(TAG, "Exception", e);
                AppLog.debug(TAG, "___READING FROM REMOTE DEVICE HAS FAILED!");
                AppLog.debug(TAG, "___INPUT_HEX__: Error - exception"); //$NON-NLS-1$
                // Both failure branches end in proxy.close and never call advance, so no next
                // state is installed.
                proxy.close();

            } catch (Connection.InputStreamEndException e) {
                AppLog.warn(TAG, "Exception", e);
                AppLog.debug(TAG, "___READING FROM REMOTE DEVICE HAD ENCOUNTERED AN ERROR!");
                AppLog.debug(TAG, "___READING ENDED UNEXPECTEDLY: " + e.getMessage());
                proxy.close();
            }
		}
	}

	private void advance() {
        RelayThread nextState = nextState();
        proxy.setListener(nextState);
        finishRead();
	}

	private RelayThread nextState() {
        // This check comes first so that an empty buffer, or one with no request path, never
        // reaches the wifi lock or socket creation below.
        if (!isRoutable(connection)) {
            return new ConnectionCloser(proxy);
        }

        if (connection.isLocalHost()) {
            // A partial local-host request gets a ReadPoller, which leaves the data buffered until
            // HttpParser reports the request complete.
            if (HttpParser.isComplete(connection)) {
                //  A complete http request has been read
                return new RequestProcessor(proxy, connection.getDataBuffer());
            } else {
                return new ReadPoller();
            }
        } else {
            // Acquired for every remote request, before the tile or web branch is chosen.
            WifiLockManager.getInstance().acquire();
            String normalizedUri = HttpParser.requestPath(connection.getDataBuffer());
            // A path accepted by CachePathMatcher is answered by TileHandler, which cuts off any
            // query string itself; no web socket is ensured for such a request here.
            if (CachePathMatcher.isCachePath(normalizedUri)) {
                AppLog.debug(TAG, "Skobbler tile request for: " + normalizedUri);
                return new TileHandler(proxy, normalizedUri);
            } else if (proxy.ensureSocket(connection.getHostAddressBytes(), connection.getPortBytes())) {
                return new WebHandler(proxy);
            } else {
                AppLog.debug(TAG, "Web socket not created!");
                return new ConnectionCloser(proxy);
            }
        }
    }

    /**
     * A connection is routable only when its buffer holds data and HttpParser extracts a non-empty
     * request path from it.
     */
    private boolean isRoutable(Connection connection) {
        if (connection.isBufferEmpty()) {
            return false;
        }

        String requestPath = HttpParser.requestPath(connection.getDataBuffer());
        return !TextUtils.isEmpty(requestPath);
    }

	private void finishRead() {
		if (proxy.isOpen()) {
			// The cast requires every RelayThread that nextState returns to also implement
			// ProxyState. If the session has closed, the listener stays set but no handler is
			// installed and no processing is requested.
			proxy.setHandler((ProxyState) proxy.getListener());
			proxy.writeProcessRequest();
		}
	}
}
