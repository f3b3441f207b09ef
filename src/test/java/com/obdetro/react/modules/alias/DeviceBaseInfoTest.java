/*
 * Tests that the alias module binds and unbinds an alias with this device's gid, retries calls
 * made before a gid exists, and sends nothing for an empty alias. Requests go to a recording
 * loopback server. The test waits on the retry manager's handler to know the first tries are done,
 * sets the gid, and then moves the clock so the retries fire. Requests are read back from the
 * queue in the order they arrived.
 */
package com.obdetro.react.modules.alias;

import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.evsafen.sdk.uelog.GidHelper;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.LoopbackServer;
import com.obdetro.react.utils.RequestRetryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceBaseInfoTest {

    @Test
    public void theAliasIsBoundAndUnboundForThisDeviceAndAnEmptyOneIsNotSent() throws Exception {
        final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        LoopbackServer server = new LoopbackServer()
                .record("/device-base-info/baseInfo/", requests, LoopbackServer.PATH_AND_BODY, 200, "{}");
        final int port = server.port();
        // the bind/unbind hosts are placeholders: requests go to the loopback server
        ConfigCenterTest.redirectTo(port);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        DeviceBaseInfo module = new DeviceBaseInfo(context);

        // with no gid yet both wait to be retried; replacing the bind keeps the unbind's retry queued
        module.unsetAlias("user-6");
        module.setAlias("user-6");
        module.setAlias("user-6");
        // their first tries are over (the retry thread runs its posts in order) before the gid comes;
        // then the clock reaches the retries
        final CountDownLatch tried = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getStaticField(RequestRetryManager.class, "handler")).post(tried::countDown);
        assertTrue(tried.await(5, TimeUnit.SECONDS));
        GidHelper.getInstance(context).setGid("g-1");
        // A second of clock time moves past the retries' delay, so they run with gid g-1.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        String first = requests.poll(5, TimeUnit.SECONDS);
        String second = requests.poll(5, TimeUnit.SECONDS);
        // The two retries may arrive in either order, so their texts are joined and searched for
        // the unbind.
        assertTrue(first + " / " + second, (first + second).contains("/device-base-info/baseInfo/unbind {"));

        // The empty alias sends nothing, so the next request read is user-7's bind.
        module.setAlias("");
        module.setAlias("user-7");
        String bind = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(bind, bind.startsWith("/device-base-info/baseInfo/bind {")
                && bind.contains("\"gid\":\"g-1\"") && bind.contains("\"alias\":\"user-7\""));
        module.unsetAlias("user-7");
        String unbind = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(unbind, unbind.startsWith("/device-base-info/baseInfo/unbind {") && unbind.contains("\"alias\":\"user-7\""));
        server.stop();
    }
}
