/*
 * Exposes device location to React Native JavaScript through the Baidu location client, plus
 * helpers for provider state and the system location settings screen. Starting background updates
 * reuses or builds one LocationClient, registers a listener and schedules a Timer that restarts
 * the client every interval seconds. The listener takes one fix, emits it as an
 * RNXLocationDidUpdate event, hands a bd09ll copy to LocationFetcher, and stops the client until
 * the next tick. Timer work and listener work are both posted to the native modules queue thread,
 * so they never run at the same time. Stopping unregisters the listener and receiver, stops the
 * client, cancels the timer and clears those fields so a later start begins fresh.
 */
package com.facebook.react.modules.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.devsupport.log.Lg;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.location.LocationExceptionLogger;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.MonitorUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okio.BufferedSink;
import okio.Okio;

public class LocationManager extends ReactContextBaseJavaModule {

    private static final String TAG = "RNXLocationManager";
    /**
     * Default distanceFilter that fromReactMap uses when the key is absent.
     */
    private static final float RCT_DEFAULT_LOCATION_ACCURACY = 100;

    /**
     * Parsed observing options; each field falls back to a default when its key is missing from
     * the JavaScript map.
     */
    private static class LocationOptions {
        private final long timeout;
        private final double maximumAge;
        private final boolean highAccuracy;
        private final float distanceFilter;
        private final boolean geoCode;

        private LocationOptions(long timeout, double maximumAge, boolean highAccuracy, float distanceFilter, boolean geoCode) {
            this.timeout = timeout;
            this.maximumAge = maximumAge;
            this.highAccuracy = highAccuracy;
            this.distanceFilter = distanceFilter;
            this.geoCode = geoCode;
        }

        /**
         * Timeout is read as a double and truncated, so 5000.9 becomes 5000; a missing timeout
         * gives Long.MAX_VALUE and a missing maximumAge gives positive infinity. The &&
         * short-circuits, so absent enableHighAccuracy or GeoCode keys read as false.
         */
        private static LocationOptions fromReactMap(ReadableMap map) {
            long timeOut = map.hasKey("timeout") ? (long) map.getDouble("timeout") : Long.MAX_VALUE;
            double maximumAge = map.hasKey("maximumAge") ? map.getDouble("maximumAge") : Double.POSITIVE_INFINITY;
            boolean highAccuracy = map.hasKey("enableHighAccuracy") && map.getBoolean("enableHighAccuracy");
            float distanceFilter = map.hasKey("distanceFilter") ? (float) map.getDouble("distanceFilter") : RCT_DEFAULT_LOCATION_ACCURACY;
            boolean geoCode = map.hasKey("GeoCode") && map.getBoolean("GeoCode");
            return new LocationOptions(timeOut, maximumAge, highAccuracy, distanceFilter, geoCode);
        }
    }

    /**
     * Shared client; null before the first start and again after stop, and both the listener and
     * timer runnables test it so work arriving after stop does nothing.
     */
    LocationClient mLocationClient;

    MapNotificationBroadcastReceiver mMapNotificationBroadcastReceiver;

    /**
     * Latest fix, written by the listener just before it is emitted.
     */
    private BDLocation mBDLocation;

    /**
     * Drives the periodic restarts; replaced on each start and cancelled on stop.
     */
    private Timer mTimer;

    /**
     * Listener currently registered on mLocationClient; non-null marks updates as started, which
     * stopAccurateBackgroundLocationUpdates checks before touching the client.
     */
    BDLocationListener locationListener;

