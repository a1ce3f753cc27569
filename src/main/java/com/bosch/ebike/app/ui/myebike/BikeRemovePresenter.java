/*
 * Drives the removal screen for one bike. The bike manager is looked up once, by the bike's device
 * name, when the presenter is built. On attach the presenter subscribes to the event bus, shows
 * the bike's title and color, and either enables removal or shows the blocked message. removeBike
 * shows loading and passes the bike to that manager. The result comes back later as main-thread
 * bus events: a DeviceResponseEvent becomes an error message and a DeviceConnectionEvent becomes
 * the deleted state. refreshRemoveState and removeBike use the view, so they need attach to have
 * run and detach not yet.
 */
package com.bosch.ebike.app.ui.myebike;

import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.BikeManager;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.event.DeviceConnectionEvent;
import com.bosch.ebike.app.common.system.event.DeviceResponseEvent;
import com.bosch.ebike.app.common.ui.PresenterBase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Presents the bike removal for a single bike.
 */
public class BikeRemovePresenter implements PresenterBase<BikeRemoveView> {

    private BikeInfo bike;
    private BikeRemoveView view;
    private final EventBus eventBus;
    private final DeviceSyncManager bikeRepository;
    private BikeManager deleteCheck;

    public BikeRemovePresenter(BikeInfo bike, DeviceSyncManager bikeRepository, EventBus eventBus) {
        this.bike = bike;
        this.bikeRepository = bikeRepository;
        this.eventBus = eventBus;
        // The handler is fetched once here, so canRemove and removeItem always go to the manager
        // that was current at construction.
        this.deleteCheck = bikeRepository.getHandler(bike.getDeviceName());
    }

    @Override
    public void attach(BikeRemoveView view) {
        this.view = view;

        // EventBus throws if the same subscriber registers twice, so an attach that runs again on
        // a still-registered presenter would fail without this check.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        view.showBikeInfo(bike.getTitle(), bike.getColor());

        if (canRemove()) {
            view.setRemoveEnabled(true);
            view.setBlockedMessageVisible(false);
        } else {
            view.setRemoveEnabled(false);
            view.setBlockedMessageVisible(true);
        }
    }

    @Override
    public void detach() {
        eventBus.unregister(this);
        this.view = null;
    }

    /**
     * Updates whether the bike can be removed.
     */
    public void refreshRemoveState() {
        if (canRemove()) {
            view.setRemoveEnabled(true);
            view.setBlockedMessageVisible(false);
        } else {
            view.setRemoveEnabled(false);
            view.setBlockedMessageVisible(true);
        }
    }

    private boolean canRemove() {
        // A bike that the manager reports as selected cannot be removed: selected gives false,
        // which disables the button and shows the blocked message.
        return !deleteCheck.isItemSelected(bike);
    }

    /**
     * Shows the loading state and requests removing the bike.
     */
    public void removeBike() {
        view.showLoading();
        deleteCheck.removeItem(bike);
    }

    /**
     * Shows the error when removing the bike failed.
     *
     * @param event The event for the failed removal.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceFailedToDeleteEvent(DeviceResponseEvent event) {
        view.hideLoading();
        view.showDeleteError(event.getDevice().getTitle(), event.getResponse());
    }

    /**
     * Informs the view that the bike has been removed.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceDeletedEvent(DeviceConnectionEvent event) {
        view.showBikeDeleted();
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
