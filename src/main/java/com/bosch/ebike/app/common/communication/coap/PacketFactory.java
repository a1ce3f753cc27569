package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.communication.mcsp.ChannelId;

import org.a.a.a.a.l;

/**
 * Builds the reply to an incoming request, or returns null so that no reply is sent.
 */
public interface PacketFactory {

    CoapResponse createPacket(ChannelId channelId, l m);
}
