package com.bosch.ebike.app.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bosch.ebike.app.common.AppResources;
import com.bosch.ebike.app.common.util.SecureString;
import com.bosch.ebike.app.common.util.SimpleTextWatcher;

/**
 * Provides password prompt dialog.
 */
public final class PasswordDialog {
    /**
     * Creates an alert dialog prompting the user to enter password and call the given callback upon
     * submission.
     *
     * @param activity the activity to open dialog in
     * @param callback the callback to be called once password has been entered
     */
    public static void show(Activity activity, PasswordCallback callback) {
        // Inflated with no parent, because the dialog hosts this view itself.
        View dialogContent = View.inflate(activity, AppResources.LayoutIds.password_dialog_content, null);
        EditText passwordEditText = (EditText) dialogContent.findViewById(AppResources.IdIds.enter_password_field);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppResources.StyleIds.LightDialogTheme)
                .setTitle(AppResources.StringIds.general_enter_password_title)
                .setView(dialogContent);

        builder.setPositiveButton(AppResources.StringIds.general_ok,
                (dialogInterface, which) -> onPasswordConfirmed(passwordEditText, callback, dialogInterface, which));

        builder.setNegativeButton(AppResources.StringIds.general_cancel,
                (dialogInterface, which) -> onPasswordCancelled(dialogInterface, which));

        AlertDialog alertDialog = builder.create();
        // The dialog must be shown before getButton, because the button does not exist until then.
        alertDialog.show();
        Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        passwordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                okButton.setEnabled(s.length() > 0);
            }
        });
        // OK starts disabled, so an empty password can never be confirmed; the watcher turns it on
        // once text is typed.
        okButton.setEnabled(false);
    }

    private static void onPasswordConfirmed(EditText passwordEditText, PasswordCallback callback, DialogInterface dialogInterface, int i) {
        Editable password = passwordEditText.getText();
        // The callback runs before the field is cleared, so the SecureString is built while the
        // text is still there.
        callback.onPasswordEntered(new SecureString(password));
        // Clears the plain text from the field once it has been passed on.
        passwordEditText.getText().clear();
        dialogInterface.dismiss();
    }

    /**
     * Cancelling leaves out the callback, so callers get no signal when the user cancels.
     */
    private static void onPasswordCancelled(DialogInterface dialogInterface, int i) {
        // No Op - Nothing to do in case dialog is cancelled
    }

    /**
     * Represents a callback to be invoked once password is entered by the user.
     */
    public interface PasswordCallback {
        /**
         * Gets called back once the user has entered password.
         * @param password the secure string corresponding to entered password
         */
        void onPasswordEntered(SecureString password);
    }
}
