package com.bosch.ebike.app.ui.locations;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.base.AnalyticsFragment;
import com.bosch.ebike.app.common.locations.geocoding.LocationData;
import com.bosch.ebike.app.ui.map.SkobblerFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The Map tab: a map following the current position, with a search bar that opens the
 * destination search and a button that moves the map back to the position.
 */
public class LocationSearchFragment extends AnalyticsFragment {

    private static final String MAP_TAG = "location_search_map";

    private SkobblerFragment mapFragment;
    /**
     * True once a position has reached the map; it decides whether the next position zooms in.
     */
    private boolean hasPosition;

    public static LocationSearchFragment newInstance() {
        return new LocationSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_search_fragment, container, false);

        // The child map is looked up first, so a restored fragment is reused instead of added twice.
        mapFragment = (SkobblerFragment) getChildFragmentManager().findFragmentByTag(MAP_TAG);
        if (mapFragment == null) {
            mapFragment = SkobblerFragment.newInstance("map_tab", SkobblerFragment.ViewAction.SHOW_CURRENT_POSITION, true);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.location_search_map_container, mapFragment, MAP_TAG)
                    .commit();
        }
        // Set on every view creation, including when the map was restored rather than newly added.
        mapFragment.setMapInteractive(true);

        view.findViewById(R.id.location_search_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchDestinationActivity.class));
            }
        });
        view.findViewById(R.id.location_search_position_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mapFragment is assigned above before this listener exists, so it is never null
                // here.
                mapFragment.moveToCurrentPosition();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop; a sticky event posted while stopped is
        // delivered on the next register.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The tabs are hidden and shown rather than replaced, so the map only renders while its tab
     * is visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mapFragment != null) {
            if (hidden) {
                mapFragment.pauseMap();
            } else {
                mapFragment.resumeMap();
            }
        }
    }

    /** Sticky, so the last known position is shown as soon as the tab starts. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onNewLocationEvent(LocationData location) {
        // Ignores location events that come before the map exists.
        if (mapFragment != null) {
            // A missing bearing is passed on as 0.
            Float bearing = location.getBearing();
            // Only the first position zooms in; later ones keep the user's zoom.
            mapFragment.setCurrentPosition(location.getLatitude(), location.getLongitude(),
                    bearing != null ? bearing : 0.0F, !hasPosition);
            // Stays true for this fragment instance, so a recreated view keeps the user's zoom as
            // well.
            hasPosition = true;
        }
    }
}
