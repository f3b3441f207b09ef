/*
 * Checks that the RNXSplashView manager, taken from the app's package, tells JS through a
 * topChange event that its container is ready. It also checks that, once the manager is handed the
 * launch image of a ReactRootViewWithSplash, it moves that image into the container it creates.
 * The two views use tags 8 and 9, and their events land in host.jsEvents in that order.
 */
package com.obdetro.react.views.splashview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactRootViewWithSplash;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.garronix.customer.android.R;
import com.obdetro.react.packages.RNXReactPackageTest;
import com.obdetro.react.views.TestReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SplashViewMangerTest {

    @Test
    public void theJsContainerTakesOverTheStartsSplash() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestReactHost host = new TestReactHost(activity);
        // Looked up by name among the package's managers and cast, so the test fails here if that
        // name maps to another class.
        SplashViewManger manager = (SplashViewManger) RNXReactPackageTest.manager(host, "RNXSplashView");
        NativeViewHierarchyManager views = new NativeViewHierarchyManager(
                new ViewManagerRegistry(Collections.<ViewManager>singletonList(manager)));

        // with no splash handed over, JS hears at once that its container is ready
        views.createView(host.themed, 8, "RNXSplashView", null);
        // Idling the main looper first lets an event posted to the main thread arrive before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the tag and the event name are compared; copyOf cuts off the payload.
        assertEquals("[8, topChange]", Arrays.toString(Arrays.copyOf(host.jsEvents.get(0), 2)));

        // the start's page: the root view with its launch image over it
        ReactRootViewWithSplash root = new ReactRootViewWithSplash(activity);
        root.setSplashImage(R.drawable.launchimage);
        activity.setContentView(root);
        // Handed over before view 9 is created, unlike view 8, which was made with nothing handed
        // over.
        manager.setSplashView(root.getSplashImage());
        views.createView(host.themed, 9, "RNXSplashView", null);
        manager.finishAnimation();

        ViewGroup container = (ViewGroup) views.resolveView(9);
        // Same instance, not just equal: the image view itself was moved out of the root view into
        // the container.
        assertSame(container, root.getSplashImage().getParent());
        // Two events in all, one per view; the handover added none.
        assertEquals(2, host.jsEvents.size());
        assertEquals(9, host.jsEvents.get(1)[0]);
        assertEquals("topChange", host.jsEvents.get(1)[1]);
    }
}
