/*
 * Hosts an SKMapSurfaceView inside a support fragment and draws one of four things on it, chosen
 * by the ViewAction passed to newInstance: a multi-segment track, a route, the current position or
 * a destination. Public setters store their data in fields and draw at once only if the surface
 * already exists. Otherwise the surface-ready callback built in onCreateView draws whatever the
 * stored action asks for, so callers may set data before or after the view comes up. Routes are
 * either laid out directly from GPX points or handed to SKRouteManager, whose listener callbacks
 * on this fragment turn each result into a MapConfig with an elevation profile for the
 * RouteCallback. Map pause and resume follow the fragment lifecycle when the automatic flag is
 * set, and otherwise wait for the host to call pauseMap, resumeMap or initMap.
 */
package com.bosch.ebike.app.ui.map;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bosch.ebike.R;
import com.bosch.ebike.app.common.locations.GpxPoint;
import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.common.locations.Route2.RoutingProfile;
import com.bosch.ebike.app.common.locations.RoutePoint;
import com.bosch.ebike.app.common.user.model.Location2;
import com.bosch.ebike.app.common.util.AppLog;
import com.bosch.ebike.app.common.util.UnitConverter;
import com.bosch.ebike.app.util.DistanceFormatter;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKMapInternationalizationSettings;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKPolyline;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.routing.SKExtendedRoutePosition;
import com.skobbler.ngx.routing.SKRouteAlternativeSettings;
import com.skobbler.ngx.routing.SKRouteInfo;
import com.skobbler.ngx.routing.SKRouteJsonAnswer;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.skobbler.ngx.routing.SKRouteSettings;
import com.skobbler.ngx.routing.SKViaPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.skobbler.ngx.routing.SKRouteSettings.SKRouteMode.BICYCLE_FASTEST;
import static com.skobbler.ngx.routing.SKRouteSettings.SKRouteMode.BICYCLE_FAST_45_KMPH;
import static com.skobbler.ngx.routing.SKRouteSettings.SKRouteMode.BICYCLE_QUIETEST;
import static com.skobbler.ngx.routing.SKRouteSettings.SKRouteMode.BICYCLE_QUIET_45_KMPH;
import static com.skobbler.ngx.routing.SKRouteSettings.SKRouteMode.BICYCLE_SHORTEST;
import static com.skobbler.ngx.routing.SKRouteSettings.SKRouteMode.BICYCLE_SHORT_45_KMPH;

/**
 * Shows a Skobbler map with a recorded track, a calculated route, the current
 * position or a destination.
 */

public class SkobblerFragment extends Fragment implements MapLifecycle, SKRouteListener {
    private static final String TAG = "c";

    /**
     * Bundle keys written by newInstance and read back in onAttach.
     */
    private static final String ARGS_SESSION_ID = "args_session_id";
    private static final String ARGS_ACTION = "args_action";
    private static final String ARGS_IS_AUTOMATIC = "args_is_automatic";

    /**
     * Both are filled from onCreateView: the holder right after inflation, the surface only when
     * the holder reports it ready. Until then mapSurface is null, and most public methods check it
     * so that early calls only store their data.
     */
    private SKMapViewHolder mapViewHolder;
    private SKMapSurfaceView mapSurface;

    private View rootView;

    /**
     * Last route given to setRoute; the surface-ready callback draws it when the action is
     * SHOW_ROUTE.
     */
    private Route2 route;

    /**
     * Read only by drawTrack. When false, panning, zooming and rotation are switched off after the
     * track is fitted, so it must be set before the track is drawn to have an effect.
     */
    private boolean mapInteractive;

    /**
     * Cleared in onStop, so route results that arrive after the fragment stops reach no one until
     * setRouteCallback is called again.
     */
    private RouteCallback routeCallback;

    private ReadyCallback readyCallback;

    private PositionListener positionListener;

    /**
     * Boxed so that null means no position has been set yet; moveToCurrentPosition and the
     * SHOW_CURRENT_POSITION case both skip drawing while either value is null. Heading and the
     * zoom flag are replayed with them when the surface becomes ready.
     */
    private Double currentLatitude;
    private Double currentLongitude;
    private float currentHeading;
    private boolean zoomOnCurrent;

    /**
     * Set to true by drawRoute for a non-empty GPX route and reported through MapConfig.setMode,
     * both there and in onRouteCalculationCompleted.
     */
    private boolean gpxMode;

    /**
     * trackPoints holds the track as segments, with null kept wherever a coordinate was missing.
     * flatPoints holds the same Pair objects end to end across all segments, so a single index
     * walks the whole track.
     */
    private ArrayList<ArrayList<Pair<Double, Double>>> trackPoints;
    private final ArrayList<Pair<Double, Double>> flatPoints = new ArrayList<>();

    /**
     * Null until showDestination runs; destinationZoom is applied with setZoom right after the pan
     * to the destination starts.
     */
    private Double destinationLatitude;
    private Double destinationLongitude;
    private float destinationZoom;

    private String sessionId;
    private ViewAction action;

    /**
     * automatic ties pauseMap and resumeMap to onPause and onResume. pendingResume, set by
     * initMap, asks for one resumeMap at the next onResume. mapReady turns true 250 ms after the
     * surface is ready. mapPaused mirrors the last pauseMap or resumeMap call that found a view
     * holder.
     */
    private boolean automatic;
    private boolean mapReady;
    private boolean pendingResume;
    private boolean mapPaused;

    /**
     * Chooses what the surface-ready callback draws. MISSING_ACTION is what onAttach sets when the
     * fragment has no arguments; it falls into the default branch, so nothing is drawn.
     */
    public enum ViewAction {
        SHOW_TRACK, SHOW_ROUTE, SHOW_CURRENT_POSITION, SHOW_DESTINATION, MISSING_ACTION
    }

