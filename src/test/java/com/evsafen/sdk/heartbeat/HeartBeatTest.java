/*
 * Checks that starting the heartbeat posts the device info to the heartbeat path of a redirected
 * loopback server, and that the executor then reports the network as available.
 */
package com.evsafen.sdk.heartbeat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.obdetro.react.modules.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {

    @Test
    public void heartbeatPostsTheDeviceInfo() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(20);
        LoopbackServer server = new LoopbackServer()
                .record("/device/heartBeat", received, LoopbackServer.BODY, 200, null);
        ConfigCenterTest.redirectTo(server.port());
        try {
            HeartBeatExecutor.getInstance().startSendHeartBeatLog();
            // Runs the tasks queued on the main looper, so that a send scheduled there happens
            // now.
            shadowOf(Looper.getMainLooper()).idle();
            String body = received.poll(10, TimeUnit.SECONDS);
            // Under Robolectric the device model reads as robolectric.
            assertTrue(body, body.contains("\"appPid\":\"YOUR_PID\"") && body.contains("\"model\":\"robolectric\"")
                    && body.contains("\"id\":\"1\""));
            // The availability flag may be set after the request arrives, so it is polled for up
            // to about five seconds.
            for (int i = 0; i < 100 && !HeartBeatExecutor.getInstance().isNetworkAvailable(); i++) {
                Thread.sleep(50);
            }
            assertTrue(HeartBeatExecutor.getInstance().isNetworkAvailable());
        } finally {
            server.stop();
        }
    }
}
