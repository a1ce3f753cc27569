// Stand-in for the Skobbler map SDK's SKTileContent (not served by any registry): the bytes of one tile.
package com.skobbler.ngx.tile;

public class SKTileContent {
    private final byte[] content;

    SKTileContent(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