    /**
     * Receives map gestures from the surface listener. A long press becomes onLocationPicked with
     * the pressed coordinate and the zoom level at that moment, any map interaction becomes
     * onGestureStart, and a single tap becomes onGestureEnd. None of them fire while mapSurface is
     * still null.
     */
    public interface PositionListener {
        void onLocationPicked(Location2 location, float newZoom);
        void onGestureStart();
        void onGestureEnd();
    }

    /**
     * Notified once per surface-ready event, 250 ms after drawing starts, at the same moment
     * mapReady becomes true.
     */
    public interface ReadyCallback {
        void onMapReady();
    }

    /**
     * For GPX routes, onRouteReady and onRoutesCompleted are called back to back from drawRoute.
     * For calculated routes, onRouteReady comes from onRouteCalculationCompleted with one route's
     * data, onRoutesCompleted from onAllRoutesCompleted, and onRouteFailed on a calculation error.
     */
    public interface RouteCallback {
        void onRouteReady(MapConfig mapConfig);
        void onRouteFailed();
        void onRoutesCompleted();
    }

    /**
     * Packs the arguments that onAttach unpacks. A null sessionId is stored as the string "??",
     * the same value onAttach uses when there are no arguments, so the session tag in log lines is
     * never null.
     */
    public static SkobblerFragment newInstance(String sessionId, ViewAction action, boolean automatic) {
        SkobblerFragment fragment = new SkobblerFragment();
        Bundle bundle = new Bundle();

        if (sessionId != null) {
            bundle.putString(ARGS_SESSION_ID, sessionId);
        } else {
            bundle.putString(ARGS_SESSION_ID, "??");
        }

        bundle.putSerializable(ARGS_ACTION, action);
        bundle.putBoolean(ARGS_IS_AUTOMATIC, automatic);
        fragment.setArguments(bundle);

        return fragment;
    }

    public void setReadyCallback(ReadyCallback readyCallback) {
        this.readyCallback = readyCallback;
    }

    public void setRouteCallback(RouteCallback routeCallback) {
        this.routeCallback = routeCallback;
    }

    public void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    /**
     * Converts and keeps the track so the surface-ready callback can draw it later, and draws it
     * now if the surface already exists. Each innermost array must hold at least two elements,
     * latitude first and longitude second.
     */
    public void setTrack(Double[][][] track) {
        trackPoints = buildTrackPoints(track);

        if (mapSurface != null) {
            drawTrack(mapSurface, trackPoints);
        }
    }

    public void setMapInteractive(boolean mapInteractive) {
        this.mapInteractive = mapInteractive;
    }

    /**
     * Home and work markers have their own annotation ids, 20009 and 20010, apart from the route,
     * track and destination ids. If the surface is not ready, nothing is drawn and nothing is
     * stored for later.
     */
    public void showHomePoint(double lat, double lng) {
        addMarker(lat, lng, 20009, R.layout.skooby_home_point, R.id.skooby_image_home_point);
    }

    public void showWorkPoint(double lat, double lng) {
        addMarker(lat, lng, 20010, R.layout.skooby_work_point, R.id.skooby_image_work_point);
    }

    /**
     * Mirrors the three-level array as lists of pairs. A point missing either coordinate becomes
     * null instead of being dropped, in both the segment and flatPoints, so positions in
     * flatPoints keep matching positions in the input. Example:
     * [[[1.0,2.0],[null,3.0]],[[4.0,5.0]]] gives segments [[(1,2), null], [(4,5)]] and appends
     * (1,2), null, (4,5) to flatPoints.
     */
    private ArrayList<ArrayList<Pair<Double, Double>>> buildTrackPoints(Double[][][] trackPoints) {
        ArrayList<ArrayList<Pair<Double, Double>>> segments = new ArrayList<>();

        for (Double[][] trackSegment : trackPoints) {
            ArrayList<Pair<Double, Double>> points = new ArrayList<>();

            for (Double[] point : trackSegment) {
                Double lat = point[0];
                Double lng = point[1];

                if (lat != null && lng != null) {
                    Pair<Double, Double> pair = new Pair<>(lat, lng);
                    points.add(pair);
                    flatPoints.add(pair);
                } else {
                    points.add(null);
                    flatPoints.add(null);
                }
            }

            segments.add(points);
        }

        return segments;
    }

    /**
     * Maps the fraction segment/totalSegments onto flatPoints and returns where that point sits on
     * screen. It returns null when there is no surface, no points, no usable point or no screen
     * point, and totalSegments must be positive. Example: with 101 flat points, segment 3 of 10
     * picks index round(100 * 0.3) = 30, and segment equal to totalSegments picks the last point.
     */
    public Pair<Float, Float> getTrackScreenPoint(int segment, int totalSegments) {
        Pair<Float, Float> screenPoint = null;

        if (mapSurface != null && flatPoints.size() > 0) {
            // transform our segment into the track point
            int trackPointIndex = Math.round((flatPoints.size() - 1) * ((float) segment / totalSegments));
            Pair<Double, Double> trackPoint = flatPoints.get(trackPointIndex);

            // in case there is no point there, go backwards
            if (trackPoint == null) {
                // The loop keeps overwriting trackPoint, so it ends on the last non-null entry
                // before the index, which is the nearest earlier point. Example: for entries a,
                // null, null and index 2, it returns a.
                for (int i = 0; i < trackPointIndex; i++) {
                    Pair<Double, Double> pair = flatPoints.get(i);
                    if (pair != null) {
                        trackPoint = pair;
                    }
                }
            }

            // still nothing? go forward
            if (trackPoint == null) {
                // Reached only when every entry before the index is null. It stops at the first
                // non-null entry it finds from the index onward.
                for (int i = trackPointIndex, n = flatPoints.size() - 1; i < n; i++) {
                    Pair<Double, Double> pair = flatPoints.get(i);
                    if (pair != null) {
                        trackPoint = pair;
                        break;
                    }
                }
            }

            // if we have a point, we use it
            if (trackPoint != null) {
                SKCoordinate coordinate = new SKCoordinate(trackPoint.first, trackPoint.second);
                SKScreenPoint skScreenPoint = mapSurface.coordinateToPoint(coordinate);

                if (skScreenPoint != null) {
                    screenPoint = new Pair<>(skScreenPoint.getX(), skScreenPoint.getY());
                } else {
                    AppLog.verbose(TAG, "Hmm... skMapSurface.coordinateToPoint() returned null");
                }
            }
        }

        return screenPoint;
    }

