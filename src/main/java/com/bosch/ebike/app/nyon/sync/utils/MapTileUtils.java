package com.bosch.ebike.app.nyon.sync.utils;

import com.skobbler.ngx.tile.SKTileManager;

import java.io.File;

/**
 * Static helpers for map tile handling. The tileCacheDir field is not read by any method shown
 * here.
 */
public class MapTileUtils {

    private static File tileCacheDir;

    /**
     * Parse the tile type and returns it;
     *
     * @param type - tile type
     * @return - proper enum for that type, or TILE_TYPE_ALL if cannot be recognized.
     */
    public static SKTileManager.SKTileType parseTileType(String type) {
        // Matching ignores case, and a null or unknown type falls through to TILE_TYPE_ALL instead
        // of failing.
        if ("rng".equalsIgnoreCase(type)) {
            //road tile
            return SKTileManager.SKTileType.TILE_TYPE_ROAD;
        } else if ("sng".equalsIgnoreCase(type)) {
            //shape tile
            return SKTileManager.SKTileType.TILE_TYPE_SHAPE;
        } else if ("spt".equalsIgnoreCase(type)) {
            //poi tile
            return SKTileManager.SKTileType.TILE_TYPE_POI;
        } else if ("sktext".equalsIgnoreCase(type)) {
            //text tile
            return SKTileManager.SKTileType.TILE_TYPE_TEXT;
        } else {
            //default  -> retrieve maps for every type
            return SKTileManager.SKTileType.TILE_TYPE_ALL;
        }
    }

    /**
     * Check given host is SKOBBLER host or not
     *
     * @param host to be checked.
     * @return true if host is SKOBBLER host
     */
    public static boolean isSkobblerHost(String host) {
        // Only a substring test, so any host containing either suffix anywhere matches. A null
        // host throws NullPointerException.
        return host.contains(".sko.fm")
                || host.contains(".skobbler.net");
    }
}
