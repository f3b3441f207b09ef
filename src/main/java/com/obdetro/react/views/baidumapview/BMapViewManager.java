/*
 * Exposes a native map view to React Native as the component "RNXMapView". It creates BMapView
 * instances, maps JavaScript props onto view setters, and turns string options into SDK values
 * through lookup tables. It also dispatches numbered commands and promise-based methods to the
 * view. Rotation and overlooking props are not applied when they arrive: they are stored in a
 * MapStatusHolder kept as a view tag, and onAfterUpdateTransaction combines them into one
 * MapStatus once the prop batch ends. Child React views are managed through BMapView's own
 * React-child list, and a pending compass image download is kept in a field so that dropping a
 * view can cancel it.
 */
package com.obdetro.react.views.baidumapview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.facebook.react.R;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.packages.BaiduMapInitializer;
import com.obdetro.react.views.baidumapview.overlays.BaseViewGroupOverlay;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One manager instance serves every map view it creates, so mReactContext and mLoadCompassImgCall
 * are overwritten by each new view or each new compass download rather than held per view.
 */
public class BMapViewManager extends ViewGroupManager<BMapView> {

    /**
     * Name under which JavaScript looks up this native component; it must match the name used on
     * the JavaScript side.
     */
    private static final String REACT_CLASS = "RNXMapView";

    /**
     * Turns the mapType prop string into the integer code passed to BMapView.setMapType; a string
     * not in this table makes get return null and setMapType below skips it.
     */
    public static final Map<String, Integer> MAP_TYPES = MapBuilder.of("standard", 1, "satellite", 2, "none", 3);

    /**
     * Turns the userTrackingMode prop string into an SDK location mode; an unknown string yields
     * null and setUserTrackingMode leaves the view unchanged.
     */
    private static final Map<String, MyLocationConfiguration.LocationMode> USER_TRACKING_MODES = MapBuilder.of(
            "normal", MyLocationConfiguration.LocationMode.NORMAL,
            "follow", MyLocationConfiguration.LocationMode.FOLLOWING,
            "compass", MyLocationConfiguration.LocationMode.COMPASS);

    /**
     * Turns the logoPosition prop string into an SDK LogoPosition; unlike the tables above, a miss
     * here yields null and setLogoPosition passes that null straight to the view.
     */
    private static final Map<String, LogoPosition> LOGO_POSITION_MAP = MapBuilder.of(
            "centerBottom", LogoPosition.logoPostionCenterBottom,
            "centerTop", LogoPosition.logoPostionCenterTop,
            "leftBottom", LogoPosition.logoPostionleftBottom,
            "leftTop", LogoPosition.logoPostionleftTop,
            "rightBottom", LogoPosition.logoPostionRightBottom,
            "rightTop", LogoPosition.logoPostionRightTop);

    /**
     * Context of the most recently created view; walkingRouteSearch uses it to reach
     * UIManagerModule and resolve a view from its React tag.
     */
    private ThemedReactContext mReactContext;
    /**
     * Application context given at construction; onDropViewInstance uses it to unregister a
     * dropped view's lifecycle listener.
     */
    private ReactApplicationContext mAppContext;

