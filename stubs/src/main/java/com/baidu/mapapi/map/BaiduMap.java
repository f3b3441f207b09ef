// Stand-in for the Baidu map SDK's BaiduMap, the map behind a MapView/TextureMapView. It draws nothing; it holds
// the overlays, status, map type, UI switches, my-location data and configuration, and the registered listeners.
// Status model: spherical Mercator (radius 6378137 m) with 2^(18 - zoom) Mercator metres per view pixel, centred
// on the target; rotate and overlook are held but do not tilt or turn the projection. The map opens on Beijing at
// zoom 12 with zoom limits 3..21. setMapStatus and animateMapStatus apply the status at once (no animation) and
// post the status listener's onMapStatusChangeStart(old status), onMapStatusChange and onMapStatusChangeFinish
// (new status, with its bound) to the main thread, as a map tells it after the change. The map counts as loaded
// at the first layout of its view with a non-zero size; onMapLoaded is then posted to the main thread. Taps, long
// presses and double taps on the view reach the marker-click / map-click, long-click and double-click listeners
// (a double tap also zooms in by one when zoom gestures are on). There is no map data, so no POI is ever clicked.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapDoubleClickListener {
        void onMapDoubleClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<Overlay> overlays = new ArrayList<>();

    private LatLng target = new LatLng(39.915, 116.404);
    private float zoom = 12f;
    private float overlook;
    private float rotate;
    private float minZoom = MIN_ZOOM;
    private float maxZoom = MAX_ZOOM;
    private LatLngBounds statusLimits;
    private boolean loaded;

    private int mapType = 1;
    private boolean buildingsEnabled = true;
    private boolean mapPoiShown = true;
    private boolean trafficEnabled;
    private final Point compassPosition = new Point();
    private Bitmap compassIcon;
    private final int[] viewPadding = new int[4];
    private boolean updateTargetScreenPtWhenMapPaddingChanged = true;

    private boolean myLocationEnabled;
    private MyLocationData locationData;
    private MyLocationConfiguration myLocationConfiguration;

    private OnMapLoadedCallback mapLoadedCallback;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMapDoubleClickListener mapDoubleClickListener;

    BaiduMap(View view) {
        this.view = view;
    }

    // ---- status ----

    public final MapStatus getMapStatus() {
        LatLngBounds bound = new LatLngBounds.Builder()
                .include(fromScreen(0, 0)).include(fromScreen(view.getWidth(), view.getHeight())).build();
        return new MapStatus(target, zoom, overlook, rotate, bound, true, true, true);
    }

    public final void setMapStatus(MapStatusUpdate update) {
        applyStatus(update);
    }

    public final void animateMapStatus(MapStatusUpdate update) {
        applyStatus(update);
    }

    private void applyStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        final MapStatus before = getMapStatus();
        MapStatus next = update.apply(before, view.getWidth(), view.getHeight());
        target = limit(next.target);
        zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        overlook = next.overlook;
        rotate = next.rotate;
        final OnMapStatusChangeListener listener = statusChangeListener;
        if (listener != null) {
            final MapStatus after = getMapStatus();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMapStatusChangeStart(before);
                    listener.onMapStatusChange(after);
                    listener.onMapStatusChangeFinish(after);
                }
            });
        }
    }

    private LatLng limit(LatLng point) {
        LatLngBounds limits = statusLimits;
        if (point == null || limits == null || limits.northeast == null) {
            return point;
        }
        double lat = Math.max(limits.southwest.latitude, Math.min(limits.northeast.latitude, point.latitude));
        double lng = Math.max(limits.southwest.longitude, Math.min(limits.northeast.longitude, point.longitude));
        return new LatLng(lat, lng);
    }

    public final float getMaxZoomLevel() {
        return maxZoom;
    }

    public final float getMinZoomLevel() {
        return minZoom;
    }

    public final void setMaxAndMinZoomLevel(float max, float min) {
        max = Math.min(MAX_ZOOM, max);
        min = Math.max(MIN_ZOOM, min);
        if (min > max) {
            return;
        }
        maxZoom = max;
        minZoom = min;
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    public final void setMapStatusLimits(LatLngBounds bounds) {
        statusLimits = bounds;
        target = limit(target);
    }

    public final Projection getProjection() {
        return projection;
    }

    // ---- overlays ----

    public final Overlay addOverlay(OverlayOptions options) {
        if (options == null) {
            return null;
        }
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    public final List<Overlay> addOverlays(List<OverlayOptions> options) {
        List<Overlay> added = new ArrayList<>();
        if (options == null) {
            return added;
        }
        for (OverlayOptions option : options) {
            if (option != null) {
                added.add(option.newOverlay());
            }
        }
        for (Overlay overlay : added) {
            overlay.map = this;
            overlays.add(overlay);
        }
        return added;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        overlay.map = null;
    }

    public final void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
    }

    public final List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && bounds != null && bounds.contains(((Marker) overlay).position)) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    // ---- settings ----

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stored, like the building, POI and traffic switches below; the SDK's map changes what
     * it draws for each of these.
     */
    public final void setMapType(int type) {
        mapType = type;
    }

    public final void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public final void showMapPoi(boolean show) {
        mapPoiShown = show;
    }

    public final void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public final void setCompassPosition(Point position) {
        if (position != null) {
            compassPosition.set(position.x, position.y);
        }
    }

    public final Point getCompassPosition() {
        return new Point(compassPosition);
    }

    public final void setCompassIcon(Bitmap icon) {
        compassIcon = icon;
    }

    /**
     * The padding is only kept here and does not shift the status centre or fromScreen, whereas
     * the SDK's map applies padding to its visible area.
     */
    public final void setViewPadding(int left, int top, int right, int bottom) {
        viewPadding[0] = left;
        viewPadding[1] = top;
        viewPadding[2] = right;
        viewPadding[3] = bottom;
    }

    public final void setUpdateTargetScreenPtWhenMapPaddingChanged(boolean update) {
        updateTargetScreenPtWhenMapPaddingChanged = update;
    }

    // ---- my location ----

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    public final void setMyLocationData(MyLocationData data) {
        locationData = data;
        MyLocationConfiguration configuration = myLocationConfiguration;
        if (myLocationEnabled && data != null && configuration != null
                && configuration.locationMode != MyLocationConfiguration.LocationMode.NORMAL) {
            applyStatus(MapStatusUpdateFactory.newMapStatus(
                    new MapStatus.Builder().target(new LatLng(data.latitude, data.longitude)).build()));
        }
    }

    public final MyLocationData getLocationData() {
        return locationData;
    }

    // ---- listeners ----

    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    public final void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public final void setOnMapDoubleClickListener(OnMapDoubleClickListener listener) {
        mapDoubleClickListener = listener;
    }

    /**
     * The image comes from drawing the view itself rather than rendered map tiles, and a rect that
     * misses the view leaves the full bitmap uncropped.
     */
    public final void snapshotScope(final Rect rect, final SnapshotReadyCallback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                        Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                if (rect != null) {
                    Rect crop = new Rect(rect);
                    if (crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
                        bitmap = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
                    }
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    // ---- used by the map views ----

    void onViewLaidOut() {
        if (!loaded && view.getWidth() > 0 && view.getHeight() > 0) {
            loaded = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnMapLoadedCallback callback = mapLoadedCallback;
                    if (callback != null) {
                        callback.onMapLoaded();
                    }
                }
            });
        }
    }

    GestureDetector newGestureDetector(Context context) {
        return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                } else if (mapClickListener != null) {
                    mapClickListener.onMapClick(fromScreen(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mapLongClickListener != null) {
                    mapLongClickListener.onMapLongClick(fromScreen(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mapDoubleClickListener != null) {
                    mapDoubleClickListener.onMapDoubleClick(fromScreen(e.getX(), e.getY()));
                }
                if (uiSettings.zoomGesturesEnabled) {
                    applyStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(zoom + 1).build()));
                }
                return true;
            }
        });
    }

    /** The topmost marker (highest zIndex, then latest added) whose icon covers the view point. */
    private Marker markerAt(float x, float y) {
        Marker found = null;
        for (Overlay overlay : overlays) {
            if (!(overlay instanceof Marker) || (found != null && overlay.zIndex < found.zIndex)) {
                continue;
            }
            Marker marker = (Marker) overlay;
            Bitmap icon = marker.icon.getBitmap();
            PointF p = toScreen(marker.position);
            float left = p.x - marker.anchorX * icon.getWidth();
            float top = p.y - marker.anchorY * icon.getHeight();
            if (x >= left && x <= left + icon.getWidth() && y >= top && y <= top + icon.getHeight()) {
                found = marker;
            }
        }
        return found;
    }

    LatLng fromScreen(float x, float y) {
        double resolution = Math.pow(2, 18 - zoom);
        double mx = mercatorX(target.longitude) + (x - view.getWidth() / 2.0) * resolution;
        double my = mercatorY(target.latitude) - (y - view.getHeight() / 2.0) * resolution;
        return fromMercator(mx, my);
    }

    private PointF toScreen(LatLng point) {
        double resolution = Math.pow(2, 18 - zoom);
        double x = view.getWidth() / 2.0 + (mercatorX(point.longitude) - mercatorX(target.longitude)) / resolution;
        double y = view.getHeight() / 2.0 - (mercatorY(point.latitude) - mercatorY(target.latitude)) / resolution;
        return new PointF((float) x, (float) y);
    }

    static double mercatorX(double longitude) {
        return EARTH_RADIUS * Math.toRadians(longitude);
    }

    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    static LatLng fromMercator(double x, double y) {
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
        return new LatLng(lat, Math.toDegrees(x / EARTH_RADIUS));
    }

    static double zoomForResolution(double metresPerPixel) {
        return 18 - Math.log(metresPerPixel) / Math.log(2);
    }
}
