// Stand-in for the Skobbler map SDK's SKMapSurfaceListener (not served by any registry): events of a map view holder.
package com.skobbler.ngx.map;

public interface SKMapSurfaceListener {
    void onSurfaceCreated(SKMapViewHolder holder);

    void onActionPan();

    void onActionZoom();

    void onRotateMap();

    void onSingleTap(SKScreenPoint point);

    void onLongPress(SKScreenPoint point);
}
