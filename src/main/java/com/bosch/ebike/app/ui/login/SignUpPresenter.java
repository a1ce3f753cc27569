/*
 * Coordinates the sign-up form. attach registers for bus events and enables Continue only when no
 * sign-up is running and all four fields hold text. A Continue press validates every field and
 * hands valid input back to the view, which is expected to call signUp. signUp checks the network,
 * shows loading and starts userManager.loginUser, and the outcome arrives as bus events handled on
 * the main thread. The signUpInProgress and isLoading flags decide whether Continue is enabled and
 * whether ensureLoadingShown sends the view back.
 */
package com.bosch.ebike.app.ui.login;

import android.content.Context;
import android.text.TextUtils;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.user.User;
import com.bosch.ebike.app.common.user.events.LogoutRequest;
import com.bosch.ebike.app.common.user.events.UserRequest;
import com.bosch.ebike.app.common.user.events.UserSavedEvent;
import com.bosch.ebike.app.common.util.SecureString;
import com.bosch.ebike.app.common.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Represents implementation of sign up process.
 */
public class SignUpPresenter implements PresenterBase<SignUpView> {

    private final UserManager userManager;
    private final EventBus eventBus;
    /**
     * The last value passed to setLoading; read only by ensureLoadingShown.
     */
    private boolean isLoading;
    /**
     * Set when signUp starts. Cleared on a validation failure, a missing network or a UserRequest
     * event, but not on UserSavedEvent, so Continue stays blocked after a successful sign-up.
     */
    private boolean signUpInProgress;
    private SignUpView view;

    public SignUpPresenter(UserManager userManager, EventBus eventBus) {
        this.userManager = userManager;
        this.eventBus = eventBus;
    }

    @Override
    public void attach(SignUpView view) {
        this.view = view;
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
       // canSubmit reads the field values from the view, so the view has to be assigned first.
       view.setContinueEnabled(canSubmit());
    }

    @Override
    public void detach() {
        eventBus.unregister(this);
        // The view is still needed here, so detach requires a preceding attach.
        view.onPresenterDetached();
        this.view = null;
    }

    /**
     * Validates the entered sign up data and continues signing up when it is valid.
     */
    public void onSignUpUserContinueClicked(String firstName, String lastName, String emailAddress,
            SecureString password) {
        if (view != null) {
            boolean validationResult = true;

            // Every field is checked, with no early return, so all errors appear together.
            // Example: an empty first name and a bad email call showFirstNameMissingError and
            // showEmailInvalidError and leave the result false.
            if (!AppUtils.hasContent(firstName)) {
                view.showFirstNameMissingError();
                validationResult = false;
            } else if (!AppUtils.isValidName(firstName)) {
                view.showFirstNameInvalidError();
                validationResult = false;
            }

            if (!AppUtils.hasContent(lastName)) {
                view.showLastNameMissingError();
                validationResult = false;
            } else if (!AppUtils.isValidName(lastName)) {
                view.showLastNameInvalidError();
                validationResult = false;
            }

            if (!AppUtils.isValidEmail(emailAddress)) {
                view.showEmailInvalidError();
                validationResult = false;
            }

            if (!AppUtils.isValidPassword(password)) {
                view.showPasswordInvalidError();
                validationResult = false;
            }

            if (validationResult) {
                // Valid input goes back to the view instead of straight to signUp, so the view
                // decides when signUp runs and with which language values.
                view.onInputValidated(firstName, lastName, emailAddress, password);
            } else {
                // Re-enables input and Continue, and clears the flag so canSubmit can pass again.
                setLoading(false);
                signUpInProgress = false;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserCreatedEvent(UserSavedEvent event) {
        if (view != null) {
            // signUpInProgress stays set, so the form cannot be submitted a second time after the
            // user is created.
            view.onUserCreated();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateUserFailedEvent(UserRequest userRequestEvent) {
        // The flag is cleared before the view check, so a later attach can enable Continue again.
        signUpInProgress = false;
        if (view != null) {
            view.showError(userRequestEvent.getErrorCode());
            setLoading(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginFailedEvent(LogoutRequest logoutRequestEvent) {
        if (view != null) {
            view.hideLoading();
            view.showLoginFailed();
        }
    }

    /**
     * Invoked when user completes form and  continue.
     *
     * @param context      application context.
     * @param firstName    user's first name.
     * @param lastName     user's last name.
     * @param emailAddress user's emailAddress.
     * @param password     the users desired password.
     */
    public void signUp(Context context, String firstName, String lastName, String emailAddress,
            SecureString password, String language, int languageConfirmed) {
        // The flag is set before the view check, so a call with no view attached still leaves
        // canSubmit false.
        signUpInProgress = true;
        if (view == null) {
            return;
        }

        // Without a network no request is sent. The form is unlocked and the NO_NETWORK error is
        // shown instead.
        if (!AppUtils.isNetworkConnected(context)) {
            setLoading(false);
            this.signUpInProgress = false;
            view.showError(ErrorCode.NO_NETWORK);
            return;
        }

        setLoading(true);

        // The password is kept out of the User and passed to loginUser on its own.
        User user = new User.UserBuilder().setFirstName(firstName).setLastName(lastName)
                .setEmail(emailAddress).setLanguage(language)
                .setLanguageConfirmed(languageConfirmed).build();
        userManager.loginUser(user, password);
    }

    /**
     * Controls the presenter loading state.
     *
     * @param loading if true, sign up happens, screen is disabled and loading is shown.
     */
    private void setLoading(boolean loading) {
        // Calls the view without a null check, so every caller must have an attached view.
        this.isLoading = loading;
        boolean enabled;

        if (this.isLoading) {
            view.showLoading();
            enabled = false;
        } else {
            view.hideLoading();
            enabled = true;
        }

        view.setContinueEnabled(enabled);
        view.setInputEnabled(enabled);
    }

    public void onFirstNameChanged() {
        if (view != null) {
            view.clearFirstNameError();
            view.setContinueEnabled(canSubmit());
        }
    }

    public void onLastNameChanged() {
        if (view != null) {
            view.clearLastNameError();
            view.setContinueEnabled(canSubmit());
        }
    }

    public void onEmailChanged() {
        if (view != null) {
            view.clearEmailError();
            view.setContinueEnabled(canSubmit());
        }
    }

    public void onTermsChanged() {
        if (view != null) {
            view.clearTermsError();
            view.setContinueEnabled(canSubmit());
        }
    }

    private boolean hasMissingFields() {
        // TextUtils.isEmpty treats both null and "" as empty; the password is checked by length.
        // For example, first name "Ann" with an empty last name counts as missing.
        return TextUtils.isEmpty(view.getEmail()) || TextUtils.isEmpty(view.getFirstName())
                || TextUtils.isEmpty(view.getLastName()) || view.getPassword().length() == 0;
    }

    private boolean canSubmit() {
        return !this.signUpInProgress && !hasMissingFields();
    }

    /**
     * Returns true whenever validation ran, even if validation then rejected the input.
     */
    public boolean submitIfValid() {
        if (canSubmit()) {
            onSignUpUserContinueClicked(view.getFirstName(), view.getLastName(), view.getEmail(),
                    view.getPassword());
            return true;
        }
        return false;
    }

    public void ensureLoadingShown() {
        // While loading is shown the view stays in place; otherwise the view is sent back.
        if (!this.isLoading) {
            view.navigateBack();
        }
    }
}
