/*
 * Turns a React-hosted view group into a Baidu map marker by drawing the view itself into a bitmap
 * and using that bitmap as the marker icon. The setters only store coordinate, type, z-index,
 * anchor and animation values. buildOverlayOptions hands off to buildMarkerOptions, which reads
 * all of them, so they must be set and the view measured before a build can yield a marker.
 * snapshotView draws into one static Canvas, and createBitmapSafely supplies the bitmap it draws
 * into. getHash folds position, id and z-index into a string key.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.overlays.BaseViewGroupOverlay;
import com.evsafen.sdk.utils.Logger;

public class CustomAnnotationView extends BaseViewGroupOverlay {
    private static String TAG = "MapCustomAnnotation";
    /**
     * One Canvas is shared by every snapshot, and snapshotView locks on it while it swaps the
     * target bitmap in and out.
     */
    private static final Canvas DRAW_CANVAS = new Canvas();
    private LatLng coordinate;
    private int zIndex = 1;
    /**
     * The default anchor puts the horizontal middle of the icon's bottom edge on the coordinate.
     */
    private float anchorX = 0.5f;
    private float anchorY = 1f;
    private String animationType;
    private String type;

    @Override
    public OverlayOptions buildOverlayOptions() {
        return buildMarkerOptions();
    }

    public CustomAnnotationView(Context context) {
        super(context);
    }

    public CustomAnnotationView(Context context, AttributeSet set) {
        super(context, set);
    }

    public CustomAnnotationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MarkerOptions buildMarkerOptions() {
        MarkerOptions markerOptions = null;
        // Returns null when no coordinate is set, when the view has no measured size, or when no
        // descriptor came from the snapshot.
        if (this.coordinate != null) {
            Logger.debug(TAG, "{latitude:" + this.coordinate.latitude + ",longitude:" + this.coordinate.longitude + "}");
            Bundle bundle = new Bundle();
            // id and type go into the extra-info bundle only when an overlay id exists, and type
            // may still be stored as null.
            if (getOverlayId() != null) {
                bundle.putString("id", getOverlayId());
                bundle.putString("type", this.type);
            }
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // A zero measured size means there is nothing to snapshot yet, so no marker is built
            // and a later build can try again.
            if (width <= 0 || height <= 0) {
                Logger.debug(TAG, "mChildWidth or mChildHeight invalid");
                return null;
            }
            Logger.debug(TAG, "{width:" + width + ",height:" + height + "}");
            Bitmap bitmap = snapshotView(this, 1.0f);
            BitmapDescriptor fromBitmap = BitmapDescriptorFactory.fromBitmap(bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (fromBitmap == null) {
                Logger.debug(TAG, "BitmapDescriptor is null ");
            } else {
                markerOptions = new MarkerOptions().position(this.coordinate).icon(fromBitmap).zIndex(this.zIndex).anchor(this.anchorX, this.anchorY).extraInfo(bundle);
                // Any non-empty animation type string selects the grow animation; null or empty
                // leaves the marker unanimated.
                if (!TextUtils.isEmpty(this.animationType)) {
                    markerOptions.animateType(MarkerOptions.MarkerAnimateType.grow);
                }
            }
        }
        return markerOptions;
    }

    public String getHash() {
        // For example, latitude 39.9, longitude 116.4, id "a" and zIndex 3 give
        // "LAT39.9LNG116.4aZ3". A zIndex of 1 or below adds nothing, and with no coordinate and no
        // id the key is empty.
        String result = "";
        if (this.coordinate != null) {
            result = "" + "LAT" + this.coordinate.latitude;
            result = result + "LNG" + this.coordinate.longitude;
        }
        if (!TextUtils.isEmpty(getOverlayId())) {
            result = result + getOverlayId();
        }
        if (this.zIndex > 1) {
            result = result + "Z" + this.zIndex;
        }
        return result;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public LatLng getCoordinate() {
        return this.coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * Converts dp to pixels using the horizontal screen density.
     */
    @Override
    public int dpToPx(int dp) {
        // At xdpi 320 the factor is 2, so 5 dp becomes 10 px; at xdpi 240, 3 dp is 4.5 and rounds
        // to 5.
        return Math.round(dp * (getContext().getResources().getDisplayMetrics().xdpi / 160.0F));
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public void setAnimationType(String animationType) {
        this.animationType = animationType;
    }

    public static Bitmap snapshotView(View v, float snapshotScale) {
        // An ImageView holding a BitmapDrawable returns that drawable's bitmap directly, skipping
        // the draw and ignoring the scale.
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d != null && (d instanceof BitmapDrawable)) {
                return ((BitmapDrawable) d).getBitmap();
            }
        }
        v.clearFocus();
        // The scaled size is truncated, so a width of 101 at scale 0.5 gives 50, and one retry is
        // allowed if memory runs out.
        Bitmap createBitmapSafely = createBitmapSafely((int) (((float) v.getWidth()) * snapshotScale), (int) (((float) v.getHeight()) * snapshotScale), Bitmap.Config.ARGB_8888, 1);
        if (createBitmapSafely != null) {
            synchronized (DRAW_CANVAS) {
                // The order matters: attach the bitmap, save, clear to transparent, scale, draw,
                // restore, then detach so the shared canvas keeps no bitmap between calls.
                DRAW_CANVAS.setBitmap(createBitmapSafely);
                DRAW_CANVAS.save();
                DRAW_CANVAS.drawColor(0);
                DRAW_CANVAS.scale(snapshotScale, snapshotScale);
                v.draw(DRAW_CANVAS);
                DRAW_CANVAS.restore();
                DRAW_CANVAS.setBitmap(null);
            }
        }
        return createBitmapSafely;
    }

    /**
     * Creates a bitmap, retrying after a GC when memory runs out; returns null once retries are used up.
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config, int retryCount) {
        // retryCount counts attempts after the first, so 1 allows two tries with a GC request in
        // between; zero or negative allows a single try.
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (retryCount > 0) {
                System.gc();
                return createBitmapSafely(width, height, config, retryCount - 1);
            }
            return null;
        }
    }

    public void setAnchorX(float anchorX) {
        // Values outside 0 to 1 are ignored, and the previous anchor stays in place.
        if (!(anchorX > 1 || anchorX < 0)) {
            this.anchorX = anchorX;
        }
    }

    public void setAnchorY(float anchorY) {
        if (!(anchorY > 1 || anchorY < 0)) {
            this.anchorY = anchorY;
        }
    }
}
