/*
 * Relays an HTTP request from the session's Connection to a web socket and reads the reply on its
 * own thread. process takes the proxy socket from the session and starts the thread once. It then
 * writes and flushes the buffered request and resets the connection. run reads the reply with
 * readChunk for as long as running stays true. A write failure, a read failure or an empty buffer
 * each close the session with notify.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.ProxySession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/*
This class is a subclass of StreamRelay, and will send the HttpRequest through a web socket to the web server
and will receive the HttpResponse
 */
public class WebHandler extends StreamRelay {
	private static final String TAG = "n";

	/**
	 * Taken from the session on the first process call and kept for later calls.
	 */
	private Socket socket;

	public WebHandler(ProxySession session) {
        super(session);
        streamName = "web";
	}

	/**
	 * Write the request stream to the web socket
	 */
	@Override
    public void process() {
		writeToWeb();
	}

	@Override
	public void run() {
		super.run();
		readFromWeb();
	}

	private void writeToWeb() {
		// coming in from proxy
		if (socket == null) {
			socket = proxy.getProxySocket();
		}
		try {
			// Because the thread starts before the write, readFromWeb may already be reading the
			// socket, so socket must be assigned above first. Starting a thread that has already
			// finished throws IllegalThreadStateException, which is only logged here.
			if (!isAlive()) {
                start(); // initialize thread
			}
		} catch (IllegalThreadStateException exception) {
            AppLog.warn(TAG, "Exception", exception);
            AppLog.debug(TAG,"___PROCESS STATE ILLEGAL THREAD STATE:___________________");
		}

        byte[] buffer = connection.getDataBuffer();
		if (buffer != null && buffer.length > 0) {
			try {
				AppLog.debug(TAG,"___START WRITING TO WEB:___________________");
				byte[] send = connection.getDataBuffer();

                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(send);
                outputStream.flush();
                // done
                connection.reset();
                AppLog.debug(TAG,"___DONE WRITING TO WEB:___________________");
			} catch (IOException e) {
                AppLog.warn(TAG, "Exception", e);
                AppLog.debug(TAG,"___Error writing to web! ____________");
                proxy.closeWithNotify();
            }
		} else {
			proxy.closeWithNotify();
		}
	}

	private void readFromWeb() {
        try {
            InputStream inputStream = socket.getInputStream();
            AppLog.debug(TAG,"___START READING FROM WEB:___________________");
            // Read chunks until finished
            while (running) {
                readChunk(inputStream);
            }
        } catch (IOException e) {
            AppLog.warn(TAG, "Exception", e);
            proxy.closeWithNotify();
        }
    }
}
