/*
 * Hosts a map fragment and a RoutePlanPresenter for one route taken from the intent, or an empty
 * navigation route when none is passed. Control runs in a loop. The presenter asks the activity to
 * show a route, and the activity passes it to the map. The map then reports each computed variant
 * through RouteCallback, and the activity forwards it to the presenter, which chooses modes and
 * details. Most RoutePlanView calls only toggle buttons, texts and the progress indicator.
 * Location checks go to a LocationApprovalHelper, and the bike check goes to the presenter.
 */
package com.bosch.ebike.app.ui.locations;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.base.AnalyticsActivity;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.util.DialogHelper;
import com.bosch.ebike.app.common.util.LocationApprovalHelper;
import com.bosch.ebike.app.ui.map.MapConfig;
import com.bosch.ebike.app.ui.map.SkobblerFragment;
import com.bosch.ebike.app.util.DistanceFormatter;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows a route (intent extra "extra_route") on the map with its routing modes, and lets the user
 * rename, save and send it to the bike through RoutePlanPresenter.
 */
public class RouteDetailMapActivity extends AnalyticsActivity implements RoutePlanView, SkobblerFragment.RouteCallback {

    /**
     * Tag under which the map fragment is stored, so a recreated activity finds the restored
     * instance instead of adding a second one.
     */
    private static final String MAP_TAG = "route_detail_map";

    private RoutePlanPresenter presenter;
    private SkobblerFragment mapFragment;
    private LocationApprovalHelper approvalHelper;

    private TextView nameText;
    private TextView infoText;
    private TextView messageText;
    private View progress;
    private View modeButtons;
    private Button ecoButton;
    private Button niceButton;
    private Button shortButton;
    private Button saveButton;
    private Button startButton;

