/*
 * Shows device entries in a RecyclerView, one row per entry, and reports a tapped entry to the
 * listener given at construction. setItems replaces the whole list and forces a full rebind.
 * onBindViewHolder then hands each entry to its view holder, which fills in the name and icon and
 * a status line with a spinner that depends on whether the entry is connecting. Row ids come from
 * each entry's getId, and taps reach the listener only while clicks are enabled.
 */
package com.bosch.ebike.app.common.ui.adddevice;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bosch.ebike.app.common.AppResources.IdIds;
import com.bosch.ebike.app.common.AppResources.LayoutIds;
import com.bosch.ebike.app.common.AppResources.StringIds;
import com.bosch.ebike.app.common.ui.adddevice.DeviceListModel.DeviceEntry;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
  private final List<DeviceEntry> items = new ArrayList<>();
  private final OnDeviceClickListener listener;
  /**
   * Read by each view holder at tap time, so toggling it takes effect on rows already on screen
   * without rebinding them.
   */
  private boolean clickEnabled;

  public DeviceListAdapter(OnDeviceClickListener listener) {
    this.listener = listener;
    clickEnabled = true;
    // With stable ids, RecyclerView matches rows across notifyDataSetChanged by getItemId, so
    // entries in one list need distinct ids for rows to be matched correctly.
    setHasStableIds(true);
  }

  void setClickEnabled(boolean clickable) {
    this.clickEnabled = clickable;
  }

  void setItems(List<? extends DeviceEntry> items) {
    // The entries are copied into the adapter's own list, so later changes to the caller's list
    // are not shown until setItems is called again.
    this.items.clear();
    this.items.addAll(items);
    notifyDataSetChanged();
  }

  @Override
  public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(LayoutIds.device_item_row, parent, false);
    return new DeviceViewHolder(view);
  }

  @Override
  public void onBindViewHolder(DeviceViewHolder holder, int position) {
    holder.bind(items.get(position));
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public long getItemId(int position) {
    return items.get(position).getId();
  }

  public interface OnDeviceClickListener {
    void onDeviceSelected(DeviceEntry device);
  }

  class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView nameText;
    private final TextView statusText;
    private final ImageView iconView;
    private final ProgressBar progressBar;
    private Context context;

    private DeviceViewHolder(View itemView) {
      super(itemView);
      context = itemView.getContext();
      nameText = (TextView) itemView.findViewById(IdIds.device_name);
      statusText = (TextView) itemView.findViewById(IdIds.device_status);
      iconView = (ImageView) itemView.findViewById(IdIds.device_icon);
      progressBar = (ProgressBar) itemView.findViewById(IdIds.progress_spinner);
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      int position = getAdapterPosition();
      if (clickEnabled && position != RecyclerView.NO_POSITION) {
        // getAdapterPosition can be NO_POSITION (-1) while the list is being updated; a tap is
        // then ignored.
        listener.onDeviceSelected(items.get(position));
      }
    }

    private void bind(DeviceEntry item) {
      nameText.setText(item.getName());
      iconView.setImageResource(item.getIconResId());

      // Both branches set both the text and the spinner, because a recycled holder may still show
      // the previous entry's state. A connecting entry shows the connecting status with the
      // spinner visible; any other entry shows the tap-to-connect prompt with the spinner GONE.
      if (item.isConnecting()) {
        statusText.setText(StringIds.general_status_connecting);
        progressBar.setVisibility(View.VISIBLE);
      } else {
        statusText.setText(StringIds.general_tap_to_connect_title);
        progressBar.setVisibility(View.GONE);
      }
    }
  }
}
