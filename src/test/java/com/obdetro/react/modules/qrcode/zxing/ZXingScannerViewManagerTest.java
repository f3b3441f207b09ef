/*
 * Checks ZXingScannerViewManager end to end on a fake camera. A synthetic NV21 preview frame
 * holding a QR code is decoded and reported to JS as a topChange event through the recording host.
 * The second test stalls the decode thread, queues a blank frame, then stops and restarts
 * scanning. It checks that the restarted scan still decodes the next real frame. Commands are
 * passed as numbers: startScanning uses 1 to start, and the clean-up calls use 2 to stop. The
 * private fields camera, decodeThread and decodeHandler are read by reflection.
 */
package com.obdetro.react.modules.qrcode.zxing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obdetro.react.modules.qrcode.ScanTestHost;
import com.zxing.BaseScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ZXingScannerViewManagerTest {
    /**
     * Set by startScanning; each test makes its own host and manager.
     */
    private ScanTestHost host;
    private ZXingScannerViewManager manager;

    @Test
    public void qrCodeInAPreviewFrameReachesJsAsTopChange() throws Exception {
        ZXingScannerView view = startScanning();

        Field f = BaseScannerView.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(view);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Feeds the frame straight to the camera's preview callback, as if the camera had captured
        // it.
        shadowOf(camera).invokePreviewCallback(nv21(size.width, size.height, "WX:scan?code=7731"));
        ScanTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.call("receiveEvent") != null;
            }
        });

        // A receiveEvent record holds the view id at index 2, the event name at index 3 and the
        // payload at index 4.
        Object[] event = host.call("receiveEvent");
        assertEquals(view.getId(), event[2]);
        assertEquals("topChange", event[3]);
        WritableMap data = (WritableMap) event[4];
        assertEquals("WX:scan?code=7731", data.getString("data"));
        assertEquals("QR_CODE", data.getString("type"));
        assertEquals("wscan", data.getString("engine"));
        manager.receiveCommand(view, 2, null);
    }

    @Test
    public void aDecodeStillQueuedWhenScanningStopsDoesNotKeepTheRestartedScanFromDecoding() throws Exception {
        ZXingScannerView view = startScanning();

        // the decode thread is busy, so a blank frame's decode is still queued when scanning stops
        HandlerThread decodeThread = ReflectionHelpers.getField(view, "decodeThread");
        // The posted runnable blocks the decode thread until busy is counted down.
        final CountDownLatch busy = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(view, "decodeHandler")).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Camera.Size size = ((Camera) ReflectionHelpers.getField(view, "camera")).getParameters().getPreviewSize();
        // An all-zero frame holds no code, and its decode waits behind the blocked runnable.
        shadowOf((Camera) ReflectionHelpers.getField(view, "camera")).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // Scanning stops while that decode is still queued.
        manager.receiveCommand(view, 2, null);
        // Releasing the block lets the queued work run, and join waits up to 5 s for the decode
        // thread to finish after the stop.
        busy.countDown();
        decodeThread.join(5000);

        manager.receiveCommand(view, 1, null);
        try {
            // The camera field is read again after the restart instead of reusing the earlier
            // object.
            shadowOf((Camera) ReflectionHelpers.getField(view, "camera")).invokePreviewCallback(nv21(size.width, size.height, "WX:scan?code=7731"));
            ScanTestHost.await(() -> host.call("receiveEvent") != null);
            assertEquals("WX:scan?code=7731", ((WritableMap) host.call("receiveEvent")[4]).getString("data"));
        } finally {
            // The finally block stops the scan even when the assertion fails.
            manager.receiveCommand(view, 2, null);
        }
    }

    /** A scanner view on a page, with its scan started by JS's command. */
    private ZXingScannerView startScanning() {
        // One registered camera lets the start command open it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new ScanTestHost();
        manager = new ZXingScannerViewManager();
        ZXingScannerView view = manager.createViewInstance(new ThemedReactContext(host.context, activity));
        // Setting the view as content attaches it before the start command.
        activity.setContentView(view);
        manager.receiveCommand(view, 1, null);
        return view;
    }

    /** A camera frame (NV21): the QR code in black on white, chroma neutral. */
    private static byte[] nv21(int width, int height, String text) throws Exception {
        // The code is drawn as a square, height pixels on each side.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter size for each
        // channel, so it takes width*height*3/2 bytes; 640x480 gives 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma; every luma byte is overwritten below, so only the chroma keeps
        // this value.
        Arrays.fill(frame, (byte) 128);
        // The offset centres the square horizontally: width 640 and height 480 give left 80.
        int left = (width - height) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only luma, the first width*height bytes, is written: 0 for dark modules and 255
                // everywhere else.
                boolean dark = x >= left && x < left + height && m.get(x - left, y);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
