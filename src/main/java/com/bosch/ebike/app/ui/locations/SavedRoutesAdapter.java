/*
 * Lists saved Route2 routes in a RecyclerView, and sends a tapped route to a listener. Each row
 * shows an icon for whether the route can be navigated, plus its name, last-modified date and
 * distance. setItems wraps each route in a PositionItem and replaces the whole list, and getItemId
 * uses the item timestamp as a stable id.
 */
package com.bosch.ebike.app.ui.locations;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.ui.locations.items.PositionItem;
import com.bosch.ebike.app.ui.locations.items.TimedItem;
import com.bosch.ebike.app.util.DistanceFormatter;

import java.util.ArrayList;
import java.util.List;

public class SavedRoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;

    private OnRouteClickListener listener;

    private final List<TimedItem> items = new ArrayList<>();

    public interface OnRouteClickListener {
        void onRouteClick(Route2 location);
    }

    SavedRoutesAdapter(Context context, OnRouteClickListener listener) {
        this.context = context;
        this.listener = listener;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids require each timestamp to differ, because equal timestamps give equal ids.
        return items.get(position).getTimestamp();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.saved_routes_list_item, parent, false);
        return new RouteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final RouteViewHolder viewHolder = (RouteViewHolder) holder;
        // The cast holds because toViewModels creates only PositionItem instances.
        final PositionItem item = (PositionItem) items.get(position);
        final Route2 route = item.getFix();

        final boolean isRoutable = isRoutable(route);

        // Both icons are set explicitly, so a recycled holder never keeps the previous route's
        // icon.
        if (isRoutable) {
            viewHolder.icon.setImageResource(R.drawable.icon_route_routable);
        } else {
            viewHolder.icon.setImageResource(R.drawable.icon_route_non_routable);
        }
        viewHolder.nameText.setText(route.getName());
        
        // formatDateTime takes milliseconds since the epoch, so getLastModified must be in that
        // unit, and flags 0 leaves the format to the platform default.
        final String formattedDate = DateUtils.formatDateTime(context, route.getLastModified(), 0);
        viewHolder.dateText.setText(formattedDate);

        final String distance = DistanceFormatter.formatDistance(context, route.getDistance(), 1);
        viewHolder.distanceText.setText(distance);

        // Both branches are needed because a recycled holder keeps the last row's visibility.
        if (item.isFromCache()) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRouteClick(route);
            }
        });
    }

    public void setItems(List<Route2> items) {
        this.items.clear();
        this.items.addAll(toViewModels(items));
        notifyDataSetChanged();
    }

    private static List<TimedItem> toViewModels(List<Route2> items) {
        List<TimedItem> viewModels = new ArrayList<>();

        for (Route2 item : items) {

            // indexOf returns the first equal route, so a duplicate later in the list gets the
            // earlier index and is not flagged as last. Each call also scans from the start of the
            // list.
            final int index = items.indexOf(item);
            final boolean isLastItem = index == items.size() - 1;

            PositionItem viewModel = new PositionItem(item, isLastItem);
            viewModels.add(viewModel);
        }

        return viewModels;
    }

    private boolean isRoutable(Route2 route) {
        // Non-GPX routes always count as routable, and a GPX route counts only when getRoutable()
        // is positive. For example, a GPX route with 0 gets the non-routable icon, while a
        // NAVIGATION route gets the routable one whatever its count.
        return (route.getType() != Route2.RouteType.GPX || route.getRoutable() > 0);
    }

    public static class RouteViewHolder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final TextView nameText;
        private final TextView dateText;
        private final TextView distanceText;
        private final View divider;

        public RouteViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.route_icon);
            nameText = (TextView) view.findViewById(R.id.route_name_text);
            dateText = (TextView) view.findViewById(R.id.route_date_text);
            distanceText = (TextView) view.findViewById(R.id.route_distance_text);
            divider = view.findViewById(R.id.routes_line_divider);
        }
    }
}
