/*
 * Lets the user type a query and lists matching rides, serving as the view for
 * RideSearchPresenter. Every text change sends the whole field text to the presenter, which
 * answers through showRides, hideRides and the two visibility setters. Tapping a ride opens
 * ActivityDetailsContainer with that ride's ActivityListItem. The Done action and the search icon
 * only hide the keyboard and clear focus, since the query is already sent on each edit.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.util.SimpleTextWatcher;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Activity to search and filter rides.
 */
public class RideSearchListActivity extends AnalyticsActivity implements RideSearchView {
    private RideSearchPresenter presenter;

    private RecyclerView resultsList;

    private RideListAdapter adapter;

    private EditText searchField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        FrameLayout parent = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_list_search, parent);

        // Both setups run before the presenter exists; the text watcher reads the presenter field
        // only once the text changes.
        setupResultsList();
        setupSearchField();

        EventBus eventBus = EventBus.getDefault();
        SyncManager repository = AppServices.getInstance().getActivityCache();
        this.presenter = new RideSearchPresenter(eventBus, repository);
        // Attached here and detached in onDestroy, so it spans the whole life of the activity.
        this.presenter.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach();
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    private void setupSearchField() {
        searchField = (EditText) findViewById(R.id.search_for_activities);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; any other action returns false so default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppUtils.hideKeyboard(getApplicationContext(), getWindow().getDecorView().getRootView().getWindowToken());
                    searchField.clearFocus();
                    return true;
                }
                return false;
            }
        });

        searchField.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Sends the full current text rather than the change, so the presenter always gets
                // the complete query.
                presenter.setQuery(searchField.getText().toString());
            }
        });

        ImageView searchButton = (ImageView) findViewById(R.id.search_icon);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the clicked icon's window token to close the soft keyboard.
                AppUtils.hideKeyboard(getApplicationContext(), v.getWindowToken());
                searchField.clearFocus();
            }
        });
    }

    private void setupResultsList() {
        resultsList = (RecyclerView) findViewById(R.id.ride_search_drawer_list);
        RideListAdapter.OnRideClickListener rideClickListener = new RideListAdapter.OnRideClickListener() {
            @Override
            public void onRideClick(final Ride ride) {
                // Stored under extra_ride_header, the key ActivityDetailsContainer reads its
                // header from.
                Intent intent = new Intent(getApplicationContext(), ActivityDetailsContainer.class);
                intent.putExtra("extra_ride_header", new ActivityListItem(getApplicationContext(), ride));
                startActivity(intent);
            }
        };
        adapter = new RideListAdapter(getApplicationContext(), rideClickListener);
        resultsList.setAdapter(adapter);
    }

    /**
     * Changes the visibility of the empty results view.
     *
     * @param visible visibility of the empty list message
     */
    @Override
    public void setEmptyMessage(boolean visible) {
        // GONE drops the message from the layout, so it takes no space while results are shown.
        findViewById(R.id.empty_search_results_text).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Changes the visibility of the text shown before a search.
     *
     * @param visible visibility of the text shown before a search
     */
    @Override
    public void setLoadingVisible(boolean visible) {
        // Toggles the hint shown before any search, again using GONE so it frees its space when
        // hidden.
        findViewById(R.id.before_search_list_text).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the provided rides in the adapter to be shown by recycler view.
     *
     * @param rideList rides to be shown
     */
    @Override
    public void showRides(List<Ride> rideList) {
        adapter.setRides(rideList);
    }

    @Override
    public void hideRides() {
        // Empties the adapter rather than hiding the list view.
        adapter.clearRides();
    }

    @Override
    public String getScreenName() {
        return "s_activities_search";
    }
}
