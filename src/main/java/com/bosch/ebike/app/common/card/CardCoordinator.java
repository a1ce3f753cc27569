/*
 * Subscribes to device, user and trip list events on the event bus and turns each into adding or
 * removing one labelled feed card through CardManager. Device additions and removals only trigger
 * a fresh device list, and the DevicesLoadedEvent that follows decides the welcome card. User
 * events decide the geolocation card, and trip list results start a background read of pending
 * rides for the ongoing activity card. Cards are found again only by their label attribute.
 */
package com.bosch.ebike.app.common.card;

import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.model.event.TripListResult;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.event.DeviceAddedEvent;
import com.bosch.ebike.app.common.system.event.DeviceRemovedEvent;
import com.bosch.ebike.app.common.system.event.DevicesLoadedEvent;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.events.UserLoadedEvent;
import com.bosch.ebike.app.common.user.events.UserUpdatedEvent;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps the app's own feed cards in line with the app state: the welcome card while no device is
 * registered, the geolocation card while the user has not allowed geo data, and the ongoing
 * activity card while a ride is still pending.
 */
public class CardCoordinator {

    /**
     * hasCards and removeCardsByLabel match these texts exactly against each card's label
     * attribute. A card created without the same label is neither found nor removed here.
     */
    private static final String WELCOME_LABEL = "add_device_instruction_card";
    private static final String GEOLOCATION_LABEL = "geolocation_card";
    private static final String ONGOING_ACTIVITY_LABEL = "ongoing_activity";

    private final CardManager cardManager;
    private final DeviceSyncManager deviceSyncManager;
    private final SyncManager syncManager;
    private final ScheduledExecutorService executor;

    public CardCoordinator(CardManager cardManager, DeviceSyncManager deviceSyncManager, SyncManager syncManager,
                           EventBus eventBus, ScheduledExecutorService executor) {
        this.cardManager = cardManager;
        this.deviceSyncManager = deviceSyncManager;
        this.syncManager = syncManager;
        this.executor = executor;
        // Registering in the constructor makes every subscriber below live as soon as the object
        // exists; nothing in this class unregisters it.
        eventBus.register(this);
    }

    /**
     * A device was added or removed: the device list is published again, which updates the
     * welcome card.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceAddedEvent(DeviceAddedEvent event) {
        deviceSyncManager.publishAllDevices();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceRemovedEvent(DeviceRemovedEvent event) {
        deviceSyncManager.publishAllDevices();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDevicesLoadedEvent(DevicesLoadedEvent event) {
        // The welcome card is added only when the list is empty and no such card is stored, so
        // repeated empty lists do not save and post it again. Any non-empty list, even a single
        // device, removes it.
        if (event.getDevices().isEmpty()) {
            if (!cardManager.hasCards(WELCOME_LABEL)) {
                cardManager.addCard(CardFactory.welcomeCard(cardManager.getContext()));
            }
        } else {
            cardManager.removeCardsByLabel(WELCOME_LABEL);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUserLoadedEvent(UserLoadedEvent event) {
        updateGeolocationCard(event.getUser());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUserUpdatedEvent(UserUpdatedEvent event) {
        updateGeolocationCard(event.getCurrent());
    }

    private void updateGeolocationCard(User user) {
        // A missing user leaves the geolocation card as it is.
        if (user == null) {
            return;
        }
        // For example, isGeoDataAllowed false with no card stored adds one; once it turns true,
        // every card with that label is removed.
        if (!user.isGeoDataAllowed()) {
            if (!cardManager.hasCards(GEOLOCATION_LABEL)) {
                cardManager.addCard(CardFactory.geolocationCard(cardManager.getContext()));
            }
        } else {
            cardManager.removeCardsByLabel(GEOLOCATION_LABEL);
        }
    }

    /**
     * The activities were published: the card shows the first pending ride, or goes when no ride
     * is pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTripListResult(TripListResult event) {
        // This subscriber runs on the main thread, so reading the pending rides and changing the
        // card store go to the executor instead of blocking it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<Ride> pendingRides = syncManager.getRides();
                if (pendingRides.isEmpty()) {
                    cardManager.removeCardsByLabel(ONGOING_ACTIVITY_LABEL);
                } else {
                    // Only the first pending ride is shown. When the factory card carries the
                    // ongoing label, addCard replaces the stored card and keeps its id, so each
                    // new result updates the card instead of adding a second one.
                    cardManager.addCard(CardFactory.ongoingActivityCard(pendingRides.get(0), cardManager.getContext()));
                }
            }
        });
    }
}
