/*
 * Flattens trips and their rides into one RecyclerView list, with an optional hint row on top.
 * setData turns each trip into a TripRow followed by one RideRow per ride, and headerCount shifts
 * every adapter position by one while a hint is shown. getItemViewType picks type 0 for a trip, 1
 * for a ride, 2 for the trip hint and 3 for the mobile hint. onCreateViewHolder inflates a layout
 * for that type, and onBindViewHolder fills only trip and ride rows. Item ids come from the trip
 * and ride ids. Clicks go through two shared listeners that read the Trip or Ride back from the
 * row view's tag.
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
import com.bosch.ebike.app.common.model.Trip;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.util.DistanceFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ActivityListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * If both hint flags are true, only one hint row appears, and getItemViewType gives the trip
     * hint priority.
     */
    private boolean showTripHint;
    private boolean showMobileHint;
    private OnActivityClickListener listener;
    /**
     * One instance serves every trip row; the Trip comes from the tag set in bindTripRow. It is
     * attached only when listener is non-null.
     */
    private View.OnClickListener tripClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Trip trip = (Trip) v.getTag();
            listener.onTripClick(trip);
        }
    };
    private View.OnClickListener rideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Ride ride = (Ride) v.getTag();
            listener.onRideClick(ride);
        }
    };

    /**
     * Trips appear in the order of the list given to setData, each followed directly by its own
     * rides.
     */
    private List<ListRow> rows = new ArrayList<>();
    // 1 while a hint row is shown above the trip and ride rows
    private int headerCount = 0;
    private View.OnClickListener learnMoreListener;

    ActivityListAdapter(boolean showTripHint, boolean showMobileHint, OnActivityClickListener listener,
                        View.OnClickListener learnMoreListener) {
        this.showTripHint = showTripHint;
        this.showMobileHint = showMobileHint;
        // Either hint, or both, still adds just one header row.
        if (showTripHint || showMobileHint) {
            headerCount = 1;
        }
        this.listener = listener;
        this.learnMoreListener = learnMoreListener;
        // Ids stay tied to the model objects, so the same trip or ride keeps its id across setData
        // calls.
        setHasStableIds(true);
    }

    /**
     * Every trip id must have an entry in ridesMap, because the result is used without a null
     * check. An empty list gives a trip row with count 0 and no ride rows. Example: trip A with
     * rides a1 and a2, then trip B with b1, gives rows [A, a1, a2(last), B, b1(last)].
     */
    public void setData(List<Trip> trips, Map<Long, List<Ride>> ridesMap) {
        rows.clear();
        for (Trip trip : trips) {
            List<Ride> rides = ridesMap.get(trip.getId());
            rows.add(TripRow.create(trip, rides.size()));
            for (int i = 0; i < rides.size(); i++) {
                Ride ride = rides.get(i);
                rows.add(RideRow.create(ride, i == rides.size() - 1));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * headerCount is worked out again from both flags, so hiding one hint keeps the header while
     * the other hint is still on.
     */
    public void setTripHintShown(boolean show) {
        this.showTripHint = show;
        if (!show && !showMobileHint) {
            headerCount = 0;
        } else {
            headerCount = 1;
        }
        notifyDataSetChanged();
    }

    /**
     * This mirrors setTripHintShown: the header goes away only when both flags are false.
     */
    public void setMobileHintShown(boolean show) {
        this.showMobileHint = show;
        if (!show && !showTripHint) {
            headerCount = 0;
        } else {
            headerCount = 1;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            final View v = inflater.inflate(R.layout.activity_list_trip_item, parent, false);
            return new TripRowHolder(v);
        } else if (viewType == 1) {
            final View v = inflater.inflate(R.layout.activity_list_ride_item, parent, false);
            return new RideRowHolder(v);
        } else if (viewType == 2) {
            final View v = inflater.inflate(R.layout.activity_list_hint_layout, parent, false);
            // The learn-more listener is wired once here, because hint rows are never bound later.
            v.findViewById(R.id.learn_more_button).setOnClickListener(learnMoreListener);
            return new HintHolder(v);
        } else if (viewType == 3) {
            final View v = inflater.inflate(R.layout.activity_list_mobile_hint_layout, parent, false);
            return new MobileHintHolder(v);
        } else {
            throw new IllegalArgumentException("Invalid view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Hint rows have no data to bind.
        if (position == 0 && (showTripHint || showMobileHint)) {
            return;
        }
        // This turns the adapter position into a row index. With a hint shown, position 1 maps to
        // rows[0].
        final ListRow row = rows.get(position - headerCount);
        // If the holder type and row type do not match, the row is left unbound without an error.
        if (holder instanceof TripRowHolder && row instanceof TripRow) {
            bindTripRow((TripRowHolder) holder, (TripRow) row);
        } else if (holder instanceof RideRowHolder && row instanceof RideRow) {
            bindRideRow((RideRowHolder) holder, (RideRow) row);
        }
    }

    private void bindTripRow(TripRowHolder holder, TripRow row) {
        final Context context = holder.itemView.getContext();
        final Trip trip = row.getTrip();
        final String title = AppUtils.getTitleOrDefault(context, trip.getStartTime(), trip.getTitle());
        final int rideCount = row.getRideCount();
        // rideCount picks the plural form and is also inserted as the format argument.
        final String info = context.getResources().getQuantityString(R.plurals.activities_variable_num_rides,
                rideCount, rideCount);
        final String distance = DistanceFormatter.formatDistance(context, trip.getTotalDistance(), 1);
        holder.primaryText.setText(title);
        holder.secondaryText.setText(info);
        holder.distanceText.setText(distance);
        // The tag has to be set together with the listener, because the shared listener reads the
        // Trip from the tag.
        if (listener != null) {
            holder.itemView.setTag(trip);
            holder.itemView.setOnClickListener(tripClickListener);
        }
    }

    private void bindRideRow(RideRowHolder holder, RideRow row) {
        final Context context = holder.itemView.getContext();
        final Ride ride = row.getRide();
        final String title = ride.getDisplayTitle(context);
        holder.primaryText.setText(title);

        // Both branches set every view's visibility, because a recycled holder may still carry the
        // state of the ride it showed before.
        if (!ride.isActive()) {
            String startTime = DateUtils.formatDateTime(context, ride.getStartTime(), 0);
            holder.startText.setText(startTime);

            String duration = context.getString(R.string.general_variable_duration_in_hours_abbreviation,
                    AppUtils.formatHoursMinutes(ride.getDrivingTime()));
            holder.durationText.setText(duration);
            holder.durationText.setVisibility(View.VISIBLE);

            String formattedDistance = DistanceFormatter.formatDistance(context, ride.getTotalDistance(), 1);
            holder.distanceText.setText(formattedDistance);
            holder.distanceText.setVisibility(View.VISIBLE);
            holder.clockIcon.setVisibility(View.VISIBLE);
            holder.progressIcon.setVisibility(View.GONE);
        } else {
            final String inProgressText = context.getString(R.string.activities_ride_in_progress);
            holder.startText.setText(inProgressText);
            holder.distanceText.setVisibility(View.GONE);
            holder.progressIcon.setVisibility(View.VISIBLE);
            holder.durationText.setVisibility(View.GONE);
            holder.clockIcon.setVisibility(View.GONE);
        }

        // The last ride of a trip has no divider and a larger bottom margin
        holder.divider.setVisibility(row.isLastRow() ? View.GONE : View.VISIBLE);
        // The margin changes only when the layout params support margins. The last ride gets
        // default_margin_large and every other ride gets 0, so recycled rows are reset.
        if (holder.itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            int margin = context.getResources().getDimensionPixelSize(R.dimen.default_margin_large);
            lp.bottomMargin = row.isLastRow() ? margin : 0;
            // Setting the params again makes the new margin take effect.
            holder.itemView.setLayoutParams(lp);
        }

        if (listener != null) {
            holder.itemView.setTag(ride);
            holder.itemView.setOnClickListener(rideClickListener);
        }
    }

    @Override
    public int getItemCount() {
        // Example: five rows with a hint shown gives 6 items.
        return rows.size() + headerCount;
    }

    @Override
    public int getItemViewType(int position) {
        // When neither hint is set, position 0 falls through to rows[0], since headerCount is then
        // 0.
        if (position == 0) {
            if (showTripHint) {
                return 2;
            } else if (showMobileHint) {
                return 3;
            }
        }
        final ListRow row = rows.get(position - headerCount);
        final int viewType;
        if (row instanceof TripRow) {
            viewType = 0;
        } else if (row instanceof RideRow) {
            viewType = 1;
        } else {
            // Only TripRow and RideRow are ever stored, so reaching this branch means the row list
            // holds an unexpected type.
            throw new IllegalArgumentException("Invalid position: " + position);
        }
        return viewType;
    }

    @Override
    public long getItemId(int position) {
        if (position == 0 && (showTripHint || showMobileHint)) {
            // The hint row gets a fixed id of its own.
            return Long.MAX_VALUE;
        }
        final ListRow row = rows.get(position - headerCount);
        return row.getStableId();
    }

    /**
     * This holder has no fields, since the mobile hint layout is never bound.
     */
    private static class MobileHintHolder extends RecyclerView.ViewHolder {
        MobileHintHolder(View itemView) {
            super(itemView);
        }
    }

    private static class HintHolder extends RecyclerView.ViewHolder {
        HintHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The child views are looked up once per holder, so binding can reuse them.
     */
    private static class RideRowHolder extends RecyclerView.ViewHolder {

        final TextView primaryText;
        final TextView startText;
        final TextView durationText;
        final TextView distanceText;
        final ImageView progressIcon;
        final ImageView clockIcon;
        final View divider;

        RideRowHolder(View itemView) {
            super(itemView);
            primaryText = (TextView) itemView.findViewById(R.id.item_primary_text);
            startText = (TextView) itemView.findViewById(R.id.start_value);
            durationText = (TextView) itemView.findViewById(R.id.duration_value);
            distanceText = (TextView) itemView.findViewById(R.id.ride_distance);
            progressIcon = (ImageView) itemView.findViewById(R.id.ride_in_progress_icon);
            clockIcon = (ImageView) itemView.findViewById(R.id.clock_icon);
            divider = itemView.findViewById(R.id.line_divider);
        }
    }

    private static class TripRowHolder extends RecyclerView.ViewHolder {

        final TextView primaryText;
        final TextView secondaryText;
        final TextView distanceText;

        TripRowHolder(View itemView) {
            super(itemView);
            primaryText = (TextView) itemView.findViewById(R.id.item_primary_text);
            secondaryText = (TextView) itemView.findViewById(R.id.item_secondary_text);
            distanceText = (TextView) itemView.findViewById(R.id.trip_distance);
        }
    }

    /**
     * isLast marks the final ride of its trip; bindRideRow uses it to set the divider and the
     * bottom margin.
     */
    private static class RideRow implements ListRow {

        private final Ride ride;
        private final boolean isLast;

        RideRow(Ride ride, boolean isLast) {
            this.ride = ride;
            this.isLast = isLast;
        }

        Ride getRide() {
            return ride;
        }

        boolean isLastRow() {
            return isLast;
        }

        static RideRow create(Ride ride, boolean isLast) {
            return new RideRow(ride, isLast);
        }

        @Override
        public long getStableId() {
            return ride.getId();
        }
    }

    /**
     * rideCount is taken when setData runs and is shown in the trip's plural text.
     */
    private static class TripRow implements ListRow {

        private final Trip trip;
        private final int rideCount;

        TripRow(Trip trip, int rideCount) {
            this.trip = trip;
            this.rideCount = rideCount;
        }

        static TripRow create(Trip trip, int rideCount) {
            return new TripRow(trip, rideCount);
        }

        Trip getTrip() {
            return trip;
        }

        int getRideCount() {
            return rideCount;
        }

        @Override
        public long getStableId() {
            return trip.getId();
        }
    }

    /**
     * getItemId uses this id for every data row.
     */
    private interface ListRow {

        long getStableId();

    }

    /**
     * Called with the Trip or Ride bound to the tapped row.
     */
    public interface OnActivityClickListener {
        void onRideClick(Ride r);

        void onTripClick(Trip t);
    }
}