    public LocationManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }


    /**
     * Below API 23 permissions are granted at install time, so the check passes; from 23 on, fine
     * and coarse must both be granted, and either one alone returns false.
     */
    private boolean checkPermissions() {
        Context context = getReactApplicationContext().getBaseContext();

        return Build.VERSION.SDK_INT < 23 ||
                (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @ReactMethod
    public void startAccurateBackgroundLocationUpdates(int minDistance /* not used */, int interval) {
        // Uses bd09ll as the coordinate system.
        startAccurateBackgroundLocationUpdatesByCoorType(minDistance, interval, LocationCoorType.bd09ll.name());
    }

    @ReactMethod
    public void startAccurateBackgroundLocationUpdatesByCoorType(int minDistance /* not used */, int interval, String coorTypeStr) {
        // A missing permission or an empty coorType throws in non-product builds, but in product
        // builds only reports through MonitorUtils and returns, leaving any running updates
        // untouched.
        if (!checkPermissions()) {
            if (!GlobalEnv.isProduct()) {
                throw new IllegalStateException("You should request location permission first");
            } else {
                MonitorUtils.exception(TAG, "background_location", "haven't request permission");
                return;
            }
        }
        if (TextUtils.isEmpty(coorTypeStr)) {
            if (!GlobalEnv.isProduct()) {
                throw new IllegalArgumentException("不允许空的coorType");
            } else {
                MonitorUtils.exception(TAG, "background_location", "empty coorType");
                return;
            }
        }
        Context context = ApplicationUtil.getContext();
        LocationCoorType coorType;
        // An unknown name makes valueOf throw, and this is rethrown as IllegalArgumentException in
        // every build, unlike the two checks above.
        try {
            coorType = LocationCoorType.valueOf(coorTypeStr);
        } catch (Exception e) {
            throw new IllegalArgumentException("无效的coorType，请检查coorType参数");
        }
        // Time of the latest restart, set by the timer runnable and read by the listener to log
        // how long each fix took to arrive.
        final AtomicLong requestTimeDuration = new AtomicLong();
        // The client is reused across calls, but a new listener is registered each time. Calling
        // this method again without stopping first replaces the earlier listener on the same
        // client.
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getReactApplicationContext());
        }
        if (locationListener != null) {
            mLocationClient.unRegisterLocationListener(locationListener);
        }
        locationListener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(final BDLocation bdLocation) {
                // Handling is moved onto the native modules queue thread, the same thread the
                // timer's restart runs on, so the two never interleave.
                LocationManager.this.getReactApplicationContext().runOnNativeModulesQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips fixes that arrive after stop has set the client to null.
                        if (mLocationClient != null) {
                            mBDLocation = bdLocation;
                            Logger.info(TAG, "Get location "
                                    + mBDLocation.getLongitude() + "," + mBDLocation.getLatitude()
                                    + " duration=" + (System.currentTimeMillis() - requestTimeDuration.get())
                            );
                            WritableMap map = LocationManager.locationToMap(mBDLocation);

                            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                    .emit("RNXLocationDidUpdate", map);

                            updateDBLocation(bdLocation);

                            // Stopping after each fix leaves the timer's restart as the only
                            // trigger for the next one, which holds callbacks to one per interval.
                            mLocationClient.stop();
                        }
                    }
                });
            }
        };
        mLocationClient.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType(coorType.getCoorType()); // 设置坐标系
        // Seconds to milliseconds: interval 30 gives 30000.
        option.setScanSpan(interval * 1000); // 毫秒
        option.setIsNeedAltitude(true); // 返回海拔高度
        mLocationClient.setLocOption(option);

        // Each call replaces the earlier receiver with a fresh one.
        unregisterReceiver();
        registerReceiver();

        // 控制回调频率，使用restart来实现
        if (mTimer != null) {
            // Cancelling the old timer keeps repeated starts from stacking restart schedules.
            mTimer.cancel();
        }
        mTimer = new Timer();
        // The first restart runs at once (delay 0), then every interval*1000 ms, e.g. interval 10
        // restarts every 10000 ms; interval must be above 0, since Timer.schedule throws
        // IllegalArgumentException for a period of 0 or less.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LocationManager.this.getReactApplicationContext().runOnNativeModulesQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mLocationClient != null) {
                            mLocationClient.restart();
                            // This runnable finishes before the listener's posted runnable can run
                            // on the same thread, so the start time is always set before the
                            // resulting fix is logged.
                            requestTimeDuration.set(System.currentTimeMillis());
                        }
                    }
                });
            }
        }, 0, interval * 1000);
    }


    /**
     * Listens for the broadcast action "action.<package name>"; MapNotificationBroadcastReceiver
     * reacts by bringing the app's task to the front.
     */
    private void registerReceiver() {
        IntentFilter mapNotificationIntentFilter = new IntentFilter("action." + getReactApplicationContext().getPackageName());
        mMapNotificationBroadcastReceiver = new MapNotificationBroadcastReceiver();
        getReactApplicationContext().registerReceiver(mMapNotificationBroadcastReceiver, mapNotificationIntentFilter);
    }


    /**
     * The null check lets this run before any register and twice in a row; clearing the field
     * avoids unregistering the same receiver twice, which Android rejects with
     * IllegalArgumentException.
     */
    private void unregisterReceiver() {
        if (mMapNotificationBroadcastReceiver != null) {
            getReactApplicationContext().unregisterReceiver(mMapNotificationBroadcastReceiver);
            mMapNotificationBroadcastReceiver = null;
        }
    }

    private SimpleDateFormat mSimpleDateFormat;
    private BufferedSink mWriter;

    // only for test
    private void printBackgroundLog(String msg, BDLocation bdLocation) {
        if (!GlobalEnv.isProduct()) {
            synchronized (this) {
                if (mWriter == null) {
                    try {
                        mWriter = Okio.buffer(Okio.sink(new File(ApplicationUtil.getContext().getFilesDir(), "location-test-file.log")));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSZ");
                }
                try {
                    mWriter.writeUtf8(mSimpleDateFormat.format(new Date()) + " -> " + msg + " " + bdLocation.getLongitude() + "," + bdLocation.getLatitude() + "\n");
                    mWriter.flush();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * LocationFetcher always receives bd09ll: a fix already in bd09ll is passed as is, otherwise a
     * copy is made and its coordinates converted, so the original bdLocation keeps the system the
     * caller asked for.
     */
    private void updateDBLocation(BDLocation bdLocation) {

        BDLocation newBdLocation;

        if (bdLocation.getCoorType().equals(LocationCoorType.bd09ll.getCoorType())) {
            newBdLocation = bdLocation;
        } else {
            newBdLocation = new BDLocation(bdLocation);
            newBdLocation.setCoorType(LocationCoorType.bd09ll.getCoorType());

            CoordinateConverter converter= new CoordinateConverter();
            // gcj02 maps to the converter's COMMON source type and bd09mc to BD09MC.
            if (bdLocation.getCoorType().equals(LocationCoorType.gcj02.getCoorType())) {
                converter.from(CoordinateConverter.CoordType.COMMON);
            } else if (bdLocation.getCoorType().equals(LocationCoorType.bd09mc.getCoorType())) {
                converter.from(CoordinateConverter.CoordType.BD09MC);
            }
// 待转换坐标
            converter.coord(new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()));
            LatLng desLatLng = converter.convert();

            newBdLocation.setLatitude(desLatLng.latitude);
            newBdLocation.setLongitude(desLatLng.longitude);
        }

        // The exception logger gets the unconverted fix, not the bd09ll copy.
        LocationExceptionLogger.logLocationException("LocationManager", bdLocation);
        LocationFetcher.getInstance(getReactApplicationContext()).setLocation(newBdLocation);
    }

    @ReactMethod
    public void getLocationProviderState(Promise promise) {
        android.location.LocationManager locationManager = (android.location.LocationManager) getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        WritableMap map = Arguments.createMap();
        boolean gpsEnable = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        // "location" is true when either provider is enabled; GPS off and network on gives
        // location true, gps false, network true.
        map.putBoolean("location", gpsEnable || networkEnabled);
        map.putBoolean("gps", gpsEnable);
        map.putBoolean("network", networkEnabled);
        promise.resolve(map);
    }

    //跳转到定位设置
    @ReactMethod
    public void gotoLocationInfoPage(Promise promise) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("ERROR_NO_ACTIVITY", "Cannot find current activity");
            return;
        }
        // Any launch failure, such as no activity handling the settings action, rejects with
        // ERROR_OTHER instead of escaping to the bridge.
        try {
            Intent intent = new Intent();
            // NEW_TASK lets the settings screen open as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            currentActivity.startActivity(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("ERROR_OTHER", e);
        }
    }

    @ReactMethod
    public void stopAccurateBackgroundLocationUpdates() {
        // Client teardown runs only if a listener is registered, while the timer is cancelled
        // regardless, so calling stop twice or before any start does nothing harmful.
        if (locationListener != null) {
            UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveRnxMessage("RNXLocationManager:stopAccurateBackgroundLocationUpdates");
            //随时停止监听回调
            mLocationClient.unRegisterLocationListener(locationListener);
            mLocationClient.stop();
            unregisterReceiver();
            locationListener = null;
            // Nulling the client turns any already queued listener or restart runnable into a
            // no-op and makes the next start build a new client.
            mLocationClient = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    @ReactMethod
    public void startObserving(ReadableMap options) {
    }

    @ReactMethod
    public void stopObserving() {
    }

    /**
     * Builds the flat event payload; altitude is left out when it equals Double.MIN_VALUE.
     */
    private static WritableMap locationToMap(BDLocation location) {
        WritableMap map = Arguments.createMap();
        map.putDouble("latitude", location.getLatitude());
        map.putDouble("longitude", location.getLongitude());
        if (location.getAltitude() != Double.MIN_VALUE) {
            map.putDouble("altitude", location.getAltitude());
        }
        map.putDouble("accuracy", location.getRadius());
        map.putDouble("heading", location.getDirection());
        map.putDouble("speed", location.getSpeed());
        map.putString("coorType", location.getCoorType());

        try {
            // getTime() is parsed in the device's default time zone into epoch milliseconds; if
            // parsing fails, timestamp is simply omitted.
            long timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(location.getTime()).getTime();
            map.putDouble("timestamp", timeStamp);
        } catch (Throwable ignored) {
        }

        // Address fields are added only when the fix carries an address, each empty one is
        // skipped, and street and street number are sent as streetName and streetNumber.
        if (location.hasAddr()) {
            WritableMap geoMap = Arguments.createMap();
            String country = location.getCountry();
            if (!TextUtils.isEmpty(country)) {
                geoMap.putString("country", country);
            }
            String province = location.getProvince();
            if (!TextUtils.isEmpty(province)) {
                geoMap.putString("province", province);
            }
            String city = location.getCity();
            if (!TextUtils.isEmpty(city)) {
                geoMap.putString("city", city);
            }
            String district = location.getDistrict();
            if (!TextUtils.isEmpty(district)) {
                geoMap.putString("district", district);
            }
            String street = location.getStreet();
            if (!TextUtils.isEmpty(street)) {
                geoMap.putString("streetName", street);
            }
            String streetNum = location.getStreetNumber();
            if (!TextUtils.isEmpty(streetNum)) {
                geoMap.putString("streetNumber", streetNum);
            }
            map.putMap("geocode", geoMap);
        }

        return map;
    }

    GeoCoder geoCoder;

    class GeoCodeRequest {
        public BDLocation location;
        public Callback success;
        public Callback error;
    }

    /**
     * Pending reverse-geocode requests; one result is fanned out to all of them and the list is
     * then cleared.
     */
    List<GeoCodeRequest> geoCodeRequests = new ArrayList<>();

    OnGetGeoCoderResultListener geoCoderResultListener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // On success each pending request gets a map built from its own location but the
            // shared address; on a null result or any error code each gets the error callback.
            // Either way the list is emptied, so no request is answered twice.
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                for (GeoCodeRequest geoCodeRequest : geoCodeRequests) {

                    WritableMap map = reverseGeoToMap(geoCodeRequest.location, result);
                    Logger.debug("LocationModule", "success.invoke:"+map.toString());
                    geoCodeRequest.success.invoke(map);
                }
                geoCodeRequests.clear();
            } else {
                for (GeoCodeRequest geoCodeRequest : geoCodeRequests) {
                    geoCodeRequest.error.invoke("get address failed");
                }
                geoCodeRequests.clear();
            }
        }
    };

    /**
     * Unlike locationToMap, coordinates are nested under coords and altitude is always included; a
     * timestamp parse failure is logged via Lg rather than ignored, and address parts come from
     * the reverse-geocode detail, not the fix.
     */
    private static WritableMap reverseGeoToMap(BDLocation location, ReverseGeoCodeResult result) {
        WritableMap map = Arguments.createMap();
        WritableMap coordsMap = Arguments.createMap();
        coordsMap.putDouble("latitude", location.getLatitude());
        coordsMap.putDouble("longitude", location.getLongitude());
        coordsMap.putDouble("altitude", location.getAltitude());
        coordsMap.putDouble("accuracy", location.getRadius());
        coordsMap.putDouble("heading", location.getDirection());
        coordsMap.putDouble("speed", location.getSpeed());
        map.putMap("coords", coordsMap);
        try {
            String time = location.getTime();
            long timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
            map.putDouble("timestamp", timeStamp);
        } catch (Throwable e) {
            Lg.e(TAG, e.getMessage(), e);
        }
        if (result.getAddressDetail() != null) {
            WritableMap addMap = Arguments.createMap();
            String province = result.getAddressDetail().province;
            if (!TextUtils.isEmpty(province)) {
                addMap.putString("province", province);
            }
            String city = result.getAddressDetail().city;
            if (!TextUtils.isEmpty(city)) {
                addMap.putString("city", city);
            }
            String district = result.getAddressDetail().district;
            if (!TextUtils.isEmpty(district)) {
                addMap.putString("district", district);
            }
            String street = result.getAddressDetail().street;
            if (!TextUtils.isEmpty(street)) {
                addMap.putString("streetName", street);
            }
            String streetNum = result.getAddressDetail().streetNumber;
            if (!TextUtils.isEmpty(streetNum)) {
                addMap.putString("streetNumber", streetNum);
            }
            map.putMap("geocode", addMap);
        }
        return map;
    }

    private AtomicBoolean isStartMap = new AtomicBoolean(true);

}
