package com.bosch.ebike.app.ui.myebike;

import android.os.Handler;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.bosch.ebike.app.common.system.AssistanceLevelPointList;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.event.ObjectFlagsEvent;
import com.bosch.ebike.app.common.ui.PresenterBase;

/**
 * Handles selecting a stored {@link AssistanceLevelPointList} object of a bike
 * and making local modifications to the list until its saved.
 */
public class MotorSupportPresenter implements PresenterBase<MotorSupportView> {

    /**
     * The log TAG.
     */
    private static final String TAG = "h";

    /**
     * The list of motor support levels to choose from.
     */
    private final List<AssistanceLevelPointList> bikeItems;

    /**
     * The update task to continuously adjust the value.
     */
    private final ContinuousAdjustTask updater = new ContinuousAdjustTask();

    /**
     * The event bus.
     */
    private final EventBus eventBus;

    /**
     * The bike storage system.
     */
    private final DeviceSyncManager bikeSystem;

    /**
     * The currently selected level, for changing values and passing to UI.
     */
    private int selectedIndex;

    /**
     * The current view if it is not null.
     */
    private MotorSupportView view;

    /**
     * The adjustment listener type.
     */
    private AdjustmentType listener;

    /**
     * The handler for the continuous adjustment.
     */
    private Handler handler;

    /**
     * The currently selected component.
     */
    private int selectedComponent;

    /**
     * Indicates unsaved changes.
     */
    private boolean pendingSave;

    /**
     * The token of the last save request.
     */
    private Object saveToken = null;
    
    /**
     * The bike being edited.
     */
    private Bike bike;

    public MotorSupportPresenter(Bike bike, DeviceSyncManager bikeSystem,
                                 EventBus eventBus) {
        this.bike = bike;
        this.bikeSystem = bikeSystem;
        this.eventBus = eventBus;
        // The list is used directly, and edits change it in place until saveBike copies it into a
        // new Bike.
        this.bikeItems = bike.getAssistanceLevelPoints();
        this.selectedIndex = 0;
        this.selectedComponent = 0;
    }

    @Override
    public void attach(MotorSupportView view) {
        this.view = view;
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // The Handler is created on the attach thread, so the continuous adjustments run on that
        // thread's looper.
        handler = new Handler();
        view.showItems(bikeItems, selectedIndex);
    }

    @Override
    public void detach() {
        // The handler is null before the first attach, and cancelNext would then throw a
        // NullPointerException.
        if (handler != null) {
            cancelNext();
        }

        eventBus.unregister(this);
        this.view = null;
    }

    public void onStart() {
        // Controls start disabled and are enabled only after the first edit, through markPending.
        view.setControlsEnabled(false);
    }

    /**
     * Gets the maximum motor support of the bike.
     *
     * @return The maximum motor support level.
     */
    public int getMaxSupport() {
        return (this.bike.getMaxSpeedForUdam());
    }

    /**
     * Gets the minimum motor support of the bike.
     *
     * @return The minimum motor support level.
     */
    public int getMinSupport() {
        return (this.bike.getMaxAssistFactor());
    }

    /**
     * Refreshes the view if one is attached.
     */
    public void refreshView() {
        if (view != null) {
            this.view.refreshView();
        }
    }

    /**
     * Shows the selected bikeItems in the UI.
     *
     * @param selectedIndex The index of the selected bikeItems
     */
    public void selectBike(int selectedIndex) {
        // The index is not range-checked. An out-of-range index fails later in bikeItems.get.
        this.selectedIndex = selectedIndex;
        view.showItems(bikeItems, this.selectedIndex);
        view.refreshView();
        view.setSupportLevel(selectedComponent);
        refreshValues();
    }

    /**
     * Selects a given component.
     *
     * @param component The component to select.
     */
    public void selectComponent(int component) {
        this.selectedComponent = component;
        view.highlightComponent(this.selectedComponent);
        view.clearSelection();
        view.showComponentDetails();
        view.setSupportLevel(this.selectedComponent);
        refreshValues();
    }

