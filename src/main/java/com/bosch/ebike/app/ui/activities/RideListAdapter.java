/*
 * Shows a flat list of rides, every one using the ride item layout. setRides copies the given list
 * into the adapter's own list and refreshes the view, and clearRides empties it. Each bind sets
 * the title, then either the start time, duration and distance or the in-progress state. It then
 * sets the divider and attaches a click handler that reports the bound ride.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.util.DistanceFormatter;

import java.util.ArrayList;
import java.util.List;

public class RideListAdapter extends RecyclerView.Adapter<RideListAdapter.RideItemHolder> {

    private final List<Ride> rides = new ArrayList<>();
    /**
     * All strings are formatted with this context, not with the item view's context.
     */
    private final Context context;
    private OnRideClickListener listener;

    /**
     * listener must be non-null if rows can be clicked, because the click handler calls it without
     * a check.
     */
    RideListAdapter(Context context, OnRideClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return rides.size();
    }

    @Override
    public RideItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.activity_list_ride_item, parent, false);
        return new RideItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RideItemHolder holder, final int position) {
        final Ride ride = rides.get(position);

        holder.primaryText.setText(ride.getDisplayTitle(context));
        // Both branches set all four views' visibility, because holders are recycled across
        // finished and active rides.
        if (!ride.isActive()) {
            String startTime = DateUtils.formatDateTime(context, ride.getStartTime(), 0);
            holder.startText.setText(startTime);

            String hours = AppUtils.formatHoursMinutes(ride.getDrivingTime());
            String duration = context.getString(R.string.general_variable_duration_in_hours_abbreviation, hours);
            holder.durationText.setText(duration);

            String formattedDistance = DistanceFormatter.formatDistance(context, ride.getTotalDistance(), 1);
            holder.distanceText.setText(formattedDistance);
            holder.distanceText.setVisibility(View.VISIBLE);
            holder.durationText.setVisibility(View.VISIBLE);
            holder.clockIcon.setVisibility(View.VISIBLE);
            holder.progressIcon.setVisibility(View.GONE);
        } else {
            final String inProgressText = context.getString(R.string.activities_ride_in_progress);
            holder.startText.setText(inProgressText);
            holder.progressIcon.setVisibility(View.VISIBLE);
            holder.distanceText.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
            holder.clockIcon.setVisibility(View.GONE);
        }

        // The last ride in the list has no divider below it
        if (position + 1 == rides.size()) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // A new handler is made on each bind and captures this ride, so a recycled view always
        // reports the ride it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRideClick(ride);
            }
        });
    }

    /**
     * The id is the position, so a ride's id changes when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The rides are copied, so later changes to the caller's list do not reach the adapter until
     * it calls this again.
     */
    public void setRides(List<Ride> rides) {
        this.rides.clear();
        this.rides.addAll(rides);
        notifyDataSetChanged();
    }

    public void clearRides() {
        rides.clear();
        notifyDataSetChanged();
    }

    /**
     * Looks up the ride item views once when the holder is created.
     */
    public static class RideItemHolder extends RecyclerView.ViewHolder {
        private final TextView primaryText;
        private final TextView startText;
        private final TextView durationText;
        private final TextView distanceText;
        private final View divider;
        private final ImageView progressIcon;
        private final ImageView clockIcon;

        public RideItemHolder(View itemView) {
            super(itemView);
            primaryText = (TextView) itemView.findViewById(R.id.item_primary_text);
            startText = (TextView) itemView.findViewById(R.id.start_value);
            durationText = (TextView) itemView.findViewById(R.id.duration_value);
            distanceText = (TextView) itemView.findViewById(R.id.ride_distance);
            divider = itemView.findViewById(R.id.line_divider);
            progressIcon = (ImageView) itemView.findViewById(R.id.ride_in_progress_icon);
            clockIcon = (ImageView) itemView.findViewById(R.id.clock_icon);
        }

    }

    public interface OnRideClickListener {
        void onRideClick(Ride ride);
    }
}
