/*
 * Feeds a RecyclerView with one row per map package. Each row's look comes from four maps keyed by
 * package code: icon resource ids, download states, progress percentages and error codes. setData
 * replaces the list and all four maps at once, while updateState and updateProgress change one
 * entry and redraw only that row. Binding reads the row's state and picks the end icon,
 * clickability and the line under the name: a progress bar, the size with a downloaded label, the
 * size still to fetch, or failure text. Clicks go to OnMapSelectedListener.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.download.OfflinePackageManager;
import com.bosch.ebike.app.common.download.model.DownloadState;
import com.bosch.ebike.app.common.download.model.PackageDownload;
import com.bosch.ebike.app.common.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OfflineMapsAdapter extends RecyclerView.Adapter<OfflineMapsAdapter.MapViewHolder> {

    private static final String TAG = "g";
    private final List<PackageDownload> items;
    private HashMap<String, Integer> iconIds;
    private HashMap<String, DownloadState> statuses;
    private HashMap<String, Integer> progresses;
    private HashMap<String, Integer> errorCodes;
    private OnMapSelectedListener listener;
    private final Context context;
    /**
     * Unit labels passed to AppUtils.formatFileSize for every size shown in a row.
     */
    private final String[] byteUnits;

    public OfflineMapsAdapter(Context context, OnMapSelectedListener listener) {
        this.items = new ArrayList<>();
        this.context = context;
        this.listener = listener;

        this.byteUnits = context.getResources().getStringArray(R.array.offline_maps_byte_units);

        // The ids are the row positions that getItemId returns.
        setHasStableIds(true);
    }

    /**
     * The maps are kept by reference, so the later put and remove calls here write into the
     * caller's maps. Every package in data needs an entry in iconIds and statuses, because bind
     * unboxes the first and switches on the second.
     */
    public void setData(List<PackageDownload> data, HashMap<String, Integer> iconIds, HashMap<String, DownloadState> statuses,
                        HashMap<String, Integer> progresses, HashMap<String, Integer> errorCodes) {
        this.items.clear();
        this.items.addAll(data);
        this.iconIds = iconIds;
        this.statuses = statuses;
        this.progresses = progresses;
        this.errorCodes = errorCodes;
        notifyDataSetChanged();
    }

    /**
     * The row is found by equals in the current list. A package not in the list is ignored, and so
     * is any call made before setData while the list is still empty. A null errorCode leaves any
     * code already stored for the package in place.
     */
    public void updateState(PackageDownload packageDownload, DownloadState mapState, Integer errorCode) {
        int index = items.indexOf(packageDownload);
        if (index != -1) {
            statuses.put(packageDownload.getCode(), mapState);
            if (errorCode != null) {
                errorCodes.put(packageDownload.getCode(), errorCode);
            }
            notifyItemChanged(index);
        }
    }

    /**
     * needle is a percentage. Bind draws it against a max of 100, so 42 fills 42 percent of the
     * bar.
     */
    public void updateProgress(PackageDownload packageDownload, int needle) {
        int index = items.indexOf(packageDownload);
        if (index != -1) {
            progresses.put(packageDownload.getCode(), needle);
            notifyItemChanged(index);
        }
    }

    @Override
    public MapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MapViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * The parent supplies layout params, but attachToRoot is false because RecyclerView attaches
     * the row itself.
     */
    public MapViewHolder createHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_list_item, parent, false);
        return new MapViewHolder(root);
    }

    public void bindItem(MapViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnMapSelectedListener {
        void onMapSelected(PackageDownload packageDownload);
    }

    /**
     * Looks up the row's children once per inflated row. Rows are recycled, so bind must reset
     * every part that a state can change.
     */
    class MapViewHolder extends RecyclerView.ViewHolder {

        private final View rowView;
        private final TextView primaryText;
        private final TextView secondaryText;
        private final ImageView startIcon;
        private final ProgressBar progressBar;
        private final ImageView endIcon;
        private final LinearLayout startIconContainer;

        private MapViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;

            primaryText = (TextView) rowView.findViewById(R.id.maps_primary_text);
            secondaryText = (TextView) rowView.findViewById(R.id.maps_secondary_text);
            progressBar = (ProgressBar) rowView.findViewById(R.id.maps_horizontal_progress_bar);
            startIcon = (ImageView) rowView.findViewById(R.id.maps_start_icon);
            startIconContainer = (LinearLayout) rowView.findViewById(R.id.maps_start_icon_container);
            endIcon = (ImageView) rowView.findViewById(R.id.maps_end_icon);
        }

        /**
         * For every state, bind shows the icon container and makes the end icon a selection
         * button. The state switch below then decides what the icon shows.
         */
        void bind(final PackageDownload packageDownload) {
            primaryText.setText(packageDownload.getNames().getLocalizedName());

            startIcon.setImageResource(iconIds.get(packageDownload.getCode()));
            startIconContainer.setVisibility(View.VISIBLE);

            endIcon.setClickable(true);
            endIcon.setOnClickListener(v -> onEndIconClick(packageDownload, v));

            // The three region states use the arrow and make the whole row open the package. The
            // other states turn off row clicks, so only the end icon reacts: cancel while
            // downloading, download when not downloaded, and hidden once downloaded.
            switch (statuses.get(packageDownload.getCode())) {
                case DOWNLOADING:
                    endIcon.setImageResource(R.drawable.icon_map_cancel);
                    rowView.setClickable(false);
                    showDownloadingState(packageDownload);
                    break;
                case DOWNLOADING_HAS_REGIONS:
                    showRegionArrow(packageDownload);
                    showDownloadingState(packageDownload);
                    break;
                case DOWNLOADED:
                    endIcon.setVisibility(View.GONE);
                    rowView.setClickable(false);
                    showDownloadedState(packageDownload);
                    break;
                case DOWNLOADED_HAS_REGIONS:
                    showRegionArrow(packageDownload);
                    showDownloadedState(packageDownload);
                    break;
                case NOT_DOWNLOADED:
                    endIcon.setImageResource(R.drawable.icon_map_download);
                    rowView.setClickable(false);
                    showNotDownloadedState(packageDownload);
                    break;
                case NOT_DOWNLOADED_HAS_REGIONS:
                    showRegionArrow(packageDownload);
                    showNotDownloadedState(packageDownload);
                    break;
                default:
                    endIcon.setImageResource(R.drawable.icon_map_download);
                    break;
            }
        }

        private void onEndIconClick(PackageDownload packageDownload, View v) {
            listener.onMapSelected(packageDownload);
        }

        /**
         * With a known percentage the bar runs 0 to 100. Before the first progress event arrives
         * for the code, the bar sits at 0.
         */
        private void showDownloadingState(PackageDownload packageDownload) {
            endIcon.setVisibility(View.VISIBLE);

            Integer progress = progresses.get(packageDownload.getCode());
            secondaryText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            if (progress != null) {
                progressBar.setMax(100);
                progressBar.animate();
                progressBar.setProgress(progress);
            } else {
                progressBar.setProgress(0);
            }
        }

        private void showDownloadedState(PackageDownload packageDownload) {
            // The package is wrapped in a one-item list so the manager's list sum can be used for
            // a single package.
            long bytes = OfflinePackageManager.sumRemainingBytes(Collections.singletonList(packageDownload));
            String sizeAndStatus = String.format(Locale.getDefault(),
                    "%s (%s)", AppUtils.formatFileSize(bytes, byteUnits), context.getString(R.string.offline_maps_downloaded));
            secondaryText.setTextColor(context.getResources().getColor(R.color.DarkTextSecondary));
            secondaryText.setText(sizeAndStatus);

            progressBar.setVisibility(View.GONE);
            secondaryText.setVisibility(View.VISIBLE);
        }

        private void showNotDownloadedState(PackageDownload packageDownload) {
            progressBar.setVisibility(View.GONE);
            endIcon.setVisibility(View.VISIBLE);
            secondaryText.setVisibility(View.VISIBLE);

            // The stored percentage is dropped so that, if this package is downloaded again, the
            // bar starts empty instead of at the old value until new progress arrives.
            progresses.remove(packageDownload.getCode());

            // A stored error code turns the line into warning-coloured failure text. Without one,
            // the line shows the pending size in the secondary colour.
            if (errorCodes.get(packageDownload.getCode()) != null) {
                int errorCode = errorCodes.get(packageDownload.getCode());
                secondaryText.setTextColor(context.getResources().getColor(R.color.Warning));
                // 1006 means the download failed for lack of free space
                if (errorCode == 1006) {
                    secondaryText.setText(R.string.offline_maps_download_failed_no_space);
                } else {
                    secondaryText.setText(R.string.offline_maps_download_failed);
                }
            } else {
                secondaryText.setTextColor(context.getResources().getColor(R.color.DarkTextSecondary));

                long remainingBytes = OfflinePackageManager.sumPendingBytes(Collections.singletonList(packageDownload));
                String remainingSize = AppUtils.formatFileSize(remainingBytes, byteUnits);
                secondaryText.setText(remainingSize);
            }
        }

        /**
         * Packages with regions are opened by tapping the row. The end icon becomes an arrow that
         * shows this.
         */
        private void showRegionArrow(PackageDownload packageDownload) {
            rowView.setClickable(true);
            rowView.setOnClickListener(v -> onRowClick(packageDownload, v));
            endIcon.setImageResource(R.drawable.icon_map_arrow);
            endIcon.setVisibility(View.VISIBLE);
        }

        private void onRowClick(PackageDownload packageDownload, View v) {
            listener.onMapSelected(packageDownload);
        }

    }
}
