/*
 * Builds the reply to an incoming request; returning null makes CoapManager send nothing.
 */
package com.bosch.ebike.app.common.communication.coap;

import com.bosch.ebike.app.common.communication.mcsp.ChannelId;

import org.eclipse.californium.core.coap.Request;

public interface PacketFactory {

    CoapResponse createPacket(ChannelId channelId, Request m);
}
