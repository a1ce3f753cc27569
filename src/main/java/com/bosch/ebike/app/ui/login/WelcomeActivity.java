/*
 * Hosts the login form and the sign-up form in one screen, showing one at a time, and serves as
 * the view for both presenters. A login click checks the email and the network here, shows the
 * spinner and calls UserManager.authenticateUser; the answer comes back as onLoginSuccess or
 * showLoginFailed. Each sign-up field edit is reported to SignUpPresenter, which calls the
 * SignUpView methods to set errors and the continue button. Validated input opens the legal
 * dialog, whose listener starts the sign-up, and onUserCreated then logs the new account in. Both
 * presenters are attached at the end of onCreate and detached in onDestroy.
 */
package com.bosch.ebike.app.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.user.UserManager;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.common.util.SecureString;
import com.bosch.ebike.app.common.util.SimpleTextWatcher;
import com.bosch.ebike.app.ui.LaunchActivity;
import com.bosch.ebike.app.util.CountryFlags;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

/**
 * First screen of a user who is not logged in: log in with email and password, or sign up (the
 * legal terms are accepted in {@link SignUpLegalFragment}). Login through {@link LoginPresenter2},
 * sign up through {@link SignUpPresenter}; a successful login goes on to {@link LaunchActivity}.
 */
public class WelcomeActivity extends AnalyticsActivity implements LoginView2, SignUpView {

    /**
     * Fragment manager tag of the legal dialog shown in onInputValidated.
     */
    private static final String LEGAL_DIALOG_TAG = "sign_up_legal";

    private LoginPresenter2 loginPresenter;
    private SignUpPresenter signUpPresenter;
    /**
     * Used both for a plain login and for logging in the account just created in onUserCreated.
     */
    private UserManager userManager;

