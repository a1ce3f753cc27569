/*
 * Shows the map page of a ride or trip detail screen: a header summary with title, date, distance
 * and time, an embedded track map, and notices for a missing, too long or incomplete route. It is
 * the passive view for DetailsMapPresenter, which is created in onCreate, attached in
 * onActivityCreated once the layout exists and detached in onDestroy, and which pushes all content
 * through the DetailsMapView methods. The map child fragment is created only when MapSdk reports
 * success. For that reason resumeMap, pauseMap and onResume check mapFragment for null, and
 * showRoute is reached only through the presenter's own MapSdk.isSuccessful check. Map gestures
 * call back into the presenter, which opens the full-screen map.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsFragment;
import com.bosch.ebike.app.common.map.MapSdk;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.user.model.Location2;
import com.bosch.ebike.app.ui.map.MapLifecycle;
import com.bosch.ebike.app.ui.map.SkobblerFragment;

import org.greenrobot.eventbus.EventBus;

public class DetailsMapFragment extends AnalyticsFragment implements DetailsMapView,
        SkobblerFragment.PositionListener, MapLifecycle {

    private static final String TAG = DetailsMapFragment.class.getSimpleName();

    private View rootView;

    private DetailsMapPresenter presenter;

    private SkobblerFragment mapFragment;

    /**
     * Set by initMap and consumed by the next onResume, which resumes the child map once and
     * clears the flag so later resumes do not repeat it.
     */
    private boolean pendingRefresh = false;

    /**
     * Stores the header under "extra_ride_header"; onCreate and openOverview read it back from the
     * arguments, which the framework keeps across fragment re-creation.
     */
    public static DetailsMapFragment newInstance(ActivityListItem header) {
        DetailsMapFragment fragment = new DetailsMapFragment();

        Bundle args = new Bundle();
        args.putSerializable("extra_ride_header", header);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is passed along, but createPresenter does not use it; only the header
        // from the arguments set in newInstance reaches the presenter.
        presenter = createPresenter(savedInstanceState,
                (ActivityListItem) getArguments().getSerializable("extra_ride_header"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapFragment is still null here when the map SDK failed, so the flag is cleared without
        // any resume.
        if (pendingRefresh) {
            pendingRefresh = false;
            if (mapFragment != null) {
                mapFragment.resumeMap();
            }
        }
    }

    /**
     * Logs the trip or ride overview screen depending on the header type;
     * DetailsPagerAdapter.resumeMapAt calls it for page 0.
     */
    public void openOverview() {
        ActivityListItem header = (ActivityListItem) getArguments().getSerializable(
                "extra_ride_header");

        if (header.getType() == ActivityListItem.ItemType.TRIP) {
            logScreen("s_activities_trip_detail_overview");
        } else {
            logScreen("s_activities_ride_detail_overview");
        }
    }

    private DetailsMapPresenter createPresenter(Bundle savedInstanceState, ActivityListItem header) {
        EventBus eventBus = EventBus.getDefault();
        SyncManager syncManager = AppServices.getInstance().getActivityCache();
        DeviceSelector deviceSelector = AppServices.getInstance().getSystemManager();

        return new DetailsMapPresenter(eventBus, syncManager, deviceSelector, getContext().getApplicationContext(),
                header);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_details_map_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attaching here, after onCreateView has set rootView, matters because attach immediately
        // calls show methods that look up views in rootView and getView().
        presenter.attach(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching cancels the presenter's pending progress task and its event subscriptions, so
        // no later event reaches this fragment.
        presenter.detach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a working map SDK no map child is created; the presenter shows the map error
        // text instead.
        if (MapSdk.isSuccessful()) {
            // A child already in the container, such as one restored by the child FragmentManager
            // after re-creation, is reused so a second map is not added.
            mapFragment = (SkobblerFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment_map_container);
            if (mapFragment == null) {
                mapFragment = SkobblerFragment.newInstance(TAG, SkobblerFragment.ViewAction.SHOW_TRACK, false);
                getChildFragmentManager().beginTransaction().add(R.id.map_fragment_map_container, mapFragment).commit();
            }
        }
    }

    @Override
    public void showRoute(Double[][][] coordinates) {
        // Swaps the blurred placeholder for the live map container.
        rootView.findViewById(R.id.map_fragment_map_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.map_fragment_blurry_map).setVisibility(View.GONE);
        mapFragment.setTrack(coordinates);
        // The position listener is registered only here, after the presenter has set its details,
        // so the gesture callbacks that call presenter.refreshTitle find details present.
        mapFragment.setPositionListener(this);
    }

    @Override
    public void showTitle(String title) {
        ((TextView) rootView.findViewById(R.id.activity_details_map_title)).setText(title);
    }

    /**
     * unitLabel is a string resource id, resolved by TextView.setText(int); showDistance works the
     * same way.
     */
    @Override
    public void showTime(String duration, int unitLabel) {
        ((TextView) rootView.findViewById(R.id.activity_details_map_time)).setText(duration);
        ((TextView) rootView.findViewById(R.id.activity_details_map_value_time)).setText(unitLabel);
    }

    @Override
    public void showDistance(String distance, int unitLabel) {
        ((TextView) rootView.findViewById(R.id.activity_details_map_distance)).setText(distance);
        ((TextView) rootView.findViewById(R.id.activity_details_map_value_distance)).setText(unitLabel);
    }

    @Override
    public void showDate(String datePeriod) {
        ((TextView) rootView.findViewById(R.id.activity_details_map_date)).setText(datePeriod);
    }

    @Override
    public void showProgress() {
        rootView.findViewById(R.id.activity_details_map_progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        rootView.findViewById(R.id.activity_details_map_progress_bar).setVisibility(View.GONE);
    }

    @Override
    public void showMapError() {
        // Animates the notice appearing inside the animation container.
        TransitionManager.beginDelayedTransition((ViewGroup) getView().findViewById(R.id.activity_details_animation_container));
        TextView description = (TextView) rootView.findViewById(R.id.activity_details_no_map_text);
        description.setText(R.string.general_map_not_working_android);
        description.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRouteUnavailable() {
        TransitionManager.beginDelayedTransition((ViewGroup) getView().findViewById(R.id.activity_details_animation_container));
        TextView description = (TextView) rootView.findViewById(R.id.activity_details_no_map_text);
        description.setText(R.string.activities_route_not_available_description);
        description.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same notice text view as showMapError and showRouteUnavailable, so the message from
     * the last call is the one shown.
     */
    @Override
    public void showRouteTooLong() {
        TextView description = (TextView) rootView.findViewById(R.id.activity_details_no_map_text);
        description.setText(R.string.activities_route_too_long_description);
        description.setVisibility(View.VISIBLE);
    }

    /**
     * Called on every refreshActions, including after device events, so it hides the notice as
     * well as showing it.
     */
    @Override
    public void showIncomplete(boolean show) {
        TransitionManager.beginDelayedTransition((ViewGroup) getView().findViewById(R.id.activity_details_animation_container));
        int visibility = show ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.activity_details_activity_incomplete_text).setVisibility(visibility);
    }

    @Override
    public void openFullScreenMap(Double[][][] coordinates) {
        // The whole track goes to FullScreenMapActivity as a serializable extra under
        // "extra_coordinates".
        Intent intent = new Intent(getContext(), FullScreenMapActivity.class);
        intent.putExtra("extra_coordinates", coordinates);
        startActivity(intent);
    }

    @Override
    public void onGestureStart() {
        // nothing
    }

    /**
     * Both a picked location and the end of a gesture open the full-screen map through the
     * presenter.
     */
    @Override
    public void onLocationPicked(Location2 selectedLocation, float zoomLevel) {
        presenter.refreshTitle();
    }

    @Override
    public void onGestureEnd() {
        presenter.refreshTitle();
    }

    /**
     * MapLifecycle calls are forwarded only when a map child exists.
     */
    @Override
    public void resumeMap() {
        if (mapFragment != null) {
            mapFragment.resumeMap();
        }
    }

    @Override
    public void pauseMap() {
        if (mapFragment != null) {
            mapFragment.pauseMap();
        }
    }

    /**
     * Only records the request; onResume performs the resume.
     */
    @Override
    public void initMap() {
        pendingRefresh = true;
    }
}
