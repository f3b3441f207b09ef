/*
 * Creates a gestures black hole view through a NativeViewHierarchyManager as React would for tag
 * 6, puts it inside a FrameLayout that records disallow-intercept requests, and shows it in an
 * activity. A touch down inside the view must be consumed and must make the view ask its parents
 * not to intercept the rest of the gesture.
 */
package com.obdetro.react.views.gesturesblackhole;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.obdetro.react.views.TestReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
// a plain application: the view managers need none of the app's start
@Config(application = Application.class)
public class GesturesBlackHoleViewManagerTest {

    @Test
    public void aGestureStartedInsideIsKeptFromTheParents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestReactHost host = new TestReactHost(activity);
        NativeViewHierarchyManager views = new NativeViewHierarchyManager(new ViewManagerRegistry(
                Collections.<ViewManager>singletonList(new GesturesBlackHoleViewManager())));
        // The class name must match the name the manager registers under, or the registry finds no
        // manager for it.
        views.createView(host.themed, 6, "RNXGesturesBlackHoleView", null);
        View hole = views.resolveView(6);
        final boolean[] interceptDisallowed = {false};
        // The parent records the last disallow flag it is given, then defers to FrameLayout so the
        // request still travels on up the hierarchy.
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                interceptDisallowed[0] = disallow;
                super.requestDisallowInterceptTouchEvent(disallow);
            }
        };
        parent.addView(hole, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(parent);
        // Idling lets the activity attach and lay out the views before the touch is sent.
        shadowOf(Looper.getMainLooper()).idle();

        long t = SystemClock.uptimeMillis();
        assertTrue(hole.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertTrue(interceptDisallowed[0]);
    }
}
