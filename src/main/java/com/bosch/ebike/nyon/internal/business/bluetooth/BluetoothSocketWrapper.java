/*
 * Wraps a BluetoothSocket so its input is read through a PushbackInputStream, letting a reader
 * push back bytes it has read ahead; output, close and the remote device pass straight through to
 * the socket.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.bosch.ebike.app.common.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Wraps a bluetooth socket and provides its input as a pushback stream.
 */
public class BluetoothSocketWrapper {
    private static final String logTag = "d";
    private BluetoothSocket socket;
    private PushbackInputStream inputStream;

    public BluetoothSocketWrapper(BluetoothSocket socket) {
        this.socket = socket;

        try {
            // If the socket's stream cannot be obtained, the error is only logged and inputStream
            // stays null, so getInputStream then returns null.
            this.inputStream = new PushbackInputStream(this.socket.getInputStream());
        } catch (IOException e) {
            AppLog.error(logTag, "Failed to get input stream from bluetooth socket", e);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        socket.close();
    }

    public BluetoothDevice getRemoteDevice() {
        return socket.getRemoteDevice();
    }

    public BluetoothSocket getSocket() {
        return socket;
    }
}
