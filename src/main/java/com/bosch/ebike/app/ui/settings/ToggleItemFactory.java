/*
 * Builds the privacy toggle rows for the settings screen and reacts when their switches change.
 * Turning a switch on opens a consent dialog whose result goes to the supplied listener. Turning
 * geolocation off first asks for confirmation, while turning diagnose off goes straight to
 * SettingsPresenter. Changes for which the CustomSwitch's programmatic flag is set are ignored, so
 * state set from code does not open dialogs.
 */
package com.bosch.ebike.app.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.widget.CompoundButton;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.util.CustomSwitch;
import com.bosch.ebike.app.ui.legal.ConsentDialogFragment;

public class ToggleItemFactory {

    private Context context;

    private SettingsPresenter settingsStore;

    private FragmentManager fragmentManager;

    /**
     * Passed to every consent dialog this factory opens.
     */
    private final ConsentDialogFragment.ConsentDialogListener legalListener;

    public ToggleItemFactory(Context context, SettingsPresenter settingsStore, FragmentManager fragmentManager,
                             ConsentDialogFragment.ConsentDialogListener legalListener) {
        this.context = context;
        this.settingsStore = settingsStore;
        this.fragmentManager = fragmentManager;
        this.legalListener = legalListener;
    }

    public static final int GEOLOCATION = 0;

    public static final int DIAGNOSE = 1;

    /**
     * type indexes this array, so only 0 and 1 are accepted; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] ITEM_TYPES = {
            GEOLOCATION,
            DIAGNOSE,
    };

    public ToggleSettingsItem2 createToggleItem(int type) {
        // The type is also passed as the row position, so the GEOLOCATION row (0) is built without
        // its divider.
        final ToggleSettingsItem2 item = new ToggleSettingsItem2(context, type);

        switch (ITEM_TYPES[type]) {
            case GEOLOCATION:
                configureGeolocationItem(item);
                break;
            case DIAGNOSE:
                configureDiagnoseItem(item);
                break;

            default:
                throw new IllegalArgumentException("Unknown menu item: " + ITEM_TYPES[type]);
        }

        return item;
    }

    private void configureGeolocationItem(ToggleSettingsItem2 item) {
        item.setPrimaryText(R.string.general_geolocation_title);
        item.setSecondaryText(R.string.general_geolocation_description);
        item.setCheckChangeListener(this::onGeolocationToggled);
    }

    private void onGeolocationToggled(CompoundButton compoundButton, boolean isChecked) {

        CustomSwitch toggle = (CustomSwitch) compoundButton;
        // Returns early when the switch's programmatic flag is set, so changes driven by code open
        // no dialog.
        if (toggle.programmatic) {
            return;
        }

        if (isChecked) {
            ConsentDialogFragment geoConsent = ConsentDialogFragment.newInstance("SERVICE_TYPE_GEOLOCATION");
            geoConsent.setListener(legalListener);
            geoConsent.show(fragmentManager, "");

        } else {
            // The dialog cannot be cancelled, so the user must pick Cancel, which turns the switch
            // back on, or Continue, which disables geolocation through the presenter.
            new AlertDialog.Builder(context, R.style.LightDialogTheme)
                    .setCancelable(false)
                    .setTitle(R.string.iot_please_note)
                    .setMessage(R.string.iot_turning_off_geolocation_warning)
                    .setNegativeButton(R.string.general_cancel,
                            (dialog, which) -> revertSwitchState(compoundButton, dialog, which))
                    .setPositiveButton(R.string.general_continue, this::disableGeolocation)
                    .show();
        }
    }

    /**
     * The user has just switched geolocation off, so reverting means checking it again. It uses
     * setProgrammaticallyChecked, the same call ToggleSettingsItem2.setChecked uses for state set
     * from code.
     */
    private static void revertSwitchState(CompoundButton compoundButton, DialogInterface dialog, int which) {
        final CustomSwitch toggle = (CustomSwitch) compoundButton;
        // revert switch to initial value
        toggle.setProgrammaticallyChecked(true);
    }

    private void disableGeolocation(DialogInterface dialog, int which) {
        settingsStore.setGeolocationEnabled(false);
    }

    private void configureDiagnoseItem(ToggleSettingsItem2 item) {
        item.setPrimaryText(R.string.general_diagnose_use_title);
        item.setSecondaryText(R.string.general_diagnose_use_description);
        item.setCheckChangeListener(this::onDiagnoseToggled);
    }

    private void onDiagnoseToggled(CompoundButton compoundButton, boolean isChecked) {
        CustomSwitch toggle = (CustomSwitch) compoundButton;
        if(toggle.programmatic) {
            return;
        }

        if(isChecked) {
            // Enabling diagnose also needs consent, which the dialog reports to legalListener with
            // the diagnose key.
            ConsentDialogFragment diagnoseConsent = ConsentDialogFragment.newInstance("SERVICE_TYPE_DIAGNOSE");
            diagnoseConsent.setListener(legalListener);
            diagnoseConsent.show(fragmentManager, "");

        } else {
            // isChecked is always false in this branch, so diagnose is disabled without a
            // confirmation dialog.
            settingsStore.setDiagnoseEnabled(context, isChecked);
        }
    }
}
