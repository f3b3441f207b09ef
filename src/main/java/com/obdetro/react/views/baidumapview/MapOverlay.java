/*
 * Base view for one Baidu map overlay. A subclass builds an OverlayOptions in options();
 * addToMap() or update() adds it to the map held in mMapView, and removeFromMap() takes the drawn
 * overlay off again. mOverlay holds at most one live overlay, because update() removes the old one
 * before adding the replacement.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;

public class MapOverlay extends View {
    protected Context mContext;
    private TextureMapView mMapView;
    private Overlay mOverlay;

    public TextureMapView getMapView() {
        return mMapView;
    }

    public void setMapView(TextureMapView mapView) {
        this.mMapView = mapView;
    }

    public MapOverlay(Context context) {
        super(context);
        mContext = context;
    }

    public MapOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MapOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * Does nothing when options() gives null, as the base class always does, and then does not
     * even store mapView.
     */
    public void addToMap(TextureMapView mapView) {
        OverlayOptions options = options();
        if (options != null) {
            mMapView = mapView;
            mOverlay =mapView.getMap().addOverlay(options);
        }
    }

    public void removeFromMap() {
        if (mOverlay != null) {
            mOverlay.remove();
            mOverlay = null;
        }
    }


    protected OverlayOptions options() {
        return null;
    }

    /**
     * Needs mMapView from setMapView() or an earlier addToMap(); without it the call is a no-op.
     */
    protected synchronized void update() {
        if (mMapView != null) {
            OverlayOptions options = options();
            if (options != null) {
                if (mOverlay != null) {
                    mOverlay.remove();
                }

                mOverlay = mMapView.getMap().addOverlay(options);
            }
        }
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by horizontal dpi over 160, e.g. 5 dp at an xdpi of 320 gives 10 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
        return px;
    }


}
