/*
 * Registers ZXingScannerView with React Native as "RNBarcodeScannerView" and creates one view per
 * JavaScript instance from the themed context. Prop setters pass torch mode, scan area, zoom and
 * logo position to the view. The commands "start" (1) and "stop" (2) call the view's startScanning
 * and stopScanning. The child methods shift every JavaScript child index up by one, which keeps
 * native child 0 out of React's view of the children.
 */
package com.obdetro.react.modules.qrcode.zxing;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.evsafen.sdk.utils.Logger;

import java.util.Map;

import javax.annotation.Nullable;

public class ZXingScannerViewManager extends ViewGroupManager<ZXingScannerView> {
    private static final String REACT_CLASS = "RNBarcodeScannerView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }


    @ReactProp(name = "cameraType")
    public void setCameraType(ZXingScannerView view, @Nullable String cameraType) {


    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(ZXingScannerView view, @Nullable String torchMode) {
        // A null torchMode leaves the current torch mode unchanged.
        if (torchMode != null) {
            view.setTorchMode(torchMode);
        }
    }

    @ReactProp(name = "scanArea")
    public void setScanArea(ZXingScannerView view, ReadableMap scanArea) {
        // A null map is ignored; otherwise the keys x, y, width and height are read as doubles,
        // and the view draws them as fractions of its own size.
        if (scanArea == null) {
            return;
        }
        view.setScanArea(scanArea.getDouble("x"), scanArea.getDouble("y"), scanArea.getDouble("width"), scanArea.getDouble("height"));
    }


    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(ZXingScannerView view, double zoom) {
        view.setZoomScaled(zoom);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(ZXingScannerView view, ReadableMap position) {
        if (position == null) {
            return;
        }
        // The logo's x and y go straight to the view's setTranslation.
        view.setTranslation(position.getDouble("x"), position.getDouble("y"));
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {

        // These ids must match the cases in receiveCommand; any other id falls through the switch
        // with no effect.
        return MapBuilder.of(
                "start", 1,
                "stop", 2);
    }

    @Override
    public void receiveCommand(ZXingScannerView view, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case 1:

                startScanning(view);
                break;
            case 2:

                Logger.info("track", "receiveCommand 停止扫描二维码");
                stopScanning(view);
                break;
        }
    }

    private void startScanning(ZXingScannerView view) {
        view.startScanning();
    }

    private void stopScanning(ZXingScannerView view) {
        view.stopScanning();
    }


    @Override
    public ZXingScannerView createViewInstance(ThemedReactContext reactContext) {
        return new ZXingScannerView(reactContext);
    }

    @Override
    public void addView(ZXingScannerView parent, View child, int index) {

        // child indices are shifted by one past the scanner view's own first child
        parent.addView(child, index + 1);
    }

    @Override
    public int getChildCount(ZXingScannerView parent) {
        // Subtracts the hidden native child, e.g. three native children appear to JavaScript as
        // two.
        return parent.getChildCount() - 1;
    }

    @Override
    public View getChildAt(ZXingScannerView parent, int index) {
        // JavaScript index 0 maps to native index 1.
        return parent.getChildAt(index + 1);
    }

    @Override
    public void removeViewAt(ZXingScannerView parent, int index) {
        // Uses the same one-place shift as addView and getChildAt, so removals hit the child
        // JavaScript meant.
        parent.removeViewAt(index + 1);
    }


    @Override
    public void onDropViewInstance(ZXingScannerView view) {
        super.onDropViewInstance(view);
        Logger.info("track", "onDropViewInstance");
    }
}
