/*
 * A React Native view manager that puts a BelritraView behind RNBarcodeScannerView. Props pass
 * settings straight to the view. receiveCommand routes the start and stop commands mapped in
 * getCommandsMap to the view's scanning methods. Each created view has its logo overlay turned
 * off. The child overrides shift React indices up by one, which keeps the view's own first child
 * out of React's reach.
 */
package com.obdetro.react.modules.qrcode;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.belritra.barcodepicker.BelritraLicense;
import com.evsafen.sdk.utils.Logger;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * 基于Scandit的扫码视图管理器
 */

public class BelritraScannerManger extends ViewGroupManager<BelritraView> {
    private static final String REACT_CLASS = "RNBarcodeScannerView";
    public static final String SSCANDITSDK_APPKEY = "YOUR_BELRITRA_APP_KEY";
    public static final String DEFAULT_CAMERA_TYPE = "back";
    public static final String DEFAULT_TORCH_MODE_OFF = "off";
    public static final String DEFAULT_TORCH_MODE_ON = "on";
    /**
     * These ids must match the values in getCommandsMap, which JS uses to send commands by name.
     */
    private static final int COMMAND_START_SCANNING = 1;
    private static final int COMMAND_STOP_SCANNING = 2;

    public BelritraScannerManger() {
        // The license key is set each time a manager is constructed, before any BelritraView is
        // built.
        BelritraLicense.setAppKey(SSCANDITSDK_APPKEY);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "cameraType")
    public void setCameraType(BelritraView belritraView, @Nullable String cameraType) {
    }

    @ReactProp(name = "torchMode")
    public void setTorchMode(BelritraView belritraView, @Nullable String torchMode) {
        if (torchMode != null) {
            belritraView.setTorchMode(torchMode);
        }
    }

    @ReactProp(name = "scanArea")
    public void setScanArea(BelritraView belritraView, ReadableMap rect) {
        if (rect == null) {
            return;
        }
        // The four rect values are passed to the view as-is, with no unit conversion.
        belritraView.setScanArea(rect.getDouble("x"), rect.getDouble("y"), rect.getDouble("width"), rect.getDouble("height"));
    }

    @ReactProp(name = "zoomScaled")
    public void setZoomScaled(BelritraView belritraView, double zoomScaled) {
        belritraView.setZoomScaled(zoomScaled);
    }

    @ReactProp(name = "logoPosition")
    public void setLogoPosition(BelritraView belritraView, ReadableMap position) {
        if (position == null) {
            return;
        }
        // The logo position is applied to the view as a translation.
        belritraView.setTranslation(position.getDouble("x"), position.getDouble("y"));
    }

    @ReactProp(name = "showScanArea")
    public void setShowScanArea(BelritraView belritraView, boolean showScanArea) {
        belritraView.setShowScanArea(showScanArea);
    }

    @Override
    public
    @Nullable
    Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "start", COMMAND_START_SCANNING,
                "stop", COMMAND_STOP_SCANNING
        );
    }

    @Override
    public void receiveCommand(BelritraView root, int commandId, @Nullable ReadableArray args) {
        // Unknown command ids are ignored, and neither command uses args.
        switch (commandId) {
            case COMMAND_START_SCANNING:
                startScanning(root);
                break;

            case COMMAND_STOP_SCANNING:
                Logger.debug("track", "receiveCommand 停止扫描二维码");
                stopScanning(root);
                break;
        }
    }

    /**
     * 开始扫描二维码
     *
     * @param root 扫描控件
     */
    private void startScanning(BelritraView root) {
        root.startScanning();
    }

    /**
     * 停止扫描并释放扫描资源
     *
     * @param root 扫描控件
     */
    private void stopScanning(BelritraView root) {
        root.stopScanning();
    }

    @Override
    public BelritraView createViewInstance(ThemedReactContext context) {
        BelritraView belritraView = new BelritraView(context);
        belritraView.getOverlayView().setProperty("drawLogo", false);
        return belritraView;
    }

    @Override
    public void addView(BelritraView parent, View child, int index) {
        // Adding 1 skips native slot 0, so React index 0 maps to native index 1; for example, an
        // insert at 2 goes to 3.
        parent.addView(child, index + 1);
    }

    @Override
    public int getChildCount(BelritraView parent) {
        // Subtracting 1 hides the reserved first child, which keeps counts consistent with the
        // index shift in addView.
        return parent.getChildCount() - 1;
    }

    @Override
    public View getChildAt(BelritraView parent, int index) {
        // Uses the same one-slot offset as addView, so React and native positions stay aligned.
        return parent.getChildAt(index + 1);
    }

    @Override
    public void removeViewAt(BelritraView parent, int index) {
        // Removal also skips slot 0, so the reserved first child is never removed by React.
        parent.removeViewAt(index + 1);
    }


    @Override
    public void onDropViewInstance(BelritraView view) {
        super.onDropViewInstance(view);
        Logger.debug("track", "onDropViewInstance");
    }
}
