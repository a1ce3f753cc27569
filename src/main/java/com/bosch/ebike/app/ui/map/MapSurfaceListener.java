/*
 * Passes each surface event from the map SDK on to one MapCallbacks, logging only surface creation
 * with the session id.
 */
package com.bosch.ebike.app.ui.map;

import com.bosch.ebike.app.common.util.AppLog;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;

/**
 * Turns the map SDK's surface events into MapCallbacks; the session id tags the log lines.
 */
public class MapSurfaceListener implements SKMapSurfaceListener {
    private static final String TAG = "MapSurfaceListener";

    private final String sessionId;
    private final MapCallbacks callbacks;

    public MapSurfaceListener(String sessionId, MapCallbacks callbacks) {
        this.sessionId = sessionId;
        this.callbacks = callbacks;
    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder holder) {
        AppLog.verbose(TAG, "[" + sessionId + "] onSurfaceCreated");
        // The holder is reduced to its surface view before the callbacks receive it.
        callbacks.onSurfaceReady(holder.getMapSurfaceView());
    }

    @Override
    public void onActionPan() {
        // Pan, zoom and rotate all end in the same onMapInteraction call, so the callbacks cannot
        // tell them apart.
        callbacks.onMapInteraction();
    }

    @Override
    public void onActionZoom() {
        callbacks.onMapInteraction();
    }

    @Override
    public void onRotateMap() {
        callbacks.onMapInteraction();
    }

    @Override
    public void onSingleTap(SKScreenPoint point) {
        // The tap point is dropped; only a long press passes its screen point on.
        callbacks.onSingleTap();
    }

    @Override
    public void onLongPress(SKScreenPoint point) {
        callbacks.onLongPress(point);
    }
}
