/*
 * Wraps one inflated toggle row: the constructor inflates the layout, looks up its parts once and
 * keeps them in a ViewHolder that is set as the view's tag. A new row has its secondary text, icon
 * and switch hidden. Setting the secondary text or a change listener reveals the matching part, so
 * a row without a listener shows no switch. Nothing in this class shows the start icon.
 */
package com.bosch.ebike.app.ui.settings;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.util.CustomSwitch;

public class ToggleSettingsItem2 {

    private View view;

    private ViewHolder holder;

    public ToggleSettingsItem2(Context context, int position) {
        this.view = View.inflate(context, R.layout.toggle_settings_item, null);
        // position only decides whether the divider is shown.
        this.holder = new ViewHolder(view, position);
        view.setTag(holder);
    }

    public View getView() {
        return view;
    }

    public void setPrimaryText(@StringRes int text) {
        holder.primaryText.setText(text);
    }

    public void setSecondaryText(@StringRes int description) {
        holder.secondaryText.setText(description);
        holder.secondaryText.setVisibility(View.VISIBLE);
    }

    public void setCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        holder.toggleSwitch.setVisibility(View.VISIBLE);
        holder.toggleSwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Sets state through setProgrammaticallyChecked rather than setChecked; this is the path the
     * factory's listeners detect through the programmatic flag.
     */
    public void setChecked(boolean isChecked) {
        holder.toggleSwitch.setProgrammaticallyChecked(isChecked);
    }

    private static class ViewHolder {

        private View itemView;

        private ImageView startIcon;

        private TextView primaryText;

        private TextView secondaryText;

        private CustomSwitch toggleSwitch;


        private ViewHolder(View itemView, int position) {
            this.itemView = itemView;

            this.primaryText = itemView.findViewById(R.id.toggle_primary_text);
            this.secondaryText = itemView.findViewById(R.id.toggle_secondary_text);
            this.startIcon = itemView.findViewById(R.id.toggle_start_icon);
            this.toggleSwitch = itemView.findViewById(R.id.toggle_switch);

            this.secondaryText.setVisibility(View.GONE);

            // Position 0 hides the divider, which the settings screen uses for the first row of a
            // section.
            if (position == 0) {
                this.itemView.findViewById(R.id.toggle_divider).setVisibility(View.GONE);
            }

            // The row itself takes no clicks; input goes through the switch.
            this.itemView.setClickable(false);
            this.startIcon.setVisibility(View.GONE);
            this.toggleSwitch.setVisibility(View.GONE);
        }
    }
}
