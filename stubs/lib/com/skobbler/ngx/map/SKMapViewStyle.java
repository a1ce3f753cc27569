// Stand-in for the Skobbler map SDK's SKMapViewStyle (not served by any registry): a map style file and its detail level.
package com.skobbler.ngx.map;

public class SKMapViewStyle {
    private final String resourceFolderPath;
    private final String styleFileName;
    private SKMapStyleDetail styleDetail;

    public SKMapViewStyle(String resourceFolderPath, String styleFileName) {
        this.resourceFolderPath = resourceFolderPath;
        this.styleFileName = styleFileName;
    }

    public void setStyleDetail(SKMapStyleDetail styleDetail) {
        this.styleDetail = styleDetail;
    }

    public enum SKMapStyleDetail {
        HIGH
    }
}
