package com.bosch.ebike.app.ui.settings;

import com.bosch.ebike.app.common.rest.ErrorCode;

/**
 * Screen contract driven by {@link SettingsPresenter}.
 */
public interface SettingsView {

    /** Opens the profile screen. */
    void showDeleteAccount();

    /** Opens the offline maps screen. */
    void showAbout();

    /** Sets the geolocation switch (SettingsActivity's setters are crossed). */
    void setDiagnoseChecked(boolean checked);

    /** Sets the diagnose switch (SettingsActivity's setters are crossed). */
    void setGeolocationChecked(boolean checked);

    /** Shows the progress for an action: a service type or ACTION_USER_PRESSED_LOGOUT. */
    void trackAction(String action);

    /**
     * Counterpart of trackAction: hides the progress that trackAction shows.
     */
    void hideProgress();

    /**
     * Receives the error code of an action that failed.
     */
    void showError(ErrorCode error);
}
