/*
 * Encodes and decodes the two-byte segment header. In the first byte, bit 7 is the more flag, bits
 * 6 to 4 the channel and bit 3 the ack request, while its low three bits plus the second byte form
 * an 11-bit length. One constructor parses received bytes, and the other builds a header for
 * toBytes.
 */
package com.bosch.ebike.app.common.communication.mcsp.framing;

import com.bosch.ebike.app.common.communication.mcsp.ChannelId;
import com.bosch.ebike.app.common.communication.mcsp.exception.ParseErrorException;

public class PacketHeader {

    private ChannelId channel;

    private boolean more;

    private boolean ackRequested;

    private int length;

    /**
     * Reads only the first two bytes, but the array passed in is the unread rest of the frame,
     * whose size is checked. Example: 0x9A, 0x10 gives more and ack set, channel 1 and length 2 *
     * 256 + 16 = 528.
     */
    public PacketHeader(final byte[] data) throws ParseErrorException {
        if (data == null) {
            throw new ParseErrorException("Data cannot be null");
        }

        if (data.length < 2) {
            throw new ParseErrorException("Header too small");
        }

        if (data.length > 2047) {
            throw new ParseErrorException("Header payload size exceeds limit");
        }

        int b0 = data[0] & 0xFF;
        int b1 = data[1] & 0xFF;

        more = (b0 & 0x80) != 0;
        ackRequested = (b0 & 0x08) != 0;
        channel = new ChannelId((b0 & 0x7F) >> 4);
        length = ((b0 & 0x07) << 8) + b1;
    }

    public PacketHeader(final ChannelId channel,
                        final int length,
                        final boolean more,
                        final boolean needAck) {
        this.channel = channel;
        this.length = length;
        this.more = more;
        this.ackRequested = needAck;
    }

    /**
     * Equality of headers
     *
     * @param o the other object to check equality with
     * @return equal or not
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof PacketHeader) {
            PacketHeader other = (PacketHeader) o;
            return other.length == length
                    && other.more == more
                    && other.channel.equals(channel)
                    && other.ackRequested == ackRequested;
        }
        return false;
    }

    /**
     * @return byte array representation
     */
    public byte[] toBytes() {
        int b0 = 0;
        if (more) {
            b0 |= 0x80;
        }
        if (ackRequested) {
            b0 |= 0x08;
        }
        // No masking is applied, so the channel value must be 0 to 7 and the length 0 to 2047, or
        // the fields overlap.
        b0 |= (channel.getValue() << 4) | (length >> 8);
        int b1 = length & 0xFF;
        return new byte[]{(byte) b0, (byte) b1};
    }

    public boolean isMore() {
        return more;
    }

    public boolean isAckRequested() {
        return ackRequested;
    }

    public ChannelId getChannel() {
        return channel;
    }

    public int getLength() {
        return length;
    }

    public static int headerSize() {
        return 2;
    }
}
