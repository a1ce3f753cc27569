// Stand-in for the Skobbler map SDK's SKRouteAlternativeSettings (not served by any registry): the mode of an alternative route.
package com.skobbler.ngx.routing;

public class SKRouteAlternativeSettings {
    private final SKRouteSettings.SKRouteMode routeMode;

    public SKRouteAlternativeSettings(SKRouteSettings.SKRouteMode routeMode) {
        this.routeMode = routeMode;
    }

    public SKRouteSettings.SKRouteMode getRouteMode() {
        return routeMode;
    }
}
