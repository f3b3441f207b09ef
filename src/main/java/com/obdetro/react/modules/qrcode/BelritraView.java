/*
 * A React Native barcode view built on BarcodePicker that asks CameraManager for the camera and
 * lets only one instance run the picker at a time, through the static activeScanner slot. Each
 * processed frame reaches the mixed frame listener, which sends decoded codes to JS as "topChange"
 * events and, while VideoCaptureUtil is recording, decides when the capture run is finished from
 * the sources of successful decodes and a time window. Host pause and resume stop and restart
 * scanning, and detaching stops it. The ScannerController setters change zoom, scan area, torch,
 * logo placement and a debug outline of the scan area.
 */
package com.obdetro.react.modules.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.facebook.react.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.devsupport.log.Lg;
import com.obdetro.react.utils.CameraManager;
import com.obdetro.react.utils.video.VideoCapture;
import com.obdetro.react.utils.video.VideoCaptureUtil;
import com.belritra.barcodepicker.BarcodePicker;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.BarcodePickerInternal;
import com.belritra.recognition.Barcode;
import com.evsafen.scan.CodeTypeMapper;
import com.evsafen.scan.FrameProcessListener;
import com.evsafen.sdk.utils.Logger;
import com.syletix.DecodeCodeInfo;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 扫描界面的View
 */

