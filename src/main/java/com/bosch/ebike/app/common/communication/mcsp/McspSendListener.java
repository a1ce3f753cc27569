/*
 * Reports progress and completion of an outgoing transfer, in bytes, per channel.
 */
package com.bosch.ebike.app.common.communication.mcsp;

public interface McspSendListener {

    void onSendProgress(ChannelId channelId, int totalLength, int sentLength);

    void onSendComplete(ChannelId channelId, int totalLength);
}
