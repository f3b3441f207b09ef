/*
 * Hosts a Baidu map inside a React Native view group, adding a centred pin, a label above the pin
 * and a my-location button. It turns map callbacks (load, status changes, clicks, marker taps,
 * location fixes, cluster changes, route results) into React events sent with this view's id, or
 * into promise results. React children arrive through addReactChild and removeReactChildAt, which
 * hand each child to annotation, overlay, pin, location or view-overlay handling by its type,
 * while a separate list keeps the bridge's order. Camera requests made before the map reports
 * loaded are held as one pending update and played from the load callback, together with compass,
 * scale bar and padding settings stored earlier. View padding feeds both the map itself and the
 * local maths that shifts centres and stretches bounds.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.facebook.react.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.obdetro.react.views.baidumapview.utils.ClusterItemPoint;
import com.obdetro.react.views.baidumapview.events.AnnotationViewsAddedEvent;
import com.obdetro.react.views.baidumapview.events.ClusterChangeEvent;
import com.obdetro.react.views.baidumapview.events.MapBlankPressEvent;
import com.obdetro.react.views.baidumapview.events.MapDoubleClickEvent;
import com.obdetro.react.views.baidumapview.events.MapLoadedEvent;
import com.obdetro.react.views.baidumapview.events.MapLongPressEvent;
import com.obdetro.react.views.baidumapview.events.MapPoiPressEvent;
import com.obdetro.react.views.baidumapview.events.MapStatusChangeEvent;
import com.obdetro.react.views.baidumapview.events.MarkerSelectEvent;
import com.obdetro.react.views.baidumapview.events.MyLocationChangeEvent;
import com.obdetro.react.views.baidumapview.events.RegionWillChangeEvent;
import com.obdetro.react.views.baidumapview.overlays.BaseViewOverlay;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.CustomAnnotationView;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotation;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapOverlayItem;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.location.LocationExceptionLogger;
import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * ViewGroup that owns the map view and the three widgets it creates itself. It implements the
 * React host lifecycle so the map pauses and resumes with the host, and location updates follow
 * the host.
 */
public class BMapView extends ViewGroup implements LifecycleEventListener {

    private static final String tag = BMapView.class.getSimpleName();

    /**
     * Floor for the minimum zoom that setMaxZoomLevel passes to the map; a current minimum below
     * it is raised to it.
     */
    private static final float minZoom = 3.0f;

    /**
     * Ceiling for the maximum zoom that setMinZoomLevel passes to the map; a larger current
     * maximum is lowered to it.
     */
    private static final float maxZoom = 21.0f;

    /**
     * React children in the order the bridge reported them. They are kept apart from the Android
     * child list so getReactChildAt and removeReactChildAt index the same sequence the bridge
     * uses.
     */
    private final List<View> reactChildren = new ArrayList<>();

    private Context context;

    /**
     * Last zoom recorded by onMapStatusChangeFinish or setZoomLevel, starting at 0. It is compared
     * with 18 to detect title crossings and is truncated to pick the cluster level in
     * setClusterPoints.
     */
    float zoomLevel;

    private MapView mapView;

    /**
     * Drawn annotations keyed by getId(). addAnnotation skips any annotation whose id is already
     * here, so the same id is never drawn twice.
     */
    private Map<Integer, MapAnnotation> annotationsById = new HashMap<>();

    /**
     * The same annotations keyed by overlay id, filled only when that id is non-null.
     * removeAnnotation and removeAnnotationById use it to find the drawn instance.
     */
    private Map<String, MapAnnotation> annotationsByOverlayId = new HashMap<>();

    /**
     * Custom overlays keyed by coordinate. getMarkersInBounds2 uses it to tell markers at an
     * overlay's position apart from plain markers.
     */
    private Map<LatLng, CustomAnnotationView> overlaysByPosition = new HashMap<>();

    private Map<String, CustomAnnotationView> overlaysByOverlayId = new HashMap<>();

    /**
     * Map target recorded at each finished status change. It is null until the first one finishes
     * and is read by isCenterInBounds.
     */
    private LatLng center;

    private ThemedReactContext reactContext;

    /**
     * Created by startLocation and set back to null by stopLocation, so null means no location
     * updates are running.
     */
    private LocationClient locationClient = null;

    private BDLocationListener locationListener;

    /**
     * Shared by both route searches; each search installs a fresh result listener bound to its own
     * promise before it starts.
     */
    private RoutePlanSearch routePlanSearch = null;

    /**
     * Fixed pin drawn at the view's centre; hidden until a MapPinView child arrives.
     */
    private View pinView;

    /**
     * Callout text shown above the pin; it is handed to the MapPinView child so that child can
     * change the text.
     */
    private TextView labelView;

    /**
     * True while a MapMyLocation child is attached; the host lifecycle restarts or stops location
     * updates only when it is set.
     */
    private boolean useMyLocation = false;

    /**
     * Set by the load callback. Until then the camera setters store their update in
     * pendingMapStatusUpdate instead of applying it.
     */
    private boolean mapLoaded;

    /**
     * Only the latest deferred camera update is kept, so a second call before load replaces the
     * first.
     */
    private MapStatusUpdate pendingMapStatusUpdate;

    private ImageButton locationButton;

    /**
     * Padding in pixels, zero by default. It is used for the map's view padding, for the size
     * passed with setRegion bounds, and for the centre and bounds adjustments near the end of the
     * class.
     */
    private int paddingLeft;

    private int paddingRight;

    private int paddingTop;

    private int paddingBottom;

    /**
     * Stored so the load callback can reapply compass and scale bar placement requested before the
     * map was ready.
     */
    private Point compassPosition;

    private Point mapScaleBarPosition;

    private boolean showMapScaleBar;

    /**
     * Marks that setViewPadding2 has been called, so the load callback applies padding only when
     * some was given.
     */
    private boolean paddingSet = false;

    private clusterutil.clustering.ClusterManager<ClusterItemPoint> clusterManager;

    /**
     * Cluster level table. Keys are whole zoom levels as strings, such as "14"; values are parsed
     * as floats and passed to the cluster manager's cluster call.
     */
    private HashMap<String, Object> clusterZoomLevels = new HashMap<>();

