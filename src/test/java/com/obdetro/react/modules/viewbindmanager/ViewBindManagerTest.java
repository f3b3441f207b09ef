/*
 * Checks that ViewBindManager keeps two native views scrolling together on "offset_y", in both
 * directions. The views are made by React's NativeViewHierarchyManager under tags 2 and 3, so the
 * module resolves them by tag as it would in an app. They are placed in an activity's content so
 * they sit in its window, and each scroll is followed by frame, which fires the window's scroll
 * listeners.
 */
package com.obdetro.react.modules.viewbindmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.view.ReactViewManager;
import com.obdetro.react.views.TestReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ViewBindManagerTest {

    @Test
    public void twoBoundViewsScrollTogether() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the UI manager resolves the module's tags to the views it holds
        TestReactHost host = new TestReactHost(activity, Collections.<ViewManager>singletonList(new ReactViewManager()));
        NativeViewHierarchyManager views = host.views;
        // Tags 2 and 3 are the ones passed to bind below; "RCTView" is the view name
        // ReactViewManager serves.
        views.createView(host.themed, 2, "RCTView", null);
        views.createView(host.themed, 3, "RCTView", null);
        View first = views.resolveView(2);
        View second = views.resolveView(3);
        LinearLayout page = new LinearLayout(activity);
        page.addView(first, new LinearLayout.LayoutParams(100, 100));
        page.addView(second, new LinearLayout.LayoutParams(100, 100));
        // Attaching the views to the activity's window lets their tree observer dispatch scroll
        // events.
        activity.setContentView(page);

        ViewBindManager module = new ViewBindManager(host.context);
        module.bind(2, 3, "offset_y");
        // The binding is checked only after the main looper has run its queued tasks.
        shadowOf(Looper.getMainLooper()).idle();

        first.scrollTo(0, 40);
        frame(first);
        // A scroll of 40 on the first view shows up as a scroll of 40 on the second.
        assertEquals(40, second.getScrollY());
        second.scrollTo(0, 15);
        frame(second);
        // The binding works the other way too: 15 on the second moves the first to 15.
        assertEquals(15, first.getScrollY());
    }

    /**
     * The window's part of a frame after a scroll: its view root tells the tree's scroll listeners,
     * but only when it draws, and Robolectric's window has no valid surface to draw on.
     */
    private static void frame(View scrolled) {
        // dispatchOnScrollChanged cannot be called from outside android.view, so it is reached by
        // reflection.
        ReflectionHelpers.callInstanceMethod(scrolled.getViewTreeObserver(), "dispatchOnScrollChanged");
    }
}
