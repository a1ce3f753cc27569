/*
 * Shows a list of addresses as rows in a RecyclerView and reports a tapped row's address to a
 * listener. setItems wraps each AddressItem in a SavedAddressItem view model, replaces the whole
 * list and asks the RecyclerView to redraw, and binding then fills each row's text and divider
 * from that model.
 */
package com.bosch.ebike.app.ui.locations;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.ui.locations.items.AddressItem;
import com.bosch.ebike.app.ui.locations.items.SavedAddressItem;
import com.bosch.ebike.app.ui.locations.items.TimedItem;

import java.util.ArrayList;
import java.util.List;

public class DestinationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OnDestinationClickListener listener;
    /**
     * Holds only SavedAddressItem instances, because toViewModels creates no other kind, and
     * onBindViewHolder relies on this when it casts.
     */
    private final List<TimedItem> items = new ArrayList<>();

    public interface OnDestinationClickListener {
        void onDestinationClick(AddressItem address);
    }

    DestinationsAdapter(OnDestinationClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, so the same type is returned for every position and
        // onCreateViewHolder ignores viewType.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.destination_list_item, parent, false);
        return new DestinationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DestinationViewHolder viewHolder = (DestinationViewHolder) holder;
        final SavedAddressItem item = (SavedAddressItem) items.get(position);

        viewHolder.nameText.setText(item.getAddress().getSubtitle());

        // Both branches set the visibility because a recycled holder keeps whatever state the
        // previous row left.
        if (item.isSelected()) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        // The listener is set again on each bind, so a click reports the address of the row now
        // bound to this view.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDestinationClick(item.getAddress());
            }
        });
    }

    /**
     * The list is replaced completely, and notifyDataSetChanged redraws every row because no
     * per-item change is computed.
     */
    public void setItems(List<AddressItem> items) {
        this.items.clear();
        this.items.addAll(toViewModels(items));
        notifyDataSetChanged();
    }

    private static List<TimedItem> toViewModels(List<AddressItem> items) {
        List<TimedItem> viewModels = new ArrayList<>();

        for (AddressItem item : items) {

            // indexOf returns the first equal element, so in a list of three where the last equals
            // the first, the last gets index 0 and isLastItem false.
            final int index = items.indexOf(item);
            final boolean isLastItem = index == items.size() - 1;

            SavedAddressItem viewModel = new SavedAddressItem(item, isLastItem, index);
            viewModels.add(viewModel);
        }

        return viewModels;
    }

    public static class DestinationViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final View divider;

        public DestinationViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.location_name_text);
            divider = view.findViewById(R.id.location_line_divider);
        }
    }
}