public class BelritraView extends BarcodePicker implements
        LifecycleEventListener,
        ScannerController,
        NoCameraAccessListener,
        CameraManager.CameraClient,
        OnScanListener {
    public static final String TAG = "VideoCapture_BelritraView";
    /**
     * Shared by every view in the process; addInstance never adds the same view twice.
     */
    private static final List<BelritraView> instances = new ArrayList<>();
    /**
     * At most one view holds the camera at a time; startScan claims this slot and stopScanning
     * frees it only when this view is the holder.
     */
    private static BelritraView activeScanner = null;


    /**
     * Kept for lifecycle registration and for global device events, which go through this context
     * rather than the view id.
     */
    private ReactContext reactContext;

    /**
     * One settings object is built in configureSymbologies from the constructor, so the setters
     * can rely on it; each change only takes effect once it is passed to applyScanSettings again.
     */
    private ScanSettings scanSettings;
    /**
     * Set when the host stops while this view is scanning, so onHostResume knows to ask for the
     * camera again.
     */
    private boolean resumePending = false;

    /**
     * Optional logo child; logoX and logoY are its bottom-right corner in pixels, and the offsets
     * are its width and height.
     */
    private ImageView logoView;
    private int logoX;
    private int logoY;
    private int logoOffsetX;
    private int logoOffsetY;

    /**
     * Set by markFinished; once true, frames skip the capture bookkeeping and detaching no longer
     * calls markFinished, so the finish is reported once.
     */
    private boolean scanDone;
    /**
     * Stays -1 until the first non-empty decode during recording, which then opens the
     * diffTypeSuccessMaxInterval window.
     */
    private long firstScanTime = -1;
    /**
     * 0 until a successful code with a source other than 1 is seen.
     */
    private int lastSource;
    /**
     * When non-null, replaces the codes of the next recorded frame and is then cleared, so it
     * applies to one frame only.
     */
    private LinkedHashSet<DecodeCodeInfo> mockCodes;

    /**
     * Scan area edges in the units given to setScanArea, -1 meaning unset; dispatchDraw scales
     * them once to pixels, e.g. left 0.2 in a 1000 px wide view becomes 200.
     */
    float scanLeft = -1;
    float scanTop = -1;
    float scanRight = -1;
    float scanBottom = -1;
    /**
     * Created on the first outline draw; while it is null the edges above are still unscaled.
     */
    private Paint areaPaint;
    private boolean showScanArea = false;

    public BelritraView(ThemedReactContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        // Swaps in the custom error indicator before any scanning starts, so a missing camera
        // permission reaches onNoCameraAccess.
        hookErrorIndicator(reactContext);
        configureSymbologies();

        getOverlayView().setGuiStyle(2);
        getOverlayView().setTorchEnabled(false);
        getOverlayView().setBeepEnabled(false);
        getOverlayView().setVibrateEnabled(false);

        notifyConnected();
        // Clears the capture state before the first camera request, then registers for host events
        // so pause and resume reach this view.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoCaptureUtil.getInstance().reset();
                startScanning();
                BelritraView.this.reactContext.addLifecycleEventListener(BelritraView.this);
            }
        });

        // Runs alongside onDetachedFromWindow, which handles the camera; this listener closes the
        // capture run if no finish was reached and drops the frame listener.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (!scanDone) {
                    Logger.info(TAG, "界面结束");
                    markFinished();
                    setMixProcessFrameListener(null);
                }
                VideoCaptureUtil.getInstance().reset();
            }
        });
    }

    @Override
    public void startScanning() {
        CameraManager.requestCamera(this);
    }

    /**
     * No-op while any view, this one included, holds the slot, so a second view never starts the
     * picker alongside the first.
     */
    private void startScan() {
        if (activeScanner == null) {
            Logger.info("belritra", "id: " + getId() + "...start...");
            super.startScanning();
            activeScanner = this;
        }
    }

    @Override
    public void stopScanning() {
        if (activeScanner == this) {
            Logger.info("belritra", "id: " + getId() + "...stop...");
            super.stopScanning();
            CameraManager.releaseCamera(this);
            activeScanner = null;
        }
    }

    @Override
    public void pauseScanning() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the camera and unregisters so a later host resume cannot restart a detached view.
        super.onDetachedFromWindow();

        Logger.info("track", "onDetachedFromWindow 停止扫描二维码");
        stopScanning();
        reactContext.removeLifecycleEventListener(this);
    }


    @Override
    public void onHostResume() {
        if (resumePending) {
            resumePending = false;
            startScanning();
        }
    }

    @Override
    public void onHostPause() {
        if (activeScanner == this) {
            resumePending = true;
            Logger.info("track", "onHostStop 停止扫描二维码");
            stopScanning();
        }
    }

    @Override
    public void onHostDestroy() {
    }


    /**
     * Enables nine symbologies, narrows Code 39, applies the settings and installs both the scan
     * listener and the frame listener.
     */
    public void configureSymbologies() {
        scanSettings = ScanSettings.create();

        int[] symArray = new int[]{
                Barcode.SYMBOLOGY_EAN13,
                Barcode.SYMBOLOGY_EAN8,
                Barcode.SYMBOLOGY_UPCA,
                Barcode.SYMBOLOGY_DATA_MATRIX,
                Barcode.SYMBOLOGY_QR,
                Barcode.SYMBOLOGY_CODE39,
                Barcode.SYMBOLOGY_CODE128,
                Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5,
                Barcode.SYMBOLOGY_UPCE
        };
        for (int sym : symArray)
            scanSettings.setSymbologyEnabled(sym, true);

        // Code 39 is accepted only with 7 to 20 symbols.
        scanSettings.getSymbologySettings(Barcode.SYMBOLOGY_CODE39).setActiveSymbolCounts(
                new short[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20});

        scanSettings.setCameraFacingPreference(0);

        applyScanSettings(scanSettings);
        setOnScanListener(this);
        Logger.info(TAG, "wscan设置监听成功");

        setMixProcessFrameListener(new FrameProcessListener() {
            @Override
            public void processFrame(byte[] origin, int width, int height, LinkedHashSet<DecodeCodeInfo> codes, String recogType) {
                // Results reach JS on every frame, whether or not recording is active.
                reportResults(codes);
                // 如果正在统计结果，继续统计
                if (VideoCaptureUtil.getInstance().shouldRecord() && !scanDone) {
                    if (mockCodes != null) {
                        codes = mockCodes;
                        Logger.info(TAG, "使用mock数据:" + mockCodes);
                        mockCodes = null;
                    }

                    if (VideoCaptureUtil.getInstance().shouldUpload()) {
                        VideoCaptureUtil.getInstance().onRecognizeResult(width, height, codes, recogType);

                        // The first success opens the window; later frames count only within
                        // diffTypeSuccessMaxInterval ms of it. With an interval of 3000 and a
                        // first success at 10000, a frame at 13500 ends the run without checking
                        // its codes.
                        if (firstScanTime < 0 || System.currentTimeMillis() - firstScanTime <= VideoCapture.VideoCaptureConfig.diffTypeSuccessMaxInterval) {
                            for (DecodeCodeInfo codeInfo : codes) {
                                String content = codeInfo.getDecodeResult();
                                if (!TextUtils.isEmpty(content)) {
                                    if (firstScanTime == -1) {
                                        // 第一次识别成功
                                        VideoCaptureUtil.getInstance().checkMiddleSuccess();
                                        firstScanTime = System.currentTimeMillis();
                                    }
                                    Logger.info(TAG, "识别成功:" + codes);

                                    // Source 1 ends the run at once. Any other source is stored in
                                    // lastSource the first time it is seen, a repeat of that
                                    // source is skipped, and a different one ends the run. Codes
                                    // with sources 2 then 3 in one frame: 2 is stored, 3 differs,
                                    // the run finishes.
                                    int source = codeInfo.getSource();
                                    if (source == 1) {
                                        Logger.info(TAG, "所有类型均识别成功");
                                        markFinished();
                                        setMixProcessFrameListener(this, null);
                                    } else {
                                        if (source != lastSource) {
                                            if (lastSource == 0) {
                                                lastSource = source;
                                                continue;
                                            } else {
                                                Logger.info(TAG, "第二个类型识别成功");
                                                markFinished();
                                                setMixProcessFrameListener(this, null);
                                            }
                                        } else {
                                            continue;
                                        }
                                    }
                                    // Leaves the loop after a finish, so no further codes in this
                                    // frame are examined.
                                    return;
                                }
                            }
                        } else {
                            Logger.info(TAG, "超过:" + VideoCapture.VideoCaptureConfig.diffTypeSuccessMaxInterval + "ms");
                            markFinished();
                            setMixProcessFrameListener(this, null);
                        }
                    }

                }
            }
        }, VideoCaptureUtil.getInstance().getVideoPath2());

    }

    private void reportResults(LinkedHashSet<DecodeCodeInfo> recognizeResult) {
        // Codes from sources 1 or 2 are sent first, then those from source 3, all with non-empty
        // content; other sources are never sent. Nothing sets a scheduler, so the sends run
        // synchronously on the frame callback's thread. For a set {source 3 "A", source 1 "B"},
        // "B" is sent, then "A" tagged with the engine key.
        if (recognizeResult != null && !recognizeResult.isEmpty()) {
            Observable.fromIterable(recognizeResult)
                    .filter(new Predicate<DecodeCodeInfo>() {
                        @Override
                        public boolean test(DecodeCodeInfo codeInfo) throws Exception {
                            return isPrimarySource(codeInfo);
                        }
                    })
                    .filter(new Predicate<DecodeCodeInfo>() {
                        @Override
                        public boolean test(DecodeCodeInfo codeInfo) throws Exception {
                            String content = codeInfo.getDecodeResult();
                            return !TextUtils.isEmpty(content);
                        }
                    })
                    .concatWith(Observable.fromIterable(recognizeResult)
                            .filter(new Predicate<DecodeCodeInfo>() {
                                @Override
                                public boolean test(DecodeCodeInfo codeInfo) throws Exception {
                                    return codeInfo.getSource() == 3;
                                }
                            }).filter(new Predicate<DecodeCodeInfo>() {
                                @Override
                                public boolean test(DecodeCodeInfo codeInfo) throws Exception {
                                    String content = codeInfo.getDecodeResult();
                                    return !TextUtils.isEmpty(content);
                                }
                            }))
                    .subscribe(new Consumer<DecodeCodeInfo>() {
                        @Override
                        public void accept(DecodeCodeInfo codeInfo) throws Exception {
                            sendResultToJs(codeInfo.getDecodeResult(), CodeTypeMapper.map(codeInfo.getCodeType()), !isPrimarySource(codeInfo));
                        }
                    });
        }
    }

    /**
     * Sources 1 and 2 count as primary; everything else is marked with the engine key when sent.
     */
    private boolean isPrimarySource(DecodeCodeInfo codeInfo) {
        return codeInfo.getSource() == 1 || codeInfo.getSource() == 2;
    }

    /**
     * Sets scanDone before handing the finish time to VideoCaptureUtil.
     */
    private void markFinished() {
        scanDone = true;
        VideoCaptureUtil.getInstance().handleFinish(System.currentTimeMillis());
    }


    /**
     * Sent through RCTEventEmitter under this view's id, so only the JS component bound to this
     * view receives it; compare adds the "engine" key.
     */
    private void sendResultToJs(String decodeContent, String formatString, boolean compare) {
        WritableMap event = Arguments.createMap();
        event.putString("data", decodeContent);
        event.putString("type", formatString);
        if (compare) {
            event.putString("engine", "wscan");
        }
        Logger.info(TAG, "sendEventToJs:" + event);
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class)
                .receiveEvent(
                        getId(), // get the root tag of JS view
                        "topChange", // event name.
                        event // event parameters.
                );
    }


    @Override
    public void didScan(ScanSession scanSession) {
    }

    private void notifyConnected() {
        final BelritraView self = this;
        // Fires one second after construction as a global device event with key "success", not
        // tied to this view.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                WritableMap map = Arguments.createMap();
                map.putString("key", "success");
                emitEvent(self.reactContext, "connectToDevice", map);
            }
        }, 1000); // 1s
    }

    /**
     * Global event through the device emitter; data may be null, as onNoCameraAccess passes.
     */
    private void emitEvent(ReactContext reactContext, String eventName, @Nullable WritableMap data) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, data);
    }

    @Override
    public void setZoomScaled(double zoom) {
        scanSettings.setRelativeZoom((float) zoom);
        applyScanSettings(scanSettings);
    }

    @Override
    public void setScanArea(double x, double y, double width, double height) {
        double x2 = x + width;
        double y2 = y + height;
        scanLeft = (float) x;
        scanTop = (float) y;
        scanRight = (float) x2;
        scanBottom = (float) y2;
        scanSettings.setScanningHotSpot((float) (x + x2) / 2, (float) (y + y2) / 2);
        scanSettings.setActiveScanningArea(1, new RectF((float) x, (float) y, (float) x2, (float) y2));
        applyScanSettings(scanSettings);
    }

    @Override
    public void setTorchMode(String mode) {
        if (!TextUtils.isEmpty(mode)) {
            if (mode.equalsIgnoreCase("off")) {
                switchTorchOn(false);
            } else {
                switchTorchOn(true);
            }
        }
    }

    @Override
    public void setCameraType(String type) {

    }

    @Override
    public void setTranslation(double centerX, double centerY) {
        logoX = (int) PixelUtil.toPixelFromDIP(centerX);
        logoY = (int) PixelUtil.toPixelFromDIP(centerY);

        if (logoView == null) {
            logoView = new ImageView(getContext());
            logoView.setImageResource(R.drawable.belritra_logo);
            logoView.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            logoOffsetX = (int) PixelUtil.toPixelFromDIP(39.5);
            logoOffsetY = (int) PixelUtil.toPixelFromDIP(6.0F);

            addView(logoView);
        }
        // Laid out right away, and the same bounds are re-applied in onLayout after the picker
        // lays out its children.
        logoView.layout(logoX - logoOffsetX, logoY - logoOffsetY, logoX, logoY);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (logoView != null) {
            logoView.layout(logoX - logoOffsetX, logoY - logoOffsetY, logoX, logoY);
        }
    }

    private void addInstance(BelritraView instance) {
        if (!instances.contains(instance)) {
            instances.add(instance);
        }
    }

    private void removeInstance(BelritraView instance) {
        if (instances.contains(instance)) {
            instances.remove(instance);
        }
    }

    private void hookErrorIndicator(Context context) {
        // Reads the picker held by BarcodePicker and replaces the error indicator inside it with
        // one that reports back to this view; if a field is absent or inaccessible, the exception
        // is logged and the default indicator stays.
        try {
            Field pickerField = BarcodePicker.class.getDeclaredField("picker");
            pickerField.setAccessible(true);
            Object pickerObj = pickerField.get(this);

            Field errorIndicatorField = BarcodePickerInternal.class.getDeclaredField("mErrorIndicator");
            errorIndicatorField.setAccessible(true);

            NoCameraErrorIndicator indicator = new NoCameraErrorIndicator(context);
            indicator.setOnNoCameraAccessListener(this);

            errorIndicatorField.set(pickerObj, indicator);
        } catch (Exception e) {
            Lg.e("BelritraView", e.getMessage(), e);
        }
    }


    @Override
    public void onNoCameraAccess() {
        // Global event with no payload.
        emitEvent(reactContext, "onCameraNoAccess", null);
    }


    @Override
    public void onCameraGranted(boolean granted) {
        // On denial nothing starts and no event is sent from here.
        if (granted) {
            startScan();
        }
    }

    @Override
    public String getBizName() {
        return "Biz-Belritra";
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the outline sits on top, only when enabled and an area has
        // been set; the first draw also creates a red 1 dp paint and scales the edges by the view
        // size.
        super.dispatchDraw(canvas);

        if (showScanArea && !(scanLeft < 0)) {

            if (areaPaint == null) {
                areaPaint = new Paint();
                areaPaint.setColor(Color.RED);
                areaPaint.setStrokeWidth((float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                        getResources().getDisplayMetrics()));

                scanLeft *= getWidth();
                scanTop *= getHeight();
                scanRight *= getWidth();
                scanBottom *= getHeight();
            }

            canvas.drawLine(scanLeft, scanTop, scanRight, scanTop, areaPaint);
            canvas.drawLine(scanRight, scanTop, scanRight, scanBottom, areaPaint);
            canvas.drawLine(scanRight, scanBottom, scanLeft, scanBottom, areaPaint);
            canvas.drawLine(scanLeft, scanBottom, scanLeft, scanTop, areaPaint);
        }
    }

    @Override
    public void setShowScanArea(boolean show) {
        // Does not invalidate the view; the change shows on the next draw.
        showScanArea = show;
    }

    @Override
    public void setSaveSuccessFrame(String fileName) {

    }
}
