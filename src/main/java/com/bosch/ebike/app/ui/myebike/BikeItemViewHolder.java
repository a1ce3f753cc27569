/*
 * Inflates and fills one bike entry in a list. The constructor inflates the item layout and caches
 * its child views in BikeItemViews. Optional parts start hidden and each setter reveals the part
 * it fills, so a caller shows only what it sets. Battery details come from the matching BikeExtra
 * entries, and subitems are rows inflated from a second layout and appended below the item.
 */
package com.bosch.ebike.app.ui.myebike;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.system.Bike;
import com.bosch.ebike.app.common.system.BikeExtra;
import com.bosch.ebike.app.common.util.AppUtils;

import java.util.List;

public class BikeItemViewHolder {

    private final View view;
    /**
     * Number of subitems added so far; used only to decide whether the next subitem shows its
     * divider.
     */
    private int subitemCount = 0;
    private final BikeItemViews views;

    BikeItemViewHolder(Context context) {
        view = View.inflate(context, R.layout.my_ebike_bike_item, null);
        views = new BikeItemViews(view);
        // The cached lookups are also attached as the root view's tag, so they travel with the
        // View.
        view.setTag(views);
    }

    public View getView() {
        return view;
    }

    public void setName(String name) {
        views.nameText.setText(name);
    }

    public void setManufacturer(String manufacturer) {
        views.manufacturerText.setText(manufacturer);
        views.manufacturerText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows charge text, icon and relative sync time for each extra whose bike serial equals the
     * model's serial number and whose level is above zero. If several match, the last one's values
     * remain; if none match, the battery views stay as they were. The enabled flag sets the icon's
     * enabled state.
     */
    public void bindBatteries(Context context, Drawable batteryIcon, Bike model, List<BikeExtra> batteries, boolean enabled) {
        for (BikeExtra b : batteries) {
            if (b.getBikeSerial().equals(model.getSerialNumber())
                    && b.getBatteryLevel() > 0) {
                // For example, a level of 80 is shown as "80%".
                views.batteryText.setText(String.valueOf(b.getBatteryLevel()) + "%");
                views.batteryText.setVisibility(View.VISIBLE);
                views.batteryIcon.setImageDrawable(batteryIcon);
                views.batteryIcon.setEnabled(enabled);
                String syncText = AppUtils.getRelativeSyncTime(context, b.getTimeStamp());
                views.batterySyncedText.setText(syncText);
                views.batterySyncedText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setIcon(Drawable icon, boolean enabled) {
        views.icon.setVisibility(View.VISIBLE);
        views.icon.setImageDrawable(icon);
        views.icon.setEnabled(enabled);
    }

    /**
     * Besides showing the icon, this makes the whole item container clickable with the given
     * listener.
     */
    public void setActionIcon(int icon, View.OnClickListener onClickListener) {
        views.actionIcon.setVisibility(View.VISIBLE);
        views.actionIcon.setImageResource(icon);
        views.container.setClickable(true);
        views.container.setOnClickListener(onClickListener);
    }

    /**
     * Inflates a subitem row from the name, icon and action-icon resources and appends it to the
     * subitem container, revealing the container on the first call. Rows accumulate, and nothing
     * here removes them.
     */
    public void addSubitem(Context context, int name, int icon, int action, View.OnClickListener onClickListener) {
        views.subitemContainer.setVisibility(View.VISIBLE);
        View subitemView = View.inflate(context, R.layout.my_ebike_bike_subitem, null);
        final TextView nameView = (TextView) subitemView.findViewById(R.id.subitem_text);
        nameView.setText(name);
        final ImageView iconView = (ImageView) subitemView.findViewById(R.id.subitem_icon);
        iconView.setImageResource(icon);
        final ImageView actionIconView = (ImageView) subitemView.findViewById(R.id.subitem_action_icon);
        actionIconView.setImageResource(action);
        subitemView.setClickable(true);
        subitemView.setOnClickListener(onClickListener);
        // Dividers separate rows, so the first subitem hides its divider and every later one shows
        // it: with a count of 0 it is GONE, and after one row it is VISIBLE.
        if (subitemCount > 0) {
            subitemView.findViewById(R.id.subitem_divider).setVisibility(View.VISIBLE);
        } else {
            subitemView.findViewById(R.id.subitem_divider).setVisibility(View.GONE);
        }
        views.subitemContainer.addView(subitemView);
        this.subitemCount++;
    }

    private static class BikeItemViews {
        private final View           root;
        private final LinearLayout   container;
        private final TextView       nameText;
        private final TextView       manufacturerText;
        private final ImageView      icon;
        private final TextView       batteryText;
        private final TextView       batterySyncedText;
        private final ImageView      batteryIcon;
        private final ImageView      actionIcon;
        private final LinearLayout   subitemContainer;

        private BikeItemViews(View view) {
            this.root = view;
            container = (LinearLayout) root.findViewById(R.id.bike_item_container);
            nameText = (TextView) root.findViewById(R.id.bike_item_name_text);
            manufacturerText = (TextView) root.findViewById(R.id.bike_item_manufacturer_text);
            icon = (ImageView) root.findViewById(R.id.bike_item_icon);
            batteryText = (TextView) root.findViewById(R.id.bike_item_battery_text);
            batterySyncedText = (TextView) root.findViewById(R.id.bike_item_battery_synced_text);
            batteryIcon = (ImageView) root.findViewById(R.id.bike_item_battery_icon);
            actionIcon = (ImageView) root.findViewById(R.id.bike_item_action_icon);
            subitemContainer = (LinearLayout) root.findViewById(R.id.bike_subitem_container);

            // Optional parts start hidden; setManufacturer, setIcon, setActionIcon and addSubitem
            // each make theirs visible again.
            manufacturerText.setVisibility(View.GONE);
            root.setClickable(false);
            icon.setVisibility(View.GONE);
            actionIcon.setVisibility(View.GONE);
            subitemContainer.setVisibility(View.GONE);
        }
    }
}
