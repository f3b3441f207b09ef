/*
 * Checks that PhotoModule.viewScreenshot writes a non-empty image file for a view registered as
 * React root tag 11 and resolves with that file's URI. It also checks that an unknown tag is
 * rejected with code 108. The test builds a React host with no view managers and gives it an
 * activity. It measures and lays out a 120x80 root so the root has pixels to draw, and registers
 * that root with the UI implementation. It then polls the main looper, because the capture
 * finishes later.
 */
package com.obdetro.react.modules.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.facebook.react.uimanager.SizeMonitoringFrameLayout;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.views.TestReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PhotoModuleTest {

    @Test
    public void aViewFoundByItsTagIsSavedAndAnUnknownTagIsRefused() throws Exception {
        TestReactHost host = new TestReactHost(RuntimeEnvironment.getApplication(), Collections.<ViewManager>emptyList());
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // the page the module works on (resuming would start React Native's frame callbacks, which never idle)
        host.context.onNewIntent(activity, new Intent());
        SizeMonitoringFrameLayout root = new SizeMonitoringFrameLayout(activity);
        // Measuring and laying out at exactly 120x80 gives the root real bounds; a zero-size view
        // would leave nothing to capture.
        root.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 120, 80);
        // Tag 11 is the one the first viewScreenshot call looks up; 120 and 80 match the layout
        // above.
        host.context.getNativeModule(UIManagerModule.class).getUIImplementation().registerRootView(root, 11, 120, 80, host.themed);
        PhotoModule module = new PhotoModule(host.context);

        Answer shot = new Answer();
        module.viewScreenshot(11, 100002, shot);
        // Polls for up to 200 rounds of 20 ms, about 4 s, and stops once the answer is resolved or
        // rejected; idling the main looper lets posted UI work run.
        for (int i = 0; i < 200 && !shot.resolved && shot.code == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On failure the message shows the rejection code and text.
        assertTrue(shot.code + " " + shot.message, shot.resolved);
        // The resolved value is a URI string, and its path must name a file with content.
        assertTrue(new File(Uri.parse((String) shot.value()).getPath()).length() > 0);

        // neither a view nor a shadow node has that tag
        Answer unknown = new Answer();
        module.viewScreenshot(99, 100002, unknown);
        // The rejection is asserted straight away, so it must be given before viewScreenshot
        // returns.
        assertEquals("108", unknown.code);
    }
}
