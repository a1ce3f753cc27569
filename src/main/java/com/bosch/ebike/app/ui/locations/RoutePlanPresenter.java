/*
 * Keeps one immutable Route2, rebuilt through Route2.Builder on every change, and drives a
 * RoutePlanView from it. attachView registers on the EventBus and either publishes the selected
 * bike's owner or defaults the routing profile to ECO. Start point, profile and save results then
 * arrive as main-thread events. The route is shown once it has a profile, a start point and an end
 * point, and MapConfig entries registered per profile feed mode selection. Saving sets a flag that
 * the repository's added, updated or failed events clear.
 */
package com.bosch.ebike.app.ui.locations;

import android.content.Context;

import com.bosch.ebike.app.common.AppServices;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.locations.geocoding.LocationData;
import com.bosch.ebike.app.common.location.LocationPermissionRequest;
import com.bosch.ebike.app.common.model.SyncManager;
import com.bosch.ebike.app.common.model.event.DestinationLocationHolder;
import com.bosch.ebike.app.common.model.event.LocationHolder;
import com.bosch.ebike.app.common.model.event.RouteRequest;
import com.bosch.ebike.app.common.model.event.RouteUpdatedEvent;
import com.bosch.ebike.app.common.rest.ErrorCode;
import com.bosch.ebike.app.common.system.BikeInfo;
import com.bosch.ebike.app.common.system.DeviceSelector;
import com.bosch.ebike.app.common.system.DeviceSyncManager;
import com.bosch.ebike.app.common.system.event.AvailabilityChangedEvent;
import com.bosch.ebike.app.common.system.event.BikeSelectedEvent;
import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.common.ui.PresenterBase;
import com.bosch.ebike.app.ui.map.MapConfig;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds logic of ebike route creation UI view.
 */
public class RoutePlanPresenter implements PresenterBase<RoutePlanView> {

    private static final String logTag = "c";
    private final SyncManager routeRepository;
    private final DeviceSelector bikeProvider;
    private final DeviceSyncManager settings;
    private final EventBus eventBus;
    /**
     * Filled only by registerModeConfig; a profile with no entry makes applyMode and
     * loadSelectedRoute do nothing.
     */
    private final Map<Route2.RoutingProfile, MapConfig> modeMap = new HashMap<>();
    private RoutePlanView view;
    private Route2 route;
    /**
     * Set once setRouteName runs; saveRoute then skips the name dialog.
     */
    private boolean nameEdited;
    /**
     * Makes loadRouteIfNeeded show the route at most once; refresh calls showRoute directly and
     * bypasses it.
     */
    private boolean routeLoaded;
    /**
     * Each prompted flag records that its request was made, so promptMissingSteps asks for each
     * missing item at most once.
     */
    private boolean promptedGps;
    private boolean promptedBike;
    private boolean promptedUser;
    /**
     * Only while true do onRouteAddedEvent and onRouteUpdatedEvent take over the repository's copy
     * of the route.
     */
    private boolean saving;

    public RoutePlanPresenter(EventBus eventBus, DeviceSelector bikeProvider, DeviceSyncManager settings, SyncManager routeRepository, Route2
            route) {
        this.routeRepository = routeRepository;
        this.bikeProvider = bikeProvider;
        this.settings = settings;
        this.route = route;
        this.eventBus = eventBus;
    }

    public void attachView(RoutePlanView view) {
        this.view = view;

        if (!eventBus.isRegistered(this)) eventBus.register(this);
        BikeInfo bike = bikeProvider.getSelectedDevice();
        // With an owned bike selected, the profile is left to onBikeLoadedEvent; otherwise a route
        // lacking a profile falls back to ECO right away.
        if (bike != null && bike.getOwner() != null) {
            settings.publishDevice(bike.getOwner());
        } else if (route.getRoutingProfile() == null) {
            route = new Route2.Builder(route).setRoutingProfile(Route2.RoutingProfile.ECO).build();
        }
    }

    public void onViewCreated() {

    }

    public void refresh() {
        view.hideProgress();
        view.hideEditor();

        if (hasValidRoute()) {
            showRoute();
        }
    }

    /**
     * Checks GPS fix, bike connection and user location in that order, issues at most one request
     * per call and returns false whenever it asks. Example: with no GPS fix, the first call
     * requests it and returns false; the next call skips GPS and moves on to the bike check.
     */
    private boolean promptMissingSteps() {
        if (!view.hasGpsFix() && !promptedGps) {
            view.requestGpsFix();
            promptedGps = true;
            return false;
        }

        if (!view.hasBikeConnection() && !promptedBike) {
            view.requestBikeConnection();
            promptedBike = true;
            return false;
        }

        if (!view.hasUserLocation() && !promptedUser) {
            view.requestUserLocation();
            promptedUser = true;
            return false;
        }

        return view.hasGpsFix() && view.hasBikeConnection() && view.hasUserLocation();
    }

