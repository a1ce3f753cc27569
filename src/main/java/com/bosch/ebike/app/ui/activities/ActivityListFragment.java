/*
 * Shows the list of trips and their rides, with pull-to-refresh, search, help and a "last synced"
 * label refreshed every minute. Lifecycle callbacks drive an ActivityListPresenter. It is created
 * in onCreate with a refresh counter restored from saved state, attached in onActivityCreated,
 * bound in onResume, unbound in onPause and detached in onDestroy. The presenter pushes data back
 * through the ActivityListView methods. Clicks on list items open ActivityDetailsContainer with an
 * ActivityListItem under "extra_ride_header". Several views are looked up through the host
 * activity rather than the fragment's own view.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsFragment;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.model.Trip;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.common.util.PreferenceStorage;
import com.bosch.ebike.app.common.util.SafeScheduledExecutor16;
import com.bosch.ebike.app.ui.settings.general.help.HelpActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Fragment} subclass to display element list view with some basic ride statistics and
 * search.
 *
 */
public class ActivityListFragment extends AnalyticsFragment implements SwipeRefreshLayout.OnRefreshListener, ActivityListView {
    private static final String TAG = "p";

    public static ActivityListFragment newInstance() {
        return new ActivityListFragment();
    }

    private Toolbar toolbar;
    private ActivityListPresenter presenter;
    private SwipeRefreshLayout refreshLayout;
    private ActivityListAdapter adapter;
    private ScheduledFuture lastSyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not invoked and the search menu item never
        // appears.
        setHasOptionsMenu(true);
        presenter = createPresenter(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_list_fragment, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // setupList asks the presenter for the initial hint flags, so the presenter created in
        // onCreate must already exist here.
        setupList(view);
        final View emptyTextView = view.findViewById(R.id.empty_activity_list_learn_more_button);
        // The same listener also goes to the adapter, so both "learn more" entry points open help
        // through the presenter.
        emptyTextView.setOnClickListener(learnMoreListener);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_activity_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.search_activity_list_menu_item: {
                // Search goes through the presenter, which calls back into openRideSearch.
                presenter.openSearch();
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter.attach(this);
    }

    private void setupList(View view) {
        RecyclerView list = (RecyclerView) view.findViewById(R.id.trip_cards_list);
        // The adapter starts with the hint flags computed from the restored refresh counter. Later
        // changes reach it through setListLoading and setListEmpty.
        adapter = new ActivityListAdapter(presenter.shouldShowRefreshHint(), presenter.shouldShowSearchHint(),
                new ActivityListAdapter.OnActivityClickListener() {
                    @Override
                    public void onTripClick(Trip clickedTrip) {
                        // A trip click wraps the Trip in an ActivityListItem and passes it as a
                        // serializable extra under the key the details screens read.
                        Intent intent = new Intent(getContext(), ActivityDetailsContainer.class);
                        intent.putExtra("extra_ride_header",
                                new ActivityListItem(clickedTrip));
                        startActivity(intent);
                    }

                    @Override
                    public void onRideClick(Ride ride) {
                        Intent intent = new Intent(getContext(), ActivityDetailsContainer.class);
                        // Rides are wrapped with a context, unlike trips.
                        intent.putExtra("extra_ride_header",
                                new ActivityListItem(getContext(), ride));
                        startActivity(intent);
                    }
                }, learnMoreListener);
        list.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
        // Swipe gestures call onRefresh on this fragment.
        refreshLayout.setOnRefreshListener(this);
    }


    private ActivityListPresenter createPresenter(Bundle savedInstanceState) {
        final EventBus eventBus = EventBus.getDefault();
        final SyncManager rideRepository = AppServices.getInstance().getActivityCache();
        AppServices.getInstance().getUserManager();
        final DeviceSelector systemManager = AppServices.getInstance().getSystemManager();
        int refreshCounter = 0;
        // With no saved state, the counter starts at 0. Otherwise it resumes the value saved in
        // onSaveInstanceState, so the hint cycle survives recreation.
        if (savedInstanceState != null) {
            refreshCounter = savedInstanceState.getInt(SAVED_STATE_REFRESH_COUNTER);
        }
        return new ActivityListPresenter(eventBus, rideRepository, systemManager, getContext().getApplicationContext(), refreshCounter);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding starts the one-minute last-sync ticker and refreshes both hint flags. unbindView
        // in onPause stops the ticker, so it only runs while the fragment is resumed.
        presenter.bindView();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.unbindView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.detach();
    }

    private static final String SAVED_STATE_REFRESH_COUNTER = "saved_state_refresh_counter";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the refresh counter is saved. The trip list itself is reloaded through attach.
        outState.putInt(SAVED_STATE_REFRESH_COUNTER, presenter.getRefreshCounter());
    }

