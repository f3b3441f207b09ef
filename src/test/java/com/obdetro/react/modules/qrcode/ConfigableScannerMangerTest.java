/*
 * Checks ConfigableScannerManger, which chooses the scanner view from the config center. With no
 * scanner config it creates a ZXingScannerView and forwards props, child operations and commands
 * to it. Once config_center.json names the Belritra scanner, it creates a BelritraView instead.
 * The test first waits for the startup task that clears scan videos to create the temp_mp4 folder,
 * in either the external cache or the files dir. It reads private BaseScannerView fields by
 * reflection. The config is written only after the ZXing view is made, so that view sees none.
 */
package com.obdetro.react.modules.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.evsafen.sdk.certificate.ConfigCenter;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.obdetro.react.modules.qrcode.zxing.ZXingScannerView;
import com.zxing.BaseScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigableScannerMangerTest {

    @Test
    public void startClearsVideosAndTheConfiguredScannerGetsPropsAndCommands() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // ScannerBootstrap.checkAndUpdate ran as an init task of the start: clearing the scan videos made their folder
        ScanTestHost.await(() -> new File(app.getExternalCacheDir(), "temp_mp4").isDirectory()
                || new File(app.getFilesDir(), "temp_mp4").isDirectory());

        // One registered camera lets the start command open it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThemedReactContext context = new ThemedReactContext(new ScanTestHost().context, activity);
        ConfigableScannerManger manager = new ConfigableScannerManger();
        Map<String, Integer> commands = manager.getCommandsMap();

        // no scanner config: the ZXing scanner, driven through ScannerController
        ViewGroup zxing = manager.createViewInstance(context);
        assertTrue(zxing instanceof ZXingScannerView);
        manager.setScanArea(zxing, JavaOnlyMap.of("x", 0.1, "y", 0.2, "width", 0.8, "height", 0.5));
        // The area is kept as {x, y, width, height} fractions, exactly as given.
        assertArrayEquals(new double[]{0.1, 0.2, 0.8, 0.5}, (double[]) field(zxing, "scanArea"), 0);
        // cleared props are ignored; React's child 0 is its own child, not the camera layer
        manager.setScanArea(zxing, null);
        manager.setLogoPosition(zxing, null);
        assertArrayEquals(new double[]{0.1, 0.2, 0.8, 0.5}, (double[]) field(zxing, "scanArea"), 0);
        // camera is the view's own child 0, before React has added anything.
        View camera = zxing.getChildAt(0);
        View child = new View(activity);
        // Manager child indexes skip the camera layer: React's index 0 is the added child, while
        // the view's raw child 0 stays the camera.
        manager.addView(zxing, child, 0);
        assertSame(child, manager.getChildAt(zxing, 0));
        manager.removeViewAt(zxing, 0);
        assertSame(camera, zxing.getChildAt(0));
        // Removing the child also detaches it from the view.
        assertNull(child.getParent());
        manager.receiveCommand(zxing, commands.get("start"), null);
        // start opens a camera and keeps it in the camera field; stop clears that field again.
        assertNotNull(field(zxing, "camera"));
        File dir = new File(app.getCacheDir(), "frames");
        // The frame folder comes as the command's first argument, and the view stores its absolute
        // path.
        manager.receiveCommand(zxing, commands.get("saveSuccessFrame"), JavaOnlyArray.of(dir.getPath()));
        assertEquals(dir.getAbsolutePath(), field(zxing, "saveFrameDir"));
        manager.receiveCommand(zxing, commands.get("stopSaveFrame"), null);
        assertNull(field(zxing, "saveFrameDir"));
        File plain = new File(app.getCacheDir(), "plain");
        // An empty regular file at this path cannot serve as a folder, so saveSuccessFrame throws
        // IllegalArgumentException.
        new FileOutputStream(plain).close();
        try {
            manager.receiveCommand(zxing, commands.get("saveSuccessFrame"), JavaOnlyArray.of(plain.getPath()));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        manager.receiveCommand(zxing, commands.get("stop"), null);
        assertNull(field(zxing, "camera"));

        // the config names the Belritra scanner until its deadline
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "config_center.json"));
        out.write("{\"barcodeScannerView\":{\"barcodeScannerType\":\"belritra\",\"belritraDeadLine\":\"29991231\"}}".getBytes("UTF-8"));
        out.close();
        // Init comes after the file is written, so the next createViewInstance sees the Belritra
        // config.
        ConfigCenter.getInstance().init(app, 1000);
        ViewGroup belritra = manager.createViewInstance(context);
        assertTrue(belritra instanceof BelritraView);
        manager.setScanArea(belritra, JavaOnlyMap.of("x", 0.1, "y", 0.2, "width", 0.8, "height", 0.5));
        // Right is 0.1 + 0.8 = 0.9 and bottom is 0.2 + 0.5 = 0.7, so the Belritra view stores
        // edges, not sizes.
        assertEquals(0.9f, ((BelritraView) belritra).scanRight, 1e-6f);
        assertEquals(0.7f, ((BelritraView) belritra).scanBottom, 1e-6f);
    }

    /**
     * Reads a private field declared on BaseScannerView itself; getDeclaredField finds only fields
     * of that exact class, not of its subclasses.
     */
    private static Object field(Object view, String name) throws Exception {
        Field f = BaseScannerView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }
}
