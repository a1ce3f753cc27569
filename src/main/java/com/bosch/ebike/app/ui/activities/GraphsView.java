/*
 * Screen operations the presenter drives: the progress spinner, the track map or the no-map text,
 * the heart-rate option, a chosen graph or the empty state.
 */
package com.bosch.ebike.app.ui.activities;

import com.bosch.ebike.app.common.model.RideDetails;

public interface GraphsView {

  void showProgress();

  void hideProgress();

  void showMap(Double[][][] coordinates2dArray);

  void showNoMapText();

  void showHeartRateButton();

  void showGraph(GraphsPresenter.GraphType graphType, RideDetails rideDetails, ActivityListItem rideHeader);

  void showNoGraphs();
}
