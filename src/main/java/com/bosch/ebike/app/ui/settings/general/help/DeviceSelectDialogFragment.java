/*
 * Lists every device screen that AppServices returns, labelled by its summary, and reports the
 * tapped one to the host activity. onAttach checks and stores the host as the listener, and
 * onCreateDialog builds the list. The tapped index is used directly as the position in the same
 * device list.
 */
package com.bosch.ebike.app.ui.settings.general.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.ui.DeviceFeature;

import java.util.List;

/**
 * Lets the user pick one of the registered device types; the host activity receives the choice
 * through {@link OnDeviceSelectedListener}.
 */
public class DeviceSelectDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(DeviceFeature deviceFeature);
    }

    /**
     * Set in onAttach to the host activity; the item click lambda calls it.
     */
    private OnDeviceSelectedListener listener;

    public static DeviceSelectDialogFragment newInstance() {
        return new DeviceSelectDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check fails when the fragment is attached, not at the first tap, if the host does
        // not implement the listener.
        if (!(context instanceof OnDeviceSelectedListener)) {
            throw new ClassCastException(context.toString() + " must implement OnDeviceSelectedListener");
        }
        listener = (OnDeviceSelectedListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The same final list backs both the names array and the click lambda, so the index
        // "which" selects the device whose summary was tapped.
        final List<DeviceFeature> devices = AppServices.getInstance().getAllDeviceScreens();
        String[] names = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            // Names are the device summaries in list order, localised through the activity
            // context.
            names[i] = devices.get(i).getSummary(getActivity());
        }
        return new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme)
                .setTitle(R.string.faq_select_another_device)
                .setItems(names, (dialog, which) -> listener.onDeviceSelected(devices.get(which)))
                .setNegativeButton(R.string.general_cancel, null)
                .create();
    }
}