    /**
     * Set by showPosition and never cleared, so hasUserLocation reports whether any position has
     * reached this screen.
     */
    private boolean hasPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.base_content_frame);
        // The layout must be inflated into the base frame before bindViews, because bindViews
        // looks up views from this layout. In the other order the view fields would be null.
        getLayoutInflater().inflate(R.layout.activity_route_detail_map, contentFrame);
        bindViews();

        approvalHelper = LocationApprovalHelper.createFromActivity(this);

        // Looked up by tag first, so after a rotation the restored fragment is reused rather than
        // stacked on top of a new one.
        mapFragment = (SkobblerFragment) getSupportFragmentManager().findFragmentByTag(MAP_TAG);
        if (mapFragment == null) {
            mapFragment = SkobblerFragment.newInstance("route_detail", SkobblerFragment.ViewAction.SHOW_ROUTE, true);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.route_detail_map_container, mapFragment, MAP_TAG)
                    .commit();
        }
        mapFragment.setMapInteractive(true);

        Route2 route = (Route2) getIntent().getSerializableExtra("extra_route");
        // A missing extra becomes a blank navigation route, so the presenter always gets a route
        // object.
        if (route == null) {
            route = new Route2.Builder().setType(Route2.RouteType.NAVIGATION).build();
        }
        nameText.setText(route.getName());

        // A new presenter is created for each activity instance and is detached in onDestroy. It
        // does not survive recreation.
        presenter = new RoutePlanPresenter(EventBus.getDefault(),
                AppServices.getInstance().getSystemManager(),
                AppServices.getInstance().getSettingsStore(),
                AppServices.getInstance().getActivityCache(),
                route);
        // attachView comes before refresh, so the view calls that refresh triggers land on this
        // activity.
        presenter.attachView(this);
        presenter.refresh();
    }

    private void bindViews() {
        nameText = (TextView) findViewById(R.id.route_detail_name);
        infoText = (TextView) findViewById(R.id.route_detail_info);
        messageText = (TextView) findViewById(R.id.route_detail_message);
        progress = findViewById(R.id.route_detail_progress);
        modeButtons = findViewById(R.id.route_detail_modes);
        ecoButton = (Button) findViewById(R.id.route_detail_mode_eco);
        niceButton = (Button) findViewById(R.id.route_detail_mode_nice);
        shortButton = (Button) findViewById(R.id.route_detail_mode_short);
        saveButton = (Button) findViewById(R.id.route_detail_save_button);
        startButton = (Button) findViewById(R.id.route_detail_start_button);

        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onRenameRouteClicked();
            }
        });
        ecoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode button only reports the choice. showMode later sets which button looks
                // selected.
                presenter.selectEcoMode();
            }
        });
        niceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.selectNiceMode();
            }
        });
        shortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.selectShortMode();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application context is passed, so the save does not keep a reference to this
                // activity.
                presenter.saveRoute(getApplicationContext());
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.startNavigation();
            }
        });
        // Both actions start disabled until the presenter turns them on through setSaveEnabled and
        // setRouteEnabled.
        saveButton.setEnabled(false);
        startButton.setEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The map drops its route callback in onStop, so it is set again on every start.
        mapFragment.setRouteCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached on destroy rather than on stop, so presenter updates still reach the views
        // while the activity is stopped.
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
    public String getScreenName() {
        return "s_map_route_detail";
    }

    // SkobblerFragment.RouteCallback

    @Override
    public void onRouteReady(MapConfig mapConfig) {
        // Each variant the map finishes is registered with the presenter. onRoutesCompleted later
        // signals that all of them are in.
        presenter.registerModeConfig(mapConfig);
    }

    @Override
    public void onRouteFailed() {
        hideProgress();
        showMessageText(R.string.map_error_unexpected_try_again);
    }

    @Override
    public void onRoutesCompleted() {
        hideProgress();
        // The progress shown in showRoute is hidden here or on failure. The presenter then loads
        // the variant to display.
        presenter.loadSelectedRoute();
    }

    // RoutePlanView

    @Override
    public void showRestError(ErrorCode errorCode) {
        // The helper handles the error codes it knows. Any other code falls back to a generic
        // save-failed dialog.
        if (!DialogHelper.handleRestError(this, errorCode)) {
            DialogHelper.showDialog(this, R.string.general_error_save_title, R.string.general_error_save_description);
        }
    }

    /** Marks the button of the config's routing profile. */
    @Override
    public void showMode(MapConfig mapConfig) {
        // Clearing all three buttons first keeps at most one selected. A profile outside the six
        // listed leaves none selected.
        resetInputs();
        Route2.RoutingProfile profile = mapConfig.getRegion();
        // ECO and ECO_45 share one button, and so do the other two pairs, so a profile and its 45
        // variant look the same here.
        if (profile == Route2.RoutingProfile.ECO || profile == Route2.RoutingProfile.ECO_45) {
            ecoButton.setSelected(true);
        } else if (profile == Route2.RoutingProfile.NICE || profile == Route2.RoutingProfile.NICE_45) {
            niceButton.setSelected(true);
        } else if (profile == Route2.RoutingProfile.SHORT || profile == Route2.RoutingProfile.SHORT_45) {
            shortButton.setSelected(true);
        }
    }

    @Override
    public void setSaveEnabled(boolean saveEnabled) {
        saveButton.setEnabled(saveEnabled);
    }

    @Override
    public void showPosition(double latitude, double longitude) {
        hasPosition = true;
    }

    @Override
    public void showRoute(Route2 route) {
        progress.setVisibility(View.VISIBLE);
        nameText.setText(route.getName());
        mapFragment.setRoute(route);
    }

    @Override
    public void showRouteNameDialog(Route2 route, final boolean saving) {
        final EditText input = new EditText(this);
        input.setText(route.getName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.map_route_name_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so input of only spaces counts as empty. An empty name closes
                        // the dialog and changes nothing.
                        String name = input.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            return;
                        }
                        // The same dialog serves two flows. With saving true, the name is passed
                        // with the save call; otherwise the route is only renamed.
                        if (saving) {
                            presenter.saveRouteNamed(getApplicationContext(), name);
                        } else {
                            presenter.setRouteName(name);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The presenter passes the id of the route (MapConfig zoom level) to put on top. */
    @Override
    public void showMessage(int routeId) {
        // Passes the id straight to the map, which brings that route variant to the front.
        mapFragment.selectRoute(routeId);
    }

    /** Distance, riding time and ascent of the route (see MapConfig for the field meanings). */
    @Override
    public void showModeDetails(MapConfig mapConfig) {
        // The long cast drops the fraction before formatting, so 12345.9 is formatted as 12345,
        // with one decimal place requested from the formatter.
        String distance = DistanceFormatter.formatDistance(this, (long) mapConfig.getBearing(), 1);
        // formatElapsedTime reads its argument as seconds, so 3725 is shown as 1:02:05.
        String time = DateUtils.formatElapsedTime(mapConfig.getTilt());
        String ascent = DistanceFormatter.formatAltitude(this, (long) mapConfig.getPadding());
        infoText.setText(getString(R.string.map_variable_route_details, distance, time, ascent));
    }

    /** A GPX route has one fixed course, so the routing modes are hidden. */
    @Override
    public void setGpxMode(boolean gpx) {
        modeButtons.setVisibility(gpx ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showRouteOnMap(Route2 route) {
        nameText.setText(route.getName());
    }

    @Override
    public void startNavigationTo(Route2 route2, boolean available) {
        // Only a message is shown. The available flag decides between the sent text and the
        // bike-not-available text.
        showMessageText(available ? R.string.map_route_sent_to_bike : R.string.map_error_bike_not_available);
    }

    @Override
    public void clearRouteView() {
        // Clears only the text of infoText. Its visibility is set by showRouteInfo and
        // hideRouteInfo.
        infoText.setText("");
        messageText.setVisibility(View.GONE);
    }

    @Override
    public void setRouteEnabled(boolean enabled) {
        startButton.setEnabled(enabled);
    }

    @Override
    public void showUpdatedRoute(Route2 updatedRoute) {
        nameText.setText(updatedRoute.getName());
        showMessageText(R.string.map_route_saved);
    }

    @Override
    public void showEditor() {
        modeButtons.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEditor() {
        modeButtons.setVisibility(View.GONE);
    }

    @Override
    public void showBikeHint() {
        showMessageText(R.string.map_hint_speed_pedelec_route);
    }

    @Override
    public void showLoginPrompt() {
        // Shows the same text as requestBikeConnection.
        showMessageText(R.string.map_error_connect_bike);
    }

    @Override
    public void hideProgress() {
        // hideProgress and hideSavingProgress share one indicator, so either call also hides the
        // progress started by the other.
        progress.setVisibility(View.GONE);
    }

    @Override
    public void resetInputs() {
        ecoButton.setSelected(false);
        niceButton.setSelected(false);
        shortButton.setSelected(false);
    }

    @Override
    public void showSavingProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSavingProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public boolean hasBikeConnection() {
        // Takes the bike connection state from the presenter instead of tracking it here.
        return presenter.isConnected();
    }

    @Override
    public boolean hasUserLocation() {
        return hasPosition;
    }

    @Override
    public boolean hasGpsFix() {
        // A fix needs both the location permission and the device location setting. If either is
        // missing, the result is false.
        return approvalHelper.isLocationPermissionGranted() && approvalHelper.isLocationSettingEnabled();
    }

    @Override
    public void requestGpsFix() {
        approvalHelper.requestLocationSettings();
    }

    @Override
    public void requestBikeConnection() {
        showMessageText(R.string.map_error_connect_bike);
    }

    @Override
    public void requestUserLocation() {
        approvalHelper.requestLocationPermission();
    }

    @Override
    public void showRouteInfo() {
        infoText.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRouteInfo() {
        infoText.setVisibility(View.GONE);
    }

    @Override
    public void startRouting() {
        // Restarts routing with the same presenter call that onCreate makes.
        presenter.refresh();
    }

    private void showMessageText(int messageId) {
        // Made visible before the text is set, because clearRouteView hides it.
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(messageId);
    }
}
