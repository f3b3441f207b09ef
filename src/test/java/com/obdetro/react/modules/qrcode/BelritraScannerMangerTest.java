/*
 * Checks BelritraScannerManger when the scan engine has no valid licence key. Props set through
 * the manager reach the view, and the start command begins scanning on the UI thread. The view
 * then shows a NoCameraErrorIndicator with the refusal text. After a second, JS has received
 * exactly one call, an emit of connectToDevice with key success. The test ends with the stop
 * command.
 */
package com.obdetro.react.modules.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BelritraScannerMangerTest {

    @Test
    public void viewWithPropsShowsTheRefusedLicenceAndReportsNoCode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ScanTestHost host = new ScanTestHost();
        BelritraScannerManger manager = new BelritraScannerManger();
        final BelritraView view = manager.createViewInstance(new ThemedReactContext(host.context, activity));
        // The view is set as the activity's content so that it is attached before start.
        activity.setContentView(view);
        // The area is given as fractions of the view; its right edge is x + width = 0.2 + 0.6 =
        // 0.8, which is checked below.
        manager.setScanArea(view, JavaOnlyMap.of("x", 0.2, "y", 0.1, "width", 0.6, "height", 0.5));
        manager.setShowScanArea(view, true);
        manager.setLogoPosition(view, JavaOnlyMap.of("x", 100.0, "y", 60.0));
        manager.setTorchMode(view, "on");
        manager.receiveCommand(view, manager.getCommandsMap().get("start"), null);
        assertEquals(0.8f, view.scanRight, 1e-6f);
        // After the logo position is set, the last child is expected to be an ImageView.
        assertTrue(view.getChildAt(view.getChildCount() - 1) instanceof ImageView);

        // scanning starts on the UI thread; the engine refuses the app key and the picker shows why
        ScanTestHost.await(() -> errorIndicator(view) != null);
        NoCameraErrorIndicator indicator = errorIndicator(view);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals("The licence key is invalid; scanning is disabled.", indicator.getText().toString());
        // the view still tells JS it is connected after a second, and no code reaches JS
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One JS call in total means no scan result was sent, only the connection event.
        assertEquals(1, host.jsCalls.size());
        Object[] connected = host.call("emit");
        // Each JS call is recorded as {module, method, args...}, so index 2 is the event name and
        // index 3 its payload.
        assertEquals("connectToDevice", connected[2]);
        assertEquals("success", ((WritableMap) connected[3]).getString("key"));
        manager.receiveCommand(view, manager.getCommandsMap().get("stop"), null);
    }

    /**
     * Returns the first NoCameraErrorIndicator among the children, or null until the view adds
     * one; the await above polls for that.
     */
    private static NoCameraErrorIndicator errorIndicator(BelritraView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof NoCameraErrorIndicator) {
                return (NoCameraErrorIndicator) view.getChildAt(i);
            }
        }
        return null;
    }
}
