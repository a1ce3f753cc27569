/*
 * Bridges a RegisterInteractor to a BuiConnectCallback: execute registers this presenter as a
 * listener on the interactor, then asks it to connect to the request's address, and the interactor
 * reports back through handleEvent and onError. The callback lives in one field that setListener
 * sets and cancel clears, so setListener must be called before results arrive or they are dropped.
 */
package com.bosch.ebike.nyon.api.callbacks;

import com.bosch.ebike.nyon.api.NyonRequest;
import com.bosch.ebike.nyon.internal.business.interactor.events.BuiEvent;
import com.bosch.ebike.nyon.internal.business.interactor.events.BuiEventListener;
import com.bosch.ebike.nyon.internal.business.interactor.register.BuiConnectException;
import com.bosch.ebike.nyon.internal.business.interactor.register.RegisterInteractor;

/**
 * Listens to connect events.
 */
public class BuiConnectPresenter implements NyonRequest<ConnectRequest, BuiConnectCallback>,
        BuiEventListener<BuiConnectException, BuiEvent> {
    private final RegisterInteractor interactor;
    private BuiConnectCallback callback;

    public BuiConnectPresenter(RegisterInteractor interactor) {
        this.interactor = interactor;
    }

    @Override
    public void execute(ConnectRequest request) {
        // The listener is added before connect so that events produced by the connect call can
        // reach this presenter.
        interactor.addListener(this);
        interactor.connect(new RegisterInteractor.Request(request.getAddress()));
    }

    @Override
    public void setListener(BuiConnectCallback listener) {
        this.callback = listener;
    }

    @Override
    public void cancel() {
        // Only the callback is dropped; the presenter stays registered with the interactor, so
        // later events still arrive here but are not forwarded.
        this.callback = null;
    }

    @Override
    public void handleEvent(BuiEvent event) {
        // Only CONNECT_BUI is forwarded; every other event falls through the switch and is
        // ignored.
        switch (event) {
            case CONNECT_BUI:
                if (callback != null) {
                    callback.onConnectBui();
                }
                break;
        }
    }

    @Override
    public void onError(BuiConnectException e) {
        if (callback != null) {
            callback.onError(e);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
