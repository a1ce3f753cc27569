package com.bosch.ebike.app.ui.legal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.bosch.ebike.R;

/**
 * Asks the user's consent for one service (geolocation, fitness or diagnose data). The service
 * type given to {@link #newInstance(String)} is handed back to the listener with the answer.
 */
public class ConsentDialogFragment extends DialogFragment {

    /**
     * The service type travels in the arguments so it survives the fragment being recreated.
     */
    private static final String ARG_SERVICE_TYPE = "arg_service_type";

    /**
     * Receives the user's answer for the service type the dialog was created with.
     */
    public interface ConsentDialogListener {
        /** The user accepted the service. */
        void onServiceEnabled(String serviceType);

        /** The user declined the service. */
        void onServiceDisabled(String serviceType);
    }

    /**
     * Not kept in the arguments; a recreated dialog has no listener until setListener is called
     * again.
     */
    private ConsentDialogListener listener;

    /**
     * @param serviceType one of SERVICE_TYPE_GEOLOCATION, SERVICE_TYPE_FITNESS,
     *                    SERVICE_TYPE_DIAGNOSE
     */
    public static ConsentDialogFragment newInstance(String serviceType) {
        ConsentDialogFragment fragment = new ConsentDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SERVICE_TYPE, serviceType);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(ConsentDialogListener listener) {
        this.listener = listener;
    }

    private String getServiceType() {
        return getArguments().getString(ARG_SERVICE_TYPE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String serviceType = getServiceType();
        int title;
        int message;
        // Every type other than fitness and diagnose shows the geolocation texts; a null type
        // throws here, because a switch on a String does not accept null.
        switch (serviceType) {
            case "SERVICE_TYPE_FITNESS":
                title = R.string.consent_fitness_title;
                message = R.string.consent_fitness_description;
                break;
            case "SERVICE_TYPE_DIAGNOSE":
                title = R.string.consent_diagnose_title;
                message = R.string.consent_diagnose_description;
                break;
            default:
                title = R.string.consent_geolocation_title;
                message = R.string.consent_geolocation_description;
                break;
        }
        // Only the two buttons close the dialog, so the listener always gets an answer.
        setCancelable(false);
        // The button pressed hands back the same service type the dialog was created with.
        return new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener the button still closes the dialog, but the answer
                        // reaches no one.
                        if (listener != null) {
                            listener.onServiceEnabled(serviceType);
                        }
                    }
                })
                .setNegativeButton(R.string.general_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onServiceDisabled(serviceType);
                        }
                    }
                })
                .create();
    }
}
