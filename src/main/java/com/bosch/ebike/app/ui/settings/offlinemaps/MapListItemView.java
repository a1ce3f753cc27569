/*
 * Builds one offline-map list row without an adapter. The constructor inflates the row layout,
 * caches its child views in a holder stored as the view's tag, and hides every optional part, so a
 * new row shows only its primary text. Each setter turns on the part it fills. Callers set up a
 * row by calling only the setters they need, in any order, before or after adding getView() to a
 * parent.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bosch.ebike.R;

public class MapListItemView {

    private MapItemViews holder;
    private View view;

    /**
     * position 0 hides the divider, so only the first row is built without one.
     */
    public MapListItemView(Context context, int position) {
        this.view = View.inflate(context, R.layout.map_list_item, null);
        this.holder = new MapItemViews(view, position);
        // The holder is stored as the tag so code that holds only the View can still reach the
        // cached children.
        this.view.setTag(holder);
    }

    public View getView() {
        return view;
    }

    public void setPrimaryText(String text) {
        holder.primaryText.setText(text);
    }

    public void setPrimaryTextRes(int resid) {
        holder.primaryText.setText(resid);
    }

    /**
     * The secondary line starts GONE, so setting its text also has to make it visible.
     */
    public void setSecondaryText(String text) {
        holder.secondaryText.setText(text);
        holder.secondaryText.setVisibility(View.VISIBLE);
    }

    public void setSecondaryTextColor(String text, int color) {
        setSecondaryText(text);
        holder.secondaryText.setTextColor(color);
    }

    /**
     * This is setSecondaryTextColor with a string resource id in place of literal text.
     */
    public void setSecondaryTextResColor(int resid, int color) {
        holder.secondaryText.setText(resid);
        holder.secondaryText.setVisibility(View.VISIBLE);
        holder.secondaryText.setTextColor(color);
    }

    /**
     * ProgressBar clamps progress to its current max, so max is set first. For example, a needle
     * of 150 with a new max of 200 is not cut down to an older, smaller max.
     */
    public void showProgress(int needle, int max) {
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressBar.animate();
        holder.progressBar.setMax(max);
        holder.progressBar.setProgress(needle);
    }

    public void setStartIconBackground(int resId) {
        holder.startIconContainer.setVisibility(View.VISIBLE);
        holder.startIconContainer.setBackgroundResource(resId);
    }

    public void setStartIcon(int resourceId) {
        holder.startIconContainer.setVisibility(View.VISIBLE);
        holder.startIcon.setVisibility(View.VISIBLE);
        holder.startIcon.setImageResource(resourceId);
    }

    /**
     * The whole row becomes the click target and the end icon is only a visual cue. setEndAction
     * makes only the icon clickable instead.
     */
    public void setRowAction(int resourceId, View.OnClickListener listener) {
        holder.endIcon.setVisibility(View.VISIBLE);
        holder.endIcon.setImageResource(resourceId);
        holder.root.setClickable(true);
        holder.root.setOnClickListener(listener);
    }

    public void setEndAction(int resourceId, View.OnClickListener listener) {
        holder.endIcon.setVisibility(View.VISIBLE);
        holder.endIcon.setImageResource(resourceId);
        holder.endIcon.setClickable(true);
        holder.endIcon.setOnClickListener(listener);
    }

    private static class MapItemViews {
        private TextView primaryText;
        private TextView secondaryText;
        private LinearLayout startIconContainer;
        private ImageView startIcon;
        private ImageView endIcon;
        private ProgressBar progressBar;
        private View root;

        /**
         * Every optional part starts hidden and the root starts not clickable, so the setters
         * decide what appears.
         */
        private MapItemViews(View rootView, int position) {
            this.root = rootView;
            this.primaryText = (TextView) this.root.findViewById(R.id.maps_primary_text);
            this.secondaryText = (TextView) this.root.findViewById(R.id.maps_secondary_text);
            this.progressBar = (ProgressBar) this.root.findViewById(R.id.maps_horizontal_progress_bar);
            this.startIconContainer = (LinearLayout) rootView.findViewById(R.id.maps_start_icon_container);
            this.startIcon = (ImageView) rootView.findViewById(R.id.maps_start_icon);
            this.endIcon = (ImageView) rootView.findViewById(R.id.maps_end_icon);
            this.secondaryText.setVisibility(View.GONE);
            if (position == 0) {
                this.root.findViewById(R.id.maps_divider).setVisibility(View.GONE);
            }
            this.root.setClickable(false);
            this.startIconContainer.setVisibility(View.GONE);
            this.startIcon.setVisibility(View.GONE);
            this.endIcon.setVisibility(View.GONE);
        }
    }
}
