// Stand-in for the Baidu map SDK's MapView: a plain ViewGroup holding its BaiduMap (see BaiduMap for what the map
// does). Scale bar, zoom buttons, logo and custom style are held as settings only; nothing is drawn for them, so
// the scale bar measures 0 x 0. Touches go to the map's tap, long-press and double-tap handling.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
    private static String customMapStylePath;

    private final BaiduMap map;
    private final GestureDetector gestureDetector;
    private boolean scaleControlShown = true;
    private boolean zoomControlsShown = true;
    private Point scaleControlPosition;
    private LogoPosition logoPosition = LogoPosition.logoPostionleftBottom;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = new BaiduMap(this);
        gestureDetector = map.newGestureDetector(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, BaiduMapOptions options) {
        // The options are ignored in this stub, while the SDK's MapView applies them to the new
        // map.
        this(context, (AttributeSet) null);
    }

    public final BaiduMap getMap() {
        return map;
    }

    public static void setCustomMapStylePath(String path) {
        customMapStylePath = path;
    }

    public void showScaleControl(boolean show) {
        scaleControlShown = show;
    }

    public void showZoomControls(boolean show) {
        zoomControlsShown = show;
    }

    public void setScaleControlPosition(Point position) {
        scaleControlPosition = position;
    }

    public void setLogoPosition(LogoPosition position) {
        logoPosition = position;
    }

    public int getScaleControlViewWidth() {
        return 0;
    }

    public int getScaleControlViewHeight() {
        return 0;
    }

    /**
     * Empty in this stub, while the SDK's MapView resumes its map rendering here.
     */
    public void onResume() {
    }

    /**
     * Empty in this stub, while the SDK's MapView pauses its map rendering here.
     */
    public void onPause() {
    }

    /**
     * Only clears the overlays in this stub, while the SDK's MapView also frees the map's
     * resources.
     */
    public void onDestroy() {
        map.clear();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        map.onViewLaidOut();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
