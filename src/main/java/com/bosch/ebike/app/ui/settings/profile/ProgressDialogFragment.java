package com.bosch.ebike.app.ui.settings.profile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.rest.ErrorCode;

/**
 * Reusable progress dialog. Use <code>newInstance</code> to create it with the required message
 * and indeterminate progress. Without a message argument, a Working message is used.
 */
public class ProgressDialogFragment extends android.support.v4.app.DialogFragment implements RequestErrorHandler {
    private ProgressDialog progressDialog;

    public static ProgressDialogFragment newInstance(int message) {
        Bundle args = new Bundle();
        args.putInt("message", message);
        args.putBoolean("indeterminate", true);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        // setCancelable(false) is applied on the new fragment before it is returned to the caller.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Instances made by newInstance are always indeterminate; other instances default to
        // false.
        boolean indeterminate = args.getBoolean("indeterminate", false);
        // Without a message argument the general working text is shown.
        String message = getString(args.getInt("message", R.string.general_working));

        progressDialog =  new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(indeterminate);
        return progressDialog;
    }

    @Override
    public boolean handleError(ErrorCode errorCode) {
        // Errors close the dialog and are left to the caller to handle.
        dismiss();
        return false;
    }

    @Override
    public void onRequestFinished() {
        dismissProgress();
        dismiss();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
