// Stand-in for the Skobbler map SDK's SKScreenPoint (not served by any registry): a point on the map view in pixels.
package com.skobbler.ngx.map;

public class SKScreenPoint {
    private float x;
    private float y;

    public SKScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "SKScreenPoint{" + x + ", " + y + "}";
    }
}
