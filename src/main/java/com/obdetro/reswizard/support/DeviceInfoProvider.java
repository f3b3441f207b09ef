/*
 * A singleton whose public observer, once registered for package updates, logs an error with the
 * package id, manufacturer, model and SDK level for every failed package.
 */
package com.obdetro.reswizard.support;

import android.os.Build;

import com.obdetro.reswizard.core.PackageUpdateObserver;
import com.obdetro.reswizard.core.QpLogger;
import com.obdetro.reswizard.core.model.Package;

/**
 * 离线包更新失败时记录设备信息，便于排查。
 */
public class DeviceInfoProvider {
    private static final DeviceInfoProvider INSTANCE = new DeviceInfoProvider();

    public static DeviceInfoProvider getInstance() {
        return INSTANCE;
    }

    public final PackageUpdateObserver observer = new PackageUpdateObserver() {
        @Override
        public String getObserverName() {
            return "DeviceInfoProvider";
        }

        @Override
        public void onPackageFailed(Package pkg) {
            // A null package is logged as "null" rather than throwing.
            QpLogger.logError("DeviceInfoProvider", String.format("%s failed on %s %s, sdk %d",
                    pkg == null ? null : pkg.packageId, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT));
        }
    };
}
