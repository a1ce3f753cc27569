/*
 * Parses and keeps the state of one proxied connection inside a channel as its frames arrive from
 * Bluetooth. read() expects the stream to sit just after the control byte, channel ID and
 * connection ID that ProxyThread reads. It then takes the rest in fixed order: a 4-byte status, a
 * 4-byte host length, that many host address bytes, a 4-byte port, a 4-byte data length and the
 * data. Each frame overwrites the header fields, while payload bytes pile up in dataBuffer and
 * their count in data until reset(), so one HTTP message can span several frames.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.business.http.HttpParser;
import com.bosch.ebike.nyon.internal.registry.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Connection {

    public static final String TAG = Connection.class.getSimpleName();
    public static final Object LOCK = new Object();
    /**
     * The one byte every frame from the remote device must start with; ProxyThread closes the link
     * on any other value.
     */
    private static final byte[] CONTROL_BYTE = new byte[]{91};
    private byte[] connectionId;
    private Channel channel;
    /**
     * Running total of payload bytes across frames since the last reset, kept as
     * ByteUtils.intToBytes bytes, not the payload itself.
     */
    private byte[] data;
    /**
     * Payload of all frames since the last reset, joined in arrival order; reset() sets it to null
     * and readData treats null as empty.
     */
    private byte[] dataBuffer = new byte[0];
    private ProxySession handler;
    /**
     * Content length parsed from dataBuffer; -1 means not yet known.
     */
    private int expectedLength = -1;
    private byte[] hostLengthBytes;
    private byte[] hostAddressBytes;
    private byte[] portBytes;
    private byte[] statusBytes;

    public Connection(byte[] connectionIdRead, Channel channel) {

        this.connectionId = connectionIdRead;
        this.channel = channel;
    }

    public static byte[] getControlByte() {
        return CONTROL_BYTE;
    }

    /**
     * Read the status of the connections and some connection parameters.
     *
     * @param inputStream The input stream to read from
     */
    public void read(InputStream inputStream) throws InputStreamEndException, IOException {

        // Fields must be read in wire order, each call leaving the stream at the next field. A
        // stream that ends early throws InputStreamEndException, and the fields already read keep
        // their new values.
        readStatus(inputStream);

        int length = readHostLength(inputStream);

        readHostAddress(inputStream, length);

        readHostPort(inputStream);

        readData(inputStream, readDataLength(inputStream));
    }

    /**
     * Read the status of the connection from the give input stream.
     *
     * @param inputStream The input stream to read from
     * @throws InputStreamEndException If the end of the stream has been reached
     * @throws IOException If something is wrong while reading from the stream
     */
    private void readStatus(InputStream inputStream) throws InputStreamEndException, IOException {
        byte[] statusBytes = new byte[4];

        // readFully loops until all 4 bytes arrive, because a single read() may return fewer.
        if (!ProxyThread.readFully(inputStream, statusBytes)) {
            throw new InputStreamEndException("Input stream end reached while reading connection status");
        }

        int connectionStatus = ByteUtils.bytesToInt(statusBytes);
        AppLog.verbose(TAG, "Connection Status :    " + connectionStatus);
        AppLog.verbose(TAG, "INPUT_HEX__(connection status): " + ByteUtils.bytesToHex(statusBytes));

        this.statusBytes = statusBytes;
    }

    /**
     * @param inputStream The input stream to read from
     * @return The host length in bytes
     * @throws IOException If reading from the stream fails or the host length is invalid
     */
    private int readHostLength(InputStream inputStream) throws InputStreamEndException, IOException {
        byte[] hostLengthBytes = new byte[4];

        if (!ProxyThread.readFully(inputStream, hostLengthBytes)) {
            throw new InputStreamEndException("Input stream end reached while reading host length");
        }

        int hostLengthOrPort = ByteUtils.bytesToInt(hostLengthBytes);

        // Lengths outside 0 to 524288 (1024 * 512) mark a corrupt frame; this is an IOException,
        // not an InputStreamEndException, since the stream itself has not ended.
        if (hostLengthOrPort < 0 || hostLengthOrPort > 1024 * 512) {
            AppLog.debug(TAG, "Invalid host length:   " + hostLengthOrPort);
            AppLog.verbose(TAG, "INPUT_HEX__(invalid host length): " + ByteUtils.bytesToHex(hostLengthBytes));
            throw new IOException("Invalid host length: " + hostLengthOrPort);
        }

        AppLog.verbose(TAG, "INPUT_HEX__(host length): " + ByteUtils.bytesToHex(hostLengthBytes));
        this.hostLengthBytes = hostLengthBytes;

        return hostLengthOrPort;
    }

    /**
     * Read the host address of the connection from the given input stream.
     *
     * @param inputStream The input stream to read from
     * @param hostLength  The length to read
     * @throws IOException If reading from the stream fails
     */
    private void readHostAddress(InputStream inputStream, int hostLength) throws InputStreamEndException, IOException {
        // A host length of 0 gives an empty array, which readFully accepts without reading.
        byte[] hostAddressBytes = new byte[hostLength];

        if (!ProxyThread.readFully(inputStream, hostAddressBytes)) {
            throw new InputStreamEndException("Input stream end reached while reading host address");
        }

        AppLog.verbose(TAG, "Host Address :    " + ByteUtils.bytesToString(hostAddressBytes));
        AppLog.verbose(TAG, "INPUT_HEX__(host address): " + ByteUtils.bytesToHex(hostAddressBytes));

        this.hostAddressBytes = hostAddressBytes;
    }

    /**
     * Read the host port of the connection from the given input stream.
     *
     * @param inputStream The input stream to read from
     * @throws InputStreamEndException If the end of the stream has been reached
     * @throws IOException If something is wrong while reading from the stream
     */
    private void readHostPort(InputStream inputStream) throws InputStreamEndException, IOException {
        byte[] hostPort = new byte[4];

        if (!ProxyThread.readFully(inputStream, hostPort)) {
            throw new InputStreamEndException("Input stream end reached while reading host port");
        }

        int portNumber = ByteUtils.bytesToInt(hostPort);

        AppLog.verbose(TAG, "Host Port :    " + portNumber);
        AppLog.verbose(TAG, "INPUT_HEX__(port): " + ByteUtils.bytesToHex(hostPort));

        this.portBytes = hostPort;
    }

    private int readDataLength(InputStream inputStream) throws InputStreamEndException, IOException {
        byte[] packageLengthBytes = new byte[4];

        if (!ProxyThread.readFully(inputStream, packageLengthBytes)) {
            throw new InputStreamEndException("Input stream end reached while reading data length");
        }

        int dataLength = ByteUtils.bytesToInt(packageLengthBytes);

        // Same 0 to 524288 bound as the host length.
        if (dataLength < 0 || dataLength > 1024 * 512) {
            AppLog.debug(TAG, "Invalid data length:   " + dataLength);
            throw new IOException("Invalid data length: " + dataLength);
        }

        AppLog.verbose(TAG, "Data Length :   " + dataLength);
        AppLog.verbose(TAG, "INPUT_HEX__(data length): " + ByteUtils.bytesToHex(packageLengthBytes));

        // Adds this frame's length to the running total before the payload is read; reset() puts
        // the total back to zero bytes.
        this.data = ByteUtils.intToBytes(computeDataLength(dataLength));

        return dataLength;
    }

    private int computeDataLength(int dataLength) {
        // Adds dataLength to the decoded previous total; when data is null the start comes from a
        // single zero byte. For example, if the totals round-trip through ByteUtils, frames of 300
        // and 200 bytes after reset() leave data encoding 500.
        return (this.data == null ? ByteUtils.bytesToInt(new byte[]{0}) : ByteUtils.bytesToInt(data)) + dataLength;
    }

    private void readData(InputStream inputStream, int dataLength) throws IOException {

        byte[] connectionContent = new byte[dataLength];

        // A single read may return fewer bytes than asked; the loop below fetches the rest.
        int contentRead = inputStream.read(connectionContent);

        AppLog.verbose(TAG, "Data length:   " + dataLength + "  and   How much it reads:  " + contentRead);
        AppLog.verbose(TAG, "INPUT_HEX__(data content): " + ByteUtils.bytesToHex(connectionContent));

        int length = dataLength - contentRead;
        int read;
        // Each pass reads only the missing count into a fresh array and copies it in at offset
        // contentRead. For example, with 1000 asked and reads of 600 then 400, the second chunk
        // lands at 600. A read of 0 or -1 stops the loop.
        while (length > 0) {
            byte[] connectionTempContent = new byte[length];
            read = inputStream.read(connectionTempContent);
            if (read > 0) {
                AppLog.verbose(TAG, "Data length:   " + length + "___, ___How much it reads: ___ " + read);
                AppLog.verbose(TAG, "INPUT_HEX__(partial Data Content): " + ByteUtils.bytesToHex(connectionTempContent));
                System.arraycopy(connectionTempContent, 0, connectionContent, contentRead, read);
                contentRead += read;
                length -= read;
            } else {
                break;
            }
        }

        AppLog.verbose(TAG, "Data length read total:   " + contentRead);
        if (contentRead != dataLength) {
            AppLog.warn(TAG, "ERROR AT READ DATA CONTENT !!");
        }

        // Grows the buffer by exactly dataLength and copies the new payload behind the old bytes;
        // with 300 bytes buffered and 200 new, the buffer becomes 500 bytes and the new bytes sit
        // at 300..499.
        final int oldLength = this.dataBuffer == null ? 0 : this.dataBuffer.length;
        final byte[] bufferToWriteTo = dataBuffer == null ? new byte[0] : dataBuffer;
        dataBuffer = Arrays.copyOf(bufferToWriteTo, oldLength + dataLength);

        System.arraycopy(connectionContent, 0, dataBuffer, oldLength, dataLength);

        // Runs over the whole accumulated buffer on each frame while the value is -1; once it
        // holds anything else, later frames skip parsing until reset().
        if (expectedLength == -1) {
            // Parse for content length
            expectedLength = HttpParser.parseContentLength(dataBuffer);
        }
    }

    public byte[] getConnectionId() {
        return connectionId;
    }

    public byte[] getChannelId() {
        // Delegates to the owning channel, so a Connection returns its channel's ID array.
        return channel.getChannelId();
    }

    public Channel getChannel() {
        return channel;
    }
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getDataBuffer() {
        return dataBuffer;
    }

    public void setDataBuffer(byte[] buffer) {
        this.dataBuffer = buffer;
    }

    public ProxySession getHandler() {
        return handler;
    }

    public void setHandler(ProxySession handler) {
        this.handler = handler;
    }

    public byte[] getHostLengthBytes() {
        return hostLengthBytes;
    }

    public void setHostLengthBytes(byte[] hostLengthBytes) {
        this.hostLengthBytes = hostLengthBytes;
    }

    public byte[] getHostAddressBytes() {
        return hostAddressBytes;
    }

    public void setHostAddressBytes(byte[] hostAddressBytes) {
        this.hostAddressBytes = hostAddressBytes;
    }

    public byte[] getPortBytes() {
        return portBytes;
    }

    public void setPortBytes(byte[] portBytes) {
        this.portBytes = portBytes;
    }

    public byte[] getStatusBytes() {
        return statusBytes;
    }

    public void setStatusBytes(byte[] statusBytes) {
        this.statusBytes = statusBytes;
    }

    public int getExpectedLength() {
        return expectedLength;
    }

    public void close() {
        // Removes this connection from its channel map by the int form of its ID; it closes no
        // socket itself.
        this.channel.removeConnection(ByteUtils.bytesToInt(connectionId));
    }

    public void reset() {
        // Clears the per-message state so the next frame starts a new payload: the total goes back
        // to zero bytes, the buffer to null and the content length to unknown. Host, port and
        // status fields are kept.
        this.data = ByteUtils.intToBytes(0);
        this.dataBuffer = null;
        this.expectedLength = -1;
    }

    public boolean isBufferEmpty() {
        // True before any payload and after reset(), and also when only zero-length frames have
        // arrived.
        return dataBuffer == null || dataBuffer.length == 0;
    }

    public boolean isLocalHost() {
        // Compares the host bytes as text with the IPv4 loopback literal only, so other spellings
        // such as "localhost" give false.
        return hostAddressBytes != null && "127.0.0.1".equalsIgnoreCase(ByteUtils.bytesToString(hostAddressBytes));
    }

    /**
     * Signals that the stream ended in the middle of a frame; it is a checked Exception, not an
     * IOException, so callers must handle it separately.
     */
    public static class InputStreamEndException extends Exception {
        public InputStreamEndException(String cause) {
            super(cause);
        }
    }
}
