/*
 * Waits for a sticky ride-details event on the main thread and keeps the details whose id matches
 * its ride header. It then tells the view which graph to draw, whether to show the map and whether
 * to offer heart rate. attach must come before any show call, since it sets the view and registers
 * for events; detach cancels the pending progress call, unregisters and drops the view. Until
 * details arrive, the view shows the empty state, and a spinner appears only if the wait outlasts
 * a grace period. The current graph type is kept so it can be saved and restored.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.map.MapSdk;
import com.bosch.ebike.app.common.model.RideDetails;
import com.bosch.ebike.app.common.model.event.TripRideDetailsHolder;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.util.DistanceFormatter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GraphsPresenter implements PresenterBase<GraphsView> {

  private static final String TAG = "d";
  private final EventBus eventBus;
  private final ActivityListItem header;
  private GraphsView view;
  private RideDetails rideDetails;
  private final Context context;
  private Handler handler;
  private GraphType graphType;

  public GraphsPresenter(EventBus eventBus, ActivityListItem header, Context context, GraphType graphType) {
    this.eventBus = eventBus;
    this.header = header;
    this.context = context;
    this.graphType = graphType;
  }

  /**
   * The view is set before registering because an already posted sticky event can be delivered
   * during register, which calls back into the view; if that delivery filled in the details, no
   * progress call is scheduled.
   */
  public void attach(GraphsView view) {
    this.view = view;
    if (!eventBus.isRegistered(this)) {
      eventBus.register(this);
    }

    if (!hasRideDetails()) {
      view.showNoGraphs();
      if (handler == null) {
        handler = new Handler();
      }
      handler.postDelayed(progressRunnable, context.getResources().getInteger(R.integer.grace_period));
    }

    if (!MapSdk.isSuccessful()) {
      view.showNoMapText();
    }
  }

  private boolean hasRideDetails() {
    return rideDetails != null;
  }

  public void detach() {
    if (handler != null) {
      handler.removeCallbacks(progressRunnable);
    }
    eventBus.unregister(this);
    view = null;
  }

  /**
   * The type is saved only once details have loaded, so a restore before then starts again on
   * altitude.
   */
  public void saveState(Bundle outState) {
    if (hasRideDetails()) {
      outState.putSerializable("saved_state_graphs_type", graphType);
    }
  }

  public void showAltitude() {
    graphType = GraphType.ALTITUDE;
    view.showGraph(graphType, rideDetails, header);
  }

  public void showSpeed() {
    graphType = GraphType.SPEED;
    view.showGraph(graphType, rideDetails, header);
  }

  public void showCadence() {
    graphType = GraphType.CADENCE;
    view.showGraph(graphType, rideDetails, header);
  }

  public void showHeartRate() {
    graphType = GraphType.HEART_RATE;
    view.showGraph(graphType, rideDetails, header);
  }

  public void showPowerOutput() {
    graphType = GraphType.POWER_OUTPUT;
    view.showGraph(graphType, rideDetails, header);
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onTripOrRideDetailsLoadedEvent(TripRideDetailsHolder rideDetailsHolder) {
    RideDetails rideDetails = rideDetailsHolder.getTripRideDetails();
    // Events for other rides are ignored.
    if (rideDetails.getId() == header.getId()) {
      this.rideDetails = rideDetails;
      view.hideProgress();
      // The graph type restored from saved state is shown when there is one; otherwise the
      // altitude graph is shown first.
      if (graphType != null) {
        view.showGraph(graphType, this.rideDetails, header);
      } else {
        showAltitude();
      }
      loadMapData(this.rideDetails);
      showHeartRateIfAvailable(this.rideDetails);
    }
  }

  private void loadMapData(RideDetails rideDetails) {
    if (MapSdk.isSuccessful()) {
      Double coordinates[][][] = rideDetails.getCoordinates();
      if (AppUtils.hasValidCoordinates(coordinates)) {
        view.showMap(coordinates);
      }
    }
  }

  private void showHeartRateIfAvailable(RideDetails rideDetails) {
    List<Double> heartRates = DistanceFormatter.convertRawValues(rideDetails.getHeartRate());
    // The heart-rate button appears only when at least two samples are above zero; for example,
    // [0, 72, null, 75] qualifies at 75.
    if (heartRates != null && hasEnoughPositive(heartRates)) {
      view.showHeartRateButton();
    }
  }

  private boolean hasEnoughPositive(List<Double> data) {
    int min = 2;
    for (Double value : data) {
      if (value != null && value > 0) {
        --min;
        if (min == 0) {
          return true;
        }
      }
    }

    return false;
  }

  protected enum GraphType {
    ALTITUDE,
    SPEED,
    CADENCE,
    HEART_RATE,
    POWER_OUTPUT
  }

  private final Runnable progressRunnable = new Runnable() {

    @Override
    public void run() {
      // By the time this runs the details may have arrived, in which case no spinner is shown.
      if (!hasRideDetails()) {
        view.showProgress();
      }
    }
  };

}