    private View loginForm;
    private View signUpForm;
    private View progress;
    private EditText loginEmail;
    private EditText loginPassword;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen's layout is inflated into base_content_frame after super.onCreate, so every
        // findViewById below depends on this inflate having run first.
        FrameLayout baseContent = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_welcome, baseContent);

        loginForm = findViewById(R.id.welcome_login_form);
        signUpForm = findViewById(R.id.welcome_sign_up_form);
        progress = findViewById(R.id.welcome_progress);
        loginEmail = (EditText) findViewById(R.id.welcome_login_email);
        loginPassword = (EditText) findViewById(R.id.welcome_login_password);
        firstName = (EditText) findViewById(R.id.welcome_sign_up_first_name);
        lastName = (EditText) findViewById(R.id.welcome_sign_up_last_name);
        email = (EditText) findViewById(R.id.welcome_sign_up_email);
        password = (EditText) findViewById(R.id.welcome_sign_up_password);

        userManager = AppServices.getInstance().getUserManager();
        EventBus eventBus = EventBus.getDefault();
        // The last argument is true only on a fresh start and false when the activity is recreated
        // from saved state.
        loginPresenter = new LoginPresenter2(getApplicationContext(), eventBus, savedInstanceState == null);
        signUpPresenter = new SignUpPresenter(userManager, eventBus);

        // The form toggle buttons go through LoginPresenter2 instead of switching views here, and
        // the continue button asks SignUpPresenter to validate and submit.
        findViewById(R.id.welcome_show_login_button).setOnClickListener(v -> loginPresenter.onLoginClick());
        findViewById(R.id.welcome_show_sign_up_button).setOnClickListener(v -> loginPresenter.onCreateAccountClick());
        findViewById(R.id.welcome_login_button).setOnClickListener(v -> onLoginClicked());
        findViewById(R.id.welcome_sign_up_continue_button).setOnClickListener(v -> signUpPresenter.submitIfValid());

        // Each sign-up field reports every edit to SignUpPresenter; the password field reports
        // through onTermsChanged.
        firstName.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                signUpPresenter.onFirstNameChanged();
            }
        });
        lastName.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                signUpPresenter.onLastNameChanged();
            }
        });
        email.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                signUpPresenter.onEmailChanged();
            }
        });
        password.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                signUpPresenter.onTermsChanged();
            }
        });

        // Attached last, when every view field and listener is set, so any view call a presenter
        // makes finds its widgets in place.
        loginPresenter.attach(this);
        signUpPresenter.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached in the reverse order of attaching.
        signUpPresenter.detach();
        loginPresenter.detach();
    }

    @Override
    public String getScreenName() {
        return "s_welcome";
    }

    /**
     * An invalid email sets an error on the field and stops before the network check, so it is
     * reported even offline. A missing network shows the NO_NETWORK dialog. Only a request that
     * passes both checks shows the spinner, which onLoginSuccess, showLoginFailed or
     * onPresenterDetached hides again.
     */
    private void onLoginClicked() {
        String address = loginEmail.getText().toString().trim();
        SecureString secret = new SecureString(loginPassword.getText());
        if (!AppUtils.isValidEmail(address)) {
            loginEmail.setError(getString(R.string.welcome_email_invalid));
            return;
        }
        if (!AppUtils.isNetworkConnected(this)) {
            showError(ErrorCode.NO_NETWORK);
            return;
        }
        showLoading();
        // Answered by UserSignedUpEvent (login presenter) or LogoutRequest (sign-up presenter).
        userManager.authenticateUser(address, secret);
    }

    // region LoginView2

    @Override
    public void navigateToSignUp() {
        showSignUp();
    }

    @Override
    public void navigateToLogin() {
        // Exactly one of the two forms is visible after this call and after showSignUp.
        signUpForm.setVisibility(View.GONE);
        loginForm.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSignUp() {
        loginForm.setVisibility(View.GONE);
        signUpForm.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoginSuccess() {
        hideLoading();
        // CLEAR_TOP together with finish keeps the welcome screen out of the back stack once the
        // user is logged in.
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // endregion

    // region SignUpView

    @Override
    public String getFirstName() {
        // The name and email getters trim the text, so leading or trailing spaces do not count
        // toward validation or sign-up.
        return firstName.getText().toString().trim();
    }

    @Override
    public String getLastName() {
        return lastName.getText().toString().trim();
    }

    @Override
    public String getEmail() {
        return email.getText().toString().trim();
    }

    @Override
    public SecureString getPassword() {
        // Builds a new SecureString from the field's current text on each call.
        return new SecureString(password.getText());
    }

    @Override
    public void setContinueEnabled(boolean enabled) {
        // The button is looked up on each call instead of being kept in a field.
        findViewById(R.id.welcome_sign_up_continue_button).setEnabled(enabled);
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        firstName.setEnabled(enabled);
        lastName.setEnabled(enabled);
        email.setEnabled(enabled);
        password.setEnabled(enabled);
    }

    @Override
    public void showLoading() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void showFirstNameMissingError() {
        firstName.setError(getString(R.string.welcome_first_name_missing));
    }

    @Override
    public void showFirstNameInvalidError() {
        firstName.setError(getString(R.string.welcome_first_name_invalid));
    }

    @Override
    public void showLastNameMissingError() {
        lastName.setError(getString(R.string.welcome_last_name_missing));
    }

    @Override
    public void showLastNameInvalidError() {
        lastName.setError(getString(R.string.welcome_last_name_invalid));
    }

    @Override
    public void showEmailInvalidError() {
        email.setError(getString(R.string.welcome_email_invalid));
    }

    @Override
    public void showPasswordInvalidError() {
        password.setError(getString(R.string.welcome_password_invalid));
    }

    @Override
    public void clearFirstNameError() {
        firstName.setError(null);
    }

    @Override
    public void clearLastNameError() {
        lastName.setError(null);
    }

    @Override
    public void clearEmailError() {
        email.setError(null);
    }

    @Override
    public void clearTermsError() {
        password.setError(null);
    }

    /**
     * A new legal dialog is built each time. Its listener captures the validated values, so signUp
     * uses the input as it was at validation, not any later edit. The language tag comes from the
     * device's default locale.
     */
    @Override
    public void onInputValidated(final String first, final String last, final String address,
                                 final SecureString secret) {
        // The legal terms are accepted before the account is created.
        SignUpLegalFragment legal = SignUpLegalFragment.newInstance(first, last, address);
        legal.setListener(() -> signUpPresenter.signUp(getApplicationContext(), first, last, address,
                secret, CountryFlags.languageTag(Locale.getDefault()), 0));
        legal.show(getSupportFragmentManager(), LEGAL_DIALOG_TAG);
    }

    /**
     * Reads the email and password fields again, so the login uses their current text.
     */
    @Override
    public void onUserCreated() {
        // The new account is logged in; success arrives as onLoginSuccess.
        userManager.authenticateUser(getEmail(), getPassword());
    }

    @Override
    public void showError(ErrorCode errorCode) {
        // handleRestError returns true when it has dealt with the code itself; only other codes
        // fall back to the generic no-connection dialog.
        if (!DialogHelper.handleRestError(this, errorCode)) {
            DialogHelper.showDialog(this, R.string.general_error_connection_title,
                    R.string.general_error_no_server_connection_description);
        }
    }

    @Override
    public void showLoginFailed() {
        // The spinner is hidden before the failure dialog appears.
        hideLoading();
        DialogHelper.showDialog(this, R.string.welcome_login_failed_title,
                R.string.welcome_login_failed_description);
    }

    @Override
    public void navigateBack() {
        // Going back from sign-up means returning to the login form.
        navigateToLogin();
    }

    @Override
    public void onPresenterDetached() {
        // A presenter going away leaves no spinner on screen.
        hideLoading();
    }

    // endregion
}