    /**
     * Renderer handed to the cluster manager. Only onClustersChanged acts, sending the new cluster
     * set to JS; the click-listener setters and the add and remove hooks have empty bodies.
     */
    private clusterutil.clustering.view.ClusterRenderer<ClusterItemPoint> clusterListener = new clusterutil.clustering.view.ClusterRenderer<ClusterItemPoint>() {

        @Override
        public void onClustersChanged(Set<? extends clusterutil.clustering.Cluster<ClusterItemPoint>> set) {
            Logger.info("mys", "onClustersChanged size:" + set.size());
            // The event carries the whole set reported by the cluster manager, tagged with this
            // view's id.
            ClusterChangeEvent marketPressEvent = new ClusterChangeEvent(getId(), set);
            reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(marketPressEvent);
        }

        @Override
        public void setOnClusterClickListener(clusterutil.clustering.ClusterManager.OnClusterClickListener<ClusterItemPoint> listener) {
        }

        @Override
        public void setOnClusterInfoWindowClickListener(clusterutil.clustering.ClusterManager.OnClusterInfoWindowClickListener<ClusterItemPoint> listener) {
        }

        @Override
        public void setOnClusterItemClickListener(clusterutil.clustering.ClusterManager.OnClusterItemClickListener<ClusterItemPoint> listener) {
        }

        @Override
        public void setOnClusterItemInfoWindowClickListener(clusterutil.clustering.ClusterManager.OnClusterItemInfoWindowClickListener<ClusterItemPoint> listener) {
        }

        @Override
        public void onAdd() {
        }

        @Override
        public void onRemove() {
        }
    };


    /**
     * Main status listener: it dims the pin while the camera moves, toggles default-icon titles
     * across zoom 18, records zoom and target, and emits region events.
     */
    private BaiduMap.OnMapStatusChangeListener mapStatusListener = new BaiduMap.OnMapStatusChangeListener() {
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {
            // The pin fades to 60% opacity only if it is showing; onMapStatusChangeFinish restores
            // full opacity.
            if (pinView != null && pinView.getVisibility() == VISIBLE) {
                pinView.setAlpha(0.6f);
            }
            // The region-will-change event goes out on every start, whether or not the pin is
            // shown.
            RegionWillChangeEvent regionWillChangeEvent = new RegionWillChangeEvent(getId());
            reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(regionWillChangeEvent);
        }

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {

        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            if (pinView != null) {
                pinView.setAlpha(1.0f);
            }

            // Titles toggle only when the level crosses 18 between the stored zoom and this one.
            // For example, 17.5 to 18.2 shows them, 18.2 to 19 calls nothing, and 18.2 to 16 hides
            // them.
            if (mapStatus.zoom >= 18 && zoomLevel < 18) {
                updateTitleVisibility(true);
            } else if (mapStatus.zoom < 18 && zoomLevel >= 18) {
                updateTitleVisibility(false);
            }
            // Must come after the crossing check, which compares against the previous value.
            zoomLevel = mapStatus.zoom;
            center = mapStatus.target;

            MapStatusChangeEvent mapStatusChangeEvent = new MapStatusChangeEvent(getId(), mapStatus);
            reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(mapStatusChangeEvent);
        }
    };