    private boolean allReady() {
        return view.hasGpsFix() && view.hasBikeConnection() && view.hasUserLocation();
    }

    /**
     * Passes when each item is either present or already prompted, so an item still missing after
     * its prompt does not block routing.
     */
    private boolean canProceed() {
        return (view.hasGpsFix() || promptedGps) && (view.hasBikeConnection() || promptedBike) && (view.hasUserLocation() || promptedUser);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApprovalEvent(LocationPermissionRequest request) {
        // promptMissingSteps runs first and may set a prompted flag that canProceed then sees.
        // Example: a call that has just requested the GPS fix still starts routing if bike
        // connection and user location are present.
        if (promptMissingSteps() || canProceed()) {
            view.startRouting();
        }
    }

    /**
     * A coordinate pair of exactly 0.0 and 0.0 counts as unset; see hasStartPoint and hasEndPoint.
     */
    private boolean hasValidRoute() {
        return route != null && route.getRoutingProfile() != null && hasEndPoint(route) && hasStartPoint(route);
    }

    private void showRoute() {
        view.showRoute(route);
        if (isBike45()) {
            view.showBikeHint();
        }
        routeLoaded = true;
    }

    public boolean isBike45() {
        // Decided by the enum constant's name containing "_45", such as ECO_45, NICE_45 or
        // SHORT_45; false when no profile is set.
        return route.getRoutingProfile() != null && route.getRoutingProfile().name().contains("_45");
    }

    public void detachView() {
        eventBus.unregister(this);
        view = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBikeLoadedEvent(BikeSelectedEvent event) {
        // Only a route without a profile is changed; a profile already chosen, or defaulted in
        // attachView, wins over the bike type.
        if (route.getRoutingProfile() == null) {
            Route2.RoutingProfile routingProfile = event.getBike().isSPedelec() ? Route2.RoutingProfile.ECO_45 : Route2.RoutingProfile.ECO;
            route = new Route2.Builder(route).setRoutingProfile(routingProfile).build();
            loadRouteIfNeeded();
        }
    }

    private void loadRouteIfNeeded() {
        if (!routeLoaded && hasValidRoute()) {
            showRoute();
        }
    }

    /**
     * Each select*Mode method keeps the current speed class: on a _45 profile it picks the _45
     * variant, otherwise the plain one.
     */
    public void selectEcoMode() {
        if (isBike45()) {
            applyMode(Route2.RoutingProfile.ECO_45);
        } else {
            applyMode(Route2.RoutingProfile.ECO);
        }

    }

    public void selectNiceMode() {
        if (isBike45()) {
            applyMode(Route2.RoutingProfile.NICE_45);
        } else {
            applyMode(Route2.RoutingProfile.NICE);
        }
    }

    public void selectShortMode() {
        if (isBike45()) {
            applyMode(Route2.RoutingProfile.SHORT_45);
        } else {
            applyMode(Route2.RoutingProfile.SHORT);
        }
    }

    private void applyMode(Route2.RoutingProfile routingProfile) {
        MapConfig mapConfig = modeMap.get(routingProfile);
        // When no MapConfig is registered for the profile, neither the route nor the view changes.
        if (mapConfig != null) {

            route = new Route2.Builder(route).setRoutingProfile(routingProfile).setDistance(mapConfig.getBearing()).build();
            view.showMessage(mapConfig.getZoomLevel());
            view.showModeDetails(mapConfig);
            view.showMode(mapConfig);
            view.setRouteEnabled(true);
        }
    }

    public void startEditing() {
        view.showEditor();
    }

    public void showRouteInfo() {
        view.showRouteInfo();
    }

    public void hideRouteInfo() {
        view.hideRouteInfo();
    }

    public void registerModeConfig(MapConfig mapConfig) {
        modeMap.put(mapConfig.getRegion(), mapConfig);
        // Registering the config of the route's current profile also copies its bearing into the
        // route's distance, as applyMode does.
        if (mapConfig.getRegion() == route.getRoutingProfile()) {
            route = new Route2.Builder(route).setDistance(mapConfig.getBearing()).build();
        }
    }

    public void loadSelectedRoute() {
        MapConfig mapConfig = modeMap.get(route.getRoutingProfile());
        if (mapConfig != null) {
            view.showModeDetails(mapConfig);
            boolean gpx = route.getType() == Route2.RouteType.GPX;
            view.setGpxMode(gpx);
            view.resetInputs();
            view.showMode(mapConfig);
            // An id of 0 marks a route not yet saved; only then is routing enabled here, while
            // saving is enabled either way.
            if (Long.compare(route.getId(), 0L) == 0) {
                view.setRouteEnabled(true);
            }

            view.setSaveEnabled(true);
        }
    }

    public void resetView() {
        view.resetInputs();
        view.clearRouteView();
    }

    public void onRenameRouteClicked() {
        view.showRouteNameDialog(route, false);
    }

    public void saveRoute(Context context) {
        if (!AppUtils.isNetworkConnected(context)) {
            view.showRestError(ErrorCode.NO_NETWORK);
            return;
        }

        // A positive id marks a route that is already stored, which is saved under its current
        // name; a new, unnamed route first opens the name dialog in saving mode.
        boolean saved = route.getId() > 0;
        if (nameEdited || saved) {
            saveRouteNamed(context, route.getName());
        } else {
            view.showRouteNameDialog(route, true);
        }
    }

    public void saveRouteNamed(Context context, String name) {

        if (!AppUtils.isNetworkConnected(context)) {
            view.showRestError(ErrorCode.NO_NETWORK);
            return;
        }

        view.setRouteEnabled(false);
        view.showSavingProgress();
        route = new Route2.Builder(route).setName(name).setCreatedOn("MOBILE").build();
        // Set before the repository call so that the result events that follow are matched against
        // this save.
        saving = true;
        routeRepository.saveLocation(route);
    }

    public void setRouteName(String name) {
        nameEdited = true;
        route = new Route2.Builder(route).setName(name).build();
        view.showRouteOnMap(route);
        view.setRouteEnabled(true);
    }

    /**
     * Sticky, so the last LocationData posted before registration is delivered on register. Only
     * the first location fills an empty start point; later ones just move the position marker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onNewLocationEvent(LocationData location) {
        if (!hasStartPoint(route)) {
            route = new Route2.Builder(route).setStartLongitude(location.getLongitude()).setStartLatitude(location.getLatitude()).build();
            loadRouteIfNeeded();
        }
        view.showPosition(location.getLatitude(), location.getLongitude());
    }

    private boolean hasStartPoint(Route2 route) {
        return route.getStartLatitude() != 0.0 || route.getStartLongitude() != 0.0;
    }

    private boolean hasEndPoint(Route2 route) {
        return route.getDestinationLatitude() != 0.0 || route.getDestinationLongitude() != 0.0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveRouteFailedEvent(RouteRequest request) {
        view.hideSavingProgress();

        view.setRouteEnabled(true);
        view.showRestError(request.getErrorCode());
        saving = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRouteSavedEvent(DestinationLocationHolder holder) {
        view.hideSavingProgress();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRouteAddedEvent(LocationHolder holder) {
        if (saving) {
            // Accepted only if the name matches the one being saved and the route was new (id 0)
            // or has the same id; the repository's copy, with its id, then replaces the local
            // route.
            if (route.getName().equals(holder.getLocation().getName())) {
                if (route.getId() == 0 || route.getId() == holder.getLocation().getId()) {
                    route = holder.getLocation();
                    view.showUpdatedRoute(route);
                    saving = false;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRouteUpdatedEvent(RouteUpdatedEvent event) {
        if (saving) {
            if (route.getId() == event.getCurrent().getId()) {
                route = event.getCurrent();
                view.showUpdatedRoute(route);
                saving = false;
            }
        }
    }

    public void startRoutingIfReady() {
        // Routing is started when everything is ready, or when every missing item has
        // already been prompted.
        if (allReady() || canProceed()) {
            view.startRouting();
        }
    }

    public void startNavigation() {
        if (isConnected()) {
            route = new Route2.Builder(route).setName(route.getName()).setCreatedOn("MOBILE").build();
            settings.onLocationUpdate(route);
        } else {
            view.showLoginPrompt();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartNavigationOnBuiRequestedEvent(AvailabilityChangedEvent event) {
        view.startNavigationTo(route, event.isAvailable());
    }

    /**
     * False without a selected bike; otherwise the answer comes from the shared system-sync
     * service, which takes no bike argument.
     */
    public boolean isBikeEligible() {
        BikeInfo bike = bikeProvider.getSelectedDevice();
        if (bike == null) return false;
        return AppServices
                .getInstance()
                .getSystemSync()
                .isEligible();
    }

    public boolean isConnected() {
        return bikeProvider.isConnected();
    }

}
