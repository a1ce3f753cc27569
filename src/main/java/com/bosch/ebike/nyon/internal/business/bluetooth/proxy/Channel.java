/*
 * Keeps the live connections of one channel in a concurrent map, keyed by the int value of each
 * connection's ID bytes. Both the Bluetooth reader thread and closing sessions touch this map.
 */
package com.bosch.ebike.nyon.internal.business.bluetooth.proxy;

import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.nyon.internal.registry.ByteUtils;

import java.util.concurrent.ConcurrentHashMap;

public class Channel {

    private byte[] channelId;
    private ConcurrentHashMap<Integer, Connection> connections;

    public Channel(byte[] channelId) {
        this.channelId = channelId;
        this.connections = new ConcurrentHashMap<>();
    }

    public byte[] getChannelId() {
        return channelId;
    }

    public Connection getConnection(int id) {
        return connections.get(id);
    }

    public void addConnection(Connection connection) {
        if (connection == null) {
            return;
        }

        // A connection whose ID is already present replaces the earlier entry; null is ignored.
        connections.put(ByteUtils.bytesToInt(connection.getConnectionId()), connection);
    }

    public void removeConnection(int id) {
        AppLog.debug("_____" + Channel.class.getSimpleName(), "Closing connection with id: " + ByteUtils.bytesToInt(connections.get(id).getConnectionId()));
        connections.remove(id);
    }

    public void closeAll() {
        for (Connection connection : connections.values()) {
            // Each closeSocket ends in removeConnection on this map, and ConcurrentHashMap
            // iteration tolerates that removal during the loop.
            connection.getHandler().closeSocket();
        }
    }
}
