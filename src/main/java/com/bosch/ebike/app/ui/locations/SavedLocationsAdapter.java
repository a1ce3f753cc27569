/*
 * Lists saved Route locations in a RecyclerView with one row per route showing its name, and
 * passes a tapped Route to a listener. setItems wraps each route in a LocationItem and replaces
 * the list. Stable ids come from each item's timestamp, so rows keep their identity across
 * redraws.
 */
package com.bosch.ebike.app.ui.locations;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.locations.Route;
import com.bosch.ebike.app.ui.locations.items.LocationItem;
import com.bosch.ebike.app.ui.locations.items.TimedItem;

import java.util.ArrayList;
import java.util.List;

public class SavedLocationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;

    private OnLocationClickListener listener;

    private final List<TimedItem> items = new ArrayList<>();

    public interface OnLocationClickListener {
        void onLocationClick(Route location);
    }

    SavedLocationsAdapter(Context context, OnLocationClickListener listener) {
        this.context = context;
        this.listener = listener;
        // This must be set before the adapter is attached to a RecyclerView, and with it on,
        // getItemId must give each row a unique id.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Two items with the same timestamp would share an id, which stable ids do not allow.
        return items.get(position).getTimestamp();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.saved_locations_list_item, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final LocationViewHolder viewHolder = (LocationViewHolder) holder;
        // The cast holds because toViewModels creates only LocationItem instances.
        final LocationItem item = (LocationItem) items.get(position);
        final Route route = item.getLocation();

        viewHolder.nameText.setText(route.getName());

        // Both branches set the visibility because a recycled holder keeps the previous row's
        // state.
        if (item.isFromCache()) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The route is captured on each bind, so a recycled row reports the route it now
                // shows.
                listener.onLocationClick(route);
            }
        });
    }

    public void setItems(List<Route> items) {
        this.items.clear();
        this.items.addAll(toViewModels(items));
        notifyDataSetChanged();
    }

    private static List<TimedItem> toViewModels(List<Route> items) {
        List<TimedItem> viewModels = new ArrayList<>();

        for (Route item : items) {

            // With duplicate routes, indexOf returns the first match, so a later equal copy gets
            // an earlier index and is not marked last.
            final int index = items.indexOf(item);
            final boolean isLastItem = index == items.size() - 1;

            LocationItem viewModel = new LocationItem(item, isLastItem);
            viewModels.add(viewModel);
        }

        return viewModels;
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final View divider;

        public LocationViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.location_name_text);
            divider = view.findViewById(R.id.location_line_divider);
        }
    }
}
