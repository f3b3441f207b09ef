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
import com.obdetro.react.modules.roughlocation.BTSLocationModule;
import com.obdetro.react.modules.roughlocation.BeaconModule;
import com.obdetro.react.modules.roughlocation.GPSInfoLocationModule;
import com.obdetro.react.modules.roughlocation.RNXAirPressureModule;
import com.obdetro.react.modules.roughlocation.TelephonyModule;
import com.obdetro.react.modules.roughlocation.WiFiModule;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * RNX 的 ReactPackage  注册类
 * createJSModules 方法暂不做任何实现
 */
@ReactPackageRegistration
public class RNXReactPackage implements ReactPackage {
    // The face view's manager also takes JS commands (@ReactMethod), so one instance is both.
    private FacePPModule facePPModule;

    private FacePPModule getFacePPModule() {
        if (facePPModule == null) {
            facePPModule = new FacePPModule();
        }
        return facePPModule;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds fresh module instances bound to the given context. Arrays.asList gives
        // a fixed-size list.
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
                getFacePPModule()
        );
    }

    /**
     * This package registers no JS modules; the list returned is empty and immutable.
     */
    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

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
                new BMapViewManager(reactContext),
                new MapMyLocationManager(),
                new MapPinViewManager(),
                new HyWebViewManager(reactContext),
                new ReactPickerManager(),
                new ReactTimePickerManager(reactContext),
                new RNXPDFView(reactContext),
                new SplashViewManger(reactContext),
                new GesturesBlackHoleViewManager(),
                new BarcodeGenManager(),
                getFacePPModule()
        );
    }
}
