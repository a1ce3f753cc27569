/*
 * Collects the current and a new password in an alert dialog, checks the new one locally, and
 * hands both to the host through Listener. The host later reports the outcome back through
 * handleError or onRequestFinished. Text watchers attached in onStart keep the OK button enabled
 * only while both fields hold text, and they clear shown errors on each edit. Pressing OK
 * validates the input, shows a non-cancelable progress dialog and calls the listener; the dialog
 * closes on success or on an error it does not handle itself. onStop detaches the watchers and
 * empties both fields.
 */
package com.bosch.ebike.app.ui.settings.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.base.AnalyticsSupportActivity;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.SecureString;

/**
 * Reusable dialog for password change. It allows user to enter current and new passwords.
 * Dialog uses passed listener to notify caller when the positive button is pressed. It also
 * handles request specific errors.
 */
public class ChangePasswordDialog extends AnalyticsSupportActivity implements RequestErrorHandler {
    /**
     * Host context cast in onAttach; it receives both passwords once the OK press passes the local
     * checks.
     */
    private Listener listener;

    /**
     * Inflated layout holding both password fields, set in onCreateDialog; the field helpers
     * search it, so they need onCreateDialog to have run first.
     */
    private View dialogView;
    /**
     * OK button, looked up in onStart; it is null before that, which setSaveEnabled checks for.
     */
    private View positiveButton;
    /**
     * Latest dialog created by showProgress; hideProgress dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Reused holders: getCurrentPassword and getNewPassword refill these same instances from the
     * fields and return them, so the listener receives objects that later getter calls write into
     * again.
     */
    private SecureString currentPassword = new SecureString();
    private SecureString newPassword = new SecureString();

