// Stand-in for the Skobbler map SDK's SKMapSettings (not served by any registry): display and gesture options of a map view; kept, not drawn.
package com.skobbler.ngx.map;

public class SKMapSettings {
    private boolean compassShown;
    private SKScreenPoint compassPosition;
    private boolean currentPositionShown = true;
    private boolean panningEnabled = true;
    private boolean zoomingEnabled = true;
    private boolean rotationEnabled = true;
    private SKMapInternationalizationSettings internationalizationSettings = new SKMapInternationalizationSettings();

    public void setCompassShown(boolean compassShown) {
        this.compassShown = compassShown;
    }

    public boolean isCompassShown() {
        return compassShown;
    }

    public void setCompassPosition(SKScreenPoint compassPosition) {
        this.compassPosition = compassPosition;
    }

    public void setCurrentPositionShown(boolean currentPositionShown) {
        this.currentPositionShown = currentPositionShown;
    }

    public void setMapPanningEnabled(boolean panningEnabled) {
        this.panningEnabled = panningEnabled;
    }

    public boolean isMapPanningEnabled() {
        return panningEnabled;
    }

    public void setMapZoomingEnabled(boolean zoomingEnabled) {
        this.zoomingEnabled = zoomingEnabled;
    }

    public boolean isMapZoomingEnabled() {
        return zoomingEnabled;
    }

    public void setMapRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    public void setMapInternationalizationSettings(SKMapInternationalizationSettings settings) {
        this.internationalizationSettings = settings;
    }

    public SKMapInternationalizationSettings getMapInternationalizationSettings() {
        return internationalizationSettings;
    }
}
