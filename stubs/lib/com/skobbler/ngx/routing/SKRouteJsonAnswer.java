// Stand-in for the Skobbler map SDK's SKRouteJsonAnswer (not served by any registry): a server-style route answer as JSON text.
package com.skobbler.ngx.routing;

public class SKRouteJsonAnswer {
    private final String json;

    public SKRouteJsonAnswer(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
