// Stand-in for the Skobbler map SDK's SKRouteListener (not served by any registry): outcome of a route calculation.
package com.skobbler.ngx.routing;

public interface SKRouteListener {
    enum SKRoutingErrorCode {
        SAME_START_AND_DESTINATION, INVALID_START, INVALID_DESTINATION, ROUTE_CANNOT_BE_CALCULATED, INTERNAL_ERROR
    }

    void onRouteCalculationCompleted(SKRouteInfo routeInfo);

    void onRouteCalculationFailed(SKRoutingErrorCode errorCode);

    void onAllRoutesCompleted();

    void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer answer);

    void onOnlineRouteComputationHanging(int status);
}
