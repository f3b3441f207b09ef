/*
 * Divides pixels by the display density: at density 2.0, 48px gives 24dp.
 */
package com.obdetro.react.utils;

import android.content.Context;

/**
 * 像素与 dp 换算。
 */
public class DimensionUtils {

    public static float pxToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
