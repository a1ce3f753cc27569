// Stand-in for the Skobbler map SDK's SKAnnotation (not served by any registry): a marker at a coordinate.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKAnnotation {
    private final int uniqueID;
    private SKCoordinate location;
    private SKAnnotationView annotationView;
    private SKScreenPoint offset;

    public SKAnnotation(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        this.annotationView = annotationView;
    }

    public SKAnnotationView getAnnotationView() {
        return annotationView;
    }

    public void setOffset(SKScreenPoint offset) {
        this.offset = offset;
    }

    public SKScreenPoint getOffset() {
        return offset;
    }
}
