/*
 * Holds the bytes of a channel's message received so far; McspLayer appends segments to data
 * directly and clears it after delivery.
 */
package com.bosch.ebike.app.common.communication.mcsp.framing;

import java.util.Arrays;

public class ReceiveBuffer {
    public byte[] data = new byte[0];

    public ReceiveBuffer() {
    }

    public void setData(byte[] data) {
        this.data = Arrays.copyOfRange(data, 0, data.length);
    }


    public void clear() {
        this.setData(new byte[0]);
    }
}
