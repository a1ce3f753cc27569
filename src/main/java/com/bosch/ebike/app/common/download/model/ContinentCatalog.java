/*
 * Builds one ContinentDownload per continent of a parsed map index, each resolving its country
 * codes against the index's package list, and returns them sorted by localized name. The list is
 * filled once in the constructor and sorted again in place on every getContinents call, so the
 * order follows the default locale at the time of each call.
 */
package com.bosch.ebike.app.common.download.model;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.bosch.ebike.app.common.download.store.Continent;
import com.bosch.ebike.app.common.download.store.MapIndex;
import com.bosch.ebike.app.common.download.store.MapPackage;

public final class ContinentCatalog implements Serializable {
    private final List<ContinentDownload> continents = new ArrayList<>();

    /**
     * Continents keep the index order until the first read; a null continents list in the index
     * throws a NullPointerException here.
     */
    public ContinentCatalog(MapIndex mapIndex) {
        List<Continent> continentDownloads = mapIndex.continents;
        List<MapPackage> mapPackages = mapIndex.mapPackages;
        for (Continent continent : continentDownloads) {
            continents.add(new ContinentDownload(mapPackages, continent));
        }
    }

    /**
     * Sort continents by name (alphabetically)
     */
    private void sortContinents() {
        // The collator is taken per call, so changing the default locale between calls changes the
        // order. A continent with neither a default-language nor an English name compares as an
        // empty string and sorts before named ones.
        final Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(continents, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareContinents((ContinentDownload) o1, (ContinentDownload) o2);
            }

            public int compareContinents(ContinentDownload s1, ContinentDownload s2) {
                return collator.compare(s1.getNames().getLocalizedName(), s2.getNames().getLocalizedName());
            }
        });
    }

    /**
     * The shared list is sorted in place before it is wrapped, so a view returned by an earlier
     * call also shows the new order.
     */
    public List<ContinentDownload> getContinents() {
        sortContinents();
        return Collections.unmodifiableList(continents);
    }
}
