/*
 * Drives the login entry screen. On attach it closes the view at once when a user is already
 * logged in; otherwise it subscribes to the event bus and, on the first attach of an initial load
 * only, asks the view to show sign-up. Button clicks are forwarded to view navigation, and a
 * sign-up event delivered on the main thread reports login success to the view. The click and
 * event handlers use the view without a null check, so they need an attached view, which detach
 * clears.
 */
package com.bosch.ebike.app.ui.login;

import android.content.Context;

import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.events.UserSignedUpEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Presenter controlling the login screen. View that is attached to this presenter should implement
 * {@link LoginView2}.
 */
public class LoginPresenter2 implements PresenterBase<LoginView2> {

    private final Context context;
    private final EventBus eventBus;
    /**
     * Cleared by the first attach that shows sign-up, so a later attach on the same presenter does
     * not show it again.
     */
    private boolean initialLoad;
    private LoginView2 view;

    public LoginPresenter2(Context context, EventBus eventBus, boolean isInitialLoad) {
        this.context = context;
        this.eventBus = eventBus;
        this.initialLoad = isInitialLoad;
    }

    @Override
    public void attach(LoginView2 view) {
        this.view = view;
        // An already logged-in user causes finish(), and nothing else is registered or shown.
        if (UserManager.isLoggedIn(context)) {
            this.view.finish();
            return;
        }

        // EventBus throws when one subscriber registers twice, so the check lets attach be called
        // again without a detach in between.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        if (initialLoad) {
            initialLoad = false;
            view.showSignUp();
        }
    }

    @Override
    public void detach() {
        eventBus.unregister(this);
        this.view = null;
    }

    public void onCreateAccountClick() {
        this.view.navigateToSignUp();
    }

    public void onLoginClick() {
        view.navigateToLogin();
    }

    public void onContextChanged(Context context) {
        // do nothing
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoggedInEvent(UserSignedUpEvent event) {
        view.onLoginSuccess();
    }


}
