/*
 * Callback the height dialogs use to deliver a chosen height in centimetres.
 */
package com.bosch.ebike.app.ui.settings.profile;

public interface HeightSelectedListener {
    void onHeightSelected(double heightInCm);
}
