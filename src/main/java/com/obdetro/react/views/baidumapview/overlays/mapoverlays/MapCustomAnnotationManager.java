/*
 * Registers RNXMapCustomAnnotation, a marker whose content is a React view group, and copies
 * coordinate, id, type, z order, animation and anchor props onto a CustomAnnotationView. After
 * each batch of prop updates it logs the view's measured size. It then schedules the overlay
 * redraw on the main thread 500 ms later, tagging the posted task with the view itself. When React
 * drops the view, pending tasks are cancelled through that same tag, so no queued redraw fires
 * after the drop.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;
import com.evsafen.sdk.utils.Logger;

/**
 * 自定义标注物
 */
public class MapCustomAnnotationManager extends ViewGroupManager<CustomAnnotationView> {
    public static final String REACT_CLASS = "RNXMapCustomAnnotation";
    private static final String TAG = MapCustomAnnotationManager.class.getSimpleName();
    /**
     * One handler on the main looper serves every view this manager creates; each view acts as its
     * own token for its posted tasks.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected CustomAnnotationView createViewInstance(ThemedReactContext reactContext) {
        CustomAnnotationView mapMarkerView = new CustomAnnotationView(reactContext);
        return mapMarkerView;
    }

    @ReactProp(name = "coordinate")
    public void setCoordinate(CustomAnnotationView annotation, ReadableMap params) {
        LatLng coordinate = TypeUtils.toLatLng(params);
        annotation.setCoordinate(coordinate);
    }


    @ReactProp(name = "id")
    public void setId(CustomAnnotationView overlay, String id) {
        overlay.setOverlayId(id);
    }

    @ReactProp(name = "type")
    public void setType(CustomAnnotationView overlay, String type) {
        overlay.setType(type);
    }
    @Override
    public void setZIndex(CustomAnnotationView annotation, float zIndex) {
        // The JS zIndex is cast to int, dropping any fraction, so 3.9 becomes 3.
        annotation.setZIndex((int)zIndex);
    }

    @ReactProp(name = "animationType")
    public void setAnimationType(CustomAnnotationView annotation, String animationType) {
        annotation.setAnimationType(animationType);
    }

    @ReactProp(name = "anchor")
    public void setAnchor(CustomAnnotationView annotation, ReadableMap anchor) {
        // Both anchor keys must be present; otherwise the previous anchor is kept.
        if (anchor != null && anchor.hasKey("x") && anchor.hasKey("y")) {
            double x = anchor.getDouble("x");
            double y = anchor.getDouble("y");
            annotation.setAnchorX((float) x);
            annotation.setAnchorY((float) y);
        }
    }

    @Override
    protected void onAfterUpdateTransaction(final CustomAnnotationView view) {
        super.onAfterUpdateTransaction(view);
        // The logged size is the measurement at transaction time, before the deferred redraw runs.
        Logger.info(TAG, "onAfterUpdateTransaction width:" + view.getMeasuredWidth()
                + " height:" + view.getMeasuredHeight());
        // Each transaction posts a separate delayed task, and tasks from earlier transactions stay
        // queued. Three quick updates therefore lead to three redraws, each 500 ms after its own
        // update.
        mUIHandler.postAtTime(new Runnable() {

            @Override
            public void run() {
                view.redrawOverlay();
            }
        }, view, SystemClock.uptimeMillis() + 500);
    }

    @Override
    public void onDropViewInstance(CustomAnnotationView view) {
        super.onDropViewInstance(view);
        // Only the pending redraws posted with this view as token are removed; the handler is
        // shared by all views of this manager.
        mUIHandler.removeCallbacksAndMessages(view);
    }
}
