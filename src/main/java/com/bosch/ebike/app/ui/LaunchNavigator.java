package com.bosch.ebike.app.ui;

/**
 * Interface containing switch methods for different screens shown in the Launch Activity.
 */
public interface LaunchNavigator {

    void showWelcome();

    void showTroubleshooting(final String bikeTitle);

    void showIotSettings();

    void showAppUpdate();

    void showLanguageConfirm();

    void dismissTroubleshooting();

}
