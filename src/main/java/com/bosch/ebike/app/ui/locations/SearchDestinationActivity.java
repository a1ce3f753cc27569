/*
 * Builds the destination search screen: a search box in the action bar, a result list, and home
 * and work shortcut buttons. All of them are wired to a LocationSearchPresenter built on the
 * default EventBus with the user manager and the application context. Each text change goes to the
 * presenter, which answers through LocationSearchView callbacks. Those callbacks toggle the
 * shortcut row, the progress indicator and a single shared error text. Opening a route detail or a
 * saved list finishes this screen.
 */
package com.bosch.ebike.app.ui.locations;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.common.util.DrawableTinter;
import com.bosch.ebike.app.common.util.SimpleTextWatcher;
import com.bosch.ebike.app.ui.locations.items.AddressItem;
import com.bosch.ebike.app.util.DistanceFormatter;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Displays the destination search UI and its results.
 */
public class SearchDestinationActivity extends AnalyticsActivity implements LocationSearchView {

    private static final String searchLogTag = "SearchDestinationActivity";
    private LocationSearchPresenter presenter;
    private DestinationsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The search bar is set up before the content is inflated; its text watcher only reaches
        // presenter once typing starts, after onCreate has assigned it.
        setupSearchBar();

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_search_destination, contentFrame);

        setupList();
        setupHomeWorkButtons();

        EventBus bus = EventBus.getDefault();
        // Created after setupList and setupHomeWorkButtons, so callbacks from attach find the
        // adapter and buttons in place.
        presenter = new LocationSearchPresenter(bus, AppServices.getInstance().getUserManager(), getApplicationContext());
        presenter.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setupList() {
        RecyclerView list = (RecyclerView) findViewById(R.id.search_destination_list);
        adapter = new DestinationsAdapter(new DestinationsAdapter.OnDestinationClickListener() {
            @Override
            public void onDestinationClick(AddressItem item) {
                // Tapping a suggestion opens nothing by itself; the presenter's later callbacks
                // decide what the screen does.
                presenter.computeBounds(item);
            }
        });
        list.setAdapter(adapter);
    }

    @Override
    public void showSuggestions(String query, List<AddressItem> items) {
        boolean emptyQuery = TextUtils.isEmpty(query);
        // The home and work shortcut row shows only while the query is empty or null. Example:
        // typing "a" hides it, and clearing the box shows it again.
        findViewById(R.id.navigation_btns).setVisibility(emptyQuery ? View.VISIBLE : View.GONE);

        adapter.setItems(items);
    }

    @Override
    public void showRouteTooLongError() {
        // The error callbacks share one TextView and only swap its text, so the latest error
        // replaces any earlier one.
        TextView view = (TextView) findViewById(R.id.search_error_message);
        view.setVisibility(View.VISIBLE);
        view.setText(R.string.map_error_no_results_found);
    }

    @Override
    public void showUpdateGooglePlay() {
        TextView view = (TextView) findViewById(R.id.search_error_message);
        view.setVisibility(View.VISIBLE);
        view.setText(R.string.general_error_no_network_description);
    }

    @Override
    public void showLocationError() {
        TextView view = (TextView) findViewById(R.id.search_error_message);
        view.setVisibility(View.VISIBLE);
        view.setText(R.string.map_error_unexpected_try_again);
    }

    @Override
    public void showSearching() {
        // Starting a search hides the shortcut row and any old error, so a previous message does
        // not stay up next to the new progress indicator.
        findViewById(R.id.navigation_btns).setVisibility(View.GONE);
        findViewById(R.id.search_error_message).setVisibility(View.GONE);
        findViewById(R.id.search_progress).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSearching() {
        findViewById(R.id.search_error_message).setVisibility(View.GONE);
    }

    @Override
    public void clearSuggestions() {
        findViewById(R.id.search_progress).setVisibility(View.GONE);
    }

    @Override
    public void showRoute(Route2 route) {
        // Opens the route detail map with the route as "extra_route" and finishes, so going back
        // from there skips the search screen.
        Intent intent = new Intent(getApplicationContext(), RouteDetailMapActivity.class);
        intent.putExtra("extra_route", route);
        startActivity(intent);
        finish();
    }

    @Override
    public void showPlace(AddressItem item) {
        TextView view = (TextView) findViewById(R.id.search_error_message);
        view.setVisibility(View.VISIBLE);
        view.setText(R.string.map_error_unexpected_try_again);
    }

    @Override
    public void showTooFarError() {
        // Same 200000 figure and dialog as SavedRoutesActivity.showTooFar; the pair holds the
        // formatted number and a string resource id for the unit.
        android.support.v4.util.Pair<String, Integer> pair = DistanceFormatter.splitDistance(200000L);
        DialogHelper.showDialog(this, getResources().getString(R.string.map_error_route_too_long),
                                getResources().getString(R.string.map_variable_error_distance_between_start_endpoint, pair.first, getResources().getString(pair.second)));

    }

    /**
     * Public with a single View argument, the signature Android requires for android:onClick
     * handlers.
     */
    public void onHomeLocationClicked(View view) {
        presenter.onHomeLocationClicked();
    }

    public void onWorkLocationClicked(View view) {
        presenter.onWorkLocationClicked();
    }

    @Override
    public void showSavedRoute(Route2 route) {
        Intent intent = new Intent(getApplicationContext(), RouteDetailMapActivity.class);
        intent.putExtra("extra_route", route);
        startActivity(intent);
        finish();
    }

    @Override
    public void setHomeEnabled(boolean enabled) {
        TextView view = (TextView) findViewById(R.id.home_location_button);
        view.setEnabled(enabled);
        view.setClickable(enabled);
    }

    @Override
    public void setWorkEnabled(boolean enabled) {
        TextView view = (TextView) findViewById(R.id.work_location_button);
        view.setEnabled(enabled);
        view.setClickable(enabled);
    }

    public void onSavedRoutesClicked(View v) {
        // Opens the list and finishes, so going back from it does not return to the search.
        startActivity(new Intent(this, SavedRoutesActivity.class));
        finish();
    }

    public void onSavedLocationsClicked(View v) {
        startActivity(new Intent(this, SavedLocationsActivity.class));
        finish();
    }

    @Override
    public String getScreenName() {
        return "s_map_search_destination";
    }

    private void setupSearchBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Custom display must be on for the custom view set below to appear.
            actionBar.setDisplayShowCustomEnabled(true);

            // A custom action bar view holding the search box; getCustomView() below returns that
            // inflated view.
            actionBar.setCustomView(R.layout.actionbar_search);

            final EditText searchBox = (EditText) actionBar.getCustomView().findViewById(R.id.search_destination);

            // The listener stays registered, so the box asks for focus again on each layout pass
            // of its view tree.
            searchBox.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    searchBox.requestFocus();
                }
            });

            searchBox.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Every edit, including clearing the box, is sent to the presenter as the
                    // whole Editable.
                    presenter.updateQuery(editable);
                }
            });
        }
    }

    /**
     * make tint home=R.drawable.icon_map_home
     * make tint work=R.drawable.icon_map_work
     */
    private void setupHomeWorkButtons() {
        TextView homeBtn = (TextView) findViewById(R.id.home_location_button);
        TextView workBtn = (TextView) findViewById(R.id.work_location_button);

        // Drawables are given in relative order (start, top, end, bottom), so the tinted icon sits
        // above the label.
        homeBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                                                                DrawableTinter.tintDrawable(this, R.drawable.icon_map_home, R.color.dark_color),
                                                                null, null);
        workBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                                                                DrawableTinter.tintDrawable(this, R.drawable.icon_map_work, R.color.dark_color),
                                                                null, null);
    }

}