    /**
     * Called when the motor support is changed to update the model value.
     *
     * @param level The level for the change.
     * @param x     The x change.
     * @param y     The y change.
     */
    public void onSupportChanged(int level, int x, int y) {
        // Drag updates for any component other than the selected one are ignored.
        if (this.selectedComponent == level) {
            if (bikeItems.get(this.selectedIndex).setPoint(selectedComponent, x, y)) {
                view.showItems(bikeItems, this.selectedIndex);
                view.setSelectedComponent(this.selectedComponent);
                view.setSupportLevel(this.selectedComponent);
                markPending();
            }
        }
    }

    /**
     * Handles increasing the motor support level for the selected component.
     *
     * @return True if the increase was successful.
     */
    public boolean increaseMotorSupport() {
        boolean increaseMotorSupport = bikeItems.get(this.selectedIndex)
                .increaseY(selectedComponent);
        if (increaseMotorSupport) {
            notifyChanged();
        }
        // The Y buttons are refreshed even when the change fails, so a control disables itself
        // once a limit is reached.
        view.setDecreaseYEnabled(bikeItems.get(this.selectedIndex).canDecreaseY(
                this.selectedComponent));
        view.setIncreaseYEnabled(bikeItems.get(this.selectedIndex).canIncreaseY(
                this.selectedComponent));
        return increaseMotorSupport;
    }

    /**
     * Handles decreasing the motor support level for the selected component.
     *
     * @return True if the decrease was successful.
     */
    public boolean decreaseMotorSupport() {
        boolean decreaseMotorSupport = bikeItems.get(this.selectedIndex)
                .decreaseY(selectedComponent);
        if (decreaseMotorSupport) {
            notifyChanged();
        }
        view.setDecreaseYEnabled(bikeItems.get(this.selectedIndex).canDecreaseY(
                this.selectedComponent));
        view.setIncreaseYEnabled(bikeItems.get(this.selectedIndex).canIncreaseY(
                this.selectedComponent));
        return decreaseMotorSupport;
    }

    /**
     * Handles increasing the speed for the selected component.
     *
     * @return True if the increase was successful.
     */
    public boolean increaseSpeed() {
        boolean increaseSpeed = bikeItems.get(this.selectedIndex)
                .increaseX(selectedComponent);
        // The X buttons are refreshed only after a successful change, unlike the Y buttons.
        if (increaseSpeed) {
            notifyChanged();
            view.setDecreaseXEnabled(bikeItems.get(this.selectedIndex).canDecreaseX(
                    this.selectedComponent));
            view.setIncreaseXEnabled(bikeItems.get(this.selectedIndex).canIncreaseX(
                    this.selectedComponent));
        }

        return increaseSpeed;
    }

    /**
     * Handles decreasing the speed for the selected component.
     *
     * @return True if the decrease was successful.
     */
    public boolean decreaseSpeed() {
        boolean decreaseSpeed = bikeItems.get(this.selectedIndex).decreaseX(selectedComponent);
        if (decreaseSpeed) {
            notifyChanged();
            view.setDecreaseXEnabled(bikeItems.get(this.selectedIndex).canDecreaseX(
                    this.selectedComponent));
            view.setIncreaseXEnabled(bikeItems.get(this.selectedIndex).canIncreaseX(
                    this.selectedComponent));
        }
        
        return decreaseSpeed;
    }

    /**
     * Stops the continuous operation of button pressing.
     */
    public void stop() {
        cancelNext();
    }

    /**
     * Saves the bike with the changed assistance levels.
     */
    public void saveBike() {
        view.setControlsEnabled(false);
        view.showSaving();

        long timestamp = System.currentTimeMillis();

        // The bike is rebuilt with the edited points and the current time in milliseconds as a
        // string. For example, 1500000000000 becomes "1500000000000".
        this.bike = new Bike.Builder(this.bike)
                .withAssistanceLevelPoints(bikeItems)
                .withCustomAssistanceLevelsTimestamp(String.valueOf(timestamp))
                .build();

        // A fresh token per save lets onBikesSavedEvent ignore results from older or unrelated
        // saves.
        saveToken = new Object();
        bikeSystem.addDevice(saveToken, this.bike);
    }

