package com.bosch.ebike.app.ui.login;

/**
 * Represents login screen. Used for controlling presenters.
 */
public interface LoginView2 {
    void navigateToSignUp();

    void navigateToLogin();
    /**
     * Shown automatically on the first attach when the presenter was created for an initial load.
     */
    void showSignUp();

    void finish();

    void onLoginSuccess();
}
