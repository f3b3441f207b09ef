package com.obdetro.react.modules.qrcode.zxing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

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

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ZXingScannerViewManagerTest {

    @Test
    public void qrCodeInAPreviewFrameReachesJsAsTopChange() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ScanTestHost host = new ScanTestHost();
        ZXingScannerViewManager manager = new ZXingScannerViewManager();
        ZXingScannerView view = manager.createViewInstance(new ThemedReactContext(host.context, activity));
        activity.setContentView(view);
        manager.receiveCommand(view, 1, null);

        Field f = BaseScannerView.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(view);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(size.width, size.height, "WX:scan?code=7731"));
        ScanTestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.call("receiveEvent") != null;
            }
        });

        Object[] event = host.call("receiveEvent");
        assertEquals(view.getId(), event[2]);
        assertEquals("topChange", event[3]);
        WritableMap data = (WritableMap) event[4];
        assertEquals("WX:scan?code=7731", data.getString("data"));
        assertEquals("QR_CODE", data.getString("type"));
        assertEquals("wscan", data.getString("engine"));
        manager.receiveCommand(view, 2, null);
    }

    /** A camera frame (NV21): the QR code in black on white, chroma neutral. */
    private static byte[] nv21(int width, int height, String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        int left = (width - height) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x < left + height && m.get(x - left, y);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