    public void showSaveProgress() {
        view.showSaveProgress();
    }

    public void hideSaveProgress() {
        view.hideSaveProgress();
    }

    /**
     * Handles the result of the last save request.
     *
     * @param event The save success or error event.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikesSavedEvent(ObjectFlagsEvent event) {
        // Identity comparison is used, so only this exact token object matches.
        if (saveToken != null && event.getValue() == saveToken) {
            view.clearSaving();
            pendingSave = pendingSave && !event.isSecond();
            // The second flag is passed as success and the first flag as the selected state.
            view.showSaveResult(event.isSecond(), event.isFirst());
        }
    }

    /**
     * Resets the view depending on state.
     */
    void onPause() {
        if (pendingSave) {
            view.showPendingSave();
        } else {
            view.showSaveProgress();
        }
    }

    /**
     * Handles changed data by updating the UI and marking the changes as
     * unsaved.
     */
    private void notifyChanged() {
        view.showItems(bikeItems, selectedIndex);
        view.refreshView();
        view.setSupportLevel(selectedComponent);
        markPending();
    }

    /**
     * Refreshes the seek values.
     */
    private void refreshValues() {
        view.setDecreaseYEnabled(bikeItems.get(this.selectedIndex).canDecreaseY(
                this.selectedComponent));
        view.setIncreaseYEnabled(bikeItems.get(this.selectedIndex).canIncreaseY(
                this.selectedComponent));
        view.setDecreaseXEnabled(bikeItems.get(this.selectedIndex).canDecreaseX(
                this.selectedComponent));
        view.setIncreaseXEnabled(bikeItems.get(this.selectedIndex).canIncreaseX(
                this.selectedComponent));
    }

    /**
     * Adjusts either the speed or motor support based on the current adjustment
     * type.
     *
     * @return True if the value was adjusted.
     */
    private boolean applyAdjustment() {
        // The listener must be set through startAdjustment first. A null listener throws
        // NullPointerException in the switch.
        switch (this.listener) {
            case INCREASE_MOTOR_SUPPORT:
                return increaseMotorSupport();
            case DECREASE_MOTOR_SUPPORT:
                return decreaseMotorSupport();
            case INCREASE_SPEED:
                return increaseSpeed();
            case DECREASE_SPEED:
                return decreaseSpeed();
            default:
                return false;
        }
    }

    /**
     * Schedules the next adjustment, with a shorter wait time for motor
     * support than for speed.
     */
    private void scheduleNext() {
        // Speed up the delay if its the motor support listener.
        if (listener == AdjustmentType.INCREASE_MOTOR_SUPPORT
                || listener == AdjustmentType.DECREASE_MOTOR_SUPPORT) {
            // Motor support repeats every 50 ms and speed every 80 ms, so holding a button for one
            // second gives about 20 or 12 steps.
            handler.postDelayed(updater, 50);
        } else {
            handler.postDelayed(updater, 80);
        }
    }

    /**
     * Cancels the schedule.
     */
    private void cancelNext() {
        // This must be called when a button is released or the screen detaches, or adjustments
        // keep repeating until a limit is reached.
        handler.removeCallbacks(updater);
    }

    /**
     * Enables the controls and marks the changes as unsaved.
     */
    private void markPending() {
        view.setControlsEnabled(true);
        pendingSave = true;
    }

    /**
     * Starts the adjustment using the given {@link AdjustmentType}.
     *
     * @param adjustmentType The type of adjustment.
     */
    public void startAdjustment(AdjustmentType adjustmentType) {
        // The first step runs after the delay, not at once.
        this.listener = adjustmentType;
        scheduleNext();
    }

    /**
     * Types of value adjustment.
     */
    public enum AdjustmentType {
        INCREASE_MOTOR_SUPPORT,
        DECREASE_MOTOR_SUPPORT,
        INCREASE_SPEED,
        DECREASE_SPEED
    }

    /**
     * The continuous adjustment task.
     */
    private class ContinuousAdjustTask implements Runnable {
        @Override
        public void run() {
            // If the adjustment is successful, schedule again.
            if (applyAdjustment()) {
                scheduleNext();
            }
        }
    }
}
