/*
 * Asks whether to keep or discard unsaved profile changes and reports the choice to the host's
 * Listener. The positive button sends true and the discard button sends false. The positive label
 * is the string resource id passed to newInstance as save_action_string, or the generic save
 * string when none was given.
 */
package com.bosch.ebike.app.ui.settings.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.bosch.ebike.R;

public class UnsavedChangesDialog extends android.support.v4.app.DialogFragment {

    private Listener listener;

    /**
     * Host-side callback: true for the positive save or continue-editing button, false for
     * discard.
     */
    public interface Listener {
        void onUnsavedChoice(boolean saveAndExit);
    }

    /**
     * Throws a ClassCastException naming the host when it does not implement Listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnUnsavedDataSelectedListener");
        }
    }

    /**
     * No arguments are set, so getSaveActionString falls back to the save label.
     */
    public static UnsavedChangesDialog newInstance() {
        return new UnsavedChangesDialog();
    }

    /**
     * Stores a string resource id that becomes the positive button label.
     */
    public static UnsavedChangesDialog newInstance(int saveActionString) {
        UnsavedChangesDialog dialog = new UnsavedChangesDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("save_action_string", saveActionString);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * The positive button reads continue editing instead of save, but it still reports true.
     */
    public static UnsavedChangesDialog newInstanceContinueEditing() {
        return newInstance(R.string.general_continue_editing);
    }

    private void notifyChoice(boolean saveAndExit) {
        listener.onUnsavedChoice(saveAndExit);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setPositiveButton(getSaveActionString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyChoice(true);
            }
        });
        builder.setNegativeButton(R.string.general_discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyChoice(false);
            }
        });
        builder.setTitle(R.string.user_profile_changes_not_saved);
        return builder.create();
    }

    /**
     * Null arguments and a missing key both give R.string.general_save.
     */
    private int getSaveActionString() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getInt("save_action_string", R.string.general_save);
        } else {
            return R.string.general_save;
        }
    }
}
