package com.bosch.ebike.nyon.api;

import com.bosch.ebike.nyon.api.callbacks.BuiConnectCallback;
import com.bosch.ebike.nyon.api.callbacks.ConnectRequest;
import com.bosch.ebike.nyon.api.callbacks.NyonConnectionListener;
import com.bosch.ebike.nyon.api.contracts.FrameworkContracts;
import com.bosch.ebike.nyon.internal.business.bluetooth.ConnectionListener;
import com.google.gson.JsonObject;

/**
 * Main API to control dependency injection on contracts and access to existing {@link NyonRequest}
 * instances.
 */
public interface NyonApi {

    /**
     * Can be set only once; a second call throws IllegalStateException.
     */
    void setContracts(FrameworkContracts provider);

    FrameworkContracts getContracts();

    /**
     * Registers a connection listener
     *
     * @param listener listener to attach
     */
    void addListener(final NyonConnectionListener listener);

    /**
     * Sends an UPDATE request
     *
     * @param message the message body
     * @param result  A callback listener
     */
    void sendUpdate(JsonObject message, ConnectionListener result);

    /**
     * Sends a MESSAGE request
     *
     * @param message the message body
     * @param result  A callback listener
     */
    void sendMessage(JsonObject message, ConnectionListener result);

    /**
     * Sends a QUERY request
     *
     * @param message the message body
     * @param result  A callback listener
     */
    void sendQuery(JsonObject message, ConnectionListener result);

    /**
     * Builder to be used to create all kinds of requests
     *
     * @return the object to create requests based on provided input
     */
    NyonRequest<ConnectRequest, BuiConnectCallback> createRequest();

    /**
     * Use this to connect to the device with the given identifier.
     *
     * @param identifier the identifier to connect to
     */
    void connect(String identifier);

    /**
     * Checks connection for given identifier.
     *
     * @param identifier that is to be checked
     * @return true, when identifier is connected
     */
    boolean isRegistered(String identifier);

    /**
     * Despite its name, the implementation starts the connection manager.
     */
    void shutdown();

    /**
     * Stops the bluetooth service.
     */
    void stop();

}
