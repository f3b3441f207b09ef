/*
 * Tests the battery module, which answers from the next battery-changed broadcast or rejects after
 * a timeout. Sent broadcasts and the module's timeout both run on the main looper, so the tests
 * idle it or move its clock to deliver them. The second test checks that answering leaves other
 * posts on the shared main handler in place.
 */
package com.obdetro.react.modules.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.evsafen.sdk.utils.MainThreadHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BatteryModuleTest {

    @Test
    public void theBatteryBroadcastAnswersElseTheCallTimesOut() {
        BatteryModule module = new BatteryModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        Answer info = new Answer();
        module.getBatteryInfo(info);
        // The broadcast reaches the module's receiver only when the main looper is idled below.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        // The extras come back as numbers in the answer map: level 80 and the charging status.
        assertEquals(80, info.map().getInt("level"));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, info.map().getInt("status"));

        // No broadcast is sent this time, so the call has to end by itself.
        Answer none = new Answer();
        module.getBatteryInfo(none);
        // A second of looper time passes the module's timeout, so it rejects with the message
        // checked below and args stays null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(none.args);
        assertEquals("do not get the BatteryInfo", none.message);
    }

    @Test
    public void theAnswerLeavesOtherPendingMainThreadPostsInPlace() {
        BatteryModule module = new BatteryModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        final AtomicBoolean ran = new AtomicBoolean();
        // A post due at 500 ms falls inside the second that is idled below; ran then proves that
        // answering left it queued.
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ran.set(true);
            }
        }, 500);
        Answer info = new Answer();
        module.getBatteryInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(80, info.map().getInt("level"));
        assertTrue(ran.get());
    }
}
