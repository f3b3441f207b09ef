/*
 * Checks that creating the Robolectric application runs the SyncInit tasks listed in the generated
 * ProvideMethod registry. It samples the effects of three of them: the pid from build values, the
 * stored application and initialized log helper, and the default uncaught exception handler.
 */
package com.evsafen.sdk.tinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.UncaughtHandler;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.standardwormpex.application.SyncInit;
import com.evsafen.standardwormpex.generated.ProvideMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationInitTest {

    @Test
    public void syncInitTasksFromTheRegistryRunAtStart() {
        // The cast holds only when Robolectric builds the app's own BaseApplication from the
        // manifest.
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // BuildEnvConfig: build values injected from the registry
        assertEquals("YOUR_PID", GlobalEnv.getPid());
        // SdkInitHelper
        assertSame(app, ApplicationUtil.getApplication());
        assertTrue(UELogHelper.isInitialized());
        // UncaughtInitHelper
        assertSame(UncaughtHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // every task ran, in registry order
        String[] names = app.getOnApplicationCreateAnnotationNames();
        // The app records one name per registry entry. Index 10, the eleventh task, must be
        // HWPushInitHelper, so reordering the registry moves this index.
        assertEquals(ProvideMethod.getProvideList(SyncInit.class).size(), names.length);
        assertTrue(names[10], names[10].contains("HWPushInitHelper"));
    }
}
