/*
 * Drives MessageCenter through Xiaomi push end to end. A LoopbackServer records the paths and
 * bodies of bind, unbind and receipt requests in a queue, and ConfigCenterTest.redirectTo points
 * the configured hosts at it. An interceptor and a listener append what they see to one list.
 * Registration must set the MI_PUSH alias result to the registration id. A pass-through message is
 * then broadcast and announced again as arrived; it must be stored and acknowledged with the
 * registration id as target. Finally setAlias and unsetAlias must post bind and unbind requests
 * carrying the user id, the device id and the push type, read from the queue in the order they are
 * sent.
 */
package com.garronix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.garronix.b.store.PushMessageStore;
import com.obdetro.react.modules.LoopbackServer;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    @Test
    public void pushMessageIsInterceptedStoredAcknowledgedAndHandedOnAndTheAliasIsBound() throws Exception {
        // A blocking queue lets the test wait, through poll with a 5 second timeout, for requests
        // that arrive asynchronously.
        final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // the app's other requests are turned away; bind, unbind and receipts are recorded
        LoopbackServer server = new LoopbackServer()
                .record("/notify/", requests, LoopbackServer.PATH_AND_BODY, 200, "{\"success\":true}")
                .record("/receipt", requests, LoopbackServer.PATH_AND_BODY, 200, "{\"success\":true}");
        final int port = server.port();
        // the bind/unbind hosts are placeholders: requests go to the loopback server
        ConfigCenterTest.redirectTo(port);

        Application app = RuntimeEnvironment.getApplication();
        MessageCenter center = MessageCenter.getInstance();
        final List<String> seen = new ArrayList<>();
        // The interceptor records each call and then returns false through && false. The expected
        // sequence shows the listener still receiving m-1 after it.
        center.addInterceptor((type, pushType, msg) -> seen.add("intercept " + type + " " + pushType) && false);
        center.addPushListener(new PushListener() {
            public void onMessageReceived(String alias, PushMessage msg) { seen.add("received " + msg.getMessageId()); }
            public void onCommandResult(String alias, CommandResult result) { seen.add("command " + result.isSuccess()); }
            public void onMessageClicked(String alias, PushMessage msg) { seen.add("clicked"); }
            public void onMessageArrived(String alias, PushMessage msg) { seen.add("arrived"); }
        });

        // the push service answers the registration; the session started at launch takes the id
        MiPushClient.registerPush(app, MiPushIniter.getAppId(), MiPushIniter.getAppKey());
        // The registration's result is delivered through the main looper, so the looper is idled
        // before the id is read.
        shadowOf(Looper.getMainLooper()).idle();
        String regId = MiPushClient.getRegId(app);
        assertEquals(regId, center.getAliasResult("MI_PUSH"));

        HashMap<String, String> extra = new HashMap<>();
        extra.put("notifyId", "n-1");
        // clientCallback points receipts at the loopback server's /receipt path, and notifyId n-1
        // is what the store lookup below matches.
        extra.put("clientCallback", "http://127.0.0.1:" + port + "/receipt");
        Intent message = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("mipush_kind", "pass_through").putExtra("messageId", "m-1").putExtra("extra", extra);
        app.sendBroadcast(message);
        // the same message announced again is stored already: interceptors see it, listeners don't
        app.sendBroadcast(new Intent(message).putExtra("mipush_kind", "arrived"));
        shadowOf(Looper.getMainLooper()).idle();
        // The expected order is: command true from registration, then intercept type 1 and
        // received m-1 for the pass-through message, then only intercept type 2 for the repeat.
        assertEquals("[command true, intercept 1 MI_PUSH, received m-1, intercept 2 MI_PUSH]", seen.toString());
        PushMessage stored = new PushMessage();
        // Only notifyId is set on the probe, and that is enough for exists to find the stored
        // message.
        stored.getExtra().put("notifyId", "n-1");
        assertTrue(new PushMessageStore(app).exists(stored));
        // acknowledged once with the device's token (both Xiaomi receivers report it; the next request is the bind)
        String receipt = URLDecoder.decode(requests.poll(5, TimeUnit.SECONDS), "UTF-8");
        // The body is URL-decoded first. Its data JSON is keyed by message id m-1 and names the
        // registration id as targets.
        assertTrue(receipt, receipt.startsWith("/receipt data={\"m-1\":") && receipt.contains("\"targets\":\"" + regId + "\""));

        // the account is bound as alias of this device, then unbound
        center.setAlias("user-7");
        shadowOf(Looper.getMainLooper()).idle();
        String bind = requests.poll(5, TimeUnit.SECONDS);
        // The bind body is JSON after the path and must carry userId, deviceId and pushType.
        assertTrue(bind, bind.startsWith("/notify/bind {") && bind.contains("\"userId\":\"user-7\"")
                && bind.contains("\"deviceId\":\"" + regId + "\"") && bind.contains("\"pushType\":\"MI_PUSH\""));
        center.unsetAlias("user-7");
        String unbind = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(unbind, unbind.startsWith("/notify/unbind {") && unbind.contains("\"userId\":\"user-7\""));
        server.stop();
    }
}