    @Override
    public void setEmptyVisible(boolean emptyVisible) {
        // The empty text is found through the activity, so this requires the fragment to be
        // attached to it.
        getActivity().findViewById(R.id.empty_activity_list_text).setVisibility(emptyVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showRides(List<Trip> trips, Map<Long, List<Ride>> rides) {
        refreshLayout.setVisibility(View.VISIBLE);
        adapter.setData(trips, rides);
        // New data ends any running swipe-refresh spinner.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void setListLoading(boolean shownOrNot) {
        adapter.setTripHintShown(shownOrNot);
    }

    @Override
    public void setListEmpty(boolean shownOrNot) {
        adapter.setMobileHintShown(shownOrNot);
    }

    @Override
    public void openRideSearch() {
        Intent searchIntent = new Intent(getContext(), RideSearchListActivity.class);
        startActivity(searchIntent);
    }

    @Override
    public void openHelp() {
        Intent intent = HelpActivity.Companion.newIntent(getContext());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Each swipe moves the counter one step, which may trigger a repository refresh and
        // recompute the hints.
        presenter.cycleRefreshCounter();
        // When the device reports no connection, the spinner is stopped here. Otherwise it stops
        // when showRides or setRefreshFailed runs.
        if (AppUtils.isOffline(getContext())) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void showDeleteError(ErrorCode errorCode) {
        String title = getString(R.string.activities_error_deleting_ride_title);
        String description = getString(R.string.activities_error_deleting_ride_description);
        // The dialog text is fixed, whatever errorCode is passed.
        DialogHelper.showDialog(getContext(), title, description);
    }

    @Override
    public void startLastSyncUpdater() {
        AppLog.debug(TAG, "Last-synced-updater started");
        // Cancelling first means repeated starts never leave two tickers running.
        stopLastSyncUpdater();
        // Runs at a fixed rate on the shared executor, first at once and then every minute. The
        // work is posted to the UI thread because it touches views.
        lastSyncTask = SafeScheduledExecutor16.getSharedExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                AppLog.debug(TAG, "Last-synced-updater \"tick\"");
                // A tick that runs after stopLastSyncUpdater cancelled or cleared the task skips
                // the UI update.
                if (lastSyncTask != null && !lastSyncTask.isCancelled()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateLastSyncText();
                        }
                    });
                }
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    @Override
    public void stopLastSyncUpdater() {
        if (lastSyncTask != null) {
            AppLog.debug(TAG, "Last-synced-updater stopped");
            // cancel(false) does not interrupt a tick already running. Clearing the field lets the
            // tick check above see that the ticker was stopped.
            lastSyncTask.cancel(false);
            lastSyncTask = null;
        }
    }

    @Override
    public void setRefreshFailed(boolean shown) {
        // Both success and failure end a running swipe-refresh spinner.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (shown) {
            getActivity().findViewById(R.id.refresh_failed_text).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.refresh_failed_text).setVisibility(View.GONE);
        }
    }

    @Override
    public void updateLastSyncText() {
        FragmentActivity activity = getActivity();
        // Ticks can arrive while the activity is finishing or gone, and then nothing is updated.
        boolean isValid = activity != null && !activity.isFinishing() && !activity.isDestroyed();
        if (!isValid) {
            return;
        }
        long lastTrip = PreferenceStorage.getTripLastSyncTime2(activity);
        // A stored time of 0 or less leaves the label unchanged.
        if (lastTrip > 0) {
            String timeText = AppUtils.getRelativeSyncTime(activity, lastTrip);
            ((TextView) activity.findViewById(R.id.last_sync_text)).setText(timeText);
        }
    }

    /**
     * This is a field initializer, so the listener exists before onCreateView hands it out.
     */
    private View.OnClickListener learnMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.openHelp();
        }
    };

    @Override
    public void showProgress() {
        getActivity().findViewById(R.id.activity_list_progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        getActivity().findViewById(R.id.activity_list_progress_bar).setVisibility(View.GONE);
    }

    public void openSearch() {
        // "s_activities" is always logged. The no-trips screen is logged as well when the
        // presenter holds no trips.
        logScreen("s_activities");
        if (!presenter.hasRides()) {
            logScreen("s_activities_trips_none");
        }
    }
}
