/*
 * Mutable holder that pairs a list of face rectangles with an integer width and height; it only
 * stores and returns what its setters are given, and FaceFrameData carries one as its bounds.
 */
package com.obdetro.react.modules.facepp;

import android.graphics.RectF;

import java.util.List;

/**
 * face data 的框中数据
 */
public class FaceBounds {
    private List<RectF> rects;

    private int width;
    private int height;


    public List<RectF> getRects() {
        return rects;
    }

    public void setRects(List<RectF> rects) {
        this.rects = rects;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }


}
