/*
 * Receives each incoming payload along with its MCSP channel.
 */
package com.bosch.ebike.app.common.communication.mcsp;

public interface McspReceiver {

    void onReceive(ChannelId channelId, byte[] data);
}
