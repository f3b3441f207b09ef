/*
 * Checks SplashModule.dismissNativeSplash, which answers true when it removes a page's launch
 * image and false when there is none. The first test launches a page whose ReactRootViewWithSplash
 * holds a splash view. The view leaves its parent on the first call, and a second call answers
 * false. The second test opens the page before the project's host has a React context, loading the
 * bundle from a loopback server with frames paused. It then shows that the module reached through
 * the context made later still removes that page's splash.
 */
package com.obdetro.react.modules.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootViewWithSplash;
import com.garronix.customer.android.R;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.LoopbackServer;
import com.obdetro.react.monitor.JsHost;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashModuleTest {

    @Test
    public void jsDismissesThePagesLaunchImageOnce() throws Exception {
        JsHost host = new JsHost();
        SplashModule module = new SplashModule(host.context);
        host.add(module).asProject("splashdemo");
        Answer unset = new Answer();
        module.dismissNativeSplash(unset);
        // No page is open yet, so there is nothing to dismiss and the answer is false.
        assertEquals(false, unset.value());

        // the project's page, launched with a launch image over its root view
        ReactIniter initer = ReactIniter.getBuilder().setProjectID("splashdemo").setModuleName("naive")
                .setLaunchImageId(R.drawable.launchimage).build();
        Class<? extends ReactActivity> page = ActivityHolder.getInstance().getEmptyActivityClass2("splashdemo");
        Activity activity = TestHost.launch(page, new Intent(RuntimeEnvironment.getApplication(), page)
                .putExtra(ReactIniter.INTENT_REACT_INITER, initer));
        // The root view is the first child of the content frame.
        ReactRootViewWithSplash root = (ReactRootViewWithSplash) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View splash = root.getSplashView();
        // Before dismissal the splash sits directly in the root view.
        assertSame(root, splash.getParent());

        Answer dismissed = new Answer();
        module.dismissNativeSplash(dismissed);
        // TestHost.idle runs pending main-thread work before the answer and the view tree are
        // checked.
        TestHost.idle();
        assertEquals(true, dismissed.value());
        assertNull(splash.getParent());
        Answer twice = new Answer();
        module.dismissNativeSplash(twice);
        // The splash is already gone, so a second call answers false.
        assertEquals(false, twice.value());
    }

    @Test
    public void aPageOpenedBeforeItsProjectHasAContextIsDismissedOnceItHasOne() throws Exception {
        // React Native's UI queue asks for every next frame: frames come only as the clock is advanced
        ShadowChoreographer.setPaused(true);
        // the project's host is started, and its page opened with a launch image before the host has made its context
        LoopbackServer server = new LoopbackServer().answer("/rnx_bundle/packages/", 200, "// splashlate").takeAppRequests();
        ReactIniter initer = ReactIniter.getBuilder().setProjectID("splashlate").setModuleName("naive")
                .setLaunchImageId(R.drawable.launchimage).build();
        // Posting EVENT_CREATE_HOST with the initer registers a host for splashlate, yet its
        // context is still null on the next lines.
        RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_CREATE_HOST, initer));
        ReactInstanceManager manager = ReactHostManager.getInstance().getManager("splashlate");
        assertNull(manager.getCurrentReactContext());
        Class<? extends ReactActivity> page = ActivityHolder.getInstance().getEmptyActivityClass2("splashlate");
        Activity activity = TestHost.launch(page, new Intent(RuntimeEnvironment.getApplication(), page)
                .putExtra(ReactIniter.INTENT_REACT_INITER, initer));
        // Up to 200 turns of 50 ms, about 10 s, running main-thread work each turn, until the
        // context exists.
        for (int i = 0; i < 200 && manager.getCurrentReactContext() == null; i++) {
            Thread.sleep(50);
            TestHost.idle();
        }
        server.stop();
        View splash = ((ReactRootViewWithSplash) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getSplashView();

        Answer dismissed = new Answer();
        // The module is taken from the context made after the page opened, not built by hand.
        manager.getCurrentReactContext().getNativeModule(SplashModule.class).dismissNativeSplash(dismissed);
        // the page's layout, waiting for the next frame, holds up the main looper's other tasks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(true, dismissed.value());
        // The splash is gone from the page that opened first.
        assertNull(splash.getParent());
    }

    @After
    public void endFlow() throws Exception {
        // Runs TestHost.endFlow after every test, even a failing one.
        TestHost.endFlow();
    }
}
