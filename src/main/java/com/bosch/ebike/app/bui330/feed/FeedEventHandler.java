/*
 * Keeps two feed cards in step with app events. A firmware-update card is shown while the
 * repository holds any device. A device-connect card is added when a device with the fixed name is
 * added, and removed once the handler has no items left. The object registers itself on the event
 * bus at construction. Each card is added only when no card with its label exists yet, so repeated
 * events do not create duplicates.
 */
package com.bosch.ebike.app.bui330.feed;

import com.bosch.ebike.app.bui330.Bui330Handler;
import com.bosch.ebike.app.bui330.persistence.Bui330Repository;
import com.bosch.ebike.app.bui330.firmware.event.FirmwareUpdateMetadataHolder;
import com.bosch.ebike.app.common.card.CardManager;
import com.bosch.ebike.app.common.location.LocationPlaceholder;
import com.bosch.ebike.app.common.location.LocationProgress;
import com.bosch.ebike.app.common.location.LocationStatus;
import com.bosch.ebike.app.common.system.event.DeviceAddedEvent;
import com.bosch.ebike.app.common.system.event.DeviceConnectionEvent;
import com.bosch.ebike.app.common.system.event.SelectedDeviceChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedEventHandler {

    private static final String TAG = "a";

    private final Bui330Repository deviceRepository;
    private final Bui330Handler deviceManager;
    private final CardManager feedStore;

    public FeedEventHandler(CardManager feedStore, Bui330Handler deviceManager, EventBus eventBus,
            Bui330Repository deviceRepository) {
        this.feedStore = feedStore;
        this.deviceManager = deviceManager;
        this.deviceRepository = deviceRepository;

        // The bus calls the public subscriber methods below from this point on.
        eventBus.register(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFirmwareDownloadLoadedEvent(FirmwareUpdateMetadataHolder event) {
        // A firmware-download event shows the card without checking the repository.
        setFotaFeedVisible(true);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFotaProgressUpdateEvent(LocationProgress event) {
        // Only the start and end of progress, 0 and 100 percent, trigger a repository check;
        // values in between change nothing.
        if (event.getPercent() == 0 || event.getPercent() == 100) {
            refreshFotaFeed();
        }
    }

    /**
     * Runs on the main thread, while the other subscribers here run on a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectedDeviceChangedEvent(SelectedDeviceChangedEvent event) {
        refreshFotaFeed();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onAppStartedEvent(LocationStatus event) {
        refreshFotaFeed();
    }

    private void refreshFotaFeed() {
        boolean isDeviceAttached = !deviceRepository.findAll().isEmpty();
        setFotaFeedVisible(isDeviceAttached);
    }

    /**
     * true adds the card only if none with the label exists, and false removes every card with
     * that label.
     */
    private void setFotaFeedVisible(boolean isDeviceAttached) {
        if (isDeviceAttached) {
            if (!feedStore.hasCards("fota_available")) {
                feedStore.addCard(FeedItemFactory.buildFotaAvailableFeed(feedStore.getContext()));
            }
        } else {
            feedStore.removeCardsByLabel("fota_available");
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceAddedEvent(DeviceAddedEvent event) {
        if ("BUI_3XX".equals(event.getDevice().getDeviceName())) {
            if (!feedStore.hasCards("connect_kiox")) {
                feedStore.addCard(FeedItemFactory.buildConnectKioxFeed(feedStore.getContext()));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceDeletedEvent(DeviceConnectionEvent event) {
        if ("BUI_3XX".equals(event.getDevice().getDeviceName())) {
            // The card stays while the handler still lists other items, so only the removal that
            // leaves the list empty takes it away.
            if (deviceManager.getItems().isEmpty()) {
                feedStore.removeCardsByLabel("connect_kiox");
            }
        }
    }

    // Re-adds the existing cards so their texts are rebuilt, e.g. after a language change
    private void refreshFeed() {
        if (feedStore.hasCards("connect_kiox")) {
            feedStore.addCard(FeedItemFactory.buildConnectKioxFeed(feedStore.getContext()));
        }
        if (feedStore.hasCards("fota_available")) {
            feedStore.addCard(FeedItemFactory.buildFotaAvailableFeed(feedStore.getContext()));
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLanguageChangedEvent(LocationPlaceholder event) {
        refreshFeed();
    }

}
