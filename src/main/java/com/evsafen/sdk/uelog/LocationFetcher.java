/*
 * Keeps the latest location fix, fetched while an activity is resumed, and returns it until it
 * goes stale. The singleton listens to a location client set up for GPS, bd09ll coordinates and a
 * 10-second scan span. Activity resume starts the client and pause stops it, and onStage records
 * which of the two happened last. Each fix is stored in static fields with the elapsed time it
 * arrived. A near-zero fix is set to exactly zero; any other fix logs a timeliness entry tagged
 * foreground or background. Once a first fix has arrived, the getters return nothing after two
 * minutes without a new one.
 */
package com.evsafen.sdk.uelog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evsafen.sdk.location.LocationExceptionLogger;
import com.evsafen.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationFetcher implements Application.ActivityLifecycleCallbacks, BDLocationListener {
    private static final String logTag = "LocationFetcher";
    /**
     * A fix counts as zero only when both its longitude and its latitude are under one millionth
     * of a degree in absolute value.
     */
    private static final double EPSILON = 1e-6;

    private static LocationFetcher instance;
    private UELogHelper uelogReporter = UELogHelper.getInstance();

    private LocationClient locationClient;
    private LocationClientOption locationOption;

    /**
     * These are static so the static getters can read them without an instance. lastFixTime stays
     * 0 until the first setLocation call, and isLocationStale treats 0 as never stale.
     */
    private static BDLocation lastLocation;
    private static long lastFixTime;

    private boolean onStage;

    @Override
    public void onReceiveLocation(BDLocation loc) {
        LocationExceptionLogger.logLocationException(logTag, loc);
        setLocation(loc);
    }

    /**
     * A null fix still sets lastFixTime, which resets the staleness clock while the getters return
     * null or an empty string.
     */
    synchronized public void setLocation(BDLocation loc) {
        lastLocation = loc;
        if (lastLocation != null) {
            if (isZeroLocation(lastLocation)) {
                // 置为零点
                lastLocation.setLongitude(0.0);
                lastLocation.setLatitude(0.0);
            } else {
                // 上报位置及时性
                reportTimeliness();
            }
        }
        // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes, so the
        // staleness check measures real time passed.
        lastFixTime = SystemClock.elapsedRealtime();
    }

    private LocationFetcher(Context context) {
        this.locationClient = new LocationClient(context);
        this.locationClient.registerLocationListener(this);
        this.locationOption = new LocationClientOption();
        this.locationOption.setOpenGps(true);
        this.locationOption.setCoorType("bd09ll");
        this.locationOption.setScanSpan(10 * 1000);
        this.locationClient.setLocOption(this.locationOption);
    }

    public static LocationFetcher getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationFetcher.class) {
                if (instance == null) {
                    // The application context is stored, so the singleton does not hold on to the
                    // activity context that may have been passed in.
                    instance = new LocationFetcher(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private static boolean isLocationStale() {
        // 定位过一次，且持续2分钟未定位到
        long nowTime = SystemClock.elapsedRealtime();
        // Example: a fix at elapsed 100 000 ms counts as stale at 220 000 ms, since 120 000
        // reaches the 2-minute limit. Before any fix, lastFixTime is 0 and the check is always
        // false.
        return (lastFixTime != 0l && nowTime - lastFixTime >= 1000L * 60 * 2);
    }

    private static boolean isZeroLocation(@NonNull BDLocation loc) {
        return Math.abs(loc.getLongitude()) < EPSILON && Math.abs(loc.getLatitude()) < EPSILON;
    }

    public static BDLocation getLastLocation() {
        return isLocationStale() ? null : lastLocation;
    }

    public static String getLocationString() {
        if (isLocationStale()) {
            return "";
        }
        BDLocation loc = lastLocation;
        if (loc == null) {
            return "";
        }
        // 经度在前，纬度在后
        return loc.getLongitude() + "," + loc.getLatitude();
    }

    private void reportTimeliness() {
        try {
            JSONObject json = new JSONObject();
            json.put("entry_key", "app.location.timeliness");

            JSONObject alarmDetailJson = new JSONObject();
            // entry_detail 中的 src 字段，表示定位请求在前台还是在后台
            if(onStage){
                alarmDetailJson.put("src", "on_stage");
            }else{
                alarmDetailJson.put("src", "back_stage");
            }
            json.put("entry_detail", alarmDetailJson);
            uelogReporter.saveJson(json);
        } catch (JSONException e) {
            Logger.error(logTag, e.getMessage(), e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        onStage = true;

        // Every resume starts the client and every pause stops it. When one activity gives way to
        // another, the pause and the next resume stop the client and then start it again.
        locationClient.start();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        locationClient.stop();
        this.onStage = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
