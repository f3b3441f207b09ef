/*
 * Plain holder for the four int edges of a rectangle, with package-private fields.
 */
package com.obdetro.react.modules.photo;

public class Bounds {
    int left;
    int top;
    int right;
    int bottom;
}
