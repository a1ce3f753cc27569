/*
 * Sends a byte payload on one of the MCSP channels.
 */
package com.bosch.ebike.app.common.communication.mcsp;

public interface McspSender {
    void send(ChannelId channelId, byte[] data);
}
