// Stand-in for the Skobbler map SDK's SKPolyline (not served by any registry): a line through coordinates with colours (RGBA floats) and widths.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

public class SKPolyline {
    private int identifier;
    private float[] color;
    private float[] outlineColor;
    private int lineSize;
    private int outlineSize;
    private List<SKCoordinate> nodes = new ArrayList<>();

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    public void setOutlineColor(float[] outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }

    public void setOutlineSize(int outlineSize) {
        this.outlineSize = outlineSize;
    }

    public void setNodes(List<SKCoordinate> nodes) {
        this.nodes = nodes;
    }

    public List<SKCoordinate> getNodes() {
        return nodes;
    }
}
