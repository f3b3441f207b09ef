/*
 * Colour helpers: one replaces a colour's alpha with an opacity fraction, and the other expands
 * three-digit hex shorthand before Color.parseColor.
 */
package com.obdetro.react.views.baidumapview.utils;

import android.graphics.Color;

/**
 * 颜色工具
 */
public class ColorUtils {

    public static int toColorWithOpacity(double alpha, int color) {
        // The fraction is scaled and truncated, so 0.5 gives alpha 127; the input colour's own
        // alpha is discarded.
        int alphaInt = (int) (255 * alpha);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alphaInt, red, green, blue);
    }

    /**
     * 支持缩写颜色值
     */
    public static int parseHexColor(String color) {
        if (color.length() == 4) {
            char firstChar = color.charAt(0);
            if (firstChar == '#') {
                final StringBuilder sb = new StringBuilder("#");
                // Doubles each digit, so #f0a becomes #ff00aa; strings of other lengths, or
                // without a leading #, reach parseColor unchanged.
                for (int i = 1; i < 4; i++) {
                	sb.append(color.charAt(i)).append(color.charAt(i));
                }
                color = sb.toString();
            }
        }
        return Color.parseColor(color);
    }
}
