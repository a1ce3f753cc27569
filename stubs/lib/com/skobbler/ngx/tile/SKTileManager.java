// Stand-in for the Skobbler map SDK's SKTileManager (not served by any registry): serves the tiles stored under the maps folder.
package com.skobbler.ngx.tile;

import com.skobbler.ngx.SKMaps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SKTileManager {
    public enum SKTileType { TILE_TYPE_ROAD, TILE_TYPE_SHAPE, TILE_TYPE_POI, TILE_TYPE_TEXT, TILE_TYPE_ALL }

    public enum SKOperationType { ENUMERATE_AND_DOWNLOAD }

    private static final SKTileManager INSTANCE = new SKTileManager();

    public static SKTileManager getInstance() {
        return INSTANCE;
    }

    /**
     * The tile stored as {@code <maps path>/tiles/<type>/<id>}, or null when there is none (nothing
     * is downloaded here).
     */
    public SKTileContent getSpecificTile(SKTileType type, int tileId, SKOperationType operation, int level, boolean compressed) {
        if (SKMaps.getInstance().getMapInitSettings() == null) {
            return null;
        }
        String maps = SKMaps.getInstance().getMapInitSettings().getMapsPath();
        File tile = new File(maps, "tiles" + File.separator + type.name() + File.separator + tileId);
        try {
            return tile.isFile() ? new SKTileContent(Files.readAllBytes(tile.toPath())) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
