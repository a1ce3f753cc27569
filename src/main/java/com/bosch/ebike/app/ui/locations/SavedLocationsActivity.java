/*
 * Lists the user's saved locations in a RecyclerView fed by a LocationsPresenter that receives the
 * EventBus. A tap on a row goes to the presenter. The presenter answers through LocationsView,
 * either with a route to open on the detail map or with the too-far dialog. The screen starts
 * empty and switches to the list when destinations arrive. Both states use the same adapter, so
 * the empty state also clears its items.
 */
package com.bosch.ebike.app.ui.locations;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.locations.Route;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.util.DistanceFormatter;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.List;

/**
 * Displays all locations saved by the user; a tap routes from the current position to it.
 */
public class SavedLocationsActivity extends AnalyticsActivity implements LocationsView {

    private LocationsPresenter presenter;
    private SavedLocationsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.saved_route_location_activity, contentFrame);

        ((ImageView) findViewById(R.id.empty_route_location_list_image)).setImageResource(R.drawable.icon_location_big);
        ((TextView) findViewById(R.id.empty_route_location_list_title)).setText(R.string.map_no_saved_locations_title);
        ((TextView) findViewById(R.id.empty_route_location_list_subtitle)).setText(R.string.map_no_saved_locations_subtitle);

        RecyclerView list = (RecyclerView) findViewById(R.id.saved_route_location_list);
        // The listener reads the presenter field at click time. That field is assigned a few lines
        // below, before any click can occur.
        adapter = new SavedLocationsAdapter(getApplicationContext(), new SavedLocationsAdapter.OnLocationClickListener() {
            @Override
            public void onLocationClick(Route location) {
                presenter.onLocationSelected(location);
            }
        });
        list.setAdapter(adapter);

        // Attached last: the sticky destination list may be shown straight away.
        presenter = new LocationsPresenter(getApplicationContext(), EventBus.getDefault());
        // showEmpty runs before attachView, so a list delivered during attach replaces the empty
        // state and not the other way round.
        showEmpty();
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startNavigation(Route2 route) {
        Intent intent = new Intent(getApplicationContext(), RouteDetailMapActivity.class);
        // The route travels as a serializable extra under the key that RouteDetailMapActivity
        // reads in onCreate.
        intent.putExtra("extra_route", route);
        startActivity(intent);
    }

    @Override
    public void showDestinations(List<Route> destinations) {
        // Shows the list and hides the empty text. showEmpty does the reverse.
        findViewById(R.id.saved_route_location_list).setVisibility(View.VISIBLE);
        findViewById(R.id.empty_route_location_list_text).setVisibility(View.GONE);
        adapter.setItems(destinations);
    }

    @Override
    public void showTooFar() {
        // The 200000 m limit is split into a number and a unit string resource id. The id is
        // resolved with getString before both are formatted into the message.
        android.support.v4.util.Pair<String, Integer> pair = DistanceFormatter.splitDistance(200000L);
        DialogHelper.showDialog(this, getResources().getString(R.string.map_error_route_too_long),
                                getResources().getString(R.string.map_variable_error_distance_between_start_endpoint, pair.first, getResources().getString(pair.second)));
    }

    @Override
    public void showEmpty() {
        findViewById(R.id.saved_route_location_list).setVisibility(View.GONE);
        findViewById(R.id.empty_route_location_list_text).setVisibility(View.VISIBLE);
        // Emptying the adapter as well keeps old rows from reappearing if the list is shown again.
        adapter.setItems(Collections.<Route>emptyList());
    }

    @Override
    public String getScreenName() {
        return "s_map_saved_location_list";
    }
}
