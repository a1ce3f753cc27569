/*
 * Finds leaf map packages whose bounding boxes contain the current position or points on rings
 * around it, and wraps them with the position into a LocationPackages. The packages are first
 * sorted by localized name, then rings of growing radius are scanned until five or more packages
 * are found or the rings run out. A package whose code equals the given country code goes to the
 * front of the result. Without a current location the result is null.
 */
package com.bosch.ebike.app.common.download;

import com.bosch.ebike.app.common.download.model.LocationPackages;
import com.bosch.ebike.app.common.download.store.BoundingBox;
import com.bosch.ebike.app.common.download.store.LanguageName;
import com.bosch.ebike.app.common.download.store.MapIndex;
import com.bosch.ebike.app.common.download.store.MapPackage;
import com.bosch.ebike.app.common.user.model.Location2;
import com.bosch.ebike.app.common.util.AppLog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final public class NearbyLocator {

    private static final String LOG_TAG = "d";

    /**
     * filterNearby sorts index.mapPackages in place, so the index's order changes after this call.
     */
    public static LocationPackages findNearby(final MapIndex index, final Location2 current, String countryCode) {
        AppLog.debug(LOG_TAG, "getNearbyList countryCode = " + countryCode);
        LocationPackages lp = null;
        if (current != null) {
            List<MapPackage> nearby = filterNearby(index.mapPackages, current, countryCode);
            lp = LocationPackages.create(nearby, current);
        }
        return lp;

    }

    private static List<MapPackage> filterNearby(final List<MapPackage> all, final Location2 current,
                      String countryCode) {
        List<MapPackage> nearby = new ArrayList<>();
        // Sorting first means packages found on the same ring are added in name order.
        sortByName(all);
        // The bound is 8.5 / 5 = 1.7 with a step of 0.2, so the radii are 0, 0.2, … 1.6: nine
        // passes, in the same units as the coordinates.
        final double iterations = 8.5;
        for (double r = 0.0; r < iterations / 5.0; r += 1 / 5.0) {
            collectNearby(all, r, current, nearby, countryCode);
            if (nearby.size() >= 5) {
                break;
            }
        }
        return nearby;
    }

    /**
     * Only leaf packages are tested; packages with sub-packages are searched recursively. Packages
     * added on an earlier ring are skipped by the contains check.
     */
    private static void collectNearby(final List<MapPackage> all, final double r, final Location2 current,
                      List<MapPackage> nearby, String countryCode) {
        for (MapPackage mapPackage : all) {
            List<MapPackage> subPackages = mapPackage.subPackages;
            if (!subPackages.isEmpty()) {
                collectNearby(subPackages, r, current, nearby, countryCode);
            }
            else {
                BoundingBox box = mapPackage.getBoundingBox();
                // Radius 0 tests only the position itself, and larger radii test 36 points 10
                // degrees apart, with sine added to latitude and cosine to longitude.
                int steps = r > 0 ? 36 : 1;
                if (box != null) {
                    for (int step = 0; step < steps; step++) {
                        double angle = Math.toRadians(step * 10);
                        double offsetLat = Math.sin(angle) * r;
                        double offsetLong = Math.cos(angle) * r;
                        Location2 point = new Location2.LocationBuilder()
                                          .setLatitude(current.getLatitude() + offsetLat)
                                          .setLongitude(current.getLongitude() + offsetLong)
                                          .build();
                        // A package matching the country code is put at index 0, ahead of packages
                        // found earlier.
                        if (box.contains(point) && !nearby.contains(mapPackage)) {
                            if (mapPackage.packageCode.equals(countryCode)) {
                                nearby.add(0, mapPackage);
                            }
                            else {
                                nearby.add(mapPackage);
                            }
                        }
                        // The limit is checked after each point so the scan stops as soon as five
                        // packages are collected.
                        if (nearby.size() >= 5) {
                            return;
                        }
                    }


                }
            }

        }
    }

    /**
     * Returns the name in the device's language if one exists, otherwise the English name,
     * otherwise an empty string; the first matching entry in the list wins.
     */
    private static String pickLocalizedName(List<LanguageName> languages) {
        String en = "";
        for (LanguageName language : languages) {
            // new Locale(code).getLanguage() lowercases the code, so "DE" and "de" compare equal;
            // only the language part is compared.
            if (new Locale(language.code).getLanguage().equals(Locale.getDefault().getLanguage())) {
                return language.name;
            }
            if (new Locale(language.code).getLanguage().equals(new Locale("en").getLanguage())) {
                en = language.name;
            }

        }
        return en;
    }

    /**
     * Sorts the given list in place with a collator for the default locale, resolving both
     * localized names again on every comparison.
     */
    static private void sortByName(List<MapPackage> all) {
        final Collator collator = Collator.getInstance(Locale.getDefault());

        Collections.sort(all, new Comparator<MapPackage>() {
            @Override
            public int compare(final MapPackage lhs, final MapPackage rhs) {
                List<LanguageName> lhsNames = lhs.languages.toLanguageNames();
                List<LanguageName> rhsNames = rhs.languages.toLanguageNames();

                String lhsName = pickLocalizedName(lhsNames);
                String rhsName = pickLocalizedName(rhsNames);
                return collator.compare(lhsName, rhsName);
            }
        });
    }


}
