/*
 * Registers a heartbeat observer that, before each request, gathers device and app details (model,
 * a rolling request id, send time, package version, device id, tablet tool version, RAM, battery
 * level and charging state) into a map kept across heartbeats, then copies it into the outgoing
 * parameters. Most probes have their own try block, so a failing lookup there does not stop the
 * ones after it. The map is never cleared, so a value whose lookup fails or is skipped keeps the
 * value from an earlier heartbeat.
 */
package com.evsafen.sdk.heartbeat;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Pair;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DeviceInfoUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 增加设备信息到心跳发送队列
 */

public class DeviceInfo {
    /**
     * Reused for every heartbeat; entries are overwritten, never removed.
     */
    private Map<String, String> mPermanentDataMap = new HashMap<>();
    private int mId = 0;
    /**
     * Millisecond timestamp pattern with a fixed locale, so the output does not follow the device
     * locale.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    private static final String TABLET_TOOL_PACKAGE_NAME = "com.garronix.tablet.tool";
    /**
     * No-op receiver used only to read the sticky battery broadcast, which registration returns
     * directly.
     */
    private BroadcastReceiver mEmptyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * 判断手机内是否安装指定包名的第三方应用程序
     *
     * @param context 上下文
     * @param pkg_name 包名
     * @return 是否安装
     */
    private static boolean otherAppIsInstalled(Context context, String pkg_name) {
        // Scans every installed package one by one; any exception from the package manager is
        // printed and the method reports not installed.
        boolean is_install = false;
        try {
            List<PackageInfo> packageInfos = context.getPackageManager().
                    getInstalledPackages(0);
            int count = packageInfos.size();
            for (int i = 0; i < count; i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                String pkName = packageInfo.packageName;
                if (pkName.equals(pkg_name)) {
                    is_install = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is_install;
    }

    /**
     * 获取指定包名versionName
     *
     * @param context 上下文
     * @param packageName 包名
     * @return 具体版本号
     */
    public static String getPkgVersionName(Context context, String packageName) {
        // Stays empty when the package is not found; the versionName read from the package info
        // may itself be null.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void addDeviceInfo() {
        HeartBeatExecutor.getInstance().addHeartBeatListener(new HeartBeatExecutor.OnHeartBeatObserver() {
            @Override
            public void onPreSendRequest(Map<String, String> stringMap) {
                Application app = ApplicationUtil.getApplication();
                Context context = app.getApplicationContext();

                mPermanentDataMap.put("model", Build.MODEL);
                // Pre-increment makes the first id 1; e.g. when mId reaches Integer.MAX_VALUE that
                // value is sent and the counter resets, so the next heartbeat sends 1 again rather
                // than a negative number.
                mPermanentDataMap.put("id", String.valueOf(++mId));
                if (mId == Integer.MAX_VALUE) {
                    mId = 0;
                }
                mPermanentDataMap.put("sendTime", mSimpleDateFormat.format(new Date(System.currentTimeMillis())));
                mPermanentDataMap.put("appPid", GlobalEnv.getPid());

                try {
                    // If the app's own package cannot be found, the version fields keep any
                    // earlier values.
                    PackageInfo pi = context.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                    mPermanentDataMap.put("versionCode", String.valueOf(pi.versionCode));
                    mPermanentDataMap.put("versionName", pi.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                }

                mPermanentDataMap.put("deviceId", DeviceInfoUtils.getSyntheticDeviceID());
                mPermanentDataMap.put("appVid", GlobalEnv.getVid());

                try {
                    if (otherAppIsInstalled(context, TABLET_TOOL_PACKAGE_NAME)) {
                        // Concatenating with an empty string turns a null version name into the
                        // text "null".
                        mPermanentDataMap.put("launcherId", "" +
                                getPkgVersionName(context, TABLET_TOOL_PACKAGE_NAME));
                    }
                } catch (RuntimeException ex) {
                }

                Pair<Double, Double> ramUsage = AppUtils.getDeviceRamUsage(context);
                if (ramUsage != null) {
                    // Both RAM figures are rounded to whole numbers and joined by a space, e.g.
                    // 1523.6 and 3800.0 become "1524 3800".
                    mPermanentDataMap.put("deviceRAM", String.format(Locale.CHINA, "%.0f %.0f", ramUsage.first, ramUsage.second));
                }

                // BatteryManager.getIntProperty exists only from API 21, and @TargetApi above
                // leaves the guard to this runtime check; older devices always report 100.
                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
                        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                        mPermanentDataMap.put("batteryLevel", String.valueOf(batLevel));
                    } catch (RuntimeException ex ) {
                    }
                } else {
                    mPermanentDataMap.put("batteryLevel", "100");
                }

                try {
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // 粘性广播: 注册后立即返回最近一次的电池状态
                    Intent batteryStatus = context.registerReceiver(mEmptyBroadcastReceiver, ifilter);
                    // Unregistered straight away, because only the sticky intent returned by
                    // registration is needed.
                    context.unregisterReceiver(mEmptyBroadcastReceiver);

                    if (batteryStatus != null) {
                        // The plugged extra is 0 when running on battery and a positive plug type
                        // otherwise; -1 means the extra is missing, and then no status is
                        // recorded.
                        int status = batteryStatus.getIntExtra("plugged", -1);
                        if (status >= 0) {
                            mPermanentDataMap.put("batteryStatus", status == 0 ? "uncharged" : "charging");
                        }
                    }
                } catch (RuntimeException ex) {
                }

                mPermanentDataMap.put("appRAM", "" + AppUtils.getAppRamUsage(context));

                if (!mPermanentDataMap.isEmpty()) {
                    // Copies all collected values, including ones left from earlier heartbeats,
                    // over any keys of the same name already in the request map.
                    stringMap.putAll(mPermanentDataMap);
                }
            }
        });
    }
}
