// Stand-in for the Skobbler map SDK's SKMapViewHolder (not served by any registry): the layout view that holds a map surface and reports its events; draws nothing.
package com.skobbler.ngx.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SKMapViewHolder extends FrameLayout {
    private final SKMapSurfaceView mapSurfaceView;
    private SKMapSurfaceListener listener;
    private boolean surfaceReported;
    private boolean scaleViewEnabled;

    public SKMapViewHolder(Context context) {
        this(context, null);
    }

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapSurfaceView = new SKMapSurfaceView(context);
        mapSurfaceView.setHolder(this);
        addView(mapSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMapSurfaceListener(SKMapSurfaceListener listener) {
        this.listener = listener;
    }

    SKMapSurfaceListener getMapSurfaceListener() {
        return listener;
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mapSurfaceView;
    }

    /** The surface is reported as created on the first resume, on the main looper. */
    public void onResume() {
        if (!surfaceReported) {
            surfaceReported = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSurfaceCreated(SKMapViewHolder.this);
                    }
                }
            });
        }
    }

    public void onPause() {
        // nothing is rendered, so there is nothing to stop
    }

    /**
     * The flag is only stored; no scale view is ever shown.
     */
    public void setScaleViewEnabled(boolean enabled) {
        this.scaleViewEnabled = enabled;
    }
}
