package com.bosch.ebike.app.ui.settings;

import android.content.Context;
import android.content.Intent;

import com.bosch.ebike.app.common.base.AnalyticsHelper;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.events.UserDeletedEvent;
import com.bosch.ebike.app.common.user.events.UserLoginCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserUpdateCompletedEvent;
import com.bosch.ebike.app.common.user.events.UserUpdateRequestFailedEvent;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.ui.LaunchActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Presenter of the settings screen: shows the stored geolocation and diagnose (analytics) consent,
 * saves changes of them to the user profile and logs the user out.
 */
public class SettingsPresenter implements PresenterBase<SettingsView> {

    private final EventBus eventBus;
    private final UserManager userManager;
    private SettingsView view;
    /** Set by logout; the launch screen is started with it once the user is gone. */
    private Context logoutContext;
    /** True while a consent change of this screen is being saved. */
    private boolean saving;

    public SettingsPresenter(EventBus eventBus, UserManager userManager) {
        this.eventBus = eventBus;
        this.userManager = userManager;
    }

    @Override
    public void attach(SettingsView view) {
        this.view = view;
        // EventBus throws if the same subscriber registers twice, and attach can run again.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // Shows the stored consents at once, without waiting for a user event.
        showConsents(userManager.getCurrentUser());
    }

    @Override
    public void detach() {
        eventBus.unregister(this);
        view = null;
    }

    /** The profile row. */
    public void onDeleteAccountRequested() {
        view.showDeleteAccount();
    }

    /** The offline maps row. */
    public void onAboutClicked() {
        view.showAbout();
    }

    public void setDiagnoseEnabled(Context context, boolean enabled) {
        // The local analytics setting is applied even with no user. Only the profile update needs
        // one.
        AnalyticsHelper.setAnalyticsEnabled(context, enabled);
        User user = userManager.getCurrentUser();
        if (user == null) {
            return;
        }
        // Marks the coming update event as this screen's, so only that event hides the progress or
        // shows an error.
        saving = true;
        view.trackAction("SERVICE_TYPE_DIAGNOSE");
        // The update is a copy of the current user with only this consent changed.
        userManager.handleAuthError(new User.UserBuilder(user).setAnalyticsAllowed(enabled).build());
    }

    public void setGeolocationEnabled(boolean enabled) {
        User user = userManager.getCurrentUser();
        if (user == null) {
            return;
        }
        saving = true;
        view.trackAction("SERVICE_TYPE_GEOLOCATION");
        userManager.handleAuthError(new User.UserBuilder(user).setGeoDataAllowed(enabled).build());
    }

    public void logout(Context context) {
        // Without a network the error is shown and logoutContext stays unset, so no launch screen
        // follows.
        if (!AppUtils.isNetworkConnected(context)) {
            view.showError(ErrorCode.NO_NETWORK);
            return;
        }
        // Kept until UserDeletedEvent, which starts the launch screen from it.
        logoutContext = context;
        view.trackAction("ACTION_USER_PRESSED_LOGOUT");
        userManager.logoutAsync();
    }

    /**
     * The view's setters are crossed: setDiagnoseChecked sets the geolocation switch and
     * setGeolocationChecked the diagnose switch.
     */
    private void showConsents(User user) {
        if (user != null && view != null) {
            view.setDiagnoseChecked(user.isGeoDataAllowed());
            view.setGeolocationChecked(user.isAnalyticsAllowed());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoadedEvent(UserLoginCompletedEvent event) {
        showConsents(event.getUser());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdateCompletedEvent(UserUpdateCompletedEvent event) {
        // Updates started elsewhere also refresh the switches but hide no progress.
        if (saving) {
            saving = false;
            view.hideProgress();
        }
        showConsents(userManager.getCurrentUser());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserUpdateRequestFailedEvent(UserUpdateRequestFailedEvent event) {
        // Failures of updates not started on this screen are ignored.
        if (!saving) {
            return;
        }
        saving = false;
        view.hideProgress();
        // The switches go back to the stored values, which the failed update did not change.
        showConsents(userManager.getCurrentUser());
        view.showError(event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserDeletedEvent(UserDeletedEvent event) {
        // A user deletion not triggered by this logout is ignored here.
        if (logoutContext != null) {
            view.hideProgress();
            // The launch screen finds no logged in user and shows the welcome screen.
            Intent intent = new Intent(logoutContext, LaunchActivity.class);
            // NEW_TASK plus CLEAR_TASK drops the back stack, so Back cannot return to logged-in
            // screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            logoutContext.startActivity(intent);
            // Reset so a second deletion event does nothing.
            logoutContext = null;
        }
    }
}
