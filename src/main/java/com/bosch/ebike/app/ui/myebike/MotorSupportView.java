package com.bosch.ebike.app.ui.myebike;

import java.util.List;

import com.bosch.ebike.app.common.system.AssistanceLevelPointList;

/**
 * The View for the motor support screen used for changing the support for each
 * ride setting.
 */
public interface MotorSupportView {

    /**
     * Clears any selected components.
     */
    void clearSelection();

    /**
     * Displays the selected component.
     *
     * @param level The component to select.
     */
    void setSelectedComponent(int level);

    /**
     * Sets the x-axis decrease button state.
     *
     * @param canDecrease Indicates if the values can be decreased.
     */
    void setDecreaseXEnabled(boolean canDecrease);

    /**
     * Sets the x-axis increase button state.
     *
     * @param canIncrease Indicates if the values can be increased.
     */
    void setIncreaseXEnabled(boolean canIncrease);

    /**
     * Sets the y-axis decrease button state.
     *
     * @param canDecrease Indicates if the values can be decreased.
     */
    void setDecreaseYEnabled(boolean canDecrease);

    /**
     * Sets the y-axis increase button state.
     *
     * @param canIncrease Indicates if the values can be increased.
     */
    void setIncreaseYEnabled(boolean canIncrease);

    /**
     * Shows the selected component details.
     */
    void showComponentDetails();

    /**
     * Refreshes the displayed view.
     */
    void refreshView();

    /**
     * Highlights the drawable components for the selection based on an integer selection.
     *
     * @param selected The selected component.
     */
    void highlightComponent(int selected);

    /**
     * Sets the displayed position for the component.
     *
     * @param level The component level to update the dot position for.
     */
    void setSupportLevel(int level);

    /**
     * Shows that the bike is being saved.
     */
    void showSaving();

    /**
     * Clears the saving state once the result of a save has arrived.
     */
    void clearSaving();

    /**
     * Hides the save progress indicator.
     */
    void hideSaveProgress();

    /**
     * Shows the save progress indicator. onPause also calls it when there are no unsaved changes.
     */
    void showSaveProgress();

    /**
     * Tells the user there are unsaved changes. onPause calls it while a save is still pending.
     */
    void showPendingSave();

    /**
     * Called when the save is complete to show its result.
     *
     * @param isSaveSuccess The result of the save.
     */
    void showSaveResult(boolean isSaveSuccess, boolean isSetAsSelected);

    /**
     * Enables or disables the controls.
     *
     * @param enabled A boolean indicating the controls or enabled or disabled.
     */
    void setControlsEnabled(boolean enabled);

    /**
     * Shows the list of items to the user.
     *
     * @param items          The items to show.
     * @param selectedIndex  The selected item so that it can be highlighted.
     */
    void showItems(List<AssistanceLevelPointList> items, int selectedIndex);
}
