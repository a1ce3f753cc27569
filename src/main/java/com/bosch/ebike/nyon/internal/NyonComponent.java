/*
 * Process-wide holder that wires the registration pieces together and stores the current
 * NyonContext. getInstance lazily creates the single instance on first use. The context is null
 * until setNyonContext is called, and BluetoothNotifier and NetworkMonitor read it through
 * getNyonContext, so it must be set before they are used.
 */
package com.bosch.ebike.nyon.internal;

import com.bosch.ebike.nyon.internal.business.ConnectionManager;
import com.bosch.ebike.nyon.internal.business.RegistrationManager;
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothConnector;
import com.bosch.ebike.nyon.internal.business.bluetooth.BluetoothController;
import com.bosch.ebike.nyon.internal.business.interactor.events.RegisterHandler;
import com.bosch.ebike.nyon.internal.business.interactor.register.RegisterCallbacks;
import com.bosch.ebike.nyon.internal.business.interactor.register.RegisterInteractor;
import com.bosch.ebike.nyon.internal.business.interactor.register.RegisterParams;
import com.bosch.ebike.nyon.internal.business.interactor.register.RegistrationRepository;

import java.util.concurrent.Executors;

public class NyonComponent {
    private static NyonComponent instance;
    private NyonContext context;

    private NyonComponent() {
    }

    public static NyonComponent getInstance() {
        if (instance == null) {
            instance = new NyonComponent();
        }
        return instance;
    }

    /**
     * Each call builds a new interactor. It shares the singleton connection manager, Bluetooth
     * controller and connector and registration manager, but gets a fresh repository, callbacks
     * object and handler.
     */
    public RegisterInteractor createRegisterInteractor() {
        RegisterParams params = new RegisterParams(
                ConnectionManager.getInstance(),
                BluetoothController.getInstance(),
                BluetoothConnector.getInstance(),
                new RegistrationRepository(),
                RegistrationManager.getInstance(),
                new RegisterCallbacks()
        );
        // A new cached thread pool is created for every interactor, so separate interactors never
        // share worker threads.
        return new RegisterInteractor(Executors.newCachedThreadPool(), new RegisterHandler(), params);
    }

    public NyonContext getNyonContext() {
        return context;
    }

    public void setNyonContext(NyonContext context) {
        this.context = context;
    }
}
