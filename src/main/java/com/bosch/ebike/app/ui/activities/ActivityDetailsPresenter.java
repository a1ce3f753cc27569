/*
 * Carries one ride or trip through rename and delete. The view forwards user actions here, and
 * this class starts the matching SyncManager request behind a progress dialog. Results come back
 * as EventBus events handled on the main thread. attachView must run before events arrive;
 * detachView unregisters and clears the view.
 */
package com.bosch.ebike.app.ui.activities;

import android.text.TextUtils;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.model.event.ApiErrorEvent;
import com.bosch.ebike.app.common.model.event.RideRequest;
import com.bosch.ebike.app.common.model.event.TextValue;
import com.bosch.ebike.app.common.model.event.TripRequest;
import com.bosch.ebike.app.common.model.event.TripRideDetailsHolder;
import com.bosch.ebike.app.common.model.event.TripRideRenamedEvent;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.util.AppLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityDetailsPresenter implements PresenterBase<ActivityDetailsView> {
    private final EventBus eventBus;
    private final SyncManager repository;

    private ActivityDetailsView view;
    private final ActivityListItem activity;
    private TripRideDetailsHolder loadedDetails;

    public ActivityDetailsPresenter(final EventBus eventBus, final SyncManager repository, final ActivityListItem header) {
        this.eventBus = eventBus;
        this.repository = repository;
        this.activity = header;
    }

    @Override
    public void attachView(final ActivityDetailsView view) {
        this.view = view;
        // Checking first avoids registering the same subscriber twice when a view is attached
        // again.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Override
    public void detachView() {
        // Removing the kept sticky details event stops it from being delivered again to a later
        // subscriber.
        if (loadedDetails != null) {
            eventBus.removeStickyEvent(loadedDetails);
        }
        eventBus.unregister(this);
        view = null;
    }

    public void requestDeleteDialog() {
        view.showDeleteDialog(activity);
    }

    public void confirmDelete() {
        // Only rides can be deleted; for trips an error is logged and no dialog or request is
        // started.
        if (isRide()) {
            view.showProfileDialog(R.string.activities_delete_activity);
            repository.deleteRide(String.valueOf(activity.getId()));
        } else {
            AppLog.error(LOG_TAG, "ERROR: Deleting trips is not supported.");
        }
    }

    public void requestRename() {
        view.showRenameDialog(activity);
    }

    public void renameActivity(final ActivityListItem activity, final String newName) {
        String trimmed = newName.trim();
        // Example: title Morning with input '  Morning ' trims to the same text, so nothing
        // happens; input ' Evening' trims to Evening and starts a rename.
        if (!trimmed.equals(activity.getTitle())) {
            // Empty input against an empty or null title counts as no change.
            if (TextUtils.isEmpty(trimmed) && TextUtils.isEmpty(activity.getTitle())) {
                return; // ignore
            }
            view.showProfileDialog(R.string.activities_rename_activity);
            // Any type other than TRIP is renamed as a ride.
            if (activity.getType() == ActivityListItem.ItemType.TRIP) {
                repository.updateTripName(String.valueOf(activity.getId()), trimmed);
            } else {
                repository.updateRideName(String.valueOf(activity.getId()), trimmed);
            }
        }
    }

    boolean isRide() {
        return activity.getType() == ActivityListItem.ItemType.RIDE;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTripRideRenamedEvent(final TripRideRenamedEvent event) {
        final String oldId = String.valueOf(activity.getId());
        // The progress dialog closes for every rename event, but the title changes only when the
        // id matches this activity.
        view.dismissProfileDialog();
        if (event.getId().equals(oldId)) {
            activity.setTitle(event.getNewName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRenameTripRideFailedEvent(final TripRequest event) {
        view.dismissProfileDialog();
        view.showRenameError(event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTripOrRideDetailsLoadFailedEvent(final ApiErrorEvent event) {
        view.showLoadError(event.getErrorCode());
    }

    /**
     * Sticky, so details posted before registration still arrive on register; the previous sticky
     * copy is removed so only the newest is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onTripOrRideDetailsLoadedEvent(final TripRideDetailsHolder event) {
        if (loadedDetails != null) {
            eventBus.removeStickyEvent(loadedDetails);
        }
        loadedDetails = event;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRideDeletedEvent(final TextValue event) {
        view.dismissProfileDialog();
        view.finishScreen();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteRideFailedEvent(final RideRequest event) {
        view.dismissProfileDialog();
        view.finishScreen();
    }

    private static final String LOG_TAG = "a";
}
