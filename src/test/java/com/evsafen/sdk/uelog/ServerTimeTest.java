/*
 * Checks that the server time fetched at start is stored in the default shared preferences under
 * diff_time, as its offset from boot time.
 */
package com.evsafen.sdk.uelog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.evsafen.sdk.tinker.BaseApplication;
import com.obdetro.react.modules.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

    @Test
    public void serverTimeFromTheServerIsRecordedAgainstBootTime() throws Exception {
        LoopbackServer server = new LoopbackServer()
                .answer("/", 200, "1700000000000");
        ConfigCenterTest.redirectTo(server.port());
        try {
            // ServerTimeInitHelper's request waits on the main looper
            shadowOf(Looper.getMainLooper()).idle();
            // A value of zero means not yet written, so the loop polls up to 100 times at 50 ms.
            long diff = 0;
            for (int i = 0; i < 100 && diff == 0; i++) {
                Thread.sleep(50);
                diff = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                        .getLong("diff_time", 0);
            }
            // The stored value is server time minus elapsedRealtime; with a boot time of 5000 ms
            // that is 1699999995000. Robolectric's clock stays still while this test sleeps, so
            // this reading matches the one taken when the answer arrived.
            assertEquals(1700000000000L - SystemClock.elapsedRealtime(), diff);
        } finally {
            server.stop();
        }
    }
}