    /**
     * Stores the position so the SHOW_CURRENT_POSITION case can replay it on surface ready, and
     * centers on it at once if the surface exists.
     */
    public void setCurrentPosition(double lat, double lng, float heading, boolean zoom) {
        currentLatitude = lat;
        currentLongitude = lng;
        currentHeading = heading;
        zoomOnCurrent = zoom;

        if (mapSurface != null) {
            centerOnPosition(mapSurface, lat, lng, heading, zoom);
        }
    }

    /**
     * Pans to the stored position and, if the zoom is below 14, follows with a zoom step; see
     * animateToPoint. Without a surface nothing happens, and without a stored position only a log
     * line is written.
     */
    public void moveToCurrentPosition() {
        if (mapSurface != null) {
            if (currentLatitude != null && currentLongitude != null) {
                animateToPoint(mapSurface, currentLatitude, currentLongitude);
            } else {
                AppLog.verbose(TAG, "[" + sessionId + "] SkobblerFragment.moveToCurrentPosition() --> position is null");
            }
        }
    }

    /**
     * Rotates the map back to bearing 0 in a 300 ms animation. Unlike the other public methods it
     * does not check mapSurface, so it must only be called once the surface is ready.
     */
    public void resetNorth() {
        mapSurface.animateToBearing(0.0f, true, 300);
    }

    public void showCompass() {
        if (mapSurface != null) {
            enableCompass(mapSurface);
        }
    }

    public void hideCompass() {
        if (mapSurface != null) {
            disableCompass(mapSurface);
        }
    }

    /**
     * location must not be null. The destination is kept for replay on surface ready, like the
     * current position, and its marker uses annotation id 20008.
     */
    public void showDestination(Location2 location, float zoom) {
        destinationLatitude = location.getLatitude();
        destinationLongitude = location.getLongitude();
        destinationZoom = zoom;

        if (mapSurface != null) {
            centerOnDestination(mapSurface, destinationLatitude, destinationLongitude, destinationZoom);
        }
    }

    /**
     * Drawing a route also makes this fragment the SKRouteManager route listener; see drawRoute.
     */
    public void setRoute(Route2 route) {
        this.route = route;

        if (mapSurface != null) {
            drawRoute(this.route);
        }
    }

    /**
     * routeId is the unique id from SKRouteInfo.getRouteID, which onRouteCalculationCompleted
     * passes to the host through setZoomLevel.
     */
    public void selectRoute(int routeId) {
        if (mapSurface != null) {
            setCurrentRoute(routeId);
        }
    }

    public boolean isMapReady() {
        return mapReady;
    }

