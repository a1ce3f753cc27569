/*
 * Supplies map tile bytes to a ResourceProvider consumer by fetching them from the SKTileManager
 * singleton. isReady says whether a fetch should be tried, based on the active network.
 * readResource takes a uri whose last path segment is "<id>.<type>"; loadTile splits that segment
 * into a numeric tile id and a tile type, and the tile content comes back as bytes.
 */
package com.bosch.ebike.app.nyon.tiles;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bosch.ebike.app.common.util.AppUtils;
import com.bosch.ebike.app.nyon.sync.utils.MapTileUtils;
import com.bosch.ebike.nyon.api.contracts.ResourceProvider;
import com.skobbler.ngx.tile.SKTileContent;
import com.skobbler.ngx.tile.SKTileManager;

import java.io.File;

public class OfflineTileSource implements ResourceProvider {

    public static final String TAG = "a";

    private final Context context;

    public OfflineTileSource(Context context) {
        this.context = context;
    }

    @Override
    public boolean isReady() {
        // getActiveNetworkInfo returns null when no network is active, which skips to the false
        // result.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            final int networkType = activeNetworkInfo.getType();
            // mobile data connection
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                // On mobile data, readiness depends only on AppUtils not reporting the app as
                // offline.
                return isDataDisabled();
            }
            // if connection is WiFi
            else if (networkType == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        // Reached with no active network or with any type other than mobile or wifi.
        return false;
    }

    @Override
    public byte[] readResource(String uri) {
        if (uri != null) {
            final SKTileContent tileContent = loadTile(uri, SKTileManager.SKOperationType.ENUMERATE_AND_DOWNLOAD);
            if (tileContent != null) {
                return tileContent.getContent();
            }
        }

        // Returns an empty array rather than null for a null uri, an unparsable name or a missing
        // tile, so callers must check the length.
        return new byte[0];
    }

    // true unless the app is offline
    private boolean isDataDisabled() {
        return !AppUtils.isOffline(context);
    }

    private SKTileContent loadTile(String uri, SKTileManager.SKOperationType operationType) {
        // Takes the text after the last separator, for example "a/b/1234.xyz" gives "1234.xyz";
        // when no separator is found, lastIndexOf returns -1 and the whole uri is used.
        final String name = uri.substring(uri.lastIndexOf(File.separator) + 1);
        // The dot is escaped because split takes a regex; "1234.x.y" yields three parts, and the
        // extra ones are ignored.
        final String[] parts = name.split("\\.");
        if (parts.length < 2) {
            // invalid path
            return null;
        }

        // Get param values
        String tileId = parts[0];
        // The tile id must be decimal: Integer.parseInt throws NumberFormatException on text like
        // "abc", and that exception propagates out of readResource.
        SKTileManager.SKTileType tileType = MapTileUtils.parseTileType(parts[1]);

        // Get tile
        SKTileContent content = SKTileManager.getInstance().getSpecificTile(tileType, Integer.parseInt(tileId), operationType, 0, true);

        return content;
    }

}
