/*
 * Drives push registration through a permission gap under Robolectric. The background start finds
 * the phone state permission but not storage, so no registration id exists yet. The first React
 * page then asks for storage. Once the test grants it and hands the permission result to that
 * activity, MiPushClient must hold a registration id. Two latches order the test's grants against
 * work on the app's background thread, and endFlow ends the launched flow after each test.
 */
package com.evsafen.sdk.push.mipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evsafen.standardwormpex.thread.PerfTrace;
import com.facebook.react.ReactActivity;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.monitor.JsHost;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MiPushPermissionTest {

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void storageGrantedOnTheFirstReactPageRegistersPush() throws Exception {
        // the app's background thread waits until the app holds the phone state permission
        CountDownLatch phoneStateHeld = new CountDownLatch(1);
        // Posted before getApplication creates the lazily loaded app, this task holds the
        // background thread. The start's work queued behind it can run only after the grant and
        // countDown. The 5 second cap keeps a failure from hanging the test.
        PerfTrace.postToBackground(() -> {
            try {
                phoneStateHeld.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }, "test");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        phoneStateHeld.countDown();
        // the start's push init, on the app's background thread, finds phone state but no storage permission
        CountDownLatch initDone = new CountDownLatch(1);
        // This task runs after the work queued ahead of it, so once initDone opens the start's
        // push init has finished.
        PerfTrace.postToBackground(initDone::countDown, "test");
        initDone.await(5, TimeUnit.SECONDS);

        new JsHost().asProject("permdemo");
        Class<? extends ReactActivity> page = ActivityHolder.getInstance().getEmptyActivityClass2("permdemo");
        Activity activity = TestHost.launch(page, new Intent(app, page)
                .putExtra(ReactIniter.INTENT_REACT_INITER, ReactHostManager.getInstance().getIniter("permdemo")));
        TestHost.idle();
        // The page must have asked for storage first, and while storage is missing no registration
        // id may be set.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(MiPushClient.getRegId(app));

        // the user grants it; the system answers the page
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow only records permission requests, so the result is delivered by hand with the
        // page's own request code. The idle call that follows runs whatever the page posts in
        // response.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.idle();
        assertNotNull(MiPushClient.getRegId(app));
    }

    @After
    public void endFlow() throws Exception {
        // Ends the flow TestHost launched, so the next test starts without it.
        TestHost.endFlow();
    }
}
