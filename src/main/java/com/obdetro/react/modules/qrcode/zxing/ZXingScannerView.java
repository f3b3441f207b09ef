/*
 * Wraps the base barcode scanner as a React Native view. startScanning asks CameraManager for the
 * camera, and scanning really begins only when onCameraGranted reports the camera can be used.
 * Each decoded code goes to JavaScript as a "topChange" event aimed at this view's id, while
 * camera-denied and connect notices go out as global device events. The scanStopped and
 * pendingRestart flags let a host pause stop a running scan and the next resume restart it. When
 * enabled, dispatchDraw outlines the scan area in red over the children.
 */
package com.obdetro.react.modules.qrcode.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.modules.qrcode.ScannerController;
import com.obdetro.react.utils.CameraManager;
import com.evsafen.scan.CodeTypeMapper;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.syletix.DecodeCodeInfo;
import com.zxing.BaseScannerView;

import java.util.Locale;

public final class ZXingScannerView extends BaseScannerView implements LifecycleEventListener, ScannerController, CameraManager.CameraClient {
    private static final String TAG = "ZXingBarcodePicker";
    /**
     * Set by startScanning and stopScanning; onHostPause reads it to decide whether a restart is
     * owed.
     */
    private boolean scanStopped = true;
    /**
     * Set only by onHostPause when it stops a running scan, and cleared by onHostResume when it
     * restarts that scan.
     */
    private boolean pendingRestart = false;

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZXingScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only the ReactContext constructor sets this, so it stays null for views built through the
     * two AttributeSet constructors.
     */
    private ReactContext reactContext;

