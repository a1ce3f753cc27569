/*
 * Screen contract for RoutePlanPresenter. The presenter reads the three readiness checks and calls
 * the matching request method at most once each. It drives route display, modes, saving progress,
 * the naming dialog and navigation start through the other calls.
 */
package com.bosch.ebike.app.ui.locations;

import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.ui.map.MapConfig;

public interface RoutePlanView {
    void showRestError(ErrorCode errorCode);

    void showMode(MapConfig mapConfig);

    void setSaveEnabled(boolean saveEnabled);

    void showPosition(double latitude, double longitude);

    void showRoute(Route2 route);

    /**
     * The saving flag is true when the dialog is opened to save an unnamed route and false when it
     * is opened for renaming.
     */
    void showRouteNameDialog(Route2 route, boolean saving);

    void showMessage(int zoom);

    void showModeDetails(MapConfig mapConfig);

    void setGpxMode(boolean gpx);

    void showRouteOnMap(Route2 routeId);

    void startNavigationTo(Route2 route2, boolean accessToken);

    void clearRouteView();

    void setRouteEnabled(boolean enabled);

    void showUpdatedRoute(Route2 updatedRoute);

    void showEditor();

    void hideEditor();

    void showBikeHint();

    void showLoginPrompt();

    void hideProgress();

    void resetInputs();

    void showSavingProgress();

    void hideSavingProgress();

    boolean hasBikeConnection();

    boolean hasUserLocation();

    boolean hasGpsFix();

    void requestGpsFix();

    void requestBikeConnection();

    void requestUserLocation();

    void showRouteInfo();

    void hideRouteInfo();

    void startRouting();
}