    /**
     * Arguments are read here, before onCreate and onCreateView, so sessionId and action are known
     * when the surface listener is built. Without arguments, automatic keeps its default of false.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null) {
            sessionId = args.getString(ARGS_SESSION_ID);
            action = (ViewAction) args.get(ARGS_ACTION);
            automatic = args.getBoolean(ARGS_IS_AUTOMATIC);

            AppLog.verbose(TAG, "[" + sessionId + "] SkobblerFragment.onAttach() --> this'" + this + "'");
        } else {
            sessionId = "??";
            action = ViewAction.MISSING_ACTION;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        AppLog.verbose(TAG, "[" + sessionId + "] SkobblerFragment.onDetach() --> this'" + this + "'");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.verbose(TAG, "[" + sessionId + "] SkobblerFragment.onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.verbose(TAG, "[" + sessionId + "] SkobblerFragment.onDestroy()");
    }

    /**
     * Only wires up the surface callbacks; everything that touches the map happens inside
     * onSurfaceReady. If inflation or the view lookup throws, the fragment returns a null view and
     * mapReady is set to false, so no map is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.verbose(TAG, "[" + sessionId + "] SkobblerFragment.onCreateView()");

        try {
            rootView = inflater.inflate(R.layout.fragment_skooby, container, false);
            mapViewHolder = (SKMapViewHolder) rootView.findViewById(R.id.skobbler_map_view_holder);

            mapViewHolder.setMapSurfaceListener(new MapSurfaceListener(sessionId, new MapCallbacks() {
                @Override
                public void onSurfaceReady(SKMapSurfaceView view) {
                    // The surface can come up after the fragment has lost its context. Drawing is
                    // then skipped and mapSurface stays unset.
                    if (getContext() == null) {
                        AppLog.debug(TAG, "Context is null in SkobblerFragment..onSkMapSurfaceReady(), so ignoring to draw on map");
                    } else {
                        mapSurface = view;

                        // Overlays and the current route from any earlier surface-ready pass are
                        // cleared before the switch below redraws from the stored fields.
                        clearMap();

                        applyMapLanguage();

                        // Only the data that matches the action is drawn. Data stored for other
                        // actions stays in its fields and is not drawn here.
                        switch (action) {
                            case SHOW_ROUTE:
                                if (route != null) {
                                    drawRoute(route);
                                }
                                break;
                            case SHOW_TRACK:
                                if (trackPoints != null) {
                                    drawTrack(mapSurface, trackPoints);
                                }
                                break;
                            case SHOW_CURRENT_POSITION:
                                if (currentLatitude != null && currentLongitude != null) {
                                    centerOnPosition(mapSurface, currentLatitude, currentLongitude, currentHeading, zoomOnCurrent);
                                }
                                break;
                            case SHOW_DESTINATION:
                                if (destinationLatitude != null && destinationLongitude != null) {
                                    centerOnDestination(mapSurface, destinationLatitude, destinationLongitude, destinationZoom);
                                }
                                break;
                            default:
                                break;
                        }

                        // The Handler is bound to the calling thread's looper. mapReady and
                        // readyCallback follow 250 ms after drawing was started, not after
                        // rendering finishes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mapReady = true;
                                if (readyCallback != null) {
                                    readyCallback.onMapReady();
                                }
                            }
                        }, 250);
                    }
                }

                @Override
                public void onLongPress(SKScreenPoint point) {
                    // The zoom passed along is the level at the moment of the press.
                    if (positionListener != null && mapSurface != null) {
                        SKCoordinate coordinate = mapSurface.pointToCoordinate(point);
                        Location2 location = new Location2.LocationBuilder()
                                .setLatitude(coordinate.getLatitude())
                                .setLongitude(coordinate.getLongitude())
                                .build();

                        positionListener.onLocationPicked(location, mapSurface.getZoomLevel());
                    }

                    // Logged on its own, so a long press that comes before the surface is ready
                    // leaves a trace even when a listener is set.
                    if (mapSurface == null) {
                        AppLog.warn(TAG, "skMapSurface is null on onLongPress");
                    }
                }

                @Override
                public void onMapInteraction() {
                    if (positionListener != null && mapSurface != null) {
                        positionListener.onGestureStart();
                    }
                }

                @Override
                public void onSingleTap() {
                    if (positionListener != null && mapSurface != null) {
                        positionListener.onGestureEnd();
                    }
                }
            }));

            return rootView;
        } catch (Exception e) {
            mapReady = false;
            AppLog.warn(TAG, "WARNING! Problem inflating layout containing SKMapViewHolder: '" + e.getMessage());
            return null;
        }
    }

    /**
     * Marker helper for home and work points; it takes the inflater from the activity. It does
     * nothing when the surface is missing or the activity is finishing.
     */
    private void addMarker(double lat, double lng, int id, int layout, int image) {
        FragmentActivity activity = getActivity();
        if (mapSurface != null && activity != null && !activity.isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                addAnnotation(inflater, lat, lng, id, layout, image);
            }
        }
    }

    /**
     * Places the compass at the large default margin on both axes, pulled in by 8 dp; see
     * compassPosition.
     */
    private void enableCompass(SKMapSurfaceView view) {
        SKMapSettings mapSettings = view.getMapSettings();
        mapSettings.setCompassShown(true);
        mapSettings.setCompassPosition(compassPosition(R.dimen.default_margin_large, R.dimen.default_margin_large));
    }

    private void disableCompass(SKMapSurfaceView view) {
        SKMapSettings mapSettings = view.getMapSettings();
        mapSettings.setCompassShown(false);
    }

    /**
     * Draws each segment as its own polyline, numbered 1, 2, 3 in segment order and skipping null
     * points. It then adds the end marker (10001) and the start marker (10002) and fits the camera
     * to the box around all kept points, with 60 dp of padding on every side. The current-position
     * marker is hidden first.
     */
    private void drawTrack(SKMapSurfaceView view, ArrayList<ArrayList<Pair<Double, Double>>> trackPoints) {
        SKMapSettings mapSettings = view.getMapSettings();
        mapSettings.setCurrentPositionShown(false);

        int id = 0;

        double minLatitude = Double.MAX_VALUE;
        double maxLatitude = -Double.MAX_VALUE;

        double minLongitude = Double.MAX_VALUE;
        double maxLongitude = -Double.MAX_VALUE;

        // -Double.MAX_VALUE marks start and end as unset. No real latitude or longitude has that
        // value, so the checks further down can tell when a track has no usable point at all.
        double startLatitude = -Double.MAX_VALUE;
        double startLongitude = -Double.MAX_VALUE;

        double endLatitude = -Double.MAX_VALUE;
        double endLongitude = -Double.MAX_VALUE;

        for (ArrayList<Pair<Double, Double>> trackSegment : trackPoints) {
            List<SKCoordinate> coordinates = new ArrayList<>();

            for (Pair<Double, Double> point : trackSegment) {
                if (point == null) {
                    continue;
                }

                Double lat = point.first;
                Double lng = point.second;

                if (lat == null || lng == null) {
                    continue;
                }

                coordinates.add(new SKCoordinate(lat, lng));

                // if no start point has been set, the first one with coordinates
                // can be used as start
                if (startLatitude == -Double.MAX_VALUE && startLongitude == -Double.MAX_VALUE) {
                    startLatitude = lat;
                    startLongitude = lng;
                }

                // the last point will always be the most recent one
                endLatitude = lat;
                endLongitude = lng;

                minLatitude = Math.min(minLatitude, lat);
                maxLatitude = Math.max(maxLatitude, lat);

                minLongitude = Math.min(minLongitude, lng);
                maxLongitude = Math.max(maxLongitude, lng);
            }

            // The id is raised once per segment, whether or not the segment had usable points, so
            // segment k always gets polyline id k.
            id += 1;
            SKPolyline polyline = createPolyline(coordinates, id);
            view.addPolyline(polyline);
        }

        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getContext().getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                if (endLatitude != -Double.MAX_VALUE && endLongitude != -Double.MAX_VALUE) {
                    if (inflater != null) {
                        addAnnotation(inflater, endLatitude, endLongitude, 10001,
                                R.layout.skooby_point_b, R.id.skooby_image_point_b);
                    }
                }

                if (startLatitude != -Double.MAX_VALUE && startLongitude != -Double.MAX_VALUE) {
                    if (inflater != null) {
                        addAnnotation(inflater, startLatitude, startLongitude, 10002,
                                R.layout.skooby_point_a, R.id.skooby_image_point_a);
                    }
                }
            }
        }

        SKCoordinate minCoordinate = new SKCoordinate(minLatitude, minLongitude);
        SKCoordinate maxCoordinate = new SKCoordinate(maxLatitude, maxLongitude);

        SKBoundingBox boundingBox = new SKBoundingBox(minCoordinate, maxCoordinate);

        // The 60 dp padding is converted to pixels, so the margin has the same physical size on
        // every screen density.
        int paddingRoute = UnitConverter.dpToPx(60);
        view.fitBoundingBox(boundingBox, paddingRoute, paddingRoute, paddingRoute, paddingRoute);

        // This method only switches gestures off; it never switches them back on.
        if (!mapInteractive) {
            mapSettings.setMapPanningEnabled(false);
            mapSettings.setMapZoomingEnabled(false);
            mapSettings.setMapRotationEnabled(false);
        }
    }

    /**
     * Requires mapSurface to be set, and both callers check it. For a GPX route with points, it
     * draws the points itself and reports to the host at once. Otherwise it builds settings from
     * start, destination, via points and the routing profile and lets SKRouteManager calculate,
     * with results coming back through the listener methods below. Start (20002) and destination
     * (20001) markers are added in both cases.
     */
    private void drawRoute(Route2 route) {
        disableCompass(mapSurface);

        SKRouteSettings routeSettings = new SKRouteSettings();
        routeSettings.setStartCoordinate(new SKCoordinate(route.getStartLatitude(), route.getStartLongitude()));
        routeSettings.setDestinationCoordinate(new SKCoordinate(route.getDestinationLatitude(), route.getDestinationLongitude()));
        routeSettings.setRouteExposed(true);
        routeSettings.setRequestExtendedPoints(true);

        // The listener is set before calculateRoute runs, so the callbacks for this request come
        // to this fragment.
        SKRouteListener routeListener = this;
        SKRouteManager.getInstance().setRouteListener(routeListener);

        if (Route2.RouteType.GPX == route.getType() && route.getGpxPoints() != null && route.getGpxPoints().size() > 0) {
            gpxMode = true;

            List<GpxPoint> gpxPoints = route.getGpxPoints();

            // Elevations are truncated to whole units and only rises are added, so descents never
            // reduce the total. Example: altitudes 100.9, 105.2, 103.0, 110.4 become 100, 105,
            // 103, 110, and the rises 5 and 7 give totalElevation 12.
            int totalElevation = 0;

            List<Integer> elevationProfile = new ArrayList<>();
            List<SKCoordinate> coordinates = new ArrayList<>();

            for (int i = 0, n = gpxPoints.size(); i < n; i++) {
                GpxPoint point = gpxPoints.get(i);
                int elevation = (int) point.getAltitude();
                elevationProfile.add(elevation);
                coordinates.add(new SKCoordinate(point.getLatitude(), point.getLongitude()));

                if (i != 0) {
                    int delta = elevation - (int) gpxPoints.get(i - 1).getAltitude();

                    if (delta > 0) {
                        totalElevation += delta;
                    }
                }
            }

            // The route distance divided by DistanceFormatter.convertSpeed(15.0F), rounded, fills
            // the setTilt slot that the estimated time fills in onRouteCalculationCompleted.
            int steepness = Math.round(route.getDistance() / DistanceFormatter.convertSpeed(15.0F));
            mapSurface.addPolyline(createPolyline(coordinates, 1));

            SKBoundingBox boundingBox = computeBoundingBox(gpxPoints);
            int screenPadding = UnitConverter.dpToPx(60);
            mapSurface.fitBoundingBox(boundingBox, screenPadding, screenPadding, screenPadding, screenPadding);

            // Values go through the builder as they stand: 0 as setZoomLevel where calculated
            // routes pass their route id, the distance as setBearing, the climb as setPadding, the
            // value above as setTilt and the elevation list as setIds. The profile reported is
            // always the one for BICYCLE_FASTEST.
            MapConfig mapConfig = new MapConfig.Builder()
                    .setZoomLevel(0).setBearing((int) route.getDistance()).setPadding(totalElevation).setTilt(steepness)
                    .setMode(gpxMode ? Route2.RouteType.GPX : Route2.RouteType.NAVIGATION)
                    .setRegion(toRoutingProfile(SKRouteSettings.SKRouteMode.BICYCLE_FASTEST))
                    .setIds(elevationProfile).build();

            if (routeCallback != null) {
                routeCallback.onRouteReady(mapConfig);
                routeCallback.onRoutesCompleted();
            }
        } else {
            // Each via point keeps its RoutePoint id, narrowed to int for SKViaPoint.
            if (route.getViaPoints() != null && route.getViaPoints().size() > 0) {
                List<SKViaPoint> viaPoints = new ArrayList<>();

                for (RoutePoint viaPoint : route.getViaPoints()) {
                    viaPoints.add(new SKViaPoint((int) viaPoint.getId(), new SKCoordinate(
                            viaPoint.getLatitude(), viaPoint.getLongitude())));
                }

                routeSettings.setViaPoints(viaPoints);
            }

            applyRoutingProfile(routeSettings, route.getRoutingProfile());

            // Results come back through onRouteCalculationCompleted, onAllRoutesCompleted or
            // onRouteCalculationFailed.
            SKRouteManager.getInstance().calculateRoute(routeSettings, false);
        }

        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            LayoutInflater inflate = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflate != null) {
                addAnnotation(inflate, route.getDestinationLatitude(), route.getDestinationLongitude(),
                        20001, R.layout.skooby_point_b, R.id.skooby_image_point_b);

                addAnnotation(inflate, route.getStartLatitude(), route.getStartLongitude(),
                        20002, R.layout.skooby_point_a, R.id.skooby_image_point_a);
            }
        }
    }

    /**
     * Every polyline gets the same fill and outline colors: a line width of 4 drawn inside an
     * outline of width 10. The identifier is what tells polylines apart, such as track segments 1,
     * 2 and 3.
     */
    private SKPolyline createPolyline(List<SKCoordinate> coordinates, int uniqueId) {
        SKPolyline polyLine = new SKPolyline();
        polyLine.setColor(new float[]{0.0F, 0.7294118F, 0.9490196F, 1.0F});
        polyLine.setLineSize(4);
        polyLine.setOutlineColor(new float[]{1.0F, 1.0F, 1.0F, 1.0F});
        polyLine.setOutlineSize(10);
        polyLine.setIdentifier(uniqueId);
        polyLine.setNodes(coordinates);
        return polyLine;
    }

    /**
     * Seeds min and max with the first point, so the list must be non-empty and its first element
     * non-null; drawRoute only calls it after checking size > 0. Null points after the first are
     * skipped. Example: points (48, 9), (47, 10), (49, 8) give min (47, 8) and max (49, 10).
     */
    private SKBoundingBox computeBoundingBox(List<GpxPoint> gpxPoints) {
        SKCoordinate min = new SKCoordinate(gpxPoints.get(0).getLatitude(), gpxPoints.get(0).getLongitude());
        SKCoordinate max = new SKCoordinate(gpxPoints.get(0).getLatitude(), gpxPoints.get(0).getLongitude());

        for (GpxPoint point : gpxPoints) {
            if (point != null) {
                if (point.getLongitude() < min.getLongitude()) {
                    min.setLongitude(point.getLongitude());
                }

                if (point.getLatitude() < min.getLatitude()) {
                    min.setLatitude(point.getLatitude());
                }

                if (point.getLongitude() > max.getLongitude()) {
                    max.setLongitude(point.getLongitude());
                }

                if (point.getLatitude() > max.getLatitude()) {
                    max.setLatitude(point.getLatitude());
                }
            }
        }

        return new SKBoundingBox(min, max);
    }

    /**
     * Makes the calculated route with this unique id the current one in SKRouteManager.
     */
    private void setCurrentRoute(int uniqueId) {
        SKRouteManager.getInstance().setCurrentRouteByUniqueId(uniqueId);
    }

    /**
     * Marks the position as current with its heading, sets zoom 14 only when asked, and turns on
     * the scale view and the compass. It is called from setCurrentPosition and, with the stored
     * values, on surface ready.
     */
    private void centerOnPosition(SKMapSurfaceView view, double latitude, double longitude, float heading, boolean zoom) {
        view.setPositionAsCurrent(new SKCoordinate(latitude, longitude), heading, zoom);
        if (zoom) {
            view.setZoom(14.0F);
        }
        mapViewHolder.setScaleViewEnabled(true);
        enableCompass(view);
    }

    /**
     * Converts both dimension resources to pixels and subtracts 8 dp from each. Example: a 48 px
     * dimension on a density-2 screen, where 8 dp is 16 px, gives (32, 32).
     */
    private SKScreenPoint compassPosition(int x, int y) {
        Resources resources = this.getContext().getResources();
        float eightDpInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());
        float skCompassPositionX = resources.getDimensionPixelSize(x) - eightDpInPixels;
        float skCompassPositionY = resources.getDimensionPixelSize(y) - eightDpInPixels;
        return new SKScreenPoint(skCompassPositionX, skCompassPositionY);
    }

    /**
     * Uses two chained 350 ms delays. The first waits past the 300 ms pan. The zoom step then
     * starts about 700 ms after the call, and only if the zoom read at 350 ms is below 14, so a
     * closer zoom is never pulled back out.
     */
    private void animateToPoint(final SKMapSurfaceView view, double latitude, double longitude) {
        // move the map to specified location
        view.animateToLocation(new SKCoordinate(latitude, longitude), 300);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.getZoomLevel() < 14.0F) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.animateToZoomLevel(14.0F); // set zoom level
                        }
                    }, 350);
                }
            }
        }, 350);

    }

    /**
     * Adds the destination marker with id 20008, starts a 300 ms pan and sets the zoom straight
     * away, without waiting for the pan to end.
     */
    private void centerOnDestination(SKMapSurfaceView view, double latitude, double longitude, float zoom) {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                addAnnotation(inflater, latitude, longitude, 20008,
                        R.layout.skooby_point, R.id.skooby_image_point);
            }
        }

        view.animateToLocation(new SKCoordinate(latitude, longitude), 300);
        view.setZoom(zoom);
    }

    /**
     * Sets a main mode and two alternatives per profile. Null, ECO and any other profile not
     * listed get FASTEST with QUIETEST and SHORTEST. NICE and SHORT put their own mode first, and
     * the three 45 km/h profiles do the same among the 45 km/h modes.
     */
    private void applyRoutingProfile(SKRouteSettings routeSettings, RoutingProfile routingProfile) {
        AppLog.verbose(TAG, "[" + sessionId + "] setRouteModeAndAlternatives routingProfile: " + routingProfile);
        List<SKRouteAlternativeSettings> alternativeSettings = new ArrayList<>();
        SKRouteAlternativeSettings alternative1;
        SKRouteAlternativeSettings alternative2;
        // 3 routes (1 main and 2 alternative) will be returned
        // when calculating the route
        routeSettings.setMaximumReturnedRoutes(3);
        if (routingProfile == null) {
            routeSettings.setRouteMode(BICYCLE_FASTEST);
            alternative1 = new SKRouteAlternativeSettings(BICYCLE_QUIETEST);
            alternative2 = new SKRouteAlternativeSettings(BICYCLE_SHORTEST);
        } else if (RoutingProfile.NICE == routingProfile) {
            routeSettings.setRouteMode(BICYCLE_QUIETEST);
            alternative1 = new SKRouteAlternativeSettings(BICYCLE_FASTEST);
            alternative2 = new SKRouteAlternativeSettings(BICYCLE_SHORTEST);
        } else if (RoutingProfile.SHORT == routingProfile) {
            routeSettings.setRouteMode(BICYCLE_SHORTEST);
            alternative1 = new SKRouteAlternativeSettings(BICYCLE_FASTEST);
            alternative2 = new SKRouteAlternativeSettings(BICYCLE_QUIETEST);
        } else if (RoutingProfile.ECO_45 == routingProfile) {
            routeSettings.setRouteMode(BICYCLE_FAST_45_KMPH);
            alternative1 = new SKRouteAlternativeSettings(BICYCLE_QUIET_45_KMPH);
            alternative2 = new SKRouteAlternativeSettings(BICYCLE_SHORT_45_KMPH);
        } else if (RoutingProfile.NICE_45 == routingProfile) {
            routeSettings.setRouteMode(BICYCLE_QUIET_45_KMPH);
            alternative1 = new SKRouteAlternativeSettings(BICYCLE_FAST_45_KMPH);
            alternative2 = new SKRouteAlternativeSettings(BICYCLE_SHORT_45_KMPH);
        } else if (RoutingProfile.SHORT_45 == routingProfile) {
            routeSettings.setRouteMode(BICYCLE_SHORT_45_KMPH);
            alternative1 = new SKRouteAlternativeSettings(BICYCLE_FAST_45_KMPH);
            alternative2 = new SKRouteAlternativeSettings(BICYCLE_QUIET_45_KMPH);
        } else {
            // fallback to default case
            routeSettings.setRouteMode(BICYCLE_FASTEST);
            alternative1 = new SKRouteAlternativeSettings(BICYCLE_QUIETEST);
            alternative2 = new SKRouteAlternativeSettings(BICYCLE_SHORTEST);
        }

        alternativeSettings.add(alternative1);
        alternativeSettings.add(alternative2);
        routeSettings.setAlternativeRouteModes(alternativeSettings);
    }

    /**
     * Only the child view with imageId is used as the annotation view, and the rest of the
     * inflated RelativeLayout is not kept. Every marker gets the same offset of -2 dp, 15 dp.
     */
    private void addAnnotation(LayoutInflater inflater, double latitude, double longitude, int annotationId, int layoutRes, int imageId) {
        SKAnnotation skAnnotation = new SKAnnotation(annotationId);
        skAnnotation.setLocation(new SKCoordinate(latitude, longitude));

        SKAnnotationView annotationView = new SKAnnotationView();
        RelativeLayout rLayout = (RelativeLayout) inflater.inflate(layoutRes, null, false);

        View image = rLayout.findViewById(imageId);
        annotationView.setView(image);
        skAnnotation.setAnnotationView(annotationView);
        skAnnotation.setOffset(new SKScreenPoint(UnitConverter.dpToPx(-2), UnitConverter.dpToPx(15)));

        // Needs mapSurface to be set. Callers only reach this after the surface is ready;
        // showHomePoint and showWorkPoint go through addMarker, which checks it.
        mapSurface.addAnnotation(skAnnotation, SKAnimationSettings.ANIMATION_NONE);

    }

    /**
     * Runs on each surface-ready event before anything is drawn, and also clears the route
     * manager's current route.
     */
    private void clearMap() {
        if (mapSurface != null) {
            mapSurface.clearAllOverlays();

            SKRouteManager routeManager = SKRouteManager.getInstance();
            if (routeManager != null) {
                routeManager.clearCurrentRoute();
            }
        }
    }

    /**
     * Called by the route manager with one route's info. Without a routeCallback, as after onStop,
     * the result is ignored and the map is not zoomed. Otherwise the map is zoomed to the current
     * route, and the route's extended points, requested through setRequestExtendedPoints in
     * drawRoute, give the elevation profile and the total climb, added up the same way as in the
     * GPX path.
     */
    @Override
    public void onRouteCalculationCompleted(SKRouteInfo skRouteInfo) {
        AppLog.verbose(TAG, "[" + sessionId + "] onRouteCalculationCompleted");
        if (routeCallback != null) {
            SKRouteManager.getInstance().zoomMapToCurrentRoute(0);

            List<SKExtendedRoutePosition> extendedRoutePoints = SKRouteManager.getInstance()
                    .getExtendedRoutePointsForRouteByUniqueId(skRouteInfo.getRouteID());

            int totalElevation = 0;

            List<Integer> elevationProfile = new ArrayList<>();

            for (int i = 0, size = extendedRoutePoints.size(); i < size; i++) {
                SKExtendedRoutePosition point = extendedRoutePoints.get(i);
                int elevation = point.getElevation();
                elevationProfile.add(elevation);

                if (i != 0) {
                    int delta = elevation - extendedRoutePoints.get(i - 1).getElevation();

                    if (delta > 0) {
                        totalElevation += delta;
                    }
                }
            }

            // Builder values go through as they stand: route id as setZoomLevel, distance as
            // setBearing, climb as setPadding, estimated time as setTilt, and the route mode
            // mapped back to a RoutingProfile.
            MapConfig mapConfig = new MapConfig.Builder().setZoomLevel(skRouteInfo.getRouteID())
                    .setBearing(skRouteInfo.getDistance()).setPadding(totalElevation).setTilt(skRouteInfo.getEstimatedTime())
                    .setMode(gpxMode ? Route2.RouteType.GPX : Route2.RouteType.NAVIGATION)
                    .setRegion(toRoutingProfile(skRouteInfo.getMode()))
                    .setIds(elevationProfile).build();

            routeCallback.onRouteReady(mapConfig);
        }
    }

    /**
     * Reverses the main-mode choice made in applyRoutingProfile; BICYCLE_FASTEST and any mode not
     * listed give ECO.
     */
    private RoutingProfile toRoutingProfile(SKRouteSettings.SKRouteMode skRouteMode) {
        switch (skRouteMode) {
            case BICYCLE_FASTEST:
                return RoutingProfile.ECO;
            case BICYCLE_QUIETEST:
                return RoutingProfile.NICE;
            case BICYCLE_SHORTEST:
                return RoutingProfile.SHORT;
            case BICYCLE_FAST_45_KMPH:
                return RoutingProfile.ECO_45;
            case BICYCLE_QUIET_45_KMPH:
                return RoutingProfile.NICE_45;
            case BICYCLE_SHORT_45_KMPH:
                return RoutingProfile.SHORT_45;
            default:
                return RoutingProfile.ECO;
        }
    }

    /**
     * The error code is not passed on; the host only learns that the calculation failed.
     */
    @Override
    public void onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode skRoutingErrorCode) {
        AppLog.verbose(TAG, "[" + sessionId + "] onRouteCalculationFailed");
        if (routeCallback != null) {
            routeCallback.onRouteFailed();
        }
    }

    /**
     * GPX routes do not come through here; drawRoute calls onRoutesCompleted for them directly.
     */
    @Override
    public void onAllRoutesCompleted() {
        AppLog.verbose(TAG, "[" + sessionId + "] onAllRoutesCompleted");
        if (routeCallback != null) {
            routeCallback.onRoutesCompleted();
        }
    }

    /**
     * Both of these callbacks only write a log line and tell the host nothing.
     */
    @Override
    public void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer skRouteJsonAnswer) {
        AppLog.verbose(TAG, "[" + sessionId + "] onServerLikeRouteCalculationCompleted");
    }

    @Override
    public void onOnlineRouteComputationHanging(int routeResourceCode) {
        AppLog.verbose(TAG, "onOnlineRouteComputationHanging");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLog.verbose(TAG, "[" + sessionId + "] SkobblerFragment.onActivityCreated()");
    }

    @Override
    public void onStart() {
        super.onStart();

        AppLog.verbose(TAG, "[" + sessionId + "] SkobblerFragment.onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dropped so that later route results do not reach a host that has stopped.
        routeCallback = null;

        AppLog.verbose(TAG, "[" + sessionId + "] SkobblerFragment.onStop()");
    }

    /**
     * pendingResume is cleared before resumeMap, so one initMap request is served only once. When
     * automatic is set and a request is pending, resumeMap runs twice in the same onResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (automatic) {
            resumeMap();
        }

        if (pendingResume) {
            pendingResume = false;

            resumeMap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (automatic) {
            pauseMap();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AppLog.verbose(TAG, "[" + sessionId + "] SkobblerFragment.onDestroyView()");
    }

    public boolean isMapPaused() {
        return mapPaused;
    }

    /**
     * Until onCreateView has found the view holder, this only writes a log line and leaves
     * mapPaused unchanged. The surface is resumed too once it exists.
     */
    @Override
    public void resumeMap() {
        if (mapViewHolder != null) {
            mapPaused = false;

            AppLog.verbose(TAG, "[" + sessionId + "] ... calling skMapViewHolder.onResume()");

            mapViewHolder.onResume();
            if (mapSurface != null) {
                mapSurface.onResume();
            }
        } else {
            AppLog.verbose(TAG, "[" + sessionId + "] can't call skMapViewHolder.onResume() skMapViewHolder is null");
        }
    }

    @Override
    public void pauseMap() {
        if (mapViewHolder != null) {
            mapPaused = true;

            AppLog.verbose(TAG, "[" + sessionId + "] ... calling skMapViewHolder.onPause()");
            mapViewHolder.onPause();
            if (mapSurface != null) {
                mapSurface.onPause();
            }
        }
    }

    /**
     * Does not resume at once; it defers to the next onResume, which runs resumeMap once and
     * clears the flag.
     */
    @Override
    public void initMap() {
        pendingResume = true;
    }

    /**
     * The primary label language comes from the device locale, with English as the fallback. It is
     * applied on every surface-ready event, before drawing.
     */
    private void applyMapLanguage() {
        if (mapSurface != null) {
            SKMapSettings mapSettings = mapSurface.getMapSettings();
            SKMapInternationalizationSettings settings = new SKMapInternationalizationSettings();
            settings.setPrimaryLanguage(detectLanguage());
            settings.setFallbackLanguage(SKMaps.SKLanguage.LANGUAGE_EN);
            mapSettings.setMapInternationalizationSettings(settings);
        }
    }

    /**
     * Compares only the language part of the default locale, so regional variants such as de_AT
     * also map to German. Any language other than de, fr, it and es gives English.
     */
    private SKMaps.SKLanguage detectLanguage() {
        String language = Locale.getDefault().getLanguage();

        if (language.equals(new Locale("de").getLanguage())) {
            return SKMaps.SKLanguage.LANGUAGE_DE;
        } else if (language.equals(new Locale("fr").getLanguage())) {
            return SKMaps.SKLanguage.LANGUAGE_FR;
        } else if (language.equals(new Locale("it").getLanguage())) {
            return SKMaps.SKLanguage.LANGUAGE_IT;
        } else if (language.equals(new Locale("es").getLanguage())) {
            return SKMaps.SKLanguage.LANGUAGE_ES;
        }

        return SKMaps.SKLanguage.LANGUAGE_EN;
    }
}