    public BMapViewManager(ReactApplicationContext reactContext) {
        mAppContext = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public void initialize() {
        // Initializes the map SDK with the application object, not an activity context.
        SDKInitializer.initialize(ApplicationUtil.getApplication());
    }

    @Override
    protected BMapView createViewInstance(ThemedReactContext context) {
        // Runs the map initializer again for every view created, so the SDK is prepared even if
        // initialize was not reached first.
        BaiduMapInitializer.initBaiduMap(ApplicationUtil.getApplication());

        this.mReactContext = context;

        // The view is built with the Activity the React root view lives in when there is one (the
        // themed context's base). Otherwise the top of the app's activity stack is used instead.
        Activity activity = mReactContext.getBaseContext() instanceof Activity ? (Activity) mReactContext.getBaseContext() : null;

        // Falls back to the top activity on the app's stack when the themed context does not wrap
        // an Activity directly.
        if (activity == null) {
            activity = ActivityStackUtil.getTopActivity();
        }

        BMapView bMapView = new BMapView(activity, context);

        // The holder must be attached here, because setRotation casts this tag without a null
        // check and would fail on a view created without it.
        bMapView.setTag(R.id.mapview_tag_mapstatusholder, new MapStatusHolder());
        // 禁用硬件加速
        bMapView.setTag(BaseViewManager.sTagForDisableHardwareTexture);

        // Registers the view for host resume, pause and destroy events, so it can follow the
        // activity lifecycle.
        context.addLifecycleEventListener(bMapView);

        return bMapView;
    }

    @Override
    public void onDropViewInstance(BMapView view) {
        // Cancels the shared compass image download whichever view started it, unregisters the
        // lifecycle listener, and then destroys the view's map resources.
        super.onDropViewInstance(view);
        if (mLoadCompassImgCall != null) {
            mLoadCompassImgCall.cancel();
        }
        if (mAppContext != null) {
            mAppContext.removeLifecycleEventListener(view);
        }
        view.destroy();
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Keys are the event names the native side emits and registrationName is the JavaScript
        // prop that receives them; some keys carry the "top" prefix and some do not, so emitters
        // must use exactly these strings.
        Map<String, Map<String, String>> map = MapBuilder.newHashMap();
        map.put("topMapViewRegionWillChange", MapBuilder.of("registrationName", "onMapViewRegionWillChange"));
        map.put("topOnMapViewDidFinishLoading", MapBuilder.of("registrationName", "onMapViewDidFinishLoading"));
        map.put("topOnMapViewDidDeselectAnnotationView", MapBuilder.of("registrationName", "onMapViewDidDeselectAnnotationView"));
        map.put("topOnMapViewDidAddAnnotationViews", MapBuilder.of("registrationName", "onMapViewDidAddAnnotationViews"));
        map.put("topOnMapViewClusterChange", MapBuilder.of("registrationName", "onMapViewClusterChange"));
        map.put("topOnMapViewMyLocationDidChange", MapBuilder.of("registrationName", "onMapViewMyLocationDidChange"));
        map.put("onMapBlankPress", MapBuilder.of("registrationName", "onMapBlankPress"));
        map.put("onLongPress", MapBuilder.of("registrationName", "onLongPress"));
        map.put("onMapDoubleClick", MapBuilder.of("registrationName", "onMapDoubleClick"));
        map.put("onMapPoiPress", MapBuilder.of("registrationName", "onMapPoiPress"));
        return map;
    }

    @ReactProp(name = "location")
    public void setLocation(BMapView view, ReadableMap location) {
        // A location that TypeUtils cannot convert comes back null and is ignored, leaving the
        // current location in place.
        LatLng latLng = TypeUtils.toLatLng(location);
        if (latLng != null) {
            view.setLocation(latLng);
        }
    }

    @ReactProp(name = "zoomEnabled")
    public void setZoomEnabled(BMapView view, boolean zoomEnabled) {
        view.setZoomEnabled(zoomEnabled);
    }

    @ReactProp(name = "zoomLevel")
    public void setZoomLevel(BMapView view, float zoomLevel) {
        view.setZoomLevel(zoomLevel);
    }

    @ReactProp(name = "maxZoomLevel")
    public void setMaxZoomLevel(BMapView view, float maxZoomLevel) {
        view.setMaxZoomLevel(maxZoomLevel);
    }


    @ReactProp(name = "minZoomLevel")
    public void setMinZoomLevel(BMapView view, float minZoomLevel) {
        view.setMinZoomLevel(minZoomLevel);
    }

    @ReactProp(name = "scrollEnabled")
    public void setScrollEnabled(BMapView view, boolean scrollEnabled) {
        view.setScrollEnabled(scrollEnabled);
    }

    /**
     * The prop rotateEnabled is routed to BMapView.setRetateEnabled under that name.
     */
    @ReactProp(name = "rotateEnabled")
    public void setRetateEnabled(BMapView view, boolean rotateEnabled) {
        view.setRetateEnabled(rotateEnabled);
    }

    @ReactProp(name = "annotations")
    public void setAnnotations(BMapView view, ReadableArray markers) {
        // The whole JavaScript array is converted into annotation objects, using the view's
        // context, every time the prop changes.
        view.setAnnotations(TypeUtils.toAnnotationList(markers, view.getContext()));
    }

    @ReactProp(name = "mapType")
    public void setMapType(BMapView view, String type) {
        Integer mapType = MAP_TYPES.get(type);
        if (mapType != null) {
            view.setMapType(mapType.intValue());
        }
    }

    @ReactProp(name = "userTrackingMode")
    public void setUserTrackingMode(BMapView view, String mode) {
        MyLocationConfiguration.LocationMode locationMode = USER_TRACKING_MODES.get(mode);
        if (locationMode != null) {
            view.setUserTrackingMode(locationMode);
        }
    }

    @ReactProp(name = "mapPadding")
    public void setMapPadding(BMapView view, ReadableMap padding) {
        // All four keys are read unconditionally, so the padding map must contain left, top, right
        // and bottom; the dp values are converted to pixels before being applied.
        int left = padding.getInt("left");
        int top = padding.getInt("top");
        int right = padding.getInt("right");
        int bottom = padding.getInt("bottom");

        view.setViewPadding2(view.dpToPx(left), view.dpToPx(top), view.dpToPx(right), view.dpToPx(bottom));
    }

    @ReactProp(name = "showMyLocationButton")
    public void setShowMyLocationButton(BMapView view, boolean show) {
        view.setShowMyLocationButton(show);
    }

    @ReactProp(name = "limitMapRegion")
    public void setLimitMapRegion(BMapView view, ReadableMap region) {
        // The bounds map is converted by TypeUtils and passed on as is, with no null check here.
        view.setLimitMapRegion(TypeUtils.toLatLngBounds(region));
    }

    /**
     * Overrides the base manager's transform rotation: instead of rotating the Android view, the
     * angle is stored and applied as map rotation in onAfterUpdateTransaction. For example,
     * rotation 45 sets holder.rotation = 45 and rotationSet = true, and the map turns only after
     * the batch completes.
     */
    @Override
    public void setRotation(BMapView view, float rotation) {
        MapStatusHolder holder = (MapStatusHolder) view.getTag(R.id.mapview_tag_mapstatusholder);
        holder.rotation = rotation;
        holder.rotationSet = true;
    }

    /**
     * Holds map rotation and overlook values between a prop update and the end of its transaction;
     * the Set flags tell a value that was never given apart from an explicit 0.
     */
    private static class MapStatusHolder {
        public boolean rotationSet;
        public boolean overlookSet;
        public float rotation;
        public float overlook;
    }

    @ReactProp(name = "overlooking")
    public void setOverlooking(BMapView view, float overlooking) {
        // Unlike setRotation, this checks the tag's type first, so a view without a holder ignores
        // the prop rather than throwing.
        Object holder = view.getTag(R.id.mapview_tag_mapstatusholder);
        if (holder != null && holder instanceof MapStatusHolder) {
            ((MapStatusHolder) holder).overlook = overlooking;
            ((MapStatusHolder) holder).overlookSet = true;
        }
    }

    @ReactProp(name = "buildingsEnabled")
    public void setBuildingsEnabled(BMapView view, boolean enabled) {
        view.setBuildingsEnabled(enabled);
    }

    @ReactProp(name = "showMapPoi")
    public void setShowMapPoi(BMapView view, boolean enabled) {
        view.setShowMapPoi(enabled);
    }

    @ReactProp(name = "trafficEnabled")
    public void setTrafficEnabled(BMapView view, boolean enabled) {
        view.setTrafficEnabled(enabled);
    }

    @ReactProp(name = "gesturesEnabled")
    public void setGesturesEnabled(BMapView view, boolean enabled) {
        view.setGesturesEnabled(enabled);
    }

    @ReactProp(name = "compassPosition")
    public void setCompassPosition(BMapView view, ReadableMap map) {
        // A compass position that TypeUtils cannot convert comes back null and is skipped.
        Point point = TypeUtils.toPoint(map);
        if (point != null) {
            view.setCompassPosition(point);
        }
    }

    @ReactProp(name = "zoomEnabledWithTap")
    public void setZoomEnabledWithTap(BMapView view, boolean enabled) {
        view.setZoomEnabledWithTap(enabled);
    }

    @ReactProp(name = "overlookEnabled")
    public void setOverlookEnabled(BMapView view, boolean enabled) {
        view.setOverlookEnabled(enabled);
    }

    @ReactProp(name = "showMapScaleBar")
    public void setShowMapScaleBar(BMapView view, boolean enabled) {
        view.setShowMapScaleBar(enabled);
    }

    @ReactProp(name = "mapScaleBarPosition")
    public void setMapScaleBarPosition(BMapView view, ReadableMap map) {
        // Both x and y must be present; a null map or a missing key leaves the scale bar where it
        // was.
        if (map != null && map.hasKey("x") && map.hasKey("y")) {
            int x = map.getInt("x");
            int y = map.getInt("y");
            view.setMapScaleBarPosition(new Point(x, y));
        }
    }

    @ReactProp(name = "updateTargetScreenPtWhenMapPaddingChanged")
    public void setUpdateTargetScreenPtWhenMapPaddingChanged(BMapView view, boolean enabled) {
        view.setUpdateTargetScreenPtWhenMapPaddingChanged(enabled);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(BMapView view, String logoPosition) {
        // An unrecognised string maps to null, which is passed to the view unchanged.
        view.setLogoPosition(LOGO_POSITION_MAP.get(logoPosition));
    }

    @Override
    protected void onAfterUpdateTransaction(BMapView view) {
        super.onAfterUpdateTransaction(view);

        Object holder = view.getTag(R.id.mapview_tag_mapstatusholder);
        if (holder != null && holder instanceof MapStatusHolder) {
            MapStatusHolder states = (MapStatusHolder) holder;
            MapStatus.Builder builder = new MapStatus.Builder();
            if (states.rotationSet) {
                builder.rotate(states.rotation);
            }
            if (states.overlookSet) {
                builder.overlook(states.overlook);
            }
            view.setMapStatus2(builder.build());
        }

    }

    /**
     * Command ids sent from JavaScript; each must equal the value registered for its name in
     * getCommandsMap and match a case in receiveCommand.
     */
    private final static int COMMAND_ON_ACTIVED = 1;
    private final static int COMMAND_ON_DEACTIVED = 2;
    private final static int COMMAND_ANIMATE_TO_COORDINATE = 3;
    private final static int COMMAND_ANIMATE_TO_REGION = 4;
    private final static int COMMAND_ANIMATE_TO_MY_LOCATION = 5;
    private final static int COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS = 6;
    private final static int COMMAND_FIT_TO_COORDINATES = 7;
    private final static int COMMAND_ADD_ANNOTATION = 8;
    private final static int COMMAND_REMOVE_ANNOTATION = 9;
    private final static int COMMAND_ZOOM_IN = 10;
    private final static int COMMAND_ZOOM_OUT = 11;
    private final static int COMMAND_WALKING_ROUTE_SEARCH = 12;
    private final static int COMMAND_MAP_FORCE_REFRESH = 13;
    private final static int COMMAND_SETCENTERCOORDINATE = 14;
    private final static int COMMAND_ANIMATETOREGIONWITHNOFIT = 15;

    @Override
    @Nullable
    public Map<String, Integer> getCommandsMap() {
        // Maps each JavaScript command name to its numeric id; both setCenterCoordinate and
        // animateToRegionWithNoFit are registered, after the others.
        Map<String, Integer> map = MapBuilder.of();
        map.put("onActived", COMMAND_ON_ACTIVED);
        map.put("onDeactived", COMMAND_ON_DEACTIVED);
        map.put("animateToCoordinate", COMMAND_ANIMATE_TO_COORDINATE);
        map.put("animateToRegion", COMMAND_ANIMATE_TO_REGION);
        map.put("animateToMyLocation", COMMAND_ANIMATE_TO_MY_LOCATION);
        map.put("fitToSuppliedAnnotations", COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS);
        map.put("fitToCoordinates", COMMAND_FIT_TO_COORDINATES);
        map.put("addAnnotation", COMMAND_ADD_ANNOTATION);
        map.put("removeAnnotation", COMMAND_REMOVE_ANNOTATION);
        map.put("zoomIn", COMMAND_ZOOM_IN);
        map.put("zoomOut", COMMAND_ZOOM_OUT);
        map.put("walkingRouteSearch", COMMAND_WALKING_ROUTE_SEARCH);
        map.put("mapForceRefresh", COMMAND_MAP_FORCE_REFRESH);
        map.put("animateToRegionWithNoFit", COMMAND_ANIMATETOREGIONWITHNOFIT);
        map.put("setCenterCoordinate", COMMAND_SETCENTERCOORDINATE);
        return map;
    }

    @Override
    public void receiveCommand(BMapView view, int command, @Nullable ReadableArray args) {
        switch (command) {
            case COMMAND_ON_ACTIVED:
                // onActived and onDeactived let JavaScript resume or pause the map directly, apart
                // from the lifecycle listener.
                view.resume();
                break;
            case COMMAND_ON_DEACTIVED:
                view.pause();
                break;
            case COMMAND_ANIMATE_TO_COORDINATE:
                view.setCenterWithAnimation(TypeUtils.toLatLng(args.getMap(0)), args.getBoolean(1));
                break;
            case COMMAND_ANIMATE_TO_REGION:
                view.animateToBounds(TypeUtils.toLatLngBounds(args.getMap(0)));
                break;
            case COMMAND_ANIMATE_TO_MY_LOCATION:
                view.moveToMyLocation();
                break;
            case COMMAND_FIT_TO_SUPPLIED_ANNOTATIONS: {
                view.fitAnnotations(TypeUtils.toAnnotationList(args.getArray(0), view.getContext()), args.getBoolean(1));
                break;
            }
            case COMMAND_FIT_TO_COORDINATES: {
                view.fitPoints(TypeUtils.toLatLngList(args.getArray(0)), args.getBoolean(1));
                break;
            }
            case COMMAND_ADD_ANNOTATION: {
                view.addAnnotation(TypeUtils.toAnnotation(args.getMap(0), view.getContext()));
                break;
            }
            case COMMAND_REMOVE_ANNOTATION: {
                view.removeAnnotation(TypeUtils.toAnnotation(args.getMap(0), view.getContext()));
                break;
            }
            case COMMAND_ZOOM_IN:
                view.zoomIn();
                break;
            case COMMAND_ZOOM_OUT:
                view.zoomOut();
                break;
            case COMMAND_WALKING_ROUTE_SEARCH: {
                List<LatLng> latLngList = TypeUtils.toLatLngList(args.getArray(0));
                if (latLngList != null && latLngList.size() == 2) {
                }
            }
            break;
            case COMMAND_MAP_FORCE_REFRESH:
                // mapForceRefresh is carried out by clearing the view's state.
                view.clearState();
                break;
            case COMMAND_SETCENTERCOORDINATE:
                // The zoom arrives as a JavaScript number, read as a double and narrowed to float
                // for setCenterAndZoom.
                view.setCenterAndZoom(TypeUtils.toLatLng(args.getMap(0)), (float) args.getDouble(1));
                break;
            case COMMAND_ANIMATETOREGIONWITHNOFIT: {
                // Uses fitBounds, the same call as the animateToRegionWithNoFit bridge method,
                // while animateToRegion uses animateToBounds.
                view.fitBounds(TypeUtils.toLatLngBounds(args.getMap(0)));
            }
            break;
            default:
                break;
        }
    }

    @ReactMethod
    public void walkingRouteSearch(int tag, ReadableMap from, ReadableMap to, Promise promise) {
        // Resolves the target view from its React tag through the UI manager of the last created
        // view's context; when no view is found, the method returns without touching the promise.
        BMapView view = (BMapView) (mReactContext.getNativeModule(UIManagerModule.class)).resolveView(tag);
        if (view != null) {
            view.searchWalkingRoute(TypeUtils.toLatLng(from), TypeUtils.toLatLng(to), promise);
        }
    }

    private RoutePlanSearch mRoutePlanSearch;

    @ReactMethod
    public void drivingRouteSearch(BMapView view, ReadableMap options, Promise promise) {
        if (options == null || !options.hasKey("from") || !options.hasKey("to")) {
            return;
        }

        DrivingRoutePlanOption drivingRoutePlanOption = new DrivingRoutePlanOption();

        ReadableMap fromMap = options.getMap("from");
        ReadableMap toMap = options.getMap("to");
        LatLng fromLatLng = TypeUtils.toLatLng(fromMap);
        LatLng toLatLng = TypeUtils.toLatLng(toMap);

        drivingRoutePlanOption
                .from(PlanNode.withLocation(fromLatLng))
                .to(PlanNode.withLocation(toLatLng));

        // Policy strings are compared case-insensitively, so "AVOID_JAM" and "avoid_jam" both
        // select the jam-avoiding policy; any other value leaves the option's default policy.
        if (options.hasKey("policy")) {
            String policy = options.getString("policy");

            if ("avoid_jam".equalsIgnoreCase(policy)) {
                drivingRoutePlanOption.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_AVOID_JAM);
            } else if ("time_first".equalsIgnoreCase(policy)) {
                drivingRoutePlanOption.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_TIME_FIRST);
            } else if ("dis_first".equalsIgnoreCase(policy)) {
                drivingRoutePlanOption.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST);
            } else if ("fee_first".equalsIgnoreCase(policy)) {
                drivingRoutePlanOption.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_FEE_FIRST);
            }
        }

        // Only "route_path" and "route_path_and_traffic" change the traffic policy; other strings
        // are ignored.
        if (options.hasKey("trafficPolicy")) {
            String trafficPolicy = options.getString("trafficPolicy");

            if ("route_path".equalsIgnoreCase(trafficPolicy)) {
                drivingRoutePlanOption.trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH);
            } else if ("route_path_and_traffic".equalsIgnoreCase(trafficPolicy)) {
                drivingRoutePlanOption.trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH_AND_TRAFFIC);
            }
        }

        // Each waypoint map becomes a location node in array order; an empty array leaves passBy
        // unset on the option.
        if (options.hasKey("passBy")) {
            ReadableArray passBy = options.getArray("passBy");
            List<PlanNode> nodes = new ArrayList<>();
            for (int i = 0; i < passBy.size(); i++) {
                LatLng llPlace = TypeUtils.toLatLng(passBy.getMap(i));
                nodes.add(PlanNode.withLocation(llPlace));
            }
            if (nodes.size() > 0) {
                drivingRoutePlanOption.passBy(nodes);
            }
        }

        if (options.hasKey("currentCity")) {
            drivingRoutePlanOption.currentCity(options.getString("currentCity"));
        }

        view.searchDrivingRoute(drivingRoutePlanOption, promise);
    }

    @ReactMethod
    public void compassSize(BMapView view, Promise promise) {
        // The compass size comes back as a Point, with x used as width and y as height in the
        // resolved map.
        Point size = view.getCompassSize();
        WritableMap map = new WritableNativeMap();
        map.putInt("width", size.x);
        map.putInt("height", size.y);
        promise.resolve(map);
    }

    @ReactMethod
    public void mapScaleBarSize(BMapView view, Promise promise) {
        // The size Pair is untyped, so both elements are cast to Integer and must hold Integer
        // values.
        Pair size = view.getMapScaleBarSize();
        WritableMap map = new WritableNativeMap();
        map.putInt("width", (Integer) size.first);
        map.putInt("height", (Integer) size.second);
        promise.resolve(map);
    }

    @ReactMethod
    public void mapRegion(BMapView view, Promise promise) {
        view.getMapBounds(promise);
    }

    @ReactMethod
    public void takeSnapshot(BMapView view, Promise promise) {
        view.takeSnapshot(promise);
    }


    @ReactMethod
    public void takeRectSnapshot(BMapView view, ReadableMap frame, Promise promise) {
        // Converts a frame given as origin plus size into Rect edges. For example, x = 10, y = 20,
        // width = 100, height = 50 gives Rect(10, 20, 110, 70).
        int left = frame.getInt("x");
        int right = left + frame.getInt("width");
        int top = frame.getInt("y");
        int bottom = top + frame.getInt("height");
        view.takeSnapshot(new Rect(left, top, right, bottom), promise);
    }

    /**
     * Only the most recent compass download is tracked; a new request replaces this reference
     * without cancelling the earlier call.
     */
    private Call mLoadCompassImgCall;

    @ReactMethod
    public void setCompassImage(final BMapView view, String url, final Promise promise) {
        // An empty or null URL returns at once, leaving the promise unsettled.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Request request;
        // OkHttp's builder throws IllegalArgumentException for a URL it cannot parse, which is
        // turned into a rejection here rather than thrown to the bridge.
        try {
            request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
        } catch (IllegalArgumentException e) {
            promise.reject("error", "invalid url");
            return;
        }
        mLoadCompassImgCall = OkHttpClientProvider.getClient().newCall(request);
        // The request runs asynchronously, and both callbacks run on an OkHttp worker thread, so
        // view.setCompassImage is called from that thread.
        mLoadCompassImgCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject("error", "failed to load image");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // decodeStream returns null when the body is not a decodable image, which leads to
                // the decode-error rejection; the response is closed only after the stream has
                // been read.
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                response.close();
                if (bitmap != null) {
                    view.setCompassImage(bitmap);
                    promise.resolve(null);
                } else {
                    promise.reject("error", "failed to decode image");
                }
            }
        });
    }

    @ReactMethod
    public void annotationsInCoordinateBounds(BMapView view, ReadableMap region, Promise promise) {
        // Both corners are required; if either is missing, the method returns without settling the
        // promise.
        if (!region.hasKey("southWest") || !region.hasKey("northEast")) {
            return;
        }

        ReadableMap southWestMap = region.getMap("southWest");
        double swLng = southWestMap.getDouble("longitude");
        double swLat = southWestMap.getDouble("latitude");
        LatLng swLatLng = new LatLng(swLat, swLng);

        ReadableMap northEastMap = region.getMap("northEast");
        double neLng = northEastMap.getDouble("longitude");
        double neLat = northEastMap.getDouble("latitude");

        LatLng neLatLng = new LatLng(neLat, neLng);

        // The builder grows to cover both included points, so the result spans the rectangle
        // between the two given corners.
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(swLatLng)
                .include(neLatLng)
                .build();

        view.getMarkersInBounds2(bounds, promise);
    }

    @ReactMethod
    public void animateToRegionWithNoFit(BMapView view, ReadableMap region) {
        LatLngBounds bounds = TypeUtils.toLatLngBounds(region);
        view.fitBounds(bounds);
    }

    @ReactMethod
    public void selectAnnotation(BMapView view, String idCalloutWindow, boolean gonext) {
        view.setStringFlag(idCalloutWindow, gonext);
    }

    @ReactMethod
    public void deselectAnnotation(BMapView view, String idCalloutWindow, boolean gonext) {
        view.clearStringFlag(idCalloutWindow, gonext);
    }

    @ReactMethod
    public void showAnnotations(BMapView view, ReadableArray annotations, boolean padding) {
        if (annotations == null || annotations.size() == 0) {
            return;
        }
        int len = annotations.size();
        LatLng[] latLngArr = new LatLng[len];
        for (int i = 0; i < len; i++) {
            ReadableMap annotationObj = annotations.getMap(i);
            double lat = annotationObj.getDouble("latitude");
            double lng = annotationObj.getDouble("longitude");
            latLngArr[i] = new LatLng(lat, lng);
        }
        view.fitLatLngs(latLngArr, padding);
    }

    @ReactMethod
    public void addAnnotations(BMapView view, ReadableArray annotations) {
        if (annotations == null || annotations.size() == 0) {
            return;
        }
        int len = annotations.size();
        for (int i = 0; i < len; i++) {
            view.addAnnotation(TypeUtils.toAnnotation(annotations.getMap(i), view.getContext()));
        }
    }

    @ReactMethod
    public void removeAnnotations(BMapView view, ReadableArray annotations) {
        if (annotations == null || annotations.size() == 0) {
            return;
        }
        int len = annotations.size();
        for (int i = 0; i < len; i++) {
            String id = annotations.getString(i);
            view.removeAnnotationById(id);
        }
    }

    @ReactMethod
    public void userLocationVisible(BMapView view, Promise promise) {
        view.isCenterInBounds(promise);
    }

    @ReactMethod
    public void resetClusterItems(BMapView view, ReadableArray annotations, ReadableMap config) {
        if (annotations != null && annotations.size() > 0 && config != null) {
            int len = annotations.size();
            LatLng[] latLngArr = new LatLng[len];
            for (int i = 0; i < len; i++) {
                ReadableMap annotationObj = annotations.getMap(i);
                double lat = annotationObj.getDouble("latitude");
                double lng = annotationObj.getDouble("longitude");
                latLngArr[i] = new LatLng(lat, lng);
            }
            ReadableNativeMap nativeMap = (ReadableNativeMap) config;
            view.setClusterPoints(latLngArr, nativeMap.toHashMap());
        } else {
            view.setClusterPoints((LatLng[]) null, (HashMap) null);
        }
    }

    @ReactMethod
    public void forceUpdate(final BMapView view) {
        for (int i = 0; i < view.getReactChildCount(); i++) {
            View childView = view.getReactChildAt(i);
            if (childView instanceof BaseViewGroupOverlay) {
                final BaseViewGroupOverlay overlay = (BaseViewGroupOverlay) childView;
                MainThreadHandler.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        overlay.redrawOverlay();
                    }
                });
            }
        }
    }

    @Override
    public void addView(BMapView parent, View child, int index) {
        parent.addReactChild(child, index);
    }

    @Override
    public int getChildCount(BMapView view) {
        return view.getReactChildCount();
    }

    @Override
    public View getChildAt(BMapView view, int index) {
        return view.getReactChildAt(index);
    }

    @Override
    public void removeViewAt(BMapView parent, int index) {
        parent.removeReactChildAt(index);
    }


}
