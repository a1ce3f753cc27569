// Stand-in for the Skobbler map SDK's SKMaps (not served by any registry): starts the SDK on its resources folder and unpacks map archives.
package com.skobbler.ngx;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SKMaps {
    private static final SKMaps INSTANCE = new SKMaps();

    /** Languages of the map labels. */
    public enum SKLanguage {
        LANGUAGE_EN, LANGUAGE_DE, LANGUAGE_FR, LANGUAGE_IT, LANGUAGE_ES
    }

    private Context context;
    private SKMapsInitSettings mapInitSettings;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    /**
     * Start-up succeeds when the resources folder is set and exists or can be made; the listener
     * hears the outcome on the main looper. No developer key is checked.
     */
    public void initializeSKMaps(Context context, final SKMapsInitializationListener listener,
                                 SKMapsInitSettings settings) throws SKDeveloperKeyException {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always known; the version stays unset otherwise
        }
        settings.fillDefaults(context.getPackageName(), version);
        this.mapInitSettings = settings;

        String resources = settings.getMapResourcesPath();
        final boolean successful = resources != null && (new File(resources).isDirectory() || new File(resources).mkdirs());
        new Handler(Looper.getMainLooper()).post(() -> listener.onLibraryInitialized(successful));
    }

    /** The context given at start-up, or null before it. */
    public Context getContext() {
        return context;
    }

    public SKMapsInitSettings getMapInitSettings() {
        return mapInitSettings;
    }

    /**
     * A fixed text in this stub, unlike the SDK, which gives its own version.
     */
    public String getSDKVersion() {
        return "stand-in";
    }

    public String getLatestNGXRevisionNumer() {
        return "stand-in";
    }

    /** Unpacks a zip archive into a folder; entries that would land outside it are refused. */
    public boolean unzipFile(String zipFilePath, String outputPath) {
        File outputDir = new File(outputPath);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFilePath))) {
            String root = outputDir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File target = new File(outputDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(zip, out, buffer);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e("SKMaps", "Cannot unzip " + zipFilePath, e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
    }
}
