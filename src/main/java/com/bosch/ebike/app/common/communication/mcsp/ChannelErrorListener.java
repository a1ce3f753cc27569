package com.bosch.ebike.app.common.communication.mcsp;

/**
 * The channel id tells which logical channel failed; segmentation errors report CHANNEL_0.
 */
public interface ChannelErrorListener {

    /**
     * Informs the app that the sending has failed.
     *
     * @param type The type of the error
     */
    void onSendFailed(int type, String message, ChannelId channelId);

    /**
     * Informs the app that receiving has failed.
     *
     * @param type The type of the error
     */
    void onReceiveFailed(int type, String message, ChannelId channelId);
}
