/*
 * Lets the user pick a height with separate feet and inch pickers and reports it to the host in
 * centimetres. onCreateDialog reads the starting height in centimetres from the HEIGHT_ARG
 * argument and either converts it to feet and inches or uses a 5 ft 9 in default. It also wires
 * the pickers so that a feet change reshapes the allowed inch range. The fields feet and inches
 * track the picker values and are converted back to centimetres when OK is pressed. The host
 * context must implement HeightSelectedListener, which onAttach checks.
 */
package com.bosch.ebike.app.ui.settings.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.UnitConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * Reusable dialog for user height input.
 *
 * It allows user to input height in feet and inches and passes the result to the listener.
 * Internally it converts feet and inches into centimeters and converts back from centimeters when
 * the dialog is displayed.
 *
 * Host activity that will host this dialog must implement HeightSelectedListener to receive
 * the height.
 */
public class ImperialHeightDialog extends android.support.v4.app.DialogFragment {
    private final static String TAG = "e";

    /**
     * Current selection: the picker listeners keep it in sync, updateInchRange clamps it, and the
     * OK handler reads it.
     */
    private int feet;
    private int inches;

    private HeightSelectedListener listener;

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

    private void notifyHeightSelected(int feet, int inches) {
        // Conversion happens here, so the listener receives centimetres rather than feet and
        // inches.
        double heightInCm = UnitConverter.feetAndInchesToCentimeters(feet, inches);
        listener.onHeightSelected(heightInCm);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Centimetres from the caller; a missing key reads as 0.0 and falls into the default
        // branch below.
        double height = getArguments().getDouble("HEIGHT_ARG");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.imperial_height_dialog, null);

        builder.setView(view)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A zero feet value is not reported, and the dialog just closes.
                        if (feet != 0) {
                            notifyHeightSelected(feet, inches);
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

        NumberPicker feetPicker = (NumberPicker) view.findViewById(R.id.number_picker_feet);
        // The picker offers 3 to 8 feet, matching the keys used in updateInchRange.
        feetPicker.setMinValue(3);
        feetPicker.setMaxValue(8);
        final NumberPicker inchPicker = (NumberPicker) view.findViewById(R.id.number_picker_inches);

        // Heights under 100 cm, including the 0.0 of a missing argument, start at 5 ft 9 in
        // instead of being converted.
        boolean useDefault = height < 100;
        if (useDefault) {
            feet = 5;
            inches = 9;
        } else {
            Pair<Integer, Integer> feetAndInches = UnitConverter.centimetersToFeetAndInches(height);
            feet = feetAndInches.first;
            inches = feetAndInches.second;
        }
        // Feet is set first so that updateInchRange can clamp inches to bounds that match it
        // before the inch picker receives the value.
        feetPicker.setValue(feet);
        updateInchRange(inchPicker);
        inchPicker.setValue(inches);

        // No wrap-around, so scrolling past 8 does not jump back to 3.
        feetPicker.setWrapSelectorWheel(false);
        feetPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A feet change re-clamps inches, e.g. 7 ft 10 in moved to 8 ft becomes 8 ft 2 in.
                feet = newVal;
                updateInchRange(inchPicker);
            }
        });
        inchPicker.setWrapSelectorWheel(false);
        inchPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                inches = newVal;
            }
        });

        return dialog;
    }

    /**
     * Allowed inches per feet value: 3 ft starts at 4 in and 8 ft stops at 2 in, so the pickers
     * span 3 ft 4 in to 8 ft 2 in; 4 to 7 ft allow 0 to 11.
     */
    private void updateInchRange(NumberPicker inchPicker) {
        Map<Integer, Pair<Integer, Integer>> inchRanges = new HashMap<>();
        inchRanges.put(3, new Pair<>(4, 11));
        inchRanges.put(4, new Pair<>(0, 11));
        inchRanges.put(5, new Pair<>(0, 11));
        inchRanges.put(6, new Pair<>(0, 11));
        inchRanges.put(7, new Pair<>(0, 11));
        inchRanges.put(8, new Pair<>(0, 2));

        if (inchRanges.containsKey(feet)) {
            Pair<Integer, Integer> inchRange = inchRanges.get(feet);
            int min = inchRange.first;
            int max = inchRange.second;
            inchPicker.setDisplayedValues(null);
            inchPicker.setMinValue(min);
            inchPicker.setMaxValue(max);
            // Clamps inches into [min, max], e.g. 3 in at 3 ft becomes 4 in, so the field and the
            // picker end up equal.
            inches = Math.max(inches, min);
            inches = Math.min(inches, max);
            inchPicker.setValue(inches);
            inchPicker.setWrapSelectorWheel(false);
        } else {
            // Unexpected value
            AppLog.error(TAG, "Unexpected feet value '" + feet + "'");
        }
    }
}
