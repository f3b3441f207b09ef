// Stand-in for the Belritra barcode SDK's Quadrilateral: the four corners of a barcode in a frame.
package com.belritra.recognition;

import android.graphics.Point;

public class Quadrilateral {
    public Point top_left;
    public Point top_right;
    public Point bottom_right;
    public Point bottom_left;

    public Quadrilateral(Point topLeft, Point topRight, Point bottomRight, Point bottomLeft) {
        top_left = topLeft;
        top_right = topRight;
        bottom_right = bottomRight;
        bottom_left = bottomLeft;
    }
}
