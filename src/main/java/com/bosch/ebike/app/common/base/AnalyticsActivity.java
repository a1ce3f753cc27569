package com.bosch.ebike.app.common.base;

import android.os.Bundle;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.ui.BaseActivity;

/**
 * Base class for activity from view tracking and loggin.
 */
public abstract class AnalyticsActivity extends BaseActivity implements ScreenTracked {

    /**
     * Logs the screen when the activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // manually log screens
        logScreen(getScreenName());
    }

    /**
     * Logs the current screen name to analytics tracking.
     *
     * @param screenName the screen name.
     */
    protected void logScreen(String screenName) {
        // Sends no parameters, so only the event name is recorded.
        logEvent(screenName, null);
    }

    /**
     * Logs an event.
     *
     * @param name       the event name.
     * @param parameters the event parameters.
     */
    public void logEvent(String name, Bundle parameters) {
        // A null name is dropped here; unlike the other bases, this one checks for it.
        if (name != null && AppServices.getInstance().getUserManager().isUserProfileSynced()) {
            AppServices.getInstance().getAnalytics().logEvent(name, parameters);
        }
    }
}
