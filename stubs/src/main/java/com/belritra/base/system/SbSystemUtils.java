// Stand-in for the Belritra barcode SDK's SbSystemUtils: display size, rotation and dp conversion,
// read from the context's resources and window manager.
package com.belritra.base.system;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

public class SbSystemUtils {

    public static int pxFromDp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isDisplayLandscape(Context context) {
        Point size = getDisplaySize(context);
        return size.x > size.y;
    }

    /**
     * Rotation of the display in degrees counted from the landscape position the camera sensor
     * has, so an upright portrait phone gives 90.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation();
        int degrees = rotation * 90;
        boolean quarterTurn = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean naturalPortrait = isDisplayLandscape(context) == quarterTurn;
        return naturalPortrait ? (degrees + 90) % 360 : degrees;
    }
}
