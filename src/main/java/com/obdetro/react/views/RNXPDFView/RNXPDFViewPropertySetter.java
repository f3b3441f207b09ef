/*
 * Routes props sent from JavaScript to the matching setter on RNXPDFView and declares which props
 * exist. setProperty delegates to applyProperty, which switches on the prop name, reads the value
 * with the matching typed getter and calls one manager method per name. getProperties returns the
 * same seventeen names paired with type labels, so a prop added to one list must be added to the
 * other.
 */
package com.obdetro.react.views.RNXPDFView;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.github.barteksc.pdfviewer.PDFView;

import java.util.HashMap;
import java.util.Map;

public class RNXPDFViewPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter<RNXPDFView, PDFView> {
    @Override
    public void setProperty(RNXPDFView manager, PDFView view, String name, ReactStylesDiffMap value) {
        applyProperty(manager, view, name, value);
    }

    /**
     * A name not listed in the switch falls through with no effect. The second argument of each
     * numeric or boolean getter is the fallback used when the prop is null; for example, opacity
     * resets to 1.0 and rotation to 0.
     */
    public void applyProperty(RNXPDFView manager, PDFView view, String name, ReactStylesDiffMap value) {
        switch (name) {
            case "accessibilityComponentType":
                manager.setAccessibilityComponentType(view, value.getString(name));
                break;
            case "accessibilityLabel":
                manager.setAccessibilityLabel(view, value.getString(name));
                break;
            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(view, value.getString(name));
                break;
            case "backgroundColor":
                manager.setBackgroundColor(view, value.getInt(name, 0));
                break;
            case "elevation":
                manager.setElevation(view, value.getFloat(name, 0.0F));
                break;
            case "fileURL":
                // Unlike the inherited props, this one reaches the loading logic in RNXPDFView, so
                // each new value starts a fresh load.
                manager.setFileURL(view, value.getString(name));
                break;
            case "importantForAccessibility":
                manager.setImportantForAccessibility(view, value.getString(name));
                break;
            case "opacity":
                manager.setOpacity(view, value.getFloat(name, 1.0F));
                break;
            case "renderToHardwareTextureAndroid":
                // The prop name ends in Android but the manager method does not; both spellings
                // must stay as they are.
                manager.setRenderToHardwareTexture(view, value.getBoolean(name, false));
                break;
            case "rotation":
                manager.setRotation(view, value.getFloat(name, 0.0F));
                break;
            case "scaleX":
                // Scale falls back to 1.0 rather than 0, so a cleared value leaves the view at
                // normal size instead of collapsing it.
                manager.setScaleX(view, value.getFloat(name, 1.0F));
                break;
            case "scaleY":
                manager.setScaleY(view, value.getFloat(name, 1.0F));
                break;
            case "testID":
                manager.setTestId(view, value.getString(name));
                break;
            case "transform":
                manager.setTransform(view, value.getArray(name));
                break;
            case "translateX":
                manager.setTranslateX(view, value.getFloat(name, 0.0F));
                break;
            case "translateY":
                manager.setTranslateY(view, value.getFloat(name, 0.0F));
                break;
            case "zIndex":
                manager.setZIndex(view, value.getFloat(name, 0.0F));
                break;
        }
    }

    @Override
    public Map<String, String> getProperties() {
        // The initial capacity equals the seventeen entries put below.
        HashMap props = new HashMap(17);
        props.put("accessibilityComponentType", "String");
        props.put("accessibilityLabel", "String");
        props.put("accessibilityLiveRegion", "String");
        // backgroundColor is labelled Color here, while applyProperty reads it with getInt and
        // defaults it to 0.
        props.put("backgroundColor", "Color");
        props.put("elevation", "number");
        props.put("fileURL","String");
        props.put("importantForAccessibility", "String");
        props.put("opacity", "number");
        props.put("renderToHardwareTextureAndroid", "boolean");
        props.put("rotation", "number");
        props.put("scaleX", "number");
        props.put("scaleY", "number");
        props.put("testID", "String");
        props.put("transform", "Array");
        props.put("translateX", "number");
        props.put("translateY", "number");
        props.put("zIndex", "number");
        return props;
    }
}
