package com.bosch.ebike.app.ui.map;

/**
 * A screen part holding a map whose rendering the host starts and stops (for example the pages of
 * a ViewPager, where only the visible page should render).
 */
public interface MapLifecycle {
    /**
     * resumeMap and pauseMap act at once; initMap only defers the resume.
     */
    void resumeMap();

    void pauseMap();

    /** Asks for the map to be resumed on the next onResume. */
    void initMap();
}
