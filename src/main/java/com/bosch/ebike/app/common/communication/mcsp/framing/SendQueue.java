/*
 * Tracks one channel's outgoing work: data is the message being framed, offset the next byte to
 * send, and pending the messages waiting behind it. McspLayer takes pending messages in order once
 * remaining() reaches 0.
 */
package com.bosch.ebike.app.common.communication.mcsp.framing;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class SendQueue {
    public byte[] data = new byte[0];
    public int offset = 0;
    public long startTime;
    Queue<byte[]> pending = new LinkedList<>();

    public SendQueue() {
    }


    /**
     * Copies the message and restarts offset at 0, so later changes to the caller's array do not
     * affect what is sent.
     */
    public void setData(byte[] data) {
        this.data = Arrays.copyOf(data, data.length);
        offset = 0;
        startTime = System.currentTimeMillis();
    }

    public void clear() {
        this.setData(new byte[0]);
    }

    public int remaining() {
        return data.length - offset;
    }
}