    /**
     * Second status listener: after each finished change it truncates the zoom to a whole number
     * and, if that key is in the level table, reclusters at the mapped level.
     */
    private BaiduMap.OnMapStatusChangeListener clusterStatusListener = new BaiduMap.OnMapStatusChangeListener() {
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {
            Logger.info("mys", "mClusterListener onMapStatusChangeStart");
        }

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            Logger.info("mys", "mClusterListener onMapStatusChange");
            // The cast truncates, so 14.7 and 14.0 both look up "14".
            String currentLevelStr = String.valueOf((int) (mapStatus.zoom));
            if (clusterZoomLevels.keySet().contains(currentLevelStr)) {
                // The table value is read through toString, so either a number or a numeric string
                // parses; a non-numeric value would throw NumberFormatException here.
                float currentLevel = Float.valueOf(clusterZoomLevels.get(currentLevelStr).toString());
                Logger.info("ClusterManager", "onMapStatusChangeFinish zoomLevel:" + currentLevel + " map currentzoomlevel:" + mapStatus.zoom);
                clusterManager.cluster(currentLevel, false);
            }
        }
    };

    /**
     * Builds the children in a fixed order: map first, then location button, pin and label, so
     * each later child draws above the map.
     */
    public BMapView(Context context, ThemedReactContext reactContext) {
        super(context);
        this.context = context;
        this.reactContext = reactContext;
        mapView = new MapView(context, new BaiduMapOptions());
        mapView.setBackgroundColor(Color.WHITE);
        // Overlook (tilt) gestures start off; setOverlookEnabled can turn them back on.
        mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(false);

        locationButton = new ImageButton(context);
        locationButton.setBackgroundResource(R.drawable.my_location);

        this.addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewGroup.MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        this.addView(locationButton, lp);

        pinView = new ImageView(context);
        pinView.setBackgroundResource(R.drawable.map_pin_green);

        lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        this.addView(pinView, lp);
        pinView.setVisibility(INVISIBLE);

        labelView = new TextView(context);

        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        labelView.setTextColor(Color.WHITE);
        // ARGB 0x99000000 is black at about 60% opacity, so the white text stays readable over any
        // map content.
        labelView.setBackgroundColor(0x99000000);
        labelView.setMaxLines(2);
        labelView.setLinksClickable(false);
        labelView.setLongClickable(false);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setVisibility(INVISIBLE);
        // The padding is 5 dp converted by dpToPx; at 320 xdpi that is 10 px on each side.
        int paddingSize = dpToPx(5);
        labelView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

        lp = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        this.addView(labelView, lp);

        // Listeners are wired only after the map view and the overlay widgets exist; the route
        // search is created last.
        initMap();

        routePlanSearch = RoutePlanSearch.newInstance();
    }

    /**
     * Resets padding, hides the map's own scale and zoom controls, and registers the load, status,
     * marker, click, long-press and double-click callbacks. Each callback forwards to JS through
     * the event dispatcher with this view's id.
     */
    public void initMap() {
        paddingLeft = 0;
        paddingRight = 0;
        paddingTop = 0;
        paddingBottom = 0;

        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        mapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The loaded event goes out before the stored settings and the pending update are
                // applied.
                MapLoadedEvent event = new MapLoadedEvent(getId(), null);
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(event);
                if (compassPosition != null) {
                    setCompassPosition(compassPosition);
                }

                // Scale bar settings are replayed only when a position was stored; a visibility
                // set without a position is not replayed here.
                if (mapScaleBarPosition != null) {
                    setShowMapScaleBar(showMapScaleBar);
                    setMapScaleBarPosition(mapScaleBarPosition);
                }

                // Set before the pending update is played, so any setter called from here on
                // applies directly.
                mapLoaded = true;

                if (pendingMapStatusUpdate != null) {
                    // A deferred update is always animated here, even one that came from a
                    // non-animated setter such as setLocation or setRegion.
                    mapView.getMap().animateMapStatus(pendingMapStatusUpdate);
                }

                if (paddingSet) {
                    mapView.getMap().setViewPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }

            }
        });

        // The cluster manager needs the map instance, so it is built after the map view; its
        // renderer is the clusterListener field.
        clusterManager = new clusterutil.clustering.ClusterManager<>(getContext(), mapView.getMap());
        clusterManager.setRenderer(clusterListener);

        // Both listeners are placed in one composite object, which is then set as the map's status
        // listener, so the event listener and the cluster listener are fed from the same callback.
        CompositeMapStatusChangeListener statusChangeListener = new CompositeMapStatusChangeListener();
        statusChangeListener.addListener(mapStatusListener);
        statusChangeListener.addListener(clusterStatusListener);

        mapView.getMap().setOnMapStatusChangeListener(statusChangeListener);

        mapView.getMap().setOnMarkerClickListener(new com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker m) {
                // The marker's extra bundle may be absent; the log then shows an empty id.
                Logger.info("marker", "click marker : " + (m.getExtraInfo() == null ? "" : m.getExtraInfo().getString("id")));
                MarkerSelectEvent selectedEvent = new MarkerSelectEvent(getId(), m);
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(selectedEvent);
                return true;
            }
        });

        mapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                MapBlankPressEvent marketPressEvent = MapBlankPressEvent.create(latLng, getId());
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(marketPressEvent);
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                // Only the POI's position is forwarded; its other details are not put into the
                // event.
                MapPoiPressEvent marketPressEvent = MapPoiPressEvent.create(mapPoi.getPosition(), getId());
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(marketPressEvent);
                return false;
            }
        });

        mapView.getMap().setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                MapLongPressEvent marketPressEvent = MapLongPressEvent.create(latLng, getId());
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(marketPressEvent);
            }
        });

        mapView.getMap().setOnMapDoubleClickListener(new BaiduMap.OnMapDoubleClickListener() {
            @Override
            public void onMapDoubleClick(LatLng latLng) {
                MapDoubleClickEvent marketPressEvent = MapDoubleClickEvent.create(latLng, getId());
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(marketPressEvent);
            }
        });

        // The button recentres on the map's current location data and does nothing if there is
        // none yet.
        locationButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                moveToMyLocation();
            }
        });
    }

    /**
     * Overridden with an empty body, so none of this view's children are added to the
     * accessibility list.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> outChildren) {
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are positioned on every layout pass, so a child whose size changes later, such
        // as the label after a text change, gets a new frame.
        int width = right - left;
        int height = bottom - top;

        if (mapView != null) {
            int measuredWidth = mapView.getMeasuredWidth();
            int measuredHeight = mapView.getMeasuredHeight();

            // The map is placed at the origin with its own measured size rather than the bounds
            // passed to this method.
            mapView.layout(0, 0, measuredWidth, measuredHeight);
        }

        int labelTopOffset = 0;
        if (pinView != null) {
            // The pin is centred horizontally with its bottom edge on the vertical centre, so its
            // tip marks the map centre. With height 800 and a 60 px pin it spans 340 to 400.
            int pinLeft = (width - pinView.getMeasuredWidth()) / 2;
            int pinRight = pinLeft + pinView.getMeasuredWidth();
            // The label's reference line is 3 px below the pin's top; with the numbers above that
            // is 343, and the label's bottom sits 12 dp above it.
            labelTopOffset = (height / 2) + 3 - pinView.getMeasuredHeight();
            pinView.layout(pinLeft, height / 2 - pinView.getMeasuredHeight(), pinRight, height / 2);
        }
        if (labelView != null) {
            int measuredWidth = labelView.getMeasuredWidth();
            int measuredHeight = labelView.getMeasuredHeight();

            int leftOffset = (width - measuredWidth) / 2;
            int labelBottom = labelTopOffset - dpToPx(12);

            if (changed) {
                // The label's maximum width becomes half the view's width only on layout passes
                // where the bounds changed.
                labelView.setMaxWidth(width / 2);
            }
            labelView.layout(leftOffset, labelBottom - measuredHeight, leftOffset + measuredWidth, labelBottom);
        }
        if (locationButton != null) {
            // The button sits in the bottom-left corner with a 15 dp margin on the left and
            // bottom.
            int btnMargin = dpToPx(15);
            int measuredWidth = locationButton.getMeasuredWidth();
            int measuredHeight = locationButton.getMeasuredHeight();

            locationButton.layout(btnMargin, height - btnMargin - measuredHeight, measuredWidth + btnMargin, height - btnMargin);
        }
    }

    /**
     * Measures each child against this view's full specs with no space used, then the inherited
     * onMeasure sets this view's own size from the same specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mapView != null) {
            measureChild(mapView, widthMeasureSpec, heightMeasureSpec);
        }
        if (pinView != null) {
            measureChildWithMargins(pinView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        if (labelView != null) {
            measureChildWithMargins(labelView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        if (locationButton != null) {
            measureChildWithMargins(locationButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Converts dp to pixels using the screen's horizontal dpi divided by the 160 dpi baseline,
     * rounded: at 480 xdpi, 12 dp gives 36 px.
     */
    public int dpToPx(int dp) {
        return Math.round(getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    public void resume() {
        mapView.onResume();
    }

    public void pause() {
        mapView.onPause();
    }

    /**
     * Centres on the coordinate shifted for the view padding and animates there, or stores the
     * update when the map is not loaded.
     */
    public void setCenter(LatLng coordinate) {
        final LatLng latLng = centerWithPadding(coordinate);

        final MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(latLng).build());

        if (mapLoaded) {
            mapView.getMap().animateMapStatus(u);
        } else {
            pendingMapStatusUpdate = u;
        }
    }

    /**
     * Unlike setCenter, the coordinate is used as given with no padding shift, and the zoom
     * changes in the same update.
     */
    public void setCenterAndZoom(LatLng coordinate, float zoomLevel) {
        Logger.info("mys", String.format("BMapView.setCenterCoordinate {coordinate:latitude:%s、longtitude:%s zoom:%s loaded:%s}", coordinate.latitude, coordinate.longitude, zoomLevel, mapLoaded));
        final MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(coordinate).zoom(zoomLevel).build());

        if (mapLoaded) {
            mapView.getMap().animateMapStatus(u);
        } else {
            pendingMapStatusUpdate = u;
        }
    }

    /**
     * Same padding shift as setCenter, but a false animated flag jumps with setMapStatus instead
     * of animating.
     */
    public void setCenterWithAnimation(LatLng center, boolean animated) {

        final LatLng latLng = centerWithPadding(center);

        final MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(latLng).build());

        if (mapLoaded) {
            if (!animated) {
                mapView.getMap().setMapStatus(u);
            } else {
                mapView.getMap().animateMapStatus(u);
            }
        } else {
            pendingMapStatusUpdate = u;
        }
    }

    /**
     * Reads the location data last given to the map, which the location listener supplies, and
     * recentres through setCenter so the padding shift applies.
     */
    public void moveToMyLocation() {
        com.baidu.mapapi.map.MyLocationData locationData = mapView.getMap().getLocationData();
        if (locationData != null) {
            com.baidu.mapapi.model.LatLng point = new com.baidu.mapapi.model.LatLng(locationData.latitude, locationData.longitude);
            setCenter(point);
        }
    }


    /**
     * Fits the bounds into the map view's full current width and height, with no padding or aspect
     * adjustment, and animates.
     */
    public void animateToBounds(LatLngBounds bounds) {
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds, mapView.getWidth(), mapView.getHeight());
        if (mapLoaded) {
            mapView.getMap().animateMapStatus(u);
        } else {
            pendingMapStatusUpdate = u;
        }
    }

    /**
     * When loaded, it first fits the bounds, then animates to their centre shifted for padding.
     * Before load, only the fit is stored as pending.
     */
    public void fitBounds(LatLngBounds bounds) {
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds);

        if (mapLoaded) {
            mapView.getMap().setMapStatus(u);
            setCenter(bounds.getCenter());
        } else {
            pendingMapStatusUpdate = u;
        }
    }

    public void fitAnnotations(List<MapAnnotation> annotations, boolean animated) {
        List<LatLng> latLngs = new ArrayList<>();
        for (int i = 0; i < annotations.size(); i++) {
            MapAnnotation marker = annotations.get(i);
            // Annotations without a coordinate are left out of the fit.
            if (marker.getCoordinate() != null) {
                latLngs.add(marker.getCoordinate());
            }
            fitPoints(latLngs, animated);
        }

    }

    /**
     * Builds bounds that enclose every point. An animated fit goes through animateToBounds over
     * the whole view; otherwise setRegion adds the aspect and padding adjustment and jumps.
     */
    public void fitPoints(List<LatLng> latLngs, boolean animated) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng coord : latLngs) {
            builder = builder.include(coord);
        }

        LatLngBounds bounds = builder.build();
        if (animated) {
            animateToBounds(bounds);
        } else {
            setRegion(bounds);
        }
    }

    /**
     * A null annotation, or one whose id is already drawn, is ignored. Otherwise the annotation is
     * given the map, drawn, indexed in both maps and announced to JS with its coordinate.
     */
    public void addAnnotation(MapAnnotation annotation) {
        if (annotation != null && !annotationsById.containsKey(annotation.getId())) {
            // Default-icon annotations show their title only at zoom 18 or more, matching the rule
            // the status listener applies later.
            if (annotation.useDefaultIcon) {
                if (mapView.getMap().getMapStatus().zoom < 18) {
                    annotation.setShowTitle(false);
                } else {
                    annotation.setShowTitle(true);
                }
            }

            annotation.setMapView(mapView);
            annotation.redrawOverlay();

            if (annotation.getOverlayId() != null) {
                annotationsByOverlayId.put(annotation.getOverlayId(), annotation);
            }
            annotationsById.put(annotation.getId(), annotation);
            AnnotationViewsAddedEvent addedEvent = new AnnotationViewsAddedEvent(getId(), annotation.getCoordinate());
            reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(addedEvent);
        }
    }

    /**
     * Unlike annotations, custom overlays are also added as Android children at index 0, so they
     * draw before, and under, the map view. There is no duplicate check, so a repeat replaces the
     * entries in both maps.
     */
    public void addOverlay(CustomAnnotationView overlayView) {
        if (overlayView != null) {
            addView(overlayView, 0);
            overlayView.setMapView(mapView);
            overlayView.redrawOverlay();
            overlaysByOverlayId.put(overlayView.getOverlayId(), overlayView);
            overlaysByPosition.put(overlayView.getCoordinate(), overlayView);

            AnnotationViewsAddedEvent addedEvent = new AnnotationViewsAddedEvent(getId(), overlayView.getCoordinate());
            reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(addedEvent);
        }
    }

    /**
     * Reverses addOverlay: it detaches the view, removes its map overlay and drops it from both
     * indexes; the overlay-id entry is removed only when that id is non-null.
     */
    public void removeOverlay(CustomAnnotationView overlayView) {
        if (overlayView != null) {
            removeView(overlayView);
            overlayView.removeOverlay();
            overlaysByPosition.remove(overlayView.getCoordinate());
            if (overlayView.getOverlayId() != null) {
                overlaysByOverlayId.remove(overlayView.getOverlayId());
            }
        }
    }

    public void removeAnnotation(MapAnnotation annotation) {
        // One made anew from a JS object is not the drawn one: that is the one with its overlay id.
        if (annotation != null && annotationsById.get(annotation.getId()) != annotation) {
            annotation = annotationsByOverlayId.get(annotation.getOverlayId());
        }
        // When neither map holds the annotation, the variable is now null and nothing is removed.
        if (annotation != null) {
            if (!GlobalEnv.isProduct()) {
                Logger.info("marker", "remove marker annotation:" + annotation.getOverlayId());
            }
            annotation.removeOverlay();
            if (annotation.getOverlayId() != null) {
                annotationsByOverlayId.remove(annotation.getOverlayId());
            }
            annotationsById.remove(annotation.getId());
        }
    }

    /**
     * Removes by overlay id alone and also drops the id entry; an unknown id changes nothing.
     */
    public void removeAnnotationById(String overlayId) {
        MapAnnotation remove = annotationsByOverlayId.remove(overlayId);
        if (remove != null) {
            Logger.info("marker", "remove marker id:" + remove.getOverlayId());
            remove.removeOverlay();
            annotationsById.remove(remove.getId());
        }
    }


    /**
     * Only default-icon annotations change; annotations with their own icon keep their title
     * setting.
     */
    private void updateTitleVisibility(boolean visible) {
        Collection<MapAnnotation> allAnnotations = annotationsById.values();

        for (MapAnnotation annotation : allAnnotations) {
            if (annotation.useDefaultIcon) {
                annotation.setShowTitle(visible);
            }
        }
    }


    /**
     * Zooms in by one level from the current level, animated, and only while the current level is
     * below the map's maximum; zoomOut mirrors this against the minimum.
     */
    public void zoomIn() {
        float zoom = mapView.getMap().getMapStatus().zoom;
        if (zoom < mapView.getMap().getMaxZoomLevel()) {
            MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                    .zoom(zoom + 1).build());
            mapView.getMap().animateMapStatus(u);
        }
    }

    public void zoomOut() {
        float zoom = mapView.getMap().getMapStatus().zoom;
        if (zoom > mapView.getMap().getMinZoomLevel()) {
            MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                    .zoom(zoom - 1).build());
            mapView.getMap().animateMapStatus(u);
        }
    }

    /**
     * Same padding shift as setCenter, but jumps without animation.
     */
    public void setLocation(LatLng coord) {
        final LatLng latlng = centerWithPadding(coord);
        final MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(latlng).build());
        if (mapLoaded) {
            mapView.getMap().setMapStatus(u);
        } else {
            pendingMapStatusUpdate = u;
        }
    }

    /**
     * Both searches settle their promise through RoutePlanResultListener. The walking search
     * builds plan nodes from the two coordinates, while the driving search takes a ready-made
     * option.
     */
    public void searchWalkingRoute(LatLng from, LatLng to, Promise promise) {
        com.baidu.mapapi.search.route.PlanNode fromNode = com.baidu.mapapi.search.route.PlanNode.withLocation(from);
        com.baidu.mapapi.search.route.PlanNode toNode = com.baidu.mapapi.search.route.PlanNode.withLocation(to);

        routePlanSearch.setOnGetRoutePlanResultListener(new RoutePlanResultListener(promise));

        routePlanSearch.walkingSearch(new WalkingRoutePlanOption().from(fromNode).to(toNode));
    }

    public void searchDrivingRoute(DrivingRoutePlanOption option, Promise promise) {
        routePlanSearch.setOnGetRoutePlanResultListener(new RoutePlanResultListener(promise));

        routePlanSearch.drivingSearch(option);
    }

    /**
     * Has an empty body; calling it changes nothing.
     */
    public void clearState() {
    }

    /**
     * Stretches the bounds to the padded area's aspect ratio and widens them for padding. It then
     * fits them into the view size minus padding, jumping without animation, or stores the update
     * before load.
     */
    public void setRegion(LatLngBounds bounds) {
        LatLngBounds adjustedBounds = expandBoundsToAspect(bounds);

        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(adjustedBounds, mapView.getWidth() - paddingLeft - paddingRight, mapView.getHeight() - paddingTop - paddingBottom);
        if (mapLoaded) {
            mapView.getMap().setMapStatus(u);
        } else {
            pendingMapStatusUpdate = u;
        }
    }

    public void setZoomEnabled(boolean enabled) {
        mapView.getMap().getUiSettings().setZoomGesturesEnabled(enabled);
    }

    /**
     * Applied at once rather than deferred until load. It runs the same zoom-18 title rule as the
     * status listener, using the requested zoom.
     */
    public void setZoomLevel(float zoom) {
        MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(zoom).build());
        mapView.getMap().setMapStatus(u);
        if (zoom >= 18 && zoomLevel < 18) {
            updateTitleVisibility(true);
        } else if (zoom < 18 && zoomLevel >= 18) {
            updateTitleVisibility(false);
        }
        zoomLevel = zoom;
    }

    /**
     * Keeps the map's current minimum but never sends one below 3: a current minimum of 2 is sent
     * as 3.
     */
    public void setMaxZoomLevel(float zoom) {
        float minZoomLevel = mapView.getMap().getMinZoomLevel();
        if (minZoomLevel < minZoom) {
            minZoomLevel = minZoom;
        }
        mapView.getMap().setMaxAndMinZoomLevel(zoom, minZoomLevel);
    }

    /**
     * Keeps the map's current maximum but caps it at 21: a current maximum of 22 is sent as 21.
     */
    public void setMinZoomLevel(float zoom) {
        float maxZoomLevel = mapView.getMap().getMaxZoomLevel();
        if (maxZoomLevel > maxZoom) {
            maxZoomLevel = maxZoom;
        }
        mapView.getMap().setMaxAndMinZoomLevel(maxZoomLevel, zoom);
    }

    public void setScrollEnabled(boolean enabled) {
        mapView.getMap().getUiSettings().setScrollGesturesEnabled(enabled);
    }

    public void setRetateEnabled(boolean enabled) {
        mapView.getMap().getUiSettings().setRotateGesturesEnabled(enabled);
    }

    /**
     * Each annotation goes through addAnnotation, so ids already drawn are skipped.
     */
    public void setAnnotations(List<MapAnnotation> annotations) {
        for (MapAnnotation annotation : annotations) {
            addAnnotation(annotation);
        }
    }

    public void setMapType(int type) {
        mapView.getMap().setMapType(type);
    }

    public void setLimitMapRegion(LatLngBounds bounds) {
        mapView.getMap().setMapStatusLimits(bounds);
    }

    public void setBuildingsEnabled(boolean showing) {
        mapView.getMap().setBuildingsEnabled(showing);
    }

    public void setShowMapPoi(boolean showing) {
        mapView.getMap().showMapPoi(showing);
    }

    public void setTrafficEnabled(boolean showing) {
        mapView.getMap().setTrafficEnabled(showing);
    }

    public void setGesturesEnabled(boolean enabled) {
        mapView.getMap().getUiSettings().setAllGesturesEnabled(enabled);
    }

    /**
     * Stores the point for replay at load, switches the compass on first if it is off, then moves
     * it.
     */
    public void setCompassPosition(Point position) {
        this.compassPosition = position;
        if (!mapView.getMap().getUiSettings().isCompassEnabled()) {
            mapView.getMap().getUiSettings().setCompassEnabled(true);
        }
        mapView.getMap().setCompassPosition(position);
        mapView.invalidate();
    }

    public void setZoomEnabledWithTap(boolean showing) {
        mapView.getMap().getUiSettings().setZoomGesturesEnabled(showing);
    }

    public void setOverlookEnabled(boolean showing) {
        mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(showing);
    }

    /**
     * Stored for replay by the load callback, which uses it only when a scale bar position is also
     * stored.
     */
    public void setShowMapScaleBar(boolean showing) {
        this.showMapScaleBar = showing;
        mapView.showScaleControl(showing);
    }

    public void setMapScaleBarPosition(Point position) {
        this.mapScaleBarPosition = position;
        mapView.setScaleControlPosition(position);
    }

    public void setLogoPosition(LogoPosition position) {
        mapView.setLogoPosition(position);
    }

    public void setUpdateTargetScreenPtWhenMapPaddingChanged(boolean showing) {
        mapView.getMap().setUpdateTargetScreenPtWhenMapPaddingChanged(showing);
    }

    /**
     * Applies the status directly, with no padding shift and no deferral before load.
     */
    public void setMapStatus2(MapStatus mapStatus) {
        MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(mapStatus);
        mapView.getMap().setMapStatus(u);
    }

    /**
     * Returns the point from the map's getCompassPosition, that is the compass position rather
     * than its dimensions.
     */
    public Point getCompassSize() {
        Point point = mapView.getMap().getCompassPosition();
        return point;
    }

    /**
     * Width first and height second, as the map view reports its scale control's size.
     */
    public Pair<Integer, Integer> getMapScaleBarSize() {
        int width = mapView.getScaleControlViewWidth();
        int height = mapView.getScaleControlViewHeight();
        Pair<Integer, Integer> pair = new Pair<>(width, height);
        return pair;
    }

    /**
     * Projects the top-right and bottom-left corners of the map view's frame to coordinates. It
     * resolves a map with the centre of that box and the absolute latitude and longitude spans.
     */
    public void getMapBounds(Promise promise) {
        int bottomEnd = mapView.getBottom();
        int topEnd = mapView.getTop();
        int startEnd = mapView.getRight();
        int startBottom = mapView.getLeft();

        LatLng latLng1 = mapView.getMap().getProjection().fromScreenLocation(new Point(startEnd, topEnd));
        LatLng latLng2 = mapView.getMap().getProjection().fromScreenLocation(new Point(startBottom, bottomEnd));

        LatLngBounds latLngBounds = new LatLngBounds.Builder().include(latLng2).include(latLng1).build();
        WritableMap map = new WritableNativeMap();
        map.putDouble("latitude", latLngBounds.getCenter().latitude);
        map.putDouble("longitude", latLngBounds.getCenter().longitude);
        map.putDouble("latitudeDelta", Math.abs(latLngBounds.northeast.latitude - latLngBounds.southwest.latitude));
        map.putDouble("longitudeDelta", Math.abs(latLngBounds.northeast.longitude - latLngBounds.southwest.longitude));
        promise.resolve(map);
    }


    /**
     * A null rect is passed on to snapshotScope.
     */
    public void takeSnapshot(Promise promise) {
        takeSnapshot(null, promise);
    }

    /**
     * Writes the snapshot as a PNG named by a random UUID under map_snap_dir in the app's files
     * directory and resolves with its path; an IOException rejects with code "error".
     */
    public void takeSnapshot(Rect rect, Promise promise) {
        mapView.getMap().snapshotScope(rect, new BaiduMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                String snapshotSaveDir = ApplicationUtil.getApplication().getFilesDir() + "/map_snap_dir/";
                File snapshotSaveDirFile = new File(snapshotSaveDir);
                if(!snapshotSaveDirFile.exists()){//如果文件夹不存在
                    snapshotSaveDirFile.mkdir();//创建文件夹
                }

                String mapSnapPath = snapshotSaveDir + UUID.randomUUID().toString() + ".png";
                File file = new File(mapSnapPath);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // The quality value has no effect for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    promise.resolve(mapSnapPath);
                } catch (IOException e) {
                    promise.reject("error", "takeSnapshot error");
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * A null bitmap is ignored and the current icon is kept.
     */
    public void setCompassImage(Bitmap compassImage) {

        if (compassImage != null) {
            mapView.getMap().setCompassIcon(compassImage);
        }
    }


    /**
     * Resolves an array with one map per marker inside the bounds; a null or empty marker list
     * resolves an empty array.
     */
    public void getMarkersInBounds2(com.baidu.mapapi.model.LatLngBounds bounds, Promise promise) {
        Bundle bundle;
        List<Marker> markersList = mapView.getMap().getMarkersInBounds(bounds);

        WritableArray resultMap = new WritableNativeArray();
        if (markersList != null && markersList.size() > 0) {
            for (Marker marker : markersList) {
                LatLng point = marker.getPosition();
                // A marker at the same position as a custom overlay gets only its coordinates.
                // Other markers also get "id" and "type" from their extra bundle, each an empty
                // string when absent.
                boolean isNoOverlay = overlaysByPosition.get(point) == null;
                if (isNoOverlay) {
                    WritableMap markerMap = new WritableNativeMap();
                    markerMap.putDouble("latitude", point.latitude);
                    markerMap.putDouble("longitude", point.longitude);

                    String id = "";
                    String type = "";
                    bundle = marker.getExtraInfo();
                    if (bundle != null && bundle.containsKey("id")) {
                        id = marker.getExtraInfo().getString("id");
                    }

                    if (bundle != null && bundle.containsKey("type")) {
                        type = marker.getExtraInfo().getString("type");
                    }

                    markerMap.putString("type", type);
                    markerMap.putString("id", id);

                    resultMap.pushMap(markerMap);
                } else {
                    WritableMap markerMap = new WritableNativeMap();
                    markerMap.putDouble("latitude", point.latitude);
                    markerMap.putDouble("longitude", point.longitude);

                    resultMap.pushMap(markerMap);
                }
            }
            promise.resolve(resultMap);
        } else {
            promise.resolve(resultMap);
        }
    }

    public void addOverlayItems(List<MapOverlayItem> overlayItems) {
        for (MapOverlayItem item : overlayItems) {
            addOverlayItem(item);
        }
    }

    /**
     * An item is drawn only when no annotation with the same id is drawn; items are not added to
     * any index here.
     */
    public void addOverlayItem(MapOverlayItem item) {
        MapAnnotation anno = annotationsById.get(item.getId());
        if (anno == null) {
            item.setMapView(mapView);
            item.redrawOverlay();
        }
    }

    /**
     * Builds the visible box the same way as getMapBounds and resolves whether the last recorded
     * map target lies inside it.
     */
    public void isCenterInBounds(Promise promise) {
        LatLng latLng = center;
        int bottomEnd = mapView.getBottom();
        int topEnd = mapView.getTop();
        int startEnd = mapView.getRight();
        int startBottom = mapView.getLeft();

        LatLng latLng1 = mapView.getMap().getProjection().fromScreenLocation(new Point(startEnd, topEnd));
        LatLng latLng2 = mapView.getMap().getProjection().fromScreenLocation(new Point(startBottom, bottomEnd));

        LatLngBounds latLngBounds = new LatLngBounds.Builder().include(latLng2).include(latLng1).build();

        boolean isCenterInBounds = latLngBounds.contains(latLng);
        promise.resolve(isCenterInBounds);
    }

    /**
     * Has an empty body, as does clearStringFlag; the arguments are ignored.
     */
    public void setStringFlag(String option, boolean flag) {

    }

    public void clearStringFlag(String option, boolean flag) {
    }

    /**
     * Returns at once on null or an empty array. One point is centred, animated through setCenter
     * or jumped through setLocation; several points go through fitPoints.
     */
    public void fitLatLngs(LatLng[] positions, boolean animated) {
        if (positions == null || positions.length == 0) {
            return;
        }

        if (positions.length == 1) {
            if (animated) {
                setCenter(positions[0]);
            } else {
                setLocation(positions[0]);
            }
        } else {
            fitPoints(Arrays.asList(positions), animated);
        }
    }

    /**
     * The configuration turns direction display on and passes null for the location icon. Every
     * mode except COMPASS also animates tilt and rotation back to 0.
     */
    public void setUserTrackingMode(com.baidu.mapapi.map.MyLocationConfiguration.LocationMode locationMode) {
        MyLocationConfiguration configuration = new MyLocationConfiguration(locationMode,
                true, null);
        mapView.getMap().setMyLocationConfigeration(configuration);
        if (!locationMode.equals(com.baidu.mapapi.map.MyLocationConfiguration.LocationMode.COMPASS)) {
            MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                    .overlook(0).rotate(0).build());
            mapView.getMap().animateMapStatus(u);
        }
    }

    /**
     * The stored values feed the padding maths at once. The map itself gets the padding now if
     * loaded, otherwise from the load callback, which checks paddingSet.
     */
    public void setViewPadding2(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        paddingSet = true;

        if (mapLoaded) {
            mapView.getMap().setViewPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    public void setShowMyLocationButton(boolean show) {
        locationButton.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * The first matching type decides the handling, and any other view is only recorded. The child
     * is inserted into reactChildren at the given index whatever its type.
     */
    public void addReactChild(View child, int index) {
        if (child instanceof MapAnnotation) {
            MapAnnotation annotation = (MapAnnotation) child;
            if (!GlobalEnv.isProduct()) {
                Logger.info(tag, "addReactChild add MapAnnotation hash:" + annotation.getHash());
            }
            addAnnotation(annotation);
        } else if (child instanceof MapMyLocation) {
            useMyLocation = true;
            // The location client is created once; a second MapMyLocation child does not start
            // another.
            startLocation();
            mapView.getMap().setMyLocationEnabled(true);
        } else if (child instanceof MapPinView) {
            // The pin shows whether or not a label is given; the label shows only for non-empty
            // text.
            pinView.setVisibility(VISIBLE);
            MapPinView label = (MapPinView) child;
            label.mCallout = labelView;
            if (!TextUtils.isEmpty(label.getLabel())) {
                this.labelView.setText(label.getLabel());
                this.labelView.setVisibility(VISIBLE);
            }
        } else if (child instanceof BaseViewOverlay) {
            BaseViewOverlay baseViewOverlay = (BaseViewOverlay) child;
            baseViewOverlay.addToMap(mapView);
        } else if (child instanceof CustomAnnotationView) {
            addOverlay((CustomAnnotationView) child);
        }

        reactChildren.add(index, child);
    }

    public int getReactChildCount() {
        return reactChildren.size();
    }

    public View getReactChildAt(int index) {
        return reactChildren.get(index);
    }

    /**
     * Removes the child from the recorded list first, then undoes what addReactChild did for its
     * type.
     */
    public void removeReactChildAt(int index) {
        View child = reactChildren.remove(index);
        if (child instanceof MapAnnotation) {
            removeAnnotation((MapAnnotation) child);
        } else if (child instanceof MapMyLocation) {
            // Clearing the flag keeps onHostResume from restarting updates.
            useMyLocation = false;
            stopLocation();
            mapView.getMap().setMyLocationEnabled(false);
        } else if (child instanceof MapPinView) {
            pinView.setVisibility(INVISIBLE);
            this.labelView.setVisibility(INVISIBLE);
        } else if (child instanceof BaseViewOverlay) {
            ((BaseViewOverlay) child).removeOverlay();
        } else if (child instanceof CustomAnnotationView) {
            removeOverlay((CustomAnnotationView) child);
        }
    }

    /**
     * Builds the client and its listener, then starts updates once a second in battery-saving
     * mode, with bd09ll coordinates and device direction.
     */
    private void startLocation() {
        if (locationClient == null) {
            locationClient = new LocationClient(context);
            locationListener = new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Each fix is logged and handed to LocationFetcher before the map is touched.
                    LocationExceptionLogger.logLocationException("BMapView", location);
                    LocationFetcher.getInstance(getContext()).setLocation(location);
                    if (mapView != null) {
                        MyLocationData locationData = new MyLocationData.Builder()
                                .accuracy(location.getRadius())
                                .latitude(location.getLatitude())
                                .longitude(location.getLongitude())
                                .build();

                        mapView.getMap().setMyLocationData(locationData);

                        // An event goes out only when latitude or longitude differs from the last
                        // emitted fix, so two fixes at the same point emit once. lastLocation
                        // survives stopLocation, so after a restart an unchanged position emits
                        // nothing.
                        if (lastLocation == null || lastLocation.getLatitude() != locationData.latitude
                                || lastLocation.getLongitude() != locationData.longitude) {
                            lastLocation = location;
                            MyLocationChangeEvent locationChangeEvent = new MyLocationChangeEvent(getId(), location.getLatitude(), location.getLongitude());
                            reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(locationChangeEvent);
                        }
                    }
                }
            };

            locationClient.registerLocationListener(locationListener);

            LocationClientOption option = new LocationClientOption();

            option.setCoorType("bd09ll");
            option.setScanSpan(1000);
            option.setNeedDeviceDirect(true);
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
            locationClient.setLocOption(option);

            locationClient.start();
        }
    }

    /**
     * Last fix that produced a MyLocationChangeEvent; null until the first one.
     */
    private BDLocation lastLocation;

    /**
     * Unregisters the listener and nulls both it and the client, so a later startLocation builds a
     * fresh pair.
     */
    private void stopLocation() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationListener = null;
            locationClient.stop();
            locationClient = null;
        }
    }

    // Stretches the bounds to the aspect ratio of the padded map area, then widens them by the view padding.
    private LatLngBounds expandBoundsToAspect(LatLngBounds bounds) {
        double latSpan = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
        double lonSpan = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude);
        double latCenter = bounds.getCenter().latitude;
        double lonCenter = bounds.getCenter().longitude;
        int mapWidth = mapView.getWidth() - paddingLeft - paddingRight;
        int mapHeight = mapView.getHeight() - paddingTop - paddingBottom;

        // Worked example: with a 500 by 1000 px padded area and a 0.1 by 0.1 box, 500*0.1/1000 =
        // 0.05 is less than 0.1. The latitude span therefore grows to 1000*0.1/500 = 0.2, giving a
        // box 0.1 wide and 0.2 tall.
        if (mapWidth * latSpan / mapHeight < lonSpan) {
            latSpan = mapHeight * lonSpan / mapWidth;
        } else {
            lonSpan = mapWidth * latSpan / mapHeight;
        }

        double neLat = latCenter + latSpan / 2;
        double swLat = latCenter - latSpan / 2;
        double neLon = lonCenter + lonSpan / 2;
        double swLon = lonCenter - lonSpan / 2;

        LatLng northeast;
        LatLng southwest;
        // Each side grows by its padding's share of the padded size. With 100 px top padding and a
        // 1000 px padded height, the north edge rises by 0.2*100/1000 = 0.02.
        if (paddingLeft > 0) swLon -= lonSpan * paddingLeft / mapWidth;
        if (paddingRight > 0) neLon += lonSpan * paddingRight / mapWidth;
        if (paddingTop > 0) neLat += latSpan * paddingTop / mapHeight;
        if (paddingBottom > 0) swLat -= latSpan * paddingBottom / mapHeight;

        northeast = new LatLng(neLat, neLon);
        southwest = new LatLng(swLat, swLon);
        return new LatLngBounds.Builder().include(northeast).include(southwest).build();
    }

    /**
     * Uses the full visible span as the scale for the shift.
     */
    private LatLng centerWithPadding(LatLng center) {
        return offsetCenter(center, 1d);
    }

    // Shifts the target by half of each view padding, measured in the currently visible span.
    private LatLng offsetCenter(LatLng center, double offScale) {
        // The span is taken from the currently visible region, so the same padding shifts further
        // when zoomed out.
        LatLngBounds bounds = mapView.getMap().getMapStatus().bound;
        double latSpan = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) * offScale;
        double lonSpan = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) * offScale;
        int mapWidth = mapView.getWidth();
        int mapHeight = mapView.getHeight();

        double offsetLatitude = center.latitude;
        double offsetLongitude = center.longitude;

        if (paddingLeft > 0) {
            // Unlike expandBoundsToAspect, this divides by the full view size. With 0.02 of
            // visible longitude, a 1000 px wide view and 200 px left padding, the longitude drops
            // by 0.02*200/2000 = 0.002.
            offsetLongitude -= lonSpan * paddingLeft / (2 * mapWidth);
        }
        if (paddingRight > 0) {
            offsetLongitude += lonSpan * paddingRight / (2 * mapWidth);
        }
        if (paddingTop > 0) {
            offsetLatitude += latSpan * paddingTop / (2 * mapHeight);
        }
        if (paddingBottom > 0) {
            offsetLatitude -= latSpan * paddingBottom / (2 * mapHeight);
        }
        return new LatLng(offsetLatitude, offsetLongitude);
    }

    /**
     * Has an empty body; starting the host changes nothing here.
     */
    public void onHostStart() {
    }

    public void onHostStop() {
        // Location updates stop while the host is stopped and restart on resume only while a
        // MapMyLocation child is present. React Native 0.30's lifecycle has no start/stop calls, so
        // only what calls these methods itself reaches them.
        if (useMyLocation) {
            stopLocation();
        }
    }

    /**
     * Resumes the map view and restarts location updates if a MapMyLocation child is attached.
     */
    @Override
    public void onHostResume() {
        mapView.onResume();
        if (useMyLocation) {
            startLocation();
        }
    }

    /**
     * Pauses the map view only; location updates keep running while paused.
     */
    @Override
    public void onHostPause() {
        mapView.onPause();

    }

    @Override
    public void onHostDestroy() {
    }

    /**
     * Stops location updates and releases the route search; mapView.onDestroy is called only from
     * API level 21 up.
     */
    public void destroy() {

        stopLocation();

        if (routePlanSearch != null) {
            routePlanSearch.destroy();
        }

        if (Build.VERSION.SDK_INT >= 21) {
            mapView.onDestroy();
        }
    }

    /**
     * Non-empty points replace the level table and the cluster items, then cluster at once when
     * the current whole-number zoom has an entry. Null or empty points clear the items and store
     * the table.
     */
    public void setClusterPoints(LatLng[] points, HashMap<String, Object> zoomLevels) {

        if (points != null && points.length > 0) {
            clusterZoomLevels = zoomLevels;
            int count = points.length;
            List<ClusterItemPoint> items = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                LatLng position = points[i];
                ClusterItemPoint item = new ClusterItemPoint(position);
                items.add(item);
            }

            clusterManager.clearItems();
            clusterManager.addItems(items);
            // Uses the zoomLevel field, which stays 0 until a status change finishes or
            // setZoomLevel runs, so before that only a "0" key would match.
            if (clusterZoomLevels.keySet().contains(String.valueOf((int) (zoomLevel)))) {
                String zoomLevelStr = String.valueOf((int) (zoomLevel));
                float currentLevel = Float.valueOf(clusterZoomLevels.get(zoomLevelStr).toString());
                clusterManager.cluster(currentLevel, true);
            }
        } else {
            clusterManager.clearItems();
            clusterZoomLevels = zoomLevels;
        }
    }

    /**
     * One listener per search, holding that search's promise; only driving and walking results
     * settle it.
     */
    private class RoutePlanResultListener implements OnGetRoutePlanResultListener {
        Promise promise;

        RoutePlanResultListener(Promise promise) {
            this.promise = promise;
        }

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult result) {
            // A null result, or any error other than NO_ERROR, rejects with code "404".
            if (result == null || result.error != com.baidu.mapapi.search.core.SearchResult.ERRORNO.NO_ERROR) {
                promise.reject("404", "抱歉，未找到结果");
            } else {

                if (result.getRouteLines() == null) {
                    promise.reject(result.error.toString(), "no route lines");
                } else {
                    // Every route line becomes a map holding its steps' way points in order, plus
                    // distance and duration.
                    WritableArray routeLineArray = Arguments.createArray();
                    for (DrivingRouteLine routeLine : result.getRouteLines()) {
                        WritableArray routePointArray = Arguments.createArray();
                        for (DrivingRouteLine.DrivingStep step : routeLine.getAllStep()) {
                            for (com.baidu.mapapi.model.LatLng point : step.getWayPoints()) {
                                WritableMap routePoint = new WritableNativeMap();
                                routePoint.putDouble("latitude", point.latitude);
                                routePoint.putDouble("longitude", point.longitude);
                                routePointArray.pushMap(routePoint);
                            }
                        }
                        WritableMap routeMap = Arguments.createMap();
                        routeMap.putArray("wayPoints", routePointArray);
                        routeMap.putInt("distance", routeLine.getDistance());
                        routeMap.putInt("duration", routeLine.getDuration());

                        routeLineArray.pushMap(routeMap);
                    }
                    promise.resolve(routeLineArray);
                }
            }
        }

        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult result) {
            // Same rejection rule as the driving result.
            if (result == null || result.error != com.baidu.mapapi.search.core.SearchResult.ERRORNO.NO_ERROR) {
                promise.reject("404", "抱歉，未找到结果");
            } else {

                if (result.getRouteLines() == null) {
                    promise.reject(result.error.toString(), "no route lines");
                } else {
                    // Only the first route line is used. The promise resolves with a three-element
                    // array: the flattened points, then distance, then duration.
                    WalkingRouteLine routeLine = result.getRouteLines().get(0);
                    int distance = routeLine.getDistance();
                    int duration = routeLine.getDuration();

                    List<WalkingRouteLine.WalkingStep> steps = routeLine.getAllStep();
                    WritableArray allStepPoints = new WritableNativeArray();
                    for (WalkingRouteLine.WalkingStep step : steps) {
                        appendStepPoints(step, allStepPoints);
                    }

                    WritableArray resultArray = new WritableNativeArray();
                    resultArray.pushArray(allStepPoints);
                    resultArray.pushInt(distance);
                    resultArray.pushInt(duration);

                    promise.resolve(resultArray);
                }
            }
        }

        /**
         * Appends each way point of the step as a latitude and longitude map, keeping step order.
         */
        private void appendStepPoints(WalkingRouteLine.WalkingStep step, WritableArray targetArray) {
            List<com.baidu.mapapi.model.LatLng> wayPoints = step.getWayPoints();
            for (com.baidu.mapapi.model.LatLng point : wayPoints) {
                WritableMap map = new WritableNativeMap();
                map.putDouble("latitude", point.latitude);
                map.putDouble("longitude", point.longitude);
                targetArray.pushMap(map);
            }
        }

        /**
         * Transit, mass-transit, indoor and biking searches are never started here, so these
         * handlers have empty bodies.
         */
        @Override
        public void onGetTransitRouteResult(TransitRouteResult result) {

        }

        @Override
        public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {

        }

        @Override
        public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {

        }

        @Override
        public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

        }
    }
}
