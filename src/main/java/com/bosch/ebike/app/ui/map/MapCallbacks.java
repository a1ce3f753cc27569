package com.bosch.ebike.app.ui.map;

import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKScreenPoint;

/**
 * The map events SkobblerFragment handles, as MapSurfaceListener passes them on.
 */
public interface MapCallbacks {
    void onSurfaceReady(SKMapSurfaceView view);

    /**
     * A raw screen point; SkobblerFragment turns it into a coordinate.
     */
    void onLongPress(SKScreenPoint point);

    /** A pan, zoom or rotate gesture. */
    void onMapInteraction();

    /**
     * The tap position is not passed on, only the event.
     */
    void onSingleTap();
}
