package com.bosch.ebike.app.ui.map;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A pager adapter whose pages may hold maps (MapLifecycle): only the map of the page on screen
 * renders; the maps of the other pages are paused when the user settles on a page.
 */
public abstract class MapPagerAdapter extends FragmentPagerAdapter {

    /**
     * Map fragments attached to the host activity (see registerFragment); weak, so a destroyed
     * fragment is not kept.
     */
    private static final List<WeakReference<MapLifecycle>> registeredMaps = new ArrayList<>();

    private final ViewPager viewPager;
    /**
     * Pages by position, filled as the pager instantiates them; a position missing here matches no
     * map.
     */
    private final SparseArray<Fragment> pages = new SparseArray<>();

    private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            showMapAt(position);
        }
    };

    public MapPagerAdapter(FragmentManager fm, ViewPager viewPager) {
        super(fm);
        this.viewPager = viewPager;
        // Added here and removed only in release.
        viewPager.addOnPageChangeListener(pageListener);
    }

    /**
     * Called by the host for each attached fragment; only fragments holding a map are kept.
     */
    public static void registerFragment(Fragment fragment) {
        if (fragment instanceof MapLifecycle) {
            // The identity check keeps one entry per fragment, so repeated registration adds no
            // duplicates.
            for (WeakReference<MapLifecycle> reference : registeredMaps) {
                if (reference.get() == fragment) {
                    return;
                }
            }
            registeredMaps.add(new WeakReference<>((MapLifecycle) fragment));
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a fragment that already exists, e.g. after recreation; it
        // is recorded for this position either way.
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment) {
            pages.put(position, (Fragment) item);
            registerFragment((Fragment) item);
        }
        return item;
    }

    /** The number of page indicator dots, one per page. */
    public int getPageViews() {
        return getCount();
    }

    /**
     * Called when the host's fragments resume: the map of the page on screen is resumed on its
     * next onResume, the other maps are paused.
     */
    public void resumeFragments() {
        // If the current page was never instantiated, current is null and every map is paused.
        Fragment current = pages.get(viewPager.getCurrentItem());
        for (MapLifecycle map : liveMaps()) {
            if (map == current) {
                // The page on screen is only marked here; it resumes in its own next onResume.
                map.initMap();
            } else {
                map.pauseMap();
            }
        }
    }

    /** Pauses every map, e.g. while the host is paused. */
    public void pause() {
        for (MapLifecycle map : liveMaps()) {
            map.pauseMap();
        }
    }

    /** Drops the page listener and the registered maps; the adapter is not used afterwards. */
    public void release() {
        viewPager.removeOnPageChangeListener(pageListener);
        pages.clear();
        // registeredMaps is static, so this also drops maps registered through any other adapter.
        registeredMaps.clear();
    }

    private void showMapAt(int position) {
        Fragment current = pages.get(position);
        for (MapLifecycle map : liveMaps()) {
            if (map == current) {
                map.resumeMap();
            } else {
                map.pauseMap();
            }
        }
    }

    private static List<MapLifecycle> liveMaps() {
        List<MapLifecycle> maps = new ArrayList<>();
        // Cleared references are removed while collecting, so the static list does not keep
        // growing with destroyed fragments.
        for (Iterator<WeakReference<MapLifecycle>> it = registeredMaps.iterator(); it.hasNext(); ) {
            MapLifecycle map = it.next().get();
            if (map == null) {
                it.remove();
            } else {
                maps.add(map);
            }
        }
        return maps;
    }
}
