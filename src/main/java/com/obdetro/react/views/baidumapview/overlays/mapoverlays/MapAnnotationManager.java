/*
 * Registers the RNXMapAnnotation component with React Native and copies each JS prop onto a
 * MapAnnotation view. The setters only store values on the view. Once React has applied a whole
 * batch of props, onAfterUpdateTransaction asks the annotation to redraw its map overlay, so one
 * batch costs one redraw. Map-shaped props are read field by field and ignored unless every needed
 * key is present.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

/**
 * 标注管理
 */
public class MapAnnotationManager extends SimpleViewManager<MapAnnotation> {
    public static final String REACT_CLASS = "RNXMapAnnotation";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MapAnnotation createViewInstance(ThemedReactContext reactContext) {
        MapAnnotation mapMarkerView = new MapAnnotation(reactContext);
        return mapMarkerView;
    }

    @ReactProp(name = "coordinate")
    public void setCoordinate(MapAnnotation annotation, ReadableMap params) {
        // A map lacking latitude or longitude yields a null coordinate, which is passed on as is.
        LatLng coordinate = TypeUtils.toLatLng(params);
        annotation.setCoordinate(coordinate);
    }

    @ReactProp(name = "title")
    public void setTitle(MapAnnotation annotation, String title) {
        annotation.setTitle(title);
    }

    @ReactProp(name = "disable")
    public void setDisable(MapAnnotation annotation, boolean disable) {
        annotation.setDisable(disable);
    }

    @ReactProp(name = "imageSrc")
    public void setImageSrc(MapAnnotation annotation, ReadableMap imageSrc) {
        annotation.setImageSrc(imageSrc);
    }

    @ReactProp(name = "id")
    public void setId(MapAnnotation annotation, String id) {
        // The JS id becomes the overlay id, not the Android view id.
        annotation.setOverlayId(id);
    }

    @ReactProp(name = "imageSize")
    public void setImageSize(MapAnnotation annotation, ReadableMap size) {
        // Ignored unless both keys exist, so a half-filled size keeps the previous one; values are
        // read as integers.
        if (size != null && size.hasKey("width") && size.hasKey("height")) {
            int width = size.getInt("width");
            int height = size.getInt("height");
            annotation.setImageSize(width, height);
        }
    }
    @ReactProp(name = "centerOffset")
    public void setCenterOffset(MapAnnotation annotation, ReadableMap offset) {
        if (offset != null && offset.hasKey("x") && offset.hasKey("y")) {
            int offsetX = offset.getInt("x");
            int offsetY = offset.getInt("y");
            annotation.setCenterOffset(offsetX, offsetY);
        }
    }
    /**
     * Overrides the base manager's zIndex handler: the float is cast toward zero, so 2.7 becomes 2
     * and -1.5 becomes -1.
     */
    @Override
    public void setZIndex(MapAnnotation annotation, float zIndex) {
        annotation.setZIndex((int)zIndex);
    }

    @ReactProp(name = "animationType")
    public void setAnimationType(MapAnnotation annotation, String animationType) {
        annotation.setAnimationType(animationType);
    }

    @ReactProp(name = "anchor")
    public void setAnchor(MapAnnotation annotation, ReadableMap anchor) {
        if (anchor != null && anchor.hasKey("x") && anchor.hasKey("y")) {
            double x = anchor.getDouble("x");
            double y = anchor.getDouble("y");
            // Anchor values arrive as doubles and are narrowed to float; as with imageSize, a
            // missing key leaves the anchor unchanged.
            annotation.setAnchorX((float) x);
            annotation.setAnchorY((float) y);
        }
    }



    @Override
    protected void onAfterUpdateTransaction(MapAnnotation annotation) {
        super.onAfterUpdateTransaction(annotation);
        annotation.redrawOverlay();
    }
}
