/*
 * Hosts the saved-route list inside the base content frame and hands list clicks to a
 * RoutesPresenter created on the default EventBus. The presenter is attached at the end of
 * onCreate, after the list and adapter exist. It answers through the RoutesView callbacks:
 * showRoutes or showEmpty switch between the list and the empty-state panel, showRoute opens the
 * route detail map and showTooFar shows a dialog.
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
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.util.DistanceFormatter;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.List;

/**
 * Displays all routes saved by the user.
 */
public class SavedRoutesActivity extends AnalyticsActivity implements RoutesView {

    private static final String savedRoutesLogTag = "SavedRoutesActivity";
    private RoutesPresenter presenter;
    private SavedRoutesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The screen layout is inflated into base_content_frame rather than set with
        // setContentView, so ids from both layouts resolve through findViewById.
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.saved_route_location_activity, contentFrame);

        bindEmptyState();
        setupList();

        // Created last, after setupList, so that callbacks reaching showRoutes or showEmpty find
        // the adapter already set.
        EventBus bus = EventBus.getDefault();
        presenter = new RoutesPresenter(bus);
        presenter.attachView(this);
    }

    private void bindEmptyState() {
        ((ImageView) findViewById(R.id.empty_route_location_list_image)).setImageResource(R.drawable.icon_route_big);
        ((TextView) findViewById(R.id.empty_route_location_list_title)).setText(R.string.map_no_saved_routes_title);
        ((TextView) findViewById(R.id.empty_route_location_list_subtitle)).setText(R.string.map_no_saved_routes_subtitle);
    }

    private void setupList() {
        RecyclerView list = (RecyclerView) findViewById(R.id.saved_route_location_list);
        // The click listener reads the presenter field at click time; that field is assigned later
        // in onCreate.
        adapter = new SavedRoutesAdapter(getApplicationContext(), new SavedRoutesAdapter.OnRouteClickListener() {
            @Override
            public void onRouteClick(Route2 route) {
                presenter.onRouteSelected(route);
            }
        });
        list.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void showRoutes(List<Route2> locations) {
        findViewById(R.id.saved_route_location_list).setVisibility(View.VISIBLE);
        findViewById(R.id.empty_route_location_list_text).setVisibility(View.GONE);
        adapter.setItems(locations);
    }

    @Override
    public void showEmpty() {
        findViewById(R.id.saved_route_location_list).setVisibility(View.GONE);
        findViewById(R.id.empty_route_location_list_text).setVisibility(View.VISIBLE);
        // The adapter is also emptied, so stale rows are not kept behind the empty-state panel.
        adapter.setItems(Collections.<Route2>emptyList());
    }

    @Override
    public void showRoute(Route2 route) {
        Intent intent = new Intent(getApplicationContext(), RouteDetailMapActivity.class);
        // The route travels as the "extra_route" extra, which requires Route2 to be Serializable
        // or Parcelable for this putExtra call to compile.
        intent.putExtra("extra_route", route);
        startActivity(intent);
    }

    @Override
    public void showTooFar() {
        // The pair holds the formatted number in first and a string resource id in second, which is
        // resolved here as the unit text.
        android.support.v4.util.Pair<String, Integer> pair = DistanceFormatter.splitDistance(200000L);

        // The message reuses the 200000 figure that LocationPresenter.updateDestination uses as
        // its distance limit, filled in as number and unit text.
        DialogHelper.showDialog(this, getResources().getString(R.string.map_error_route_too_long),
                                getResources().getString(R.string.map_variable_error_distance_between_start_endpoint, pair.first, getResources().getString(pair.second)));

    }

    @Override
    public String getScreenName() {
        return "s_map_saved_route_list";
    }

}
