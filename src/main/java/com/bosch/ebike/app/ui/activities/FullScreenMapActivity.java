/*
 * Shows a track full-screen on a map and serves as the view for ElevationChartPresenter, which is
 * built from coordinates in the intent. The map fragment reports gestures through
 * PositionListener; a gesture start goes to the presenter's onStart. The reset-bearing button goes
 * to its onStop. showData, showProgress and hideProgress drive the map and the button.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.user.model.Location2;
import com.bosch.ebike.app.ui.map.SkobblerFragment;

public class FullScreenMapActivity extends AnalyticsActivity implements ElevationChartView, SkobblerFragment.PositionListener {
    /**
     * Passed to SkobblerFragment.newInstance when the map fragment is created.
     */
    private static final String TAG = "FullScreenMapActivity";

    private ElevationChartPresenter presenter;
    private SkobblerFragment mapFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        final FrameLayout parent = (FrameLayout) findViewById(R.id.base_content_frame);
        getLayoutInflater().inflate(R.layout.activity_fullscreen_map, parent);

        final Intent intent = getIntent();
        // A three-level Double array, the same shape later handed to the map's setTrack.
        final Double[][][] coordinates = (Double[][][]) intent.getSerializableExtra("extra_coordinates");
        presenter = new ElevationChartPresenter(coordinates);

        mapFragment = (SkobblerFragment) getSupportFragmentManager().findFragmentById(R.id.fullscreen_map_container);
        // The map fragment is added only when none was restored on recreation.
        if (mapFragment == null) {
            mapFragment = SkobblerFragment.newInstance(TAG, SkobblerFragment.ViewAction.SHOW_TRACK, true);
            getSupportFragmentManager().beginTransaction().add(R.id.fullscreen_map_container, mapFragment).commit();
        }
        // Set on every onCreate, for a restored fragment as well as a new one.
        mapFragment.setPositionListener(this);

        presenter.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detach();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void showData(final Double[][][] coordinates) {
        mapFragment.setMapInteractive(true);
        mapFragment.setTrack(coordinates);
    }

    @Override
    public void onGestureStart() {
        presenter.onStart();
    }

    @Override
    public void onGestureEnd() {
        // we don't care about gesture end
    }

    @Override
    public void showProgress() {
        // Reveals the reset-bearing button and the map's compass.
        final View resetBearingButton = findViewById(R.id.fullscreen_reset_bearing_button);
        resetBearingButton.setVisibility(View.VISIBLE);
        mapFragment.showCompass();
    }

    @Override
    public void hideProgress() {
        // Turns the map back to north; nothing here hides the reset button again.
        mapFragment.resetNorth();
    }

    /**
     * Public with a single View parameter, the form Android needs for an onClick handler named in
     * a layout; it forwards to the presenter's onStop.
     */
    public void onResetBearingClicked(final View view) {
        presenter.onStop();
    }

    @Override
    public void onLocationPicked(final Location2 location, final float zoom) {
        // nothing to do here
    }

    @Override
    public String getScreenName() {
        return "s_fullscreen_map";
    }
}