    /**
     * After each edit of the current-password field, clears its error and re-runs the empty check
     * for the OK button.
     */
    private final TextWatcher currentPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            onCurrentPasswordChanged();
        }
    };

    /**
     * After each edit of the new-password field, clears its error styling and re-runs the empty
     * check for the OK button.
     */
    private final TextWatcher newPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            onNewPasswordChanged();
        }
    };

    /**
     * Implemented by the host context; onPasswordsChosen gets both passwords only after the
     * pattern and same-password checks pass.
     */
    public interface Listener {
        void onPasswordsChosen(SecureString currentPassword, SecureString newPassword);
    }

    /**
     * Screen name reported through the analytics base class.
     */
    @Override
    public String getScreenName() {
        return "s_user_edit_password";
    }

    /**
     * Fails at attach time with a ClassCastException naming the context when the host does not
     * implement Listener, so later listener calls cannot use a mistyped host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnNewPasswordEnteredListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, when the dialog is already shown and getButton can return the
        // positive button; with a null dialog the button setup is skipped, but the watchers are
        // still attached below.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Initial state of the button, e.g. reopening with empty fields gives a disabled OK.
            setSaveEnabled(!isInputEmpty());
            // Replacing the button's click listener keeps the dialog open after OK, so validation
            // errors and the progress indicator stay visible; the dialog closes only through dismiss().
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads both fields into the shared holders at the moment of the click.
                    SecureString currentPassword = getCurrentPassword();
                    SecureString newPassword = getNewPassword();
                    boolean isPasswordValid = true;
                    // The pattern check runs first, so a new password that fails it gets only the
                    // highlight, even if it also equals the current one.
                    if (!AppUtils.isMatchingPattern(newPassword)) {
                        highlightNewPasswordError();
                        isPasswordValid = false;
                    } else if (currentPassword.equals(newPassword)) {
                        showNewPasswordUnchangedError();
                        isPasswordValid = false;
                    }

                    if (isPasswordValid) {
                        // The progress dialog cannot be cancelled by the user and stays up until
                        // handleError or onRequestFinished calls hideProgress.
                        showProgress(getResources()
                                .getString(R.string.user_profile_updating_password));
                        requestPasswordChange(currentPassword, newPassword);
                    }
                }
            });
        }
        // Added in onStart and removed in onStop, so each start/stop cycle attaches one watcher
        // per field instead of stacking duplicates.
        addTextWatchers();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The watchers are removed before clearFields so that emptying the text does not fire them
        // and change the error or button state.
        removeTextWatchers();
        clearFields();
    }

    private void requestPasswordChange(SecureString currentPassword, SecureString newPassword) {
        listener.onPasswordsChosen(currentPassword, newPassword);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        dialogView = inflater.inflate(R.layout.change_password_dialog, null);

        // The positive button gets a null listener here because onStart replaces its click
        // handling; the negative button's null listener lets the button simply close the dialog.
        builder.setView(dialogView)
                .setPositiveButton(R.string.general_ok, null)
                .setNegativeButton(R.string.general_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.user_profile_change_password);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings while the
        // passwords are on screen.
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        return dialog;
    }

    private void addTextWatchers() {
        ((EditText) dialogView.findViewById(R.id.user_profile_current_password))
                .addTextChangedListener(currentPasswordWatcher);
        ((EditText) dialogView.findViewById(R.id.user_profile_new_password))
                .addTextChangedListener(newPasswordWatcher);
    }

    private void removeTextWatchers() {
        ((EditText) dialogView.findViewById(R.id.user_profile_current_password))
                .removeTextChangedListener(currentPasswordWatcher);
        ((EditText) dialogView.findViewById(R.id.user_profile_new_password))
                .removeTextChangedListener(newPasswordWatcher);
    }

    private boolean isInputEmpty() {
        // True when either field is empty; it reads the fields through the getters, so it also
        // refreshes the shared holders.
        return getCurrentPassword().length() == 0 || getNewPassword().length() == 0;
    }

    private SecureString getCurrentPassword() {
        EditText field = (EditText) dialogView.findViewById(R.id.user_profile_current_password);
        currentPassword.setFromEditable(field.getText());
        return currentPassword;
    }

    private SecureString getNewPassword() {
        EditText field = (EditText) dialogView.findViewById(R.id.user_profile_new_password);
        newPassword.setFromEditable(field.getText());
        return newPassword;
    }

    private void onCurrentPasswordChanged() {
        clearCurrentPasswordError();
        setSaveEnabled(!isInputEmpty());
    }

    private void onNewPasswordChanged() {
        clearNewPasswordError();
        setSaveEnabled(!isInputEmpty());
    }

    /**
     * Shown when handleError receives INCORRECT_PASSWORD; onCurrentPasswordChanged clears it on
     * the next edit.
     */
    private void showCurrentPasswordError() {
        ((TextInputLayout) dialogView.findViewById(R.id.user_profile_current_password_layout))
                .setError(getResources().getString(R.string.general_error_incorrect_password));

    }

    /**
     * Used both for the local same-password check and for PASSWORD_NOT_CHANGED from handleError.
     */
    private void showNewPasswordUnchangedError() {
        ((TextInputLayout) dialogView.findViewById(R.id.user_profile_new_password_layout))
                .setError(getResources()
                        .getString(R.string.user_profile_error_password_not_changed_description));
    }

    /**
     * Colours the new-password label and underline with the Negative colour without setting error
     * text on the layout; clearNewPasswordError restores both colours.
     */
    private void highlightNewPasswordError() {
        ((TextView) dialogView.findViewById(R.id.user_profile_new_password_text))
                .setTextColor(getResources().getColor(R.color.Negative));
        ((TextInputEditText) dialogView.findViewById(R.id.user_profile_new_password))
                .getBackground().setColorFilter(getResources().getColor(R.color.Negative),
                                                PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Reverses both kinds of new-password error: it disables the layout error and resets the label
     * and underline colours.
     */
    private void clearNewPasswordError() {
        ((TextInputLayout) dialogView.findViewById(R.id.user_profile_new_password_layout))
                .setErrorEnabled(false);
        ((TextView) dialogView.findViewById(R.id.user_profile_new_password_text))
                .setTextColor(getResources().getColor(R.color.DarkTextSecondary));
        ((TextInputEditText) dialogView.findViewById(R.id.user_profile_new_password))
                .getBackground().setColorFilter(getResources().getColor(R.color.eBikePrimary),
                                                PorterDuff.Mode.SRC_ATOP);
    }

    private void clearCurrentPasswordError() {
        ((TextInputLayout) dialogView.findViewById(R.id.user_profile_current_password_layout))
                .setErrorEnabled(false);
    }

    /**
     * Public so the host can wipe both fields; onStop also calls it, after the watchers are gone.
     */
    public void clearFields() {
        EditText currentPassword =
                (EditText) dialogView.findViewById(R.id.user_profile_current_password);
        currentPassword.setText("");
        EditText newPassword = (EditText) dialogView.findViewById(R.id.user_profile_new_password);
        newPassword.setText("");
    }

    private void showProgress(String message) {
        // Creates a fresh ProgressDialog on each call, and only the last one is kept for
        // hideProgress.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        // Null until showProgress has run, e.g. when an error arrives before any OK press.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void setSaveEnabled(boolean enabled) {
        // Null before onStart has found the button, or when getDialog returned null.
        if (positiveButton != null) {
            positiveButton.setEnabled(enabled);
        }
    }

    /**
     * The two password-specific codes get inline errors and return true, which keeps the dialog
     * open for another attempt; any other code closes the dialog and returns false, leaving that
     * error to the caller.
     */
    @Override
    public boolean handleError(ErrorCode errorCode) {
        hideProgress();

        if (ErrorCode.PASSWORD_NOT_CHANGED == errorCode) {
            showNewPasswordUnchangedError();
            return true;
        } else if (ErrorCode.INCORRECT_PASSWORD == errorCode) {
            showCurrentPasswordError();
            return true;
        } else {
            dismiss();
            return false;
        }
    }

    @Override
    public void onRequestFinished() {
        hideProgress();
        dismiss();
    }
}
