/*
 * Lets the user pick a whole-centimetre height between 100 and 250 on a single picker and passes
 * it to the host's HeightSelectedListener when OK is pressed. The starting value comes from the
 * HEIGHT_ARG argument, and 175 cm is used for anything under 100.
 */
package com.bosch.ebike.app.ui.settings.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.bosch.ebike.R;

public class MetricHeightDialog extends android.support.v4.app.DialogFragment {
    private HeightSelectedListener listener;

    /**
     * Value reported on OK; it is written by the default branch and by the picker's change
     * listener.
     */
    private int centimeters;

    /**
     * Throws a ClassCastException naming the host when it does not implement
     * HeightSelectedListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (HeightSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeightSelectedListener");
        }
    }

    /**
     * The int widens to double for the listener.
     */
    private void notifyHeightSelected(int heightInCm) {
        listener.onHeightSelected(heightInCm);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing argument reads as 0.0 and selects the default below.
        double height = getArguments().getDouble("HEIGHT_ARG");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.number_picker_dialog, null);

        builder.setView(view)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A zero value is not reported, and the dialog closes without notifying
                        // the host.
                        if (centimeters != 0) {
                            notifyHeightSelected(centimeters);
                        }
                    }
                })
                .setNegativeButton(R.string.general_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.user_profile_height);

        NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        // Range of 100 to 250 cm; the same 100 cm threshold decides the default below.
        numberPicker.setMinValue(100);
        numberPicker.setMaxValue(250);

        // Example: a stored 0.0 opens at 175 cm, while 181.6 is rounded to 182.
        boolean useDefault = height < 100;
        if (useDefault) {
            centimeters = 175;
            numberPicker.setValue(centimeters);
        } else {
            numberPicker.setValue((int) Math.round(height));
        }
        // No wrap-around, so 250 does not roll over to 100.
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                centimeters = newVal;
            }
        });
        return dialog;
    }
}
