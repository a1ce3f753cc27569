package com.bosch.ebike.app.common.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bosch.ebike.app.common.AppResources;
import com.bosch.ebike.app.common.rest.ErrorCode;

/**
 * Static helpers that turn REST error codes into ok-only alert dialogs styled with the light
 * dialog theme.
 */
public class DialogHelper {

    /**
     * Shows a dialog with an error message (i.e. 'No server connection') depending on the
     * {@link com.bosch.ebike.app.common.rest.ErrorCode}.
     *
     * @param context   The context to use.
     * @param errorCode The errorCode that was received on rest communication.
     * @return Whether an appropriate error dialog was found for the provided error code.
     */
    public static boolean handleRestError(Context context, ErrorCode errorCode) {
        return handleRestError(context, errorCode, false);
    }

    /**
     * Shows a dialog with an error message (i.e. 'No server connection') depending on the
     * {@link com.bosch.ebike.app.common.rest.ErrorCode}.
     *
     * @param context   The context to use.
     * @param errorCode The errorCode that was received on rest communication.
     * @param isForSave Whether the data to be uploaded is essential for saving locally and online
     *                  so it can not be lost.
     * @return Whether an appropriate error dialog was found for the provided error code.
     */
    public static boolean handleRestError(Context context, ErrorCode errorCode, boolean isForSave) {
        // A null code counts as handled, so the caller treats it as dealt with although no dialog
        // is shown.
        if (errorCode == null)
            return true;

        // Only three network-related codes get a dialog; every other code falls through to false
        // so the caller can show its own message.
        switch (errorCode) {
            case NO_NETWORK:
                // The save variant of each message is used when the data must not be lost, so the
                // wording differs from a plain fetch failure.
                if (isForSave) {
                    showDialog(context, AppResources.StringIds.general_no_internet, AppResources.StringIds.general_error_no_network_save_description);
                } else {
                    showDialog(context, AppResources.StringIds.general_no_internet, AppResources.StringIds.general_error_no_network_description);
                }
                return true;
            case ENDPOINT_NOT_FOUND:
                if (isForSave) {
                    showDialog(context, AppResources.StringIds.general_error_connection_title, AppResources.StringIds.general_error_no_server_connection_save_description);
                } else {
                    showDialog(context, AppResources.StringIds.general_error_connection_title, AppResources.StringIds.general_error_no_server_connection_description);
                }
                return true;
            // NETWORK_ERROR reuses the no-network descriptions but pairs them with the connection
            // title rather than the no-internet title.
            case NETWORK_ERROR:
                if (isForSave) {
                    showDialog(context, AppResources.StringIds.general_error_connection_title, AppResources.StringIds.general_error_no_network_save_description);
                } else {
                    showDialog(context, AppResources.StringIds.general_error_connection_title, AppResources.StringIds.general_error_no_network_description);
                }
                return true;
            // Returning false here means nothing was shown; callers rely on that to decide on a
            // fallback.
            default:
                return false;
        }
    }

    /**
     * Shows an ok only dialog with a title and message.
     *
     * @param context The context to use.
     * @param titleId The id of the title string resource.
     * @param messageId The id of the message string resource.
     * @return The dialog that was shown.
     */
    public static Dialog showDialog(Context context, int titleId, int messageId) {
        // The dialog is shown immediately; the returned instance lets the caller dismiss it later.
        Dialog dialog = createDialog(context, titleId, messageId);
        dialog.show();

        return dialog;
    }

    /**
     * Shows an ok only dialog with a title and message.
     *
     * @param context The context to use.
     * @param title The title string.
     * @param message The message string.
     * @return The dialog that was shown.
     */
    public static Dialog showDialog(Context context, String title, String message) {
        Dialog dialog = createDialog(context, title, message);
        dialog.show();

        return dialog;
    }

    /**
     * The positive button listener is empty because a positive button closes the alert dialog on
     * its own after a click.
     */
    private static Dialog createDialog(Context context, int titleId, int messageId) {
        return new AlertDialog.Builder(context, AppResources.StyleIds.LightDialogTheme).setTitle(titleId)
                .setMessage(messageId).setPositiveButton(AppResources.StringIds.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .create();
    }

    /**
     * Same layout as the resource-id variant, but title and message are passed as already resolved
     * strings.
     */
    private static Dialog createDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context, AppResources.StyleIds.LightDialogTheme).setTitle(title)
                .setMessage(message).setPositiveButton(AppResources.StringIds.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .create();
    }
}
