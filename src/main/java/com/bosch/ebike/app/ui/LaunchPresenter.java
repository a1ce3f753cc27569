/*
 * Decides at start-up where the user goes and reacts to bus events while the main screen is
 * attached. attachView runs its checks in a fixed order: restore a token when launched from a
 * portal redirect link, send a blocked app version to the update screen, send a logged-out user to
 * the welcome screen, and otherwise subscribe to the event bus, refresh the user and set crash and
 * analytics reporting from whether the profile is synced. The subscribed handlers then steer the
 * view to language confirmation, IoT settings or the troubleshooting dialog, so they rely on view
 * being set between attachView and detachView.
 */
package com.bosch.ebike.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsHelper;
import com.bosch.ebike.app.common.version.AppVersionBlockedHandler;
import com.bosch.ebike.app.common.receiver.event.AuthToken;
import com.bosch.ebike.app.common.rest.event.AppVersionOutdatedEvent;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.ui.adddevice.events.DeviceConnectionTroubleshootingFinishedEvent;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.events.UserLoginCompletedEvent;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.bosch.ebike.app.util.CrashlyticsInitializer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles the very early app initialization.
 */
public class LaunchPresenter implements PresenterBase<LaunchNavigator> {
    private static final String TAG = "a";
    private final Context context;
    private final UserManager userManager;
    private final EventBus eventBus;
    private final Intent launchIntent;
    private LaunchNavigator view;
    /**
     * Despite its name, this field only answers whether the current app version is blocked.
     */
    private final AppVersionBlockedHandler pairingManager;

    LaunchPresenter(Context context, UserManager userManager,
                    AppVersionBlockedHandler pairingManager, EventBus eventBus, Intent launchIntent) {
        this.context = context;
        this.userManager = userManager;
        this.pairingManager = pairingManager;
        this.eventBus = eventBus;
        this.launchIntent = launchIntent;
    }

    @Override
    public void attachView(LaunchNavigator launchNavigator) {
        this.view = launchNavigator;

        // The redirect token is restored before the login check, so a user coming from that link
        // already counts as logged in.
        if (hasRedirectIntent()) {
            userManager.restoreValidatedToken(context);
        }

        // A blocked version stops here, before the bus registration, so none of the handlers below
        // run.
        if (pairingManager.getBlocked()) {
            view.showAppUpdate();
            return;
        }

        if (!UserManager.isLoggedIn(context)) {
            view.showWelcome();

        } else {
            // The check matters because EventBus throws if the same subscriber registers twice,
            // which would happen if attachView ran again without a detachView in between.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }

            userManager.refreshUser();

            // The stored outdated version is compared with the running one, and the event is only
            // posted to the bus here.
            if (AppUtils.isAppVersionBelow(context, PreferenceStorage.getOutdatedVersion(context))) {
                eventBus.post(new AppVersionOutdatedEvent());
            }

            // Crash reporting and analytics are both switched on or off by whether the user
            // profile is synced.
            CrashlyticsInitializer.setCrashReportingEnabled(context, userManager.isUserProfileSynced());
            AppLog.debug("LaunchPresenter", "crashAllowed = " + PreferenceStorage.isCrashReportAllowed(context));

            AnalyticsHelper.setAnalyticsEnabled(context, userManager.isUserProfileSynced());
        }
    }

    /**
     * Returns true only when a launch intent carries data whose path is exactly the redirect path,
     * trailing slash included; no intent or no data gives false.
     */
    private boolean hasRedirectIntent() {
        if (launchIntent != null) {
            Uri intentData = launchIntent.getData();
            if (intentData != null) {
                String path = intentData.getPath();
                if (path.equals("/ebikeconnect/portal/redirect/")) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void detachView() {
        // unregister also runs when attachView returned before registering, which EventBus only
        // logs. view becomes null so no later call reaches a dead activity.
        eventBus.unregister(this);
        this.view = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onUserLoadedEvent(UserLoginCompletedEvent event) {
        // A language still unconfirmed (value 0) takes precedence; the IoT settings screen is
        // shown only once the language is confirmed and the user lacks the required flag.
        final User user = event.getUser();
        if (user.getLanguageConfirmed() == 0) {
            // User account language confirm
            view.showLanguageConfirm();
        } else if (!AppUtils.hasUserFlag(user)) {
            // IOT service settings
            view.showIotSettings();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onNoBondingEvent(AuthToken event) {
        // The event's token is compared as a device id, and the dialog opens only when it equals
        // the currently selected device's id.
        final String bondingDeviceId = event.getToken();
        final BikeInfo currentDevice = AppServices.getInstance().getSystemManager().getSelectedDevice();

        if (currentDevice != null) {
            final String deviceId = currentDevice.getId();
            if (deviceId != null && deviceId.equals(bondingDeviceId)) {
                view.showTroubleshooting(currentDevice.getTitle());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onDeviceConnectionTroubleshootingFinishedEvent(DeviceConnectionTroubleshootingFinishedEvent event) {
        // Only a SUCCESS result closes the dialog; any other outcome leaves it open for another
        // attempt.
        if (event.getResult() == DeviceConnectionTroubleshootingFinishedEvent.TroubleshootingResult.SUCCESS) {
            view.dismissTroubleshooting();
        }
    }
}
