/*
 * Relays device communication state changes from an EventBus to an attached ConnectionStateView on
 * the main thread. attach stores the view and registers on the bus. detach unregisters first and
 * then clears the view, so the two must be called in that pairing around the view's lifetime.
 */
package com.bosch.ebike.app.bui330.debugmenu.mcsp.coap;

import com.bosch.ebike.app.common.system.event.DeviceCommunicationStateChangedEvent;
import com.bosch.ebike.app.common.ui.PresenterBase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DebugCoapPresenter implements PresenterBase<ConnectionStateView> {
    private static final String TAG = "a";
    private ConnectionStateView view;
    private final EventBus eventBus;

    public DebugCoapPresenter(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void attach(ConnectionStateView view) {
        this.view = view;
        eventBus.register(this);
    }

    @Override
    public void detach() {
        eventBus.unregister(this);
        view = null;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Sticky, so registering delivers the most recent state event already posted and the view
     * starts with the current state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDeviceCommunicationStateChangedEvent(DeviceCommunicationStateChangedEvent communicationStateChangedEvent) {
        view.showConnectionStatus(communicationStateChangedEvent.getDevice(), communicationStateChangedEvent.getCommunicationState());
    }
}
