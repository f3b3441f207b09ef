package com.obdetro.react.modules.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactRootViewWithSplash;
import com.garronix.customer.android.R;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.monitor.JsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashModuleTest {

    @Test
    public void jsDismissesThePagesLaunchImageOnce() throws Exception {
        JsHost host = new JsHost();
        SplashModule module = new SplashModule(host.context);
        host.add(module).asProject("splashdemo");
        Answer unset = new Answer();
        module.dismissNativeSplash(unset);
        assertEquals(false, unset.value());

        // the project's page, launched with a launch image over its root view
        ReactIniter initer = ReactIniter.getBuilder().setProjectID("splashdemo").setModuleName("naive")
                .setLaunchImageId(R.drawable.launchimage).build();
        Class<? extends ReactActivity> page = ActivityHolder.getInstance().getEmptyActivityClass2("splashdemo");
        Activity activity = TestHost.launch(page, new Intent(RuntimeEnvironment.getApplication(), page)
                .putExtra(ReactIniter.INTENT_REACT_INITER, initer));
        ReactRootViewWithSplash root = (ReactRootViewWithSplash) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View splash = root.getSplashView();
        assertSame(root, splash.getParent());

        Answer dismissed = new Answer();
        module.dismissNativeSplash(dismissed);
        TestHost.idle();
        assertEquals(true, dismissed.value());
        assertNull(splash.getParent());
        Answer twice = new Answer();
        module.dismissNativeSplash(twice);
        assertEquals(false, twice.value());
    }

    @After
    public void endFlow() throws Exception {
        TestHost.endFlow();
    }
}
