/*
 * Runs a camera barcode scanner inside a layout. startScanning opens the camera matching the
 * chosen facing, sets its display orientation and starts a decode thread. The preview starts once
 * both the camera and the SurfaceView's surface exist, whichever comes second. Each preview frame
 * goes to the decode thread unless a decode is already running, so frames that arrive mid-decode
 * are dropped. The scan area is turned from view fractions into frame pixels, the frame is cropped
 * and decoded with ZXing, and a hit is posted back to the main thread only while the camera is
 * still open.
 */
package com.zxing;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evsafen.scan.CodeTypeMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.syletix.DecodeCodeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The camera scanner view: a FrameLayout whose first child is the camera preview. While scanning,
 * preview frames (NV21) are decoded with ZXing on a worker thread, within the scan area (fractions
 * of the view); each decoded code goes to onDecodeSuccess on the main thread.
 */
public class BaseScannerView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Only these formats are tried; the list becomes the reader's POSSIBLE_FORMATS hint in init.
     */
    private static final List<BarcodeFormat> FORMATS = Arrays.asList(BarcodeFormat.QR_CODE,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128, BarcodeFormat.ITF);

    /**
     * Decode results are posted here so that onDecodeSuccess always runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only on the decode thread, where the decoding flag keeps at most one decode running;
     * decode resets it after every frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView preview;
    private SurfaceHolder surface;
    private Context boundContext;
    private Camera camera;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * Set on the main thread when a frame is posted and cleared on the decode thread when that
     * decode ends; volatile so the main thread sees the clear.
     */
    private volatile boolean decoding;
    /**
     * Preview size read from the camera parameters when the camera opens; every frame is decoded
     * with these dimensions.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Degrees in 0..359 that the preview is turned for display; frameArea uses it to map the scan
     * area into the camera's frame coordinates.
     */
    private int displayOrientation;
    private boolean frontCamera;
    /**
     * Torch and zoom are kept across camera openings and pushed by applyCameraSettings; zoomScaled
     * is a fraction of the camera's maximum zoom.
     */
    private boolean torchOn;
    private double zoomScaled;
    /**
     * x, y, width and height as fractions of the view; the default covers the whole view.
     */
    private double[] scanArea = {0, 0, 1, 1};
    /**
     * Read on the decode thread; when it is non-null, each successful frame is also saved there as
     * a JPEG.
     */
    private volatile String saveFrameDir;

    public BaseScannerView(Context context) {
        super(context);
        init();
    }

    public BaseScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Hints are set before any decode can run. The surface callback is registered before the
     * preview is added, so surfaceCreated can start the preview as soon as a surface exists.
     */
    private void init() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, FORMATS);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        reader.setHints(hints);
        preview = new SurfaceView(getContext());
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onViewInitialized();
    }

    /**
     * Called once the view and its preview are built.
     */
    protected void onViewInitialized() {
    }

    protected void bindActivity(Context context) {
        boundContext = context;
    }

    protected void unbindActivity(Context context) {
        boundContext = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        bindActivity(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releasing the camera here stops frames and results for a view that is no longer in a
        // window.
        stopScanning();
        unbindActivity(getContext());
    }

    public void startScanning() {
        // Already scanning: a second call does not reopen the camera.
        if (camera != null) {
            return;
        }
        int cameraId = findCamera(frontCamera);
        try {
            // No camera gives -1, and Camera.open throws when the camera is busy or refused; both
            // cases end in onCameraNoAccess.
            camera = cameraId < 0 ? null : Camera.open(cameraId);
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            onCameraNoAccess();
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayRotationDegrees();
        // Example: a back camera mounted at 90 with the display at rotation 0 gives (90 - 0 + 360)
        // % 360 = 90; a front camera mounted at 270 gives (360 - 270 % 360) % 360 = 90.
        displayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(displayOrientation);
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = params.getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        // The decode handler must exist before the preview callback is set, because onPreviewFrame
        // drops every frame while it is null.
        decodeThread = new HandlerThread("ScannerDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        camera.setPreviewCallback(this);
        applyCameraSettings();
        // If the surface is not ready yet, surfaceCreated starts the preview later.
        if (surface != null) {
            startPreview();
        }
    }

    public void stopScanning() {
        if (camera != null) {
            // The callback is removed before release so that no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (decodeThread != null) {
            // quitSafely lets a decode that is already posted finish; clearing decodeHandler makes
            // onPreviewFrame drop every later frame.
            decodeThread.quitSafely();
            decodeThread = null;
            decodeHandler = null;
        }
    }

    private int findCamera(boolean front) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            // Returns the first camera whose facing matches; with no match it falls back to camera
            // 0, and -1 means the device reports no camera.
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    private int displayRotationDegrees() {
        Context context = boundContext != null ? boundContext : getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The rotation constants run from 0 to 3, so multiplying by 90 gives degrees; without a
        // WindowManager the display counts as unrotated.
        int rotation = wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation();
        return rotation * 90;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (Exception e) {
            // A failure to attach the surface or to start the preview is reported the same way as
            // a camera that cannot be opened.
            onCameraNoAccess();
        }
    }

    private void applyCameraSettings() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            String flash = torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            // A flash mode is set only when the camera lists it, so a camera without a torch keeps
            // its current flash.
            if (flashModes != null && flashModes.contains(flash)) {
                params.setFlashMode(flash);
            }
            if (params.isZoomSupported()) {
                // Example: zoomScaled 0.5 with a maximum zoom of 30 gives zoom index 15; values
                // below 0 or above 1 are clamped first.
                params.setZoom((int) Math.round(Math.max(0, Math.min(1, zoomScaled)) * params.getMaxZoom()));
            }
            camera.setParameters(params);
        } catch (RuntimeException e) {
            // the camera refuses the settings: it keeps its own
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera may already be open if startScanning ran before the surface existed.
        surface = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open and only the preview stops; a new surface restarts it through
        // surfaceCreated.
        surface = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        final Handler handler = decodeHandler;
        // A null handler means scanning has stopped; a set decoding flag means the previous frame
        // is still being decoded, so this frame is dropped instead of queued.
        if (handler == null || data == null || decoding) {
            return;
        }
        decoding = true;
        // Size and area are captured now, so the task decodes this frame with the values current
        // when it arrived, even if the scan area changes in the meantime.
        final int width = frameWidth;
        final int height = frameHeight;
        final Rect area = frameArea(width, height);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final DecodeCodeInfo info = decode(data, width, height, area);
                    if (info != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A result that arrives after stopScanning is discarded.
                                if (camera != null) {
                                    onDecodeSuccess(info);
                                }
                            }
                        });
                    }
                } finally {
                    // Cleared even when decoding throws; otherwise no later frame would ever be
                    // decoded.
                    decoding = false;
                }
            }
        });
    }

    /**
     * The scan area, given as fractions of the view, in frame pixels (frames come in the camera's
     * orientation, turned by displayOrientation from the view).
     */
    private Rect frameArea(int width, int height) {
        // Example at displayOrientation 90, with scanArea {0, 0.25, 0.5, 0.25} and a 640x480
        // frame: fx = 0.25, fy = 1 - 0 - 0.5 = 0.5, fw = 0.25 and fh = 0.5, which gives left 160,
        // top 240, right ceil(0.5 * 640) = 320 and bottom ceil(1.0 * 480) = 480.
        double x = scanArea[0], y = scanArea[1], w = scanArea[2], h = scanArea[3];
        double fx, fy, fw, fh;
        switch (displayOrientation) {
            case 90:
                fx = y; fy = 1 - x - w; fw = h; fh = w;
                break;
            case 180:
                fx = 1 - x - w; fy = 1 - y - h; fw = w; fh = h;
                break;
            case 270:
                fx = 1 - y - h; fy = x; fw = h; fh = w;
                break;
            default:
                fx = x; fy = y; fw = w; fh = h;
        }
        // Left and top are floored and kept inside the frame. Right and bottom are rounded up and
        // kept at least one pixel past them, so the crop is never empty, even for a zero-size or
        // out-of-range area.
        int left = clamp((int) (fx * width), 0, width - 1);
        int top = clamp((int) (fy * height), 0, height - 1);
        int right = clamp((int) Math.ceil((fx + fw) * width), left + 1, width);
        int bottom = clamp((int) Math.ceil((fy + fh) * height), top + 1, height);
        return new Rect(left, top, right, bottom);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private DecodeCodeInfo decode(byte[] data, int width, int height, Rect area) {
        long begin = System.currentTimeMillis();
        Result result;
        try {
            // Only the cropped area of the NV21 luminance plane is read; false asks for no
            // horizontal flip.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    area.left, area.top, area.width(), area.height(), false);
            // A frame with no readable code throws, and the catch turns that into a null result.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            return null;
        } finally {
            // Reset after every attempt, successful or not, so no reader state carries into the
            // next frame.
            reader.reset();
        }
        DecodeCodeInfo info = new DecodeCodeInfo();
        info.setCodeType(CodeTypeMapper.toCodeType(result.getBarcodeFormat()));
        info.setDecodeResult(result.getText());
        info.setSource(DecodeCodeInfo.SOURCE_WSCAN);
        info.setWscanTime(System.currentTimeMillis() - begin);
        if (result.getResultPoints() != null) {
            for (ResultPoint p : result.getResultPoints()) {
                if (p != null) {
                    // Result points are relative to the crop, so the crop's top-left corner is
                    // added to give frame pixel coordinates.
                    info.addPoint(new Point(area.left + (int) p.getX(), area.top + (int) p.getY()));
                }
            }
        }
        // Read once so that a concurrent setSaveSuccessFrameDir cannot change the directory
        // between the check and its use.
        String dir = saveFrameDir;
        if (dir != null) {
            info.setFrameSavePath(saveFrame(dir, data, width, height));
        }
        return info;
    }

    private static String saveFrame(String dir, byte[] data, int width, int height) {
        // Saves the whole frame, not only the crop, as a JPEG at quality 90; any failure gives a
        // null path instead of an error.
        File file = new File(dir, "frame-" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            new YuvImage(data, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), 90, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    protected void onCameraNoAccess() {
    }

    public void onDecodeSuccess(DecodeCodeInfo decodeCodeInfo) {
    }

    public void setScanArea(double x, double y, double width, double height) {
        scanArea = new double[]{x, y, width, height};
    }

    public void setSaveSuccessFrameDir(String directory) {
        saveFrameDir = directory;
    }

    public void setTorchMode(String mode) {
        // Any value other than on, in any letter case, turns the torch off; with no open camera
        // the choice is applied at the next startScanning.
        torchOn = "on".equalsIgnoreCase(mode);
        applyCameraSettings();
    }

    public void setZoomScaled(double scaled) {
        // Stored unclamped; applyCameraSettings clamps it to 0..1 when it is applied.
        zoomScaled = scaled;
        applyCameraSettings();
    }

    public void setCameraType(String type) {
        boolean front = "front".equalsIgnoreCase(type);
        // Only a real change reopens the camera, and only while scanning; otherwise the next
        // startScanning uses the new facing.
        if (front != frontCamera) {
            frontCamera = front;
            if (camera != null) {
                stopScanning();
                startScanning();
            }
        }
    }

    /**
     * This scanner draws no logo, so there is nothing to move.
     */
    public void setTranslation(double translationXInPx, double translationYInPx) {
    }
}
