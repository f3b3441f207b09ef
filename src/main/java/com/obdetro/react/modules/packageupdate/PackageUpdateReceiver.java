/*
 * Listens for the "com.obdetro.reswizard.UPDATE" broadcast and forwards its extras as a
 * "localPackageUpdated" event to the React host for that package. The host key is the "packageId"
 * extra with its "_android" suffix cut off, and broadcasts with no extras or no usable id are
 * dropped.
 */
package com.obdetro.react.modules.packageupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.obdetro.react.utils.ReactEventSender;

public class PackageUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.obdetro.reswizard.UPDATE".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            String packageId = bundle.getString("packageId");
            if (TextUtils.isEmpty(packageId)) {
                return;
            }
            // Cuts from the last "_android" onward, so "demo_android" becomes "demo"; an id
            // without the suffix is used as it is.
            int index = packageId.lastIndexOf("_android");
            if (index >= 0) {
                packageId = packageId.substring(0, index);
            }
            // An id that was only "_android" is empty after the cut and is dropped here.
            if (TextUtils.isEmpty(packageId)) {
                return;
            }
            // The whole extras bundle, including packageId, becomes the event payload.
            ReactEventSender.sendEventOrInit(context, packageId, "localPackageUpdated", Arguments.fromBundle(bundle), false);
        }
    }
}
