/*
 * Turns one parsed map package into a serializable model with localized names, a code, a file set,
 * four sizes as numbers, and a tree of sub-packages built the same way. The constructor does all
 * the conversion; the getters only read the results.
 */
package com.bosch.ebike.app.common.download.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.bosch.ebike.app.common.download.store.MapPackage;

public class PackageDownload implements Serializable {
    private final LocalizedText names;
    private final long size;
    private final long zippedSize;
    private final long elevationZippedSize;
    private final long elevationUnzippedSize;
    private final String code;
    private final ModelFiles files;
    private final List<PackageDownload> subPackages = new ArrayList<>();

    /**
     * Builds the whole sub-package tree recursively; a package without sub_packages gets an empty
     * list.
     */
    public PackageDownload(MapPackage mapPackage) {
        names = new LocalizedText(mapPackage.languages.toLanguageNames());
        code = mapPackage.packageCode;
        files = new ModelFiles(mapPackage.files);
        // Sizes arrive as strings. Long.parseLong throws NumberFormatException on null or
        // non-numeric text, which aborts construction of this package and of any parent package or
        // catalog being built from it.
        size = Long.parseLong(mapPackage.size);
        zippedSize = Long.parseLong(mapPackage.zippedSize);
        elevationZippedSize = Long.parseLong(mapPackage.elevationZippedSize);
        elevationUnzippedSize = Long.parseLong(mapPackage.elevationUnzippedSize);
        if (mapPackage.subPackages != null) {
            for (MapPackage subPackage : mapPackage.subPackages) {
                subPackages.add(new PackageDownload(subPackage));
            }
        }
    }

    public LocalizedText getNames() {
        return names;
    }

    public long getSize() {
        return size;
    }

    public long getZippedSize() {
        return zippedSize;
    }

    public long getElevationZippedSize() {
        return elevationZippedSize;
    }

    public long getElevationUnzippedSize() {
        return elevationUnzippedSize;
    }

    public String getCode() {
        return code;
    }

    public ModelFiles getFiles() {
        return files;
    }

    /**
     * Returns a read-only view; the levels below are reached through each child's own
     * getSubPackages.
     */
    public List<PackageDownload> getSubPackages() {
        return Collections.unmodifiableList(subPackages);
    }
}
