package com.bosch.ebike.app.ui.login;

import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.util.SecureString;

/**
 * Sign-up screen, driven by {@link SignUpPresenter}.
 */
public interface SignUpView {
    /**
     * WelcomeActivity returns trimmed text, so whitespace-only input reads as empty.
     */
    String getFirstName();

    String getLastName();

    String getEmail();

    SecureString getPassword();

    void setContinueEnabled(boolean enabled);

    void setInputEnabled(boolean enabled);

    void showLoading();

    void hideLoading();

    void showFirstNameMissingError();

    void showFirstNameInvalidError();

    void showLastNameMissingError();

    void showLastNameInvalidError();

    void showEmailInvalidError();

    void showPasswordInvalidError();

    void clearFirstNameError();

    void clearLastNameError();

    void clearEmailError();

    void clearTermsError();

    /**
     * All input is valid: the view goes on with the legal step and then signs up.
     */
    void onInputValidated(String firstName, String lastName, String email, SecureString password);

    /**
     * The account now exists but is not logged in; the activity logs in next.
     */
    void onUserCreated();

    /**
     * Error codes the dialog helper does not handle get a generic connection dialog.
     */
    void showError(ErrorCode errorCode);

    void showLoginFailed();

    void navigateBack();

    /**
     * Called when a presenter detaches, so any loading state can be ended.
     */
    void onPresenterDetached();
}
