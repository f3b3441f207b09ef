/*
 * Supplies the React host with its native modules and view managers. Most entries are built fresh
 * on each call. The five classes that act as both module and view manager come from forHost
 * instead, so createNativeModules and createViewManagers get the same object for one context while
 * that object is still reachable. forHost keeps a weak map from context to a per-class map of weak
 * references, so these maps hold no strong reference to a context or to a manager. No JavaScript
 * modules are declared.
 */
package com.obdetro.react.packages;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.location.LocationManager;
import com.facebook.react.modules.location.LocationModule;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.init.ReactPackageRegistration;
import com.obdetro.react.modules.debugtool.DebugToolModule;
import com.obdetro.react.modules.qrcode.BarcodeGenManager;
import com.obdetro.react.modules.qrcode.BarcodeModule;
import com.obdetro.react.modules.qrcode.ConfigableScannerManger;
import com.obdetro.react.modules.roughlocation.BTSLocationModule;
import com.obdetro.react.modules.roughlocation.BeaconModule;
import com.obdetro.react.modules.roughlocation.GPSInfoLocationModule;
import com.obdetro.react.modules.roughlocation.RNXAirPressureModule;
import com.obdetro.react.modules.roughlocation.TelephonyModule;
import com.obdetro.react.modules.roughlocation.WiFiModule;
import com.garronix.customer.android.modules.NetworkTestModule;
import com.garronix.customer.android.modules.notification.NotificationModule;
import com.obdetro.react.modules.alias.DeviceBaseInfo;
import com.obdetro.react.modules.alipay.AlipayModule;
import com.obdetro.react.modules.appstate.RNXAppStateModule;
import com.obdetro.react.modules.audiomanager.AudioManagerModule;
import com.obdetro.react.modules.battery.BatteryModule;
import com.obdetro.react.modules.bgtiming.RNXTiming;
import com.obdetro.react.modules.bluetooth.BluetoothModule;
import com.obdetro.react.modules.broadcast.BroadcastModule;
import com.obdetro.react.modules.clip.WClipboardModule;
import com.obdetro.react.modules.config.ConfigCenterModule;
import com.obdetro.react.modules.cookiemanager.CookieManagerModule;
import com.obdetro.react.modules.alertmanager.AlertManager;
import com.obdetro.react.modules.file.FileModule;
import com.obdetro.react.modules.file.FileUploader;
import com.obdetro.react.modules.file.NewFileModule;
import com.obdetro.react.modules.inputdevice.InputDeviceModule;
import com.obdetro.react.modules.newupdater.NewUpdater;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;
import com.obdetro.react.modules.internal.SplashModule;
import com.obdetro.react.modules.media.MediaPlayerModule;
import com.obdetro.react.modules.photo.PhotoModule;
import com.obdetro.react.modules.push.MiPushModule;
import com.obdetro.react.modules.push.PushCenterModule;
import com.obdetro.react.modules.ping.PingModule;
import com.obdetro.react.modules.ringtone.RingtoneModule;
import com.obdetro.react.modules.rnxbridgemodule.RnxBridge;
import com.obdetro.react.modules.scheme.SchemeModule;
import com.obdetro.react.modules.screenshot.RNXScreenshotModule;
import com.obdetro.react.modules.shakedetector.ShakeDetectorModule;
import com.obdetro.react.modules.share.ShareModule;
import com.obdetro.react.modules.storage.SettingsModule;
import com.obdetro.react.modules.sysutils.SysUtilsModule;
import com.obdetro.react.modules.uelog.UELogModule;
import com.obdetro.react.modules.updater.UpdaterModule;
import com.obdetro.react.modules.uppay.UnionPayManager;
import com.obdetro.react.modules.vcmanager.JSEngineManager;
import com.obdetro.react.modules.vcmanager.VCManager;
import com.obdetro.react.modules.viewbindmanager.ViewBindManager;
import com.obdetro.react.modules.wxcommon.WXAPIModule;
import com.obdetro.react.modules.wxlaunchminiprogram.WXLaunchMiniModule;
import com.obdetro.react.modules.wxlogin.WXLoginModule;
import com.obdetro.react.modules.wxpay.WXPayModule;
import com.obdetro.react.modules.wxshare.WXShareEmitter;
import com.obdetro.react.views.baidumapview.BMapViewManager;
import com.obdetro.react.views.baidumapview.BaiduMapViewManager;
import com.obdetro.react.views.baidumapview.MapMyLocationManager;
import com.obdetro.react.views.baidumapview.MapPinViewManager;
import com.obdetro.react.views.baidumapview.MapToolsModule;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotationManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapArcManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapCircleManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapCustomAnnotationManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolygonManager;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapPolylineManager;
import com.obdetro.react.views.RNXPDFView.RNXPDFView;
import com.obdetro.react.views.gesturesblackhole.GesturesBlackHoleViewManager;
import com.obdetro.react.views.hywebview.HyWebViewManager;
import com.obdetro.react.views.picker.optionspicker.ReactPickerManager;
import com.obdetro.react.views.picker.timepicker.ReactTimePickerManager;
import com.obdetro.react.views.splashview.SplashViewManger;
import com.obdetro.rn30.modules.facepp.FacePPModule;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * RNX 的 ReactPackage  注册类
 * createJSModules 方法暂不做任何实现
 */
@ReactPackageRegistration
public class RNXReactPackage implements ReactPackage {
    // The splash, face, web, time picker and map views' managers are native modules too (the start hands the
    // splash to its manager; the others take JS calls with a view's tag): one instance of each per host
    // (its context), both module and view manager, as the hosts share this package; the host holds them.
    private final Map<ReactApplicationContext, Map<Class<?>, WeakReference<Object>>> hostManagers = new WeakHashMap<>();

