package com.obdetro.react.devsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.evsafen.BuildEnvConfig;
import com.facebook.react.R;
import com.obdetro.debugbutton.DebugButtonManager;
import com.obdetro.debugbutton.GlobalSettingActivity;
import com.obdetro.debugbutton.config.BuildTypeConfigManager;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.debugbutton.surface.DebugButtonView;
import com.obdetro.react.devsupport.log.DevLogActivity;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.devsupport.view.ReactJsBundleAddView;
import com.obdetro.react.devsupport.view.ReactJsBundleListView;
import com.obdetro.react.devsupport.view.ReactJsBundleSettingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DevScreensTest {

    @Test
    public void devScreensShowTheirViewsAndTheDebugButtonOpensItsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // opened first, before the main project's host (started at launch) is ready: a ready host is
        // listed with its offline package, which the release build ships and this build has none of
        DeviceInfoActivity device = TestHost.launch(DeviceInfoActivity.class, new Intent());
        assertTrue(device.<android.widget.TextView>findViewById(R.id.text_device_info).getText().length() > 0);
        RnDebugActivity debug = TestHost.launch(RnDebugActivity.class, new Intent());
        assertNotNull(debug.findViewById(R.id.pub_react_main_ed_hybridid));
        DevJsBundleLoadWayActivity loadWay = TestHost.launch(DevJsBundleLoadWayActivity.class, new Intent());
        assertTrue(loadWay.findViewById(R.id.dev_jsbundle_hybridId_container) instanceof ReactJsBundleListView);
        assertTrue(loadWay.findViewById(R.id.dev_jsbundle_add_container) instanceof ReactJsBundleAddView);
        assertTrue(loadWay.findViewById(R.id.dev_jsbundle_detail_container) instanceof ReactJsBundleSettingView);
        // the debug button shows on pages resumed after it is set up (a debug build sets it up at start)
        DebugButtonManager.getInstance().init(app);
        DevLogActivity log = TestHost.launch(DevLogActivity.class, new Intent());
        assertNotNull(log.findViewById(R.id.dev_log_et_url));

        ViewGroup content = log.findViewById(android.R.id.content);
        DebugButtonView button = (DebugButtonView) content.getChildAt(content.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        button.iconView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.iconView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } catch (Throwable engineMissing) {
            // the JS engine is the host's part
        }
        assertEquals(GlobalSettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // in a debug build, a loaded project's setting read for a long value
        ConfigModel project = new ConfigModel("dev-screens");
        project.mBuildTypeNameAndValues.put("release", Collections.singletonMap("timeout", "5000"));
        BuildTypeConfigManager.getInstance().getAnsToConfigModelMap().put("dev-screens", project);
        int buildEnv = BuildEnvConfig.buildEnv;
        BuildEnvConfig.buildEnv = 2; // what BuildEnvConfig.init sets for the "debug" variant
        try {
            assertEquals(Long.valueOf(5000), DebugButtonManager.getInstance().getConfigValue("dev-screens", "timeout", 1000L));
        } finally {
            BuildEnvConfig.buildEnv = buildEnv;
        }
    }

    @Test
    public void aFailedCheckForTheScanToolToastsToCheckTheNetwork() throws Exception {
        DevJsBundleLoadWayActivity loadWay = TestHost.launch(DevJsBundleLoadWayActivity.class, new Intent());
        // the scan tool is not installed: its download info is asked for, and the proxy port is closed
        loadWay.findViewById(R.id.dev_jsbundle_detail_container).findViewById(R.id.tv_to_scan_branch).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Please Check Network", ShadowToast.getTextOfLatestToast());
    }
}
