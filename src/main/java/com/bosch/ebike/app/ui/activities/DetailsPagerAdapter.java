/*
 * Supplies the four pages of a ride or trip detail screen to a ViewPager: map, summary, graphs and
 * power chart, in that order. Each page fragment is created on first request from the header read
 * from the intent, then cached. As a result, getItem and resumeMapAt work on the same instance for
 * a given position. resumeMapAt only logs the analytics screen for the page at that position.
 */
package com.bosch.ebike.app.ui.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.bosch.ebike.app.ui.map.MapPagerAdapter;

public class DetailsPagerAdapter extends MapPagerAdapter {

    /**
     * Stays null when the adapter gets no intent; each page then receives a null header.
     */
    private ActivityListItem header = null;
    private DetailsMapFragment mapFragment = null;
    private ActivityDetailsSummaryFragment summaryFragment = null;
    private GraphsFragment routeFragment = null;
    private PowerChartFragment powerFragment = null;

    public DetailsPagerAdapter(FragmentManager fm, Intent intent, ViewPager mapViewPager) {
        super(fm, mapViewPager);
        if (intent != null) {
            this.header = (ActivityListItem) intent.getSerializableExtra("extra_ride_header");
        }
    }

    /**
     * Positions 0 to 3 map to pages; any other position returns null, matching the count of 4 from
     * getCount().
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: return getMapFragment();
            case 1: return getSummaryFragment();
            case 2: return getRouteFragment();
            case 3: return getPowerFragment();
            default: return null;
        }
    }

    /**
     * Positions outside 0 to 3 do nothing; the map and power pages log through openOverview, the
     * other two through trackScreen.
     */
    public void resumeMapAt(int position) {
        switch (position) {
            case 0: getMapFragment().openOverview();
                break;
            case 1: getSummaryFragment().trackScreen();
                break;
            case 2: getRouteFragment().trackScreen();
                break;
            case 3: getPowerFragment().openOverview();
                break;
        }
    }

    /**
     * Created on the first request for position 0 and returned again for every later one.
     */
    private DetailsMapFragment getMapFragment() {
        if (mapFragment == null) {
            mapFragment = DetailsMapFragment.newInstance(header);
        }
        return mapFragment;
    }

    private ActivityDetailsSummaryFragment getSummaryFragment() {
        if (summaryFragment == null) {
            summaryFragment = ActivityDetailsSummaryFragment.newInstance(header);
        }
        return summaryFragment;
    }

    private GraphsFragment getRouteFragment() {
        if (routeFragment == null) {
            routeFragment = GraphsFragment.newInstance(header);
        }
        return routeFragment;
    }

    private PowerChartFragment getPowerFragment() {
        if (powerFragment == null) {
            powerFragment = PowerChartFragment.newInstance(header);
        }
        return powerFragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

}
