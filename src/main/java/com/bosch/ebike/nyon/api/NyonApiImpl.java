/*
 * Implements the public Nyon facade and the NyonContext that the internal component reads from.
 * All configuration lives in one NyonConfig that is never modified. Setting contracts or changing
 * listeners builds a new config from the old one and swaps the field. Send calls serialize the
 * JSON body, wrap it as an UPDATE, MESSAGE or QUERY request and pass it to the Bluetooth connector
 * for the address of the currently connected device. connect validates the identifier before
 * starting the Bluetooth service, and the NyonContext getters read from the contracts, so
 * setContracts must run before them.
 */
package com.bosch.ebike.nyon.api;

import android.content.Context;

import com.bosch.ebike.nyon.api.callbacks.BuiConnectCallback;
import com.bosch.ebike.nyon.api.callbacks.BuiConnectPresenter;
import com.bosch.ebike.nyon.api.callbacks.ConnectRequest;
import com.bosch.ebike.nyon.api.callbacks.NyonConnectionListener;
import com.bosch.ebike.nyon.api.contracts.FrameworkContracts;
import com.bosch.ebike.nyon.api.contracts.NyonIdentity;
import com.bosch.ebike.nyon.api.contracts.ResourceProvider;
import com.bosch.ebike.nyon.api.contracts.SessionController;
import com.bosch.ebike.nyon.api.contracts.UserDataSource;
import com.bosch.ebike.nyon.api.validation.FourDigitValidator;
import com.bosch.ebike.nyon.api.validation.IdentifierValidator;
import com.bosch.ebike.nyon.api.validation.InvalidIdentifierException;
import com.bosch.ebike.nyon.api.validation.ValidationResult;
import com.bosch.ebike.nyon.internal.NyonComponent;
import com.bosch.ebike.nyon.internal.NyonContext;
import com.bosch.ebike.nyon.internal.business.ConnectionManager;
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothConnector;
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothController;
import com.bosch.ebike.nyon.internal.business.bluetooth.ConnectionListener;
import com.bosch.ebike.nyon.internal.business.bluetooth.messages.BluetoothMessageBuilder;
import com.bosch.ebike.nyon.internal.business.bluetooth.messages.HttpRequest;
import com.bosch.ebike.nyon.internal.registry.ConnectedNyons;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation for the main facade.
 */
final class NyonApiImpl implements NyonApi, NyonContext {

    public static final String TAG = "e";

    private final IdentifierValidator validator;
    /**
     * Also the first listener in the config, so isRegistered reads from the same registry that
     * receives connection events.
     */
    private final ConnectedNyons connectionStore;
    private NyonConfig config;

    NyonApiImpl(final Context context) {
        this.validator = new FourDigitValidator();
        this.connectionStore = new ConnectedNyons();

        // A fresh mutable list. Later changes replace it with copies rather than adding to it.
        final List<NyonConnectionListener> listeners = new ArrayList<>();
        listeners.add(connectionStore);

        this.config = new NyonConfig.NyonConfigBuilder()
                .setContext(context)
                .setListeners(listeners)
                .build();
    }

    @Override
    public void setContracts(final FrameworkContracts contracts) {
        // Contracts can be set once: after a non-null value, a second call throws. A null argument
        // leaves the slot empty, so a later call still succeeds.
        if (config.getContracts() != null) {
            throw new IllegalStateException("Contracts cannot be changed once set");
        } else {
            config = new NyonConfig.NyonConfigBuilder(config)
                    .setContracts(contracts)
                    .build();
        }
    }

    @Override
    public FrameworkContracts getContracts() {
        return config.getContracts();
    }

    @Override
    public void addListener(final NyonConnectionListener listener) {
        // Copies first, so the list held by the current config, and any list already returned from
        // getConnectedNyons, is not changed in place.
        final List<NyonConnectionListener> listeners = new ArrayList<>(config.getListeners());
        listeners.add(listener);

        config = new NyonConfig.NyonConfigBuilder(config)
                .setListeners(listeners)
                .build();
    }

    @Override
    public void removeListener(final NyonConnectionListener listener) {
        final List<NyonConnectionListener> listeners = new ArrayList<>();

        // Keeps every entry not equal to the listener, so all duplicates are removed. An absent
        // listener leaves the contents the same but still installs a new config.
        for (final NyonConnectionListener connectionListener : config.getListeners()) {
            if (!listener.equals(connectionListener)) {
                listeners.add(connectionListener);
            }
        }

        config = new NyonConfig.NyonConfigBuilder(config)
                .setListeners(listeners)
                .build();
    }

    @Override
    public void sendUpdate(final JsonObject message, final ConnectionListener listener) {
        // target is taken from connected device
        final String target = BluetoothController.getInstance().getDeviceAddress();
        final String body = message.toString();

        // message.toString() serializes the whole JsonObject as the request body. The three send
        // methods differ only in which builder method wraps it.
        final HttpRequest request = new BluetoothMessageBuilder()
                .update(body);

        BluetoothConnector.getInstance().connectWithListener(target, request, listener);
    }

    @Override
    public NyonRequest<ConnectRequest, BuiConnectCallback> createRequest() {
        // Returns a new presenter on each call, so each request has its own listener.
        return new BuiConnectPresenter(NyonComponent.getInstance().createRegisterInteractor());
    }

    @Override
    public void connect(final String identifier) {
        // An invalid identifier throws with the validator's message and starts nothing.
        final ValidationResult validated = validator.validate(identifier);
        if (validated.isValid()) {
            BluetoothController.getInstance().startBluetoothService(identifier);
        } else {
            throw new InvalidIdentifierException(validated.getMessage());
        }
    }

    @Override
    public boolean isRegistered(final String identifier) {
        return connectionStore.isConnected(identifier);
    }

    @Override
    public void shutdown() {
        ConnectionManager.getInstance().start();
    }

    @Override
    public void sendMessage(final JsonObject message, final ConnectionListener listener) {
        // target is taken from connected device
        final String target = BluetoothController.getInstance().getDeviceAddress();
        final String body = message.toString();

        final HttpRequest request = new BluetoothMessageBuilder()
                .message(body);

        BluetoothConnector.getInstance().connectWithListener(target, request, listener);
    }

    @Override
    public void sendQuery(final JsonObject message, final ConnectionListener listener) {
        // target is taken from connected device
        final String target = BluetoothController.getInstance().getDeviceAddress();
        final String body = message.toString();

        final HttpRequest request = new BluetoothMessageBuilder()
                .query(body);

        BluetoothConnector.getInstance().connectWithListener(target, request, listener);
    }

    @Override
    public void stop() {
        BluetoothController.getInstance().stopBluetoothService();
    }

    @Override
    public Context getAppContext() {
        return config.getContext();
    }

    @Override
    public UserDataSource getUserDataSource() {
        // Before setContracts, getContracts() is null, so this getter and the three below throw
        // NullPointerException.
        return getContracts().getUserProvider();
    }

    @Override
    public SessionController getSessionController() {
        return getContracts().getSessionController();
    }

    @Override
    public ResourceProvider getResourceProvider() {
        return getContracts().getResourceProvider();
    }

    @Override
    public NyonIdentity getNyonIdentity() {
        return getContracts().getNyonProvider();
    }

    @Override
    public List<NyonConnectionListener> getConnectedNyons() {
        // Returns the config's listener list, with connectionStore first unless it was removed. A
        // different list object is returned after every listener change.
        return config.getListeners();
    }
}
