/*
 * Collects the map packages that belong to one continent, along with the continent's code and
 * localized names. Each country code is matched against the full package list. Packages are sorted
 * by localized name in place each time they are read.
 */
package com.bosch.ebike.app.common.download.model;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.bosch.ebike.app.common.download.store.Continent;
import com.bosch.ebike.app.common.download.store.MapPackage;

public final class ContinentDownload implements Serializable {
    private final LocalizedText names;
    private final String code;
    private final List<PackageDownload> packages = new ArrayList<>();

    /**
     * Packages follow the continent's country order until the first read. A code with no matching
     * package adds nothing, and a code that matches two packages adds both. For example, countries
     * [DE, XX] against packages [AT, DE] give one entry, for DE.
     */
    public ContinentDownload(List<MapPackage> mapPackages, Continent continent) {
        names = new LocalizedText(continent.languages.toLanguageNames());

        code = continent.continentCode;
        // A continent whose countries list is absent gets an empty package list instead of
        // failing.
        if (continent.countries != null) {
            for (String countryCode : continent.countries) {
                for (MapPackage mapPackage : mapPackages) {
                    if (mapPackage.packageCode.equals(countryCode)) {
                        packages.add(new PackageDownload(mapPackage));
                    }
                }
            }
        }
    }

    /**
     * Sort packages by name (alphabetically)
     */
    private void sortPackages() {
        // A fresh collator for the current default locale on every read, so the order follows that
        // locale.
        final Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(packages, (s1, s2) -> compareByName(collator, s1, s2));
    }

    private static int compareByName(Collator collator, PackageDownload p1, PackageDownload p2) {
        return collator.compare(p1.getNames().getLocalizedName(), p2.getNames().getLocalizedName());
    }

    public LocalizedText getNames() {
        return names;
    }

    public String getCode() {
        return code;
    }

    public List<PackageDownload> getPackages() {
        sortPackages();
        return Collections.unmodifiableList(packages);
    }
}