    /**
     * Returns the instance recorded for this context and class. A new one is built and recorded
     * only when none was recorded or the recorded one has been garbage collected. The method is
     * synchronized, so concurrent calls for the same context and class cannot build two instances.
     */
    private synchronized <T> T forHost(ReactApplicationContext reactContext, Class<T> managerClass) {
        Map<Class<?>, WeakReference<Object>> managers = hostManagers.get(reactContext);
        // The first request for a context creates its inner map; the WeakHashMap drops that entry
        // once the context itself is unreachable.
        if (managers == null) {
            managers = new HashMap<>();
            hostManagers.put(reactContext, managers);
        }
        WeakReference<Object> reference = managers.get(managerClass);
        // A cleared reference reads as null, the same as no entry, so both cases lead to a
        // rebuild.
        Object manager = reference == null ? null : reference.get();
        if (manager == null) {
            try {
                // Prefers a public constructor taking the ReactApplicationContext and falls back
                // to a public no-argument one only when the first does not exist.
                try {
                    manager = managerClass.getConstructor(ReactApplicationContext.class).newInstance(reactContext);
                } catch (NoSuchMethodException e) {
                    manager = managerClass.getConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, such as no suitable public constructor, an abstract
                // class or a constructor that throws, is rethrown unchecked and aborts building
                // the whole list.
                throw new IllegalStateException(e);
            }
            // Only a weak reference is kept; the lists handed to the host hold the strong ones.
            // Example: createNativeModules(ctx) builds a BMapViewManager and records it;
            // createViewManagers(ctx) then finds and returns that same object. A second context
            // gets its own instance.
            managers.put(managerClass, new WeakReference<>(manager));
        }
        // The cast cannot fail, because every recorded object was built from managerClass.
        return managerClass.cast(manager);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The new entries are distinct objects on every call; only the five forHost entries at the
        // end match the ones in createViewManagers. The returned list is fixed-size, as with any
        // Arrays.asList result.
        return Arrays.<NativeModule>asList(
                new LocationManager(reactContext),
                new LocationModule(reactContext),
                new BeaconModule(reactContext),
                new BTSLocationModule(reactContext),
                new GPSInfoLocationModule(reactContext),
                new WiFiModule(reactContext),
                new MapToolsModule(reactContext),
                new TelephonyModule(reactContext),
                new RNXAirPressureModule(reactContext),
                new DebugToolModule(reactContext),
                new NetworkTestModule(reactContext),
                new DeviceBaseInfo(reactContext),
                new RNXAppStateModule(reactContext),
                new AudioManagerModule(reactContext),
                new BatteryModule(reactContext),
                new RNXTiming(reactContext),
                new BluetoothModule(reactContext),
                new BroadcastModule(reactContext),
                new WClipboardModule(reactContext),
                new ConfigCenterModule(reactContext),
                new CookieManagerModule(reactContext),
                new FileUploader(reactContext),
                new NewFileModule(reactContext),
                new SplashModule(reactContext),
                new MediaPlayerModule(reactContext),
                new RingtoneModule(reactContext),
                new RnxBridge(reactContext),
                new RNXScreenshotModule(reactContext),
                new ShakeDetectorModule(reactContext),
                new SettingsModule(reactContext),
                new UnionPayManager(reactContext),
                new WXAPIModule(reactContext),
                new WXLaunchMiniModule(reactContext),
                new WXLoginModule(reactContext),
                new WXPayModule(reactContext),
                new WXShareEmitter(reactContext),
                new PingModule(reactContext),
                new UELogModule(reactContext),
                new AlipayModule(reactContext),
                new ShareModule(reactContext),
                new BarcodeModule(reactContext),
                new NotificationModule(reactContext),
                new MiPushModule(reactContext),
                new PushCenterModule(reactContext),
                new FileModule(reactContext),
                new AlertManager(reactContext),
                new SysUtilsModule(reactContext),
                new ViewBindManager(reactContext),
                new JSEngineManager(reactContext),
                new VCManager(reactContext),
                new InputDeviceModule(reactContext),
                new PhotoModule(reactContext),
                new SchemeModule(reactContext),
                new UpdaterModule(reactContext),
                new PackageUpdateModule(reactContext),
                new NewUpdater(reactContext),
                forHost(reactContext, SplashViewManger.class),
                forHost(reactContext, FacePPModule.class),
                forHost(reactContext, HyWebViewManager.class),
                forHost(reactContext, ReactTimePickerManager.class),
                forHost(reactContext, BMapViewManager.class)
        );
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // The shared immutable empty list.
        return Collections.emptyList();
    }

    /**
     * Built on each call like the module list. The same five forHost classes appear here, so a
     * host that calls both methods with one context registers one object of each class in both
     * roles. RNXPDFView is the only new entry here that takes the context.
     */
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The map overlay managers come first, then the map views, then the other views.
        return Arrays.<ViewManager>asList(
                new MapAnnotationManager(),
                new MapArcManager(),
                new MapCircleManager(),
                new MapCustomAnnotationManager(),
                new MapPolygonManager(),
                new MapPolylineManager(),
                new BaiduMapViewManager(),
                forHost(reactContext, BMapViewManager.class),
                new MapMyLocationManager(),
                new MapPinViewManager(),
                forHost(reactContext, HyWebViewManager.class),
                new ReactPickerManager(),
                forHost(reactContext, ReactTimePickerManager.class),
                new RNXPDFView(reactContext),
                forHost(reactContext, SplashViewManger.class),
                new GesturesBlackHoleViewManager(),
                new BarcodeGenManager(),
                new ConfigableScannerManger(),
                forHost(reactContext, FacePPModule.class)
        );
    }
}
