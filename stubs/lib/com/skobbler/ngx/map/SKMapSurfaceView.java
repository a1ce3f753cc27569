// Stand-in for the Skobbler map SDK's SKMapSurfaceView (not served by any registry): the map view; keeps the camera (Web Mercator) and the overlays it is given and draws nothing.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

public class SKMapSurfaceView extends View {
    /** Whether the GL context is kept while the view is paused. */
    public static boolean preserveGLContext = true;

    private static final double TILE_SIZE = 256.0;
    private static final float MIN_ZOOM = 0.0F;
    private static final float MAX_ZOOM = 19.0F;

    private final SKMapSettings mapSettings = new SKMapSettings();
    private final List<SKPolyline> polylines = new ArrayList<>();
    private final List<SKAnnotation> annotations = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private SKMapViewHolder holder;

    private double centerLatitude;
    private double centerLongitude;
    private float zoom = 5.0F;
    private float bearing;
    private SKCoordinate currentPosition;
    private float currentHeading;

    public SKMapSurfaceView(Context context) {
        super(context);
        // Only single tap, long press and drag are detected, so onActionZoom and onRotateMap are
        // never called and the zooming and rotation flags of the settings are never read, whereas
        // the map SDK also handles pinch zoom and rotation.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                SKMapSurfaceListener listener = listener();
                if (listener != null) {
                    listener.onSingleTap(new SKScreenPoint(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                SKMapSurfaceListener listener = listener();
                if (listener != null) {
                    listener.onLongPress(new SKScreenPoint(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mapSettings.isMapPanningEnabled()) {
                    return false;
                }
                SKCoordinate center = pointToCoordinate(new SKScreenPoint(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY));
                centerLatitude = center.getLatitude();
                centerLongitude = center.getLongitude();
                SKMapSurfaceListener listener = listener();
                if (listener != null) {
                    listener.onActionPan();
                }
                return true;
            }
        });
    }

    void setHolder(SKMapViewHolder holder) {
        this.holder = holder;
    }

    private SKMapSurfaceListener listener() {
        return holder != null ? holder.getMapSurfaceListener() : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    public void onResume() {
        // nothing is rendered, so there is nothing to restart
    }

    public void onPause() {
        // nothing is rendered, so there is nothing to stop
    }

    public float getZoomLevel() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * Sets the zoom at once with no animation, whereas the map SDK animates the change.
     */
    public void animateToZoomLevel(float zoom) {
        setZoom(zoom);
    }

    /**
     * Jumps to the location at once and ignores durationMillis, whereas the map SDK animates over
     * that time.
     */
    public void animateToLocation(SKCoordinate location, int durationMillis) {
        centerLatitude = location.getLatitude();
        centerLongitude = location.getLongitude();
    }

    /**
     * Only stores the bearing: shortest and durationMillis are ignored and no rotation is shown.
     */
    public void animateToBearing(float bearing, boolean shortest, int durationMillis) {
        this.bearing = bearing;
    }

    /** Centres on the position; zoom asks for a street-level zoom. */
    public void setPositionAsCurrent(SKCoordinate position, float heading, boolean zoomToPosition) {
        currentPosition = position;
        currentHeading = heading;
        centerLatitude = position.getLatitude();
        centerLongitude = position.getLongitude();
        if (zoomToPosition) {
            setZoom(15.0F);
        }
    }

    public void addPolyline(SKPolyline polyline) {
        polylines.add(polyline);
    }

    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animationSettings) {
        for (int i = 0; i < annotations.size(); i++) {
            if (annotations.get(i).getUniqueID() == annotation.getUniqueID()) {
                annotations.set(i, annotation);
                return;
            }
        }
        annotations.add(annotation);
    }

    public void clearAllOverlays() {
        polylines.clear();
        annotations.clear();
    }

    /** Centres on the box and takes the largest zoom at which it fits inside the paddings. */
    public void fitBoundingBox(SKBoundingBox box, int left, int right, int top, int bottom) {
        SKCoordinate a = box.getTopLeft();
        SKCoordinate b = box.getBottomRight();
        double minX = Math.min(worldX(a.getLongitude(), 0), worldX(b.getLongitude(), 0));
        double maxX = Math.max(worldX(a.getLongitude(), 0), worldX(b.getLongitude(), 0));
        double minY = Math.min(worldY(a.getLatitude(), 0), worldY(b.getLatitude(), 0));
        double maxY = Math.max(worldY(a.getLatitude(), 0), worldY(b.getLatitude(), 0));
        SKCoordinate center = fromWorld((minX + maxX) / 2, (minY + maxY) / 2, 0);
        centerLatitude = center.getLatitude();
        centerLongitude = center.getLongitude();

        double width = getWidth() - left - right;
        double height = getHeight() - top - bottom;
        if (width > 0 && height > 0) {
            double zoomX = maxX > minX ? Math.log(width / (maxX - minX)) / Math.log(2) : MAX_ZOOM;
            double zoomY = maxY > minY ? Math.log(height / (maxY - minY)) / Math.log(2) : MAX_ZOOM;
            setZoom((float) Math.min(zoomX, zoomY));
        }
    }

    public SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        double x = worldX(coordinate.getLongitude(), zoom) - worldX(centerLongitude, zoom) + getWidth() / 2.0;
        double y = worldY(coordinate.getLatitude(), zoom) - worldY(centerLatitude, zoom) + getHeight() / 2.0;
        return new SKScreenPoint((float) x, (float) y);
    }

    public SKCoordinate pointToCoordinate(SKScreenPoint point) {
        double x = point.getX() - getWidth() / 2.0 + worldX(centerLongitude, zoom);
        double y = point.getY() - getHeight() / 2.0 + worldY(centerLatitude, zoom);
        return fromWorld(x, y, zoom);
    }

    private static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private static double worldX(double longitude, float zoom) {
        return (longitude + 180.0) / 360.0 * worldSize(zoom);
    }

    private static double worldY(double latitude, float zoom) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    private static SKCoordinate fromWorld(double x, double y, float zoom) {
        double size = worldSize(zoom);
        double longitude = x / size * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new SKCoordinate(latitude, longitude);
    }
}
