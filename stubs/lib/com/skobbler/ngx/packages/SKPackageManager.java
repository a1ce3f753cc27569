// Stand-in for the Skobbler map SDK's SKPackageManager (not served by any registry): installs map packages whose .skm file is present, and removes them with their files.
package com.skobbler.ngx.packages;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class SKPackageManager {
    /** addOfflinePackage result: installed. */
    private static final int NO_ERROR = 0;
    /** addOfflinePackage result: the package's .skm file is missing. */
    private static final int MISSING_SKM_FILE = 1;

    private static final String[] PACKAGE_FILE_ENDINGS = {".skm", ".ngi", ".ngi.dat"};
    private static final SKPackageManager INSTANCE = new SKPackageManager();

    // Installed package codes with the folder each was installed from, in install order.
    private final Map<String, File> installed = new LinkedHashMap<>();

    public static SKPackageManager getInstance() {
        return INSTANCE;
    }

    public boolean isValidMapPackage(String packageDirectory, String packageCode) {
        File skm = new File(packageDirectory, packageCode + ".skm");
        return skm.isFile() && skm.length() > 0;
    }

    public synchronized int addOfflinePackage(String packageDirectory, String packageCode) {
        if (!isValidMapPackage(packageDirectory, packageCode)) {
            return MISSING_SKM_FILE;
        }
        installed.put(packageCode, new File(packageDirectory));
        return NO_ERROR;
    }

    public synchronized SKPackage[] getInstalledPackages() {
        SKPackage[] packages = new SKPackage[installed.size()];
        int i = 0;
        for (String code : installed.keySet()) {
            packages[i++] = new SKPackage(code);
        }
        return packages;
    }

    /** Uninstalls a package and deletes its files; false when it was not installed. */
    public synchronized boolean deleteOfflinePackage(String packageCode) {
        File directory = installed.remove(packageCode);
        if (directory == null) {
            return false;
        }
        for (String ending : PACKAGE_FILE_ENDINGS) {
            new File(directory, packageCode + ending).delete();
        }
        return true;
    }

    /** Uninstalls every package; this stand-in holds packages of one map version only. */
    public synchronized void deleteAllOfflinePackages(String mapVersion) {
        for (String code : installed.keySet().toArray(new String[0])) {
            deleteOfflinePackage(code);
        }
    }
}