    public ZXingScannerView(ReactContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    private Context toBaseContext(ReactApplicationContext reactContext) {
        //ContextWrapper 已经是基类了,直接返回即可
        return reactContext;
    }

    @Override
    protected void onViewInitialized() {
        super.onViewInitialized();
        // Fires the delayed connect event once per initialization, then registers for host
        // lifecycle callbacks through a post to the main-thread handler, so registration runs
        // after this method returns.
        scheduleConnectEvent();
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Guards the case where a constructor left reactContext null.
                if (reactContext != null) {

                    reactContext.addLifecycleEventListener(ZXingScannerView.this);
                }
            }
        });
    }

    @Override
    public void startScanning() {
        Logger.verbose("com.scanner", "startScan");
        // Cleared before the camera request, so a pause that arrives while the grant is still
        // pending still counts as a running scan.
        scanStopped = false;
        // Does not start decoding itself; CameraManager answers through onCameraGranted.
        CameraManager.requestCamera(this);
    }

    @Override
    public void stopScanning() {
        Logger.verbose("com.scanner", "stopScan");
        scanStopped = true;
        // The base scanner is stopped before the camera is handed back to CameraManager.
        super.stopScanning();

        CameraManager.releaseCamera(this);
    }

    @Override
    protected void bindActivity(Context context) {
        // React Native 0.30's ReactContext gives no current activity to views; the context is bound.
        super.bindActivity(context);
    }


    @Override
    protected void unbindActivity(Context context) {
        super.unbindActivity(context);
    }

    /**
     * Stored as fractions of the view size until the first outlined draw turns them into pixels;
     * -1 means no area has been set, and dispatchDraw skips drawing while areaLeft is negative.
     */
    float areaLeft = -1;
    float areaTop = -1;
    float areaRight = -1;
    float areaBottom = -1;

    @Override
    public void setScanArea(double x, double y, double width, double height) {
        super.setScanArea(x, y, width, height);

        // Converts origin and size into edges, e.g. x=0.1, y=0.2, width=0.5, height=0.3 gives left
        // 0.1, top 0.2, right 0.6, bottom 0.5.
        areaLeft = (float) x;
        areaTop = (float) y;
        areaRight = (float) (x + width);
        areaBottom = (float) (y + height);
    }

    private Paint areaPaint;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // draw scan area if needed
        if (showScanArea && areaLeft >= 0) {
            // Pixel scaling runs only in this first-draw block, while the paint is still null; on
            // a 1080-pixel-wide view, left 0.1 becomes 108.
            if (areaPaint == null) {
                areaPaint = new Paint();
                areaPaint.setColor(Color.RED);
                // One density-independent pixel, converted to screen pixels for the stroke width.
                areaPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
                areaLeft *= getWidth();
                areaTop *= getHeight();
                areaRight *= getWidth();
                areaBottom *= getHeight();
            }
            // Four lines outline the rectangle: top edge, right edge, bottom edge, then left edge.
            canvas.drawLine(areaLeft, areaTop, areaRight, areaTop, areaPaint);
            canvas.drawLine(areaRight, areaTop, areaRight, areaBottom, areaPaint);
            canvas.drawLine(areaRight, areaBottom, areaLeft, areaBottom, areaPaint);
            canvas.drawLine(areaLeft, areaBottom, areaLeft, areaTop, areaPaint);
        }
    }

    private boolean showScanArea = false;

    /**
     * Show scan area.
     *
     * @param show true to show, false to hide.
     */
    @Override
    public void setShowScanArea(boolean show) {
        // Only sets the flag; the outline appears or disappears on the next dispatchDraw.
        this.showScanArea = show;
    }

    /**
     * Set directory to save frame images when decoding is successful.
     *
     * @param directory path to directory to save frame images
     */
    @Override
    public void setSaveSuccessFrame(String directory) {
        setSaveSuccessFrameDir(directory);
    }

    @Override
    public void pauseScanning() {
        // Clears only the success-frame directory; the camera and decoding keep running.
        setSaveSuccessFrameDir(null);
    }

    @Override
    protected void onCameraNoAccess() {
        super.onCameraNoAccess();
        // Global device event with no payload, not tied to this view's id.
        emitEvent(reactContext, "onCameraNoAccess", null);
    }

    @Override
    public void onDecodeSuccess(DecodeCodeInfo decodeCodeInfo) {
        super.onDecodeSuccess(decodeCodeInfo);
        // CodeTypeMapper turns the decoder's numeric code type into the name sent to JavaScript as
        // "type".
        String codeName = getCodeTypeName(decodeCodeInfo.getCodeType());
        Logger.info(TAG, String.format("type:%s  content:%s", codeName, decodeCodeInfo.getDecodeResult()));
        sendScanResult(decodeCodeInfo.getDecodeResult(), codeName, decodeCodeInfo.getFrameSavePath());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reactContext.removeLifecycleEventListener(this);
    }


    @Override
    public void onCameraGranted(boolean canUse) {
        // Callback from CameraManager after startScanning's request.
        Logger.verbose("com.scanner", "onCameraCanUse:" + canUse);
        if (canUse) {
            // Calls the base implementation directly, bypassing this class's startScanning, so the
            // camera is not requested again; when canUse is false nothing starts and scanStopped
            // stays false.
            super.startScanning();
        }
    }

    @Override
    public String getBizName() {
        return "Biz_scan_zxing";
    }

    private void scheduleConnectEvent() {
        // Runs once, 1000 ms after the post, on this view's handler.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                WritableMap event = Arguments.createMap();
                event.putString("key", "success");
                emitEvent(reactContext, "connectToDevice", event);
            }
        }, 1000);
    }


    /**
     * Sends through RCTDeviceEventEmitter, so JavaScript receives it as a global event under the
     * given name instead of a view event.
     */
    private void emitEvent(ReactContext reactContext, String event, @Nullable WritableMap data) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event, data);
    }

    /**
     * Builds the per-view result with data, type and engine "wscan"; frameSavePath is left out
     * when the base scanner saved no frame.
     */
    private void sendScanResult(String data, String type, String savedFramePath) {

        WritableMap event = Arguments.createMap();
        event.putString("data", data);
        event.putString("type", type);
        event.putString("engine", "wscan");
        if (savedFramePath != null) {
            event.putString("frameSavePath", savedFramePath);
        }
        // receiveEvent with getId() routes "topChange" to this view's own JavaScript component.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
        Logger.info(TAG, String.format(Locale.US, "zxing send event to js - data = %s. type = %s", data, type));
    }

    private String getCodeTypeName(int codeType) {
        return CodeTypeMapper.map(codeType);
    }


    @Override
    public void onHostDestroy() {

    }

    @Override
    public void onHostResume() {

        // Resumes only a scan that onHostPause interrupted, not one JS stopped itself.
        if (pendingRestart) {
            pendingRestart = false;
            startScanning();
        }
    }

    @Override
    public void onHostPause() {
        // Acts only on a running scan; pendingRestart is set before stopScanning, which itself
        // sets scanStopped to true.
        if (!scanStopped) {
            pendingRestart = true;
            stopScanning();
        }
    }
}
