// Stand-in for the Baidu map SDK's Stroke: an outline width (pixels) and ARGB colour.
package com.baidu.mapapi.map;

public final class Stroke {
    final int strokeWidth;
    final int color;

    public Stroke(int strokeWidth, int color) {
        this.strokeWidth = strokeWidth;
        this.color = color;
    }
}
