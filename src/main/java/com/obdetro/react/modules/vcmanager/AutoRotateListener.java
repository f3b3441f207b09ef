/*
 * Reads the system auto-rotate setting on every sensor callback and, only while that setting is
 * on, maps the device angle to one of three bands and asks the activity for portrait, landscape or
 * reverse landscape. The listener does nothing until enable() is called, and VCManager keeps one
 * instance, bound to one activity.
 */
package com.obdetro.react.modules.vcmanager;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.evsafen.sdk.utils.Logger;

/**
 * Requests the activity orientation from sensor angles while system auto-rotate is on.
 **/

public class AutoRotateListener extends OrientationEventListener {

    private final static String LOG_TAG = "AppOrientationListener";
    /**
     * The activity whose orientation is requested; VCManager compares it by identity to decide
     * whether to reuse this listener or replace it.
     */
    Activity activity;

    public AutoRotateListener(final Activity context) {
        super(context);
        this.activity = context;
    }

    public AutoRotateListener(final Activity context, int rate) {
        super(context, rate);
        this.activity = context;
    }

    @Override
    public void onOrientationChanged(int i) {

        // The setting is read on every callback, so turning system auto-rotate off stops requests
        // from the next event on; a missing setting counts as off.
        boolean systemOpenAutoRotate = (Settings.System.getInt(activity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
        if (!systemOpenAutoRotate) {
            Logger.debug(LOG_TAG, "systemOpenAutoRotate is false");
            return;
        }
        // 如果开启了自动转屏，那么此控制类的监听会覆盖系统的自动转屏
        int currentOrientation = activity.getResources().getConfiguration().orientation;

        // Angles run from 0 to 359, or -1 when the device lies flat. The value -1, the band from
        // 135 to 225 and the exact values 45, 135, 225 and 315 match no branch and request
        // nothing. For example, 270 falls in the second band and asks for landscape.
        if (i >= 0 && i < 45 || i > 315) {
            if (currentOrientation != Configuration.ORIENTATION_PORTRAIT && i != 9) {
                // reset orientation
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (i > 225 && i < 315) {
            // to landscape
            if (currentOrientation != 0) {
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (i > 45 && i < 135) {
            // reverse landscape
            if (currentOrientation != 8) {
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
    }

}
