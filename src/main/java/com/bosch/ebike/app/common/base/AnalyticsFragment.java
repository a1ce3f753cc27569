package com.bosch.ebike.app.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bosch.ebike.app.common.AppServices;

/**
 * UI Fragment used to track application processing flow.
 */
public abstract class AnalyticsFragment extends Fragment {

    /**
     * Logs an event.
     *
     * @param screenName the event name, corresponding to the name of the screen.
     */
    public void logScreen(String screenName) {
        logEvent(screenName, null);
    }

    /**
     * Logs an event.
     *
     * @param name       the event name, corresponding to the name of the screen.
     * @param parameters the event parameters.
     */
    protected void logEvent(String name, Bundle parameters) {
        // The event is skipped when the user has analytics turned off.
        if (AppServices.getInstance().getUserManager().isUserProfileSynced()) {
            AppServices.getInstance().getAnalytics().logEvent(name, parameters);
        }
    }
}
