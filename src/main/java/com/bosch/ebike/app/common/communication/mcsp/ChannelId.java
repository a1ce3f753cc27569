/*
 * Value type for an MCSP channel number from 0 to 7, with one shared constant per allowed value;
 * equality and hash code go by the number, so new ChannelId(2) equals CHANNEL_2 and finds the same
 * map entry.
 */
package com.bosch.ebike.app.common.communication.mcsp;

public class ChannelId {

    public static final ChannelId CHANNEL_0 = new ChannelId(0);
    public static final ChannelId CHANNEL_1 = new ChannelId(1);
    public static final ChannelId CHANNEL_2 = new ChannelId(2);
    public static final ChannelId CHANNEL_3 = new ChannelId(3);
    public static final ChannelId CHANNEL_4 = new ChannelId(4);
    public static final ChannelId CHANNEL_5 = new ChannelId(5);
    public static final ChannelId CHANNEL_6 = new ChannelId(6);
    public static final ChannelId CHANNEL_7 = new ChannelId(7);

    private final int value;

    public ChannelId(int i) {
        // Anything outside 0 to 7 throws IllegalArgumentException, so every instance holds a valid
        // channel; getIndex returns the same number.
        if (i < 0 || i > 7) {
            throw new IllegalArgumentException("Invalid channel id: " + i);
        }
        this.value = i;
    }

    public int getValue() {
        return value;
    }

    public int getIndex() {
        return getValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ChannelId) {
            ChannelId channel = (ChannelId) obj;
            return value == channel.value;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return value;
    }
}
