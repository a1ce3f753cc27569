/*
 * One activity serves all three offline-map modes. onCreate sets exactly one of the three
 * presenter fields, and onMapSelected, startDownload, cancelDownload and onDestroy branch on
 * whichever is non-null. The presenters fill two OfflineMapsAdapter lists, the continent rows and
 * several status views through the view methods. Confirm and cancel dialogs route the user's
 * answer back to the active presenter. Picking a continent or a package starts a new instance of
 * this activity with the matching intent, so moving through continents and regions stacks screens.
 */
package com.bosch.ebike.app.ui.settings.offlinemaps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.download.OfflinePackageManager;
import com.bosch.ebike.app.common.download.model.ContinentDownload;
import com.bosch.ebike.app.common.download.model.DownloadState;
import com.bosch.ebike.app.common.download.model.PackageDownload;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.common.util.LocationApprovalHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Offline maps screen in three modes, chosen by the extras:
 * <ul>
 * <li>none: nearby maps, all other maps and the continents ({@link OfflineMapsPresenter2});</li>
 * <li>{@link #EXTRA_CONTINENT}: the maps of one continent ({@link OfflineMapsPresenter});</li>
 * <li>{@link #EXTRA_REGION}: one package with its regions ({@link OfflineMapRegionPresenter}).</li>
 * </ul>
 * The first list holds the nearby maps, the continent's maps or the regions; the second one all
 * other maps or the region package itself.
 */
public class OfflineMapsActivity extends AnalyticsActivity implements OfflineMapsView2, OfflineMapsView,
        OfflineMapRegionView, OfflineMapsAdapter.OnMapSelectedListener {

    /**
     * If both extras are present, the continent mode wins, because onCreate checks this key first.
     */
    public static final String EXTRA_CONTINENT = "extra_offline_maps_continent";
    public static final String EXTRA_REGION = "extra_offline_maps_region";

    /**
     * At most one of these three fields is non-null in each instance; the other two stay null for
     * the activity's lifetime.
     */
    private OfflineMapsPresenter2 mainPresenter;
    private OfflineMapsPresenter continentPresenter;
    private OfflineMapRegionPresenter regionPresenter;

    /**
     * listAdapter feeds the first list and secondListAdapter the second; which data goes where
     * depends on the mode.
     */
    private OfflineMapsAdapter listAdapter;
    private OfflineMapsAdapter secondListAdapter;
    private SwipeRefreshLayout refreshLayout;
    private View emptyText;
    private View downloadedRow;
    private View firstTitle;
    private View secondTitle;
    private View regionsTitle;
    private LinearLayout regionsLayout;

    /**
     * Starts the continent mode of this activity for the given continent code.
     */
    public static Intent createContinentIntent(Context context, String continentCode) {
        return new Intent(context, OfflineMapsActivity.class).putExtra(EXTRA_CONTINENT, continentCode);
    }

    /**
     * Starts the region mode; the PackageDownload must be Serializable, because onCreate reads it
     * back with getSerializableExtra.
     */
    public static Intent createRegionIntent(Context context, PackageDownload region) {
        return new Intent(context, OfflineMapsActivity.class).putExtra(EXTRA_REGION, region);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = findViewById(R.id.base_content_frame);
        View view = getLayoutInflater().inflate(R.layout.activity_offline_maps, frameLayout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        refreshLayout = view.findViewById(R.id.offline_maps_refresh);
        emptyText = view.findViewById(R.id.offline_maps_empty_text);
        downloadedRow = view.findViewById(R.id.offline_maps_downloaded_row);
        firstTitle = view.findViewById(R.id.offline_maps_first_title);
        secondTitle = view.findViewById(R.id.offline_maps_second_title);
        regionsTitle = view.findViewById(R.id.offline_maps_regions_title);
        regionsLayout = view.findViewById(R.id.offline_maps_regions_layout);

        // Both adapters report row clicks to this activity through onMapSelected.
        listAdapter = new OfflineMapsAdapter(this, this);
        secondListAdapter = new OfflineMapsAdapter(this, this);
        RecyclerView list = view.findViewById(R.id.offline_maps_list);
        list.setAdapter(listAdapter);
        RecyclerView secondList = view.findViewById(R.id.offline_maps_second_list);
        secondList.setAdapter(secondListAdapter);

        // The downloaded-maps row opens DownloadedMapsActivity; setLoading decides whether the row
        // is visible.
        downloadedRow.setOnClickListener(v -> startActivity(new Intent(this, DownloadedMapsActivity.class)));

        // The OfflinePackageManager from getLicenseManager is shared by whichever presenter is
        // created below.
        OfflinePackageManager mapManager = AppServices.getInstance().getLicenseManager();
        EventBus eventBus = AppServices.getInstance().getEventBus();
        String continentCode = getIntent().getStringExtra(EXTRA_CONTINENT);
        PackageDownload region = (PackageDownload) getIntent().getSerializableExtra(EXTRA_REGION);

        // The order of these checks decides the mode: a continent code first, then a region
        // package, and otherwise the main screen.
        if (continentCode != null) {
            // Both sub-screens disable pull-to-refresh and hide the titles, the continent rows and
            // the second list.
            showOnlyFirstList();
            continentPresenter = new OfflineMapsPresenter(this, mapManager, eventBus, continentCode);
            continentPresenter.attach(this);
        } else if (region != null) {
            showOnlyFirstList();
            // The region package itself is shown as the single row of the second list.
            secondList.setVisibility(View.VISIBLE);
            regionPresenter = new OfflineMapRegionPresenter(this, mapManager, eventBus, region);
            // The continent presenter attaches with attach and the other two with attachView;
            // onDestroy releases each with its matching detach method.
            regionPresenter.attachView(this);
        } else {
            // Only the main screen can be refreshed. Pulling down reruns mainPresenter.onResume,
            // the same call made on every resume.
            refreshLayout.setEnabled(true);
            // The lambda reads mainPresenter when the refresh happens, which is after the field is
            // assigned on the next statement.
            refreshLayout.setOnRefreshListener(() -> mainPresenter.onResume());
            mainPresenter = new OfflineMapsPresenter2(this, mapManager, AppServices.getInstance().getLocationManager(),
                    LocationApprovalHelper.createFromActivity(this), eventBus);
            mainPresenter.attachView(this);
        }
    }

    private void showOnlyFirstList() {
        refreshLayout.setEnabled(false);
        firstTitle.setVisibility(View.GONE);
        secondTitle.setVisibility(View.GONE);
        regionsTitle.setVisibility(View.GONE);
        regionsLayout.setVisibility(View.GONE);
        // The second RecyclerView is not kept in a field, so it is looked up again by id to hide
        // it.
        findViewById(R.id.offline_maps_second_list).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the main presenter reloads on resume; the continent and region presenters receive
        // no resume call.
        if (mainPresenter != null) {
            mainPresenter.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks skip the presenters this mode did not create.
        if (mainPresenter != null) {
            mainPresenter.detachView();
        }
        if (continentPresenter != null) {
            continentPresenter.detach();
        }
        if (regionPresenter != null) {
            regionPresenter.detachView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow closes this instance and returns to the screen below it, which may be
            // another mode of this activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenName() {
        return "s_offline_maps";
    }

    @Override
    public void onMapSelected(PackageDownload packageDownload) {
        // The click goes to whichever presenter is active. mainPresenter is the fallback, and
        // onCreate sets it exactly when the other two are null.
        if (continentPresenter != null) {
            continentPresenter.onMapItemClicked(packageDownload);
        } else if (regionPresenter != null) {
            regionPresenter.onPackageClicked(packageDownload);
        } else {
            mainPresenter.onPackageClicked(packageDownload);
        }
    }

    /**
     * Reached from the mobile-data confirmation. The continent presenter starts the download,
     * while the other two presenters retry it.
     */
    private void startDownload(PackageDownload packageDownload) {
        if (continentPresenter != null) {
            continentPresenter.onDownloadClicked(packageDownload);
        } else if (regionPresenter != null) {
            regionPresenter.retryDownload(packageDownload);
        } else {
            mainPresenter.retryDownload(packageDownload);
        }
    }

    /**
     * Reached from the cancel question. The continent presenter cancels the download, while the
     * other two presenters remove the package.
     */
    private void cancelDownload(String packageCode) {
        if (continentPresenter != null) {
            continentPresenter.cancelDownload(packageCode);
        } else if (regionPresenter != null) {
            regionPresenter.removePackage(packageCode);
        } else {
            mainPresenter.removePackage(packageCode);
        }
    }

    /** Asks before a pending download is cancelled. */
    private void showCancelDialog(String packageCode) {
        // The dialog can be dismissed by back press or an outside tap, which acts like No; only
        // Yes calls cancelDownload.
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(R.string.settings_offline_maps_cancel_download_alert_title)
                .setMessage(R.string.settings_offline_maps_cancel_download_alert_description)
                .setNegativeButton(R.string.general_no, null)
                .setPositiveButton(R.string.general_yes, (dialog, which) -> cancelDownload(packageCode))
                .show();
    }

    // Shared by the three views

    @Override
    public void showError(ErrorCode errorCode) {
        // handleRestError is tried first. Any code it does not handle falls back to the generic
        // connection-error dialog, whatever the code was.
        if (!DialogHelper.handleRestError(this, errorCode)) {
            DialogHelper.showDialog(this, R.string.general_error_connection_title,
                    R.string.general_error_no_network_description);
        }
    }

    @Override
    public void confirmMobileDownload(PackageDownload packageDownload) {
        // Only the download button starts the download, through startDownload; Cancel and
        // dismissal leave the package untouched.
        new AlertDialog.Builder(this, R.style.LightDialogTheme)
                .setTitle(R.string.offline_maps_mobiledata_alert_title)
                .setMessage(R.string.offline_maps_mobiledata_alert_description)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.offline_maps_mobiledata_alert_download_button,
                        (dialog, which) -> startDownload(packageDownload))
                .show();
    }

    @Override
    public void showPackages(List<PackageDownload> packages, HashMap<String, Integer> iconMap,
                             HashMap<String, DownloadState> statusMap, HashMap<String, Integer> downloadProgress,
                             HashMap<String, Integer> downloadErrors) {
        // The empty text follows the list: an empty package list shows it, and any package hides
        // it.
        emptyText.setVisibility(packages.isEmpty() ? View.VISIBLE : View.GONE);
        // Replaces the first list's data as a whole; showRegionDetails shows the form these maps
        // take, keyed by package code.
        listAdapter.setData(packages, iconMap, statusMap, downloadProgress, downloadErrors);
    }

    @Override
    public void showPackageStatus(PackageDownload packageDownload, DownloadState state, Integer error) {
        // Updates one row's state in the first list without replacing its data.
        listAdapter.updateState(packageDownload, state, error);
    }

    // OfflineMapsView2 (main screen)

    @Override
    public void showEmptyState() {
        // Shows the empty text without clearing either list.
        emptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void navigateToPackage(String packageCode) {
        // On the main screen this leads to the cancel question for the given package code.
        showCancelDialog(packageCode);
    }

    @Override
    public void updatePackageProgress(PackageDownload inPackage, int percent) {
        // Main-screen progress and status updates go to the second list, while showPackageProgress
        // updates the first.
        secondListAdapter.updateProgress(inPackage, percent);
    }

    @Override
    public void updatePackageStatus(PackageDownload inPackage, DownloadState status, Integer errorCode) {
        secondListAdapter.updateState(inPackage, status, errorCode);
    }

    @Override
    public void showAllPackages(List<PackageDownload> packages, HashMap<String, Integer> iconMap,
                                   HashMap<String, DownloadState> statusMap, HashMap<String, Integer> downloadProgress,
                                   HashMap<String, Integer> downloadErrors) {
        // On the main screen, the second list holds all the other packages.
        secondListAdapter.setData(packages, iconMap, statusMap, downloadProgress, downloadErrors);
    }

    @Override
    public void showRegions(List<ContinentDownload> continents) {
        // Continent rows are rebuilt on each call, and each row passes its continent to
        // mainPresenter.onRegionSelected. That field is set only in main mode, so a tap in any
        // other mode would throw.
        regionsLayout.removeAllViews();
        for (int i = 0; i < continents.size(); i++) {
            final ContinentDownload continent = continents.get(i);
            // The row position i is passed to MapListItemView together with the context.
            MapListItemView item = new MapListItemView(this, i);
            item.setPrimaryText(continent.getNames().getLocalizedName());
            item.setRowAction(R.drawable.icon_map_arrow, v -> mainPresenter.onRegionSelected(continent));
            regionsLayout.addView(item.getView());
        }
    }

    @Override
    public void showPackageProgress(PackageDownload inPackage, int percent) {
        listAdapter.updateProgress(inPackage, percent);
    }

    @Override
    public void showPackageDownloaded(PackageDownload selectedPackage) {
        // The chosen package opens in the region mode as a new instance of this activity.
        startActivity(createRegionIntent(this, selectedPackage));
    }

    @Override
    public void showPackageTitle(String packageName) {
        // The string passed in becomes the continent code of a new continent-mode instance.
        startActivity(createContinentIntent(this, packageName));
    }

    @Override
    public void setRefreshing(boolean value) {
        // Drives the pull-to-refresh spinner, which is enabled only on the main screen.
        refreshLayout.setRefreshing(value);
    }

    @Override
    public void setEmptyVisible(boolean value) {
        // Unlike showEmptyState, this can also hide the empty text.
        emptyText.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLoading(boolean show) {
        // The presenter passes whether any package is installed: then the downloaded maps can be
        // opened.
        downloadedRow.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // OfflineMapsView (one continent)

    @Override
    public void openRegions(PackageDownload packageDownload) {
        // Opens the region mode for a package chosen in the continent list.
        startActivity(createRegionIntent(this, packageDownload));
    }

    @Override
    public void showMapRemoved(String mapName) {
        // Called with the continent's name when the presenter is attached.
        setTitle(mapName);
    }

    @Override
    public void showMaps(List<PackageDownload> mapList, HashMap<String, Integer> iconIds,
                         HashMap<String, DownloadState> statuses, HashMap<String, Integer> progresses,
                         HashMap<String, Integer> errorCodes) {
        // The continent's maps reuse showPackages, so they fill the first list and toggle the
        // empty text.
        showPackages(mapList, iconIds, statuses, progresses, errorCodes);
    }

    @Override
    public void showCancelPrompt(String mapCode) {
        // Confirming the question calls continentPresenter.cancelDownload through cancelDownload.
        showCancelDialog(mapCode);
    }

    @Override
    public void updateProgress(PackageDownload packageDownload, int needle) {
        // Progress for a continent map updates its row in the first list.
        listAdapter.updateProgress(packageDownload, needle);
    }

    @Override
    public void setMapState(PackageDownload packageDownload, DownloadState status, Integer errorCode) {
        // State changes for a continent map update its row in the first list.
        listAdapter.updateState(packageDownload, status, errorCode);
    }

    // OfflineMapRegionView (one package with its regions)

    @Override
    public void showRegionDetails(PackageDownload regionPackage, Integer validIconId, DownloadState pendingState,
                                  Integer progress, Integer error) {
        // The single package is wrapped in one-entry maps keyed by its code, in the form setData
        // takes. Progress and error are added only when non-null. For example, code "A" with a
        // null progress and error 3 gives progresses {} and errors {A=3}.
        String code = regionPackage.getCode();
        HashMap<String, Integer> icons = new HashMap<>();
        icons.put(code, validIconId);
        HashMap<String, DownloadState> states = new HashMap<>();
        states.put(code, pendingState);
        HashMap<String, Integer> progresses = new HashMap<>();
        if (progress != null) {
            progresses.put(code, progress);
        }
        HashMap<String, Integer> errors = new HashMap<>();
        if (error != null) {
            errors.put(code, error);
        }
        // Fills the second list, which onCreate made visible in region mode, with this one
        // package.
        secondListAdapter.setData(Collections.singletonList(regionPackage), icons, states, progresses, errors);
    }

    @Override
    public void showPackage(PackageDownload selectedPackage) {
        // A selected package first triggers the mobile-data question; confirming it calls
        // regionPresenter.retryDownload through startDownload.
        confirmMobileDownload(selectedPackage);
    }

    @Override
    public void showProgress(PackageDownload subPackage, int percent) {
        // Progress for a sub-package updates its row in the first list.
        listAdapter.updateProgress(subPackage, percent);
    }

    @Override
    public void showRegion(String packageCode) {
        // Confirming the question calls regionPresenter.removePackage through cancelDownload.
        showCancelDialog(packageCode);
    }

    @Override
    public void showTitle(String title) {
        // Sets the region screen's title from the presenter.
        setTitle(title);
    }
}
