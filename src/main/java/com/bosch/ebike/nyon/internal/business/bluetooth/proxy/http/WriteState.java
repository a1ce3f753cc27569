package com.bosch.ebike.nyon.internal.business.bluetooth.proxy.http;

import android.bluetooth.BluetoothSocket;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.Connection;
import com.bosch.ebike.nyon.internal.business.bluetooth.proxy.ProxySession;
import com.bosch.ebike.nyon.internal.registry.ByteUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
This class is a subclass of AbstractWriteState, and sends the HttpResponse to the bluetooth socket
as array of bytes
 */
public class WriteState extends AbstractWriteState {
	private static final String TAG = "r";

	/**
	 * Static and shared by all instances. Each constructor call replaces it with the session's
	 * current bluetooth socket.
	 */
	private static BluetoothSocket socket;
    private ProxySession proxy;

	public WriteState(ProxySession session) {
		this.proxy = session;
		socket = ProxySession.getBluetoothSocket();
	}

	/*
	 * This method sends one packet to the remote device
	 */
	private static synchronized void sendPacket(ProxySession proxy) {
		Connection conn = proxy.getConnection();
		if (conn == null) {
			return;
		}
		// empty stream
		ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();

		try {
			AppLog.verbose(TAG, "___START SENDING TO REMOTE DEVICE___________");
			AppLog.verbose(TAG, "___CTRL byte: " + ByteUtils.bytesToInt(Connection.getControlByte()));
			arrayStream.write(Connection.getControlByte());// fixed control value
			arrayStream.write(conn.getChannelId());
			arrayStream.write(conn.getConnectionId());
			AppLog.verbose(TAG, "___Connection Id: " + ByteUtils.bytesToInt(conn.getConnectionId()) + "  (Channel = " + ByteUtils.bytesToInt(conn.getChannelId()) + " )"); 
			arrayStream.write(conn.getStatusBytes());
			AppLog.verbose(TAG, "___ConnectionStatus: " + "  " + ByteUtils.bytesToInt(conn.getStatusBytes()));
			arrayStream.write(conn.getHostLengthBytes());
			arrayStream.write(conn.getHostAddressBytes());
			arrayStream.write(conn.getPortBytes());
			AppLog.verbose(TAG, "_Host address = " + " " + ByteUtils.bytesToString(conn.getHostAddressBytes()) + "  Port = " + " " + ByteUtils.bytesToInt(conn.getPortBytes()));
			byte[] data = conn.getDataBuffer(); // get DataContent
			// Null data is sent as a length of 0 with no payload.
			int numberOfBytes = data == null ? 0 : data.length; // length of the data content
			arrayStream.write(ByteUtils.intToBytes(numberOfBytes));
			if (data != null) {
				arrayStream.write(data);
			}
			// When the session is closed, the packet is still built but dropped. The connection is
			// reset in either case.
			if (proxy.isOpen()) {
				writeBytes(arrayStream.toByteArray());
                AppLog.verbose(TAG, "______***DATA CONTENT LENGTH sent " + numberOfBytes);
                AppLog.verbose(TAG, "___DONE SENDING TO REMOTE DEVICE:___________________");
            } else {
                AppLog.debug(TAG,"___DROPPING INVALID PACKET");
            }
            // cleanup for the next round
			arrayStream.reset();
            conn.reset();
        } catch (IOException e) {
            AppLog.warn(TAG, "Exception", e);
            AppLog.debug(TAG, "___SENDING TO REMOTE DEVICE HAS FAILED!");
            proxy.close();
        }
    }

	/**
	 * Write the data back via bluetooth
	 * 
	 * @param data
	 *            - the data to write
	 * @throws IOException
	 *             the io exception
	 */
	private static void writeBytes(byte[] data) throws IOException {
		if (data != null) {
            AppLog.verbose(TAG, "___OUTPUT__: " + ByteUtils.bytesToHex(data)); //$NON-NLS-1$
            // Each packet gets a new buffered wrapper, and the flush pushes the whole frame out at
            // once.
            OutputStream outStream = new BufferedOutputStream(socket.getOutputStream());
            outStream.write(data);
            outStream.flush();
        }
    }

    /**
	 * This method writes the response back to the remote connection
	 */
	@Override
	public void write() {
        sendPacket(proxy);
    }
}
