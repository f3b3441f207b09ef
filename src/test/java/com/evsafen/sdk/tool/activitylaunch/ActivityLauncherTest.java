/*
 * Checks that ActivityLauncher passes a started activity's result to its callback. A bare
 * Robolectric activity is used, and its shadow records the start and feeds a result back.
 */
package com.evsafen.sdk.tool.activitylaunch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

    @Test
    public void launchedActivitysResultReachesTheCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<String> result = new AtomicReference<>();
        ActivityLauncher.of(activity).launch(new Intent("pick"), new ActivityLauncher.ResultCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // Joins the code and the extra so that one string proves both reached the
                // callback; RESULT_OK (-1) with "ok" gives "-1:ok".
                result.set(resultCode + ":" + data.getStringExtra("v"));
            }
        });

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals("pick", started.intent.getAction());
        // receiveResult hands the result to the activity for the matching started intent, and that
        // is the path that must reach the callback.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("v", "ok"));
        assertEquals(Activity.RESULT_OK + ":ok", result.get());
    }
}
