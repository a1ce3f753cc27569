/*
 * Picks five fixed country packages out of a package list and stores them in the order DE, AT, CH,
 * NL, FR, whatever their order in the input. The scan stops as soon as five matches have been
 * counted.
 */
package com.bosch.ebike.app.common.download.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.bosch.ebike.app.common.download.store.MapPackage;

public final class CountryPackages implements Serializable {

    private final List<PackageDownload> packages = new ArrayList<>();

    public CountryPackages(List<MapPackage> countries) {
        // Each slot stays null until its code is seen. A code missing from the input leaves null
        // at that position, so the result always has exactly five entries.
        PackageDownload de = null;
        PackageDownload at = null;
        PackageDownload ch = null;
        PackageDownload nl = null;
        PackageDownload fr = null;

        int countriesFound = 0;
        for (MapPackage aaPackage : countries) {
            // Codes outside the five fall through with no effect. A repeated code replaces the
            // earlier entry and is counted again, so the stop test counts matches, not distinct
            // codes.
            switch (aaPackage.packageCode) {
                case "DE":
                    de = new PackageDownload(aaPackage);
                    countriesFound++;
                    break;
                case "AT":
                    at = new PackageDownload(aaPackage);
                    countriesFound++;
                    break;
                case "CH":
                    ch = new PackageDownload(aaPackage);
                    countriesFound++;
                    break;
                case "NL":
                    nl = new PackageDownload(aaPackage);
                    countriesFound++;
                    break;
                case "FR":
                    fr = new PackageDownload(aaPackage);
                    countriesFound++;
                    break;
            }
            if (countriesFound == 5) {
                break;
            }
        }
        // The fixed order of these adds sets the result order. For example, input [FR, DE] gives
        // [DE, null, null, null, FR].
        packages.add(de);
        packages.add(at);
        packages.add(ch);
        packages.add(nl);
        packages.add(fr);
    }

    public List<PackageDownload> getPackages() {
        return Collections.unmodifiableList(packages);
    }
}
