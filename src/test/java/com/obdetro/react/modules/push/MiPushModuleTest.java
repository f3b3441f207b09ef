/*
 * Creates the push module on a JS host for project "pushdemo" and checks that its commands are
 * queued and run one at a time, each answered in order by a result event. It then checks the token
 * the push center reports and that a pass-through message broadcast for the project reaches JS by
 * two routes. Last, it checks that a message flagged as a package update returns once the update
 * success event is posted.
 */
package com.obdetro.react.modules.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.garronix.push.PushMessage;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.monitor.JsHost;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class MiPushModuleTest {

    @Test
    public void jsCommandsRunInTurnAndAreAnsweredAndMessagesReachJs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JsHost host = new JsHost().asProject("pushdemo");
        MiPushModule miPush = new MiPushModule(host.context);

        // each command waits for the push service's answer to the one before it, a refused one too
        miPush.setAlias("a-0");
        miPush.registerMiPush();
        miPush.setAlias("a-1");
        miPush.setAccount("u-1");
        miPush.subscribeTopic("t-1");
        miPush.unsubscribeTopic("t-1");
        // All six commands are queued before any of them runs; idling the main looper runs them
        // one after another until the queue is empty.
        assertEquals(6, CommandQueue.getQueue().size());
        TestHost.idle();
        assertTrue(CommandQueue.getQueue().isEmpty());
        miPush.getAllAlias();
        miPush.getAllAccounts();
        miPush.getAllTopics();
        miPush.getRegId();
        // The setAlias sent before registering is still answered in its place, as the first event.
        assertEquals(Arrays.asList("onMiCommandResult:setAlias", "onMiCommandResult:register", "onMiCommandResult:setAlias",
                "onMiCommandResult:setAccount", "onMiCommandResult:subscribeTopic",
                "onMiCommandResult:unsubscribeTopic", "onMiCommandResult:getAllAlias",
                "onMiCommandResult:getAllAccounts", "onMiCommandResult:getAllTopics",
                "onMiCommandResult:getRegId"), host.events("commandType"));
        String regId = MiPushClient.getRegId(app);
        // Event 0 is that first setAlias, refused because the client was not yet registered.
        ReadableMap refused = (ReadableMap) host.emitted.get(0)[1];
        assertEquals("false not registered", refused.getBoolean("result") + " " + refused.getString("message"));
        // Event 1 is the register result, carrying the same id the client itself reports.
        assertEquals(regId, data(host, 1).getString("register"));
        // the lists go to JS as native arrays (no native bridge here to read them back): the
        // service holds what the commands set
        assertTrue(data(host, 6).hasKey("getAllAlias") && data(host, 8).hasKey("getAllTopics"));
        // Alias a-0 was refused, so only a-1 is held; the topic was subscribed and then
        // unsubscribed, so none is left.
        assertEquals("[a-1] [u-1] []", MiPushClient.getAllAlias(app) + " " + MiPushClient.getAllUserAccount(app)
                + " " + MiPushClient.getAllTopic(app));
        assertEquals(regId, data(host, 9).getString("getRegId"));

        // the push center gives JS the token of each push service
        Answer tokens = new Answer();
        new PushCenterModule(host.context).getUsablePushInfo(tokens);
        // getUsablePushInfo answers asynchronously, so the test waits up to 5 seconds before
        // reading the first token.
        for (int i = 0; i < 100 && !tokens.resolved; i++) {
            Thread.sleep(50);
        }
        ReadableMap token = ((ReadableArray) tokens.value()).getMap(0);
        assertEquals("MI_PUSH " + regId, token.getString("pushType") + " " + token.getString("token"));

        // a message for the project reaches its JS through both receivers' routes: the Xiaomi
        // receiver's, and the message center's handler that PushRegistrar registered at start
        host.emitted.clear();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("projectId", "pushdemo");
        extra.put("notifyId", "n-2");
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("mipush_kind", "pass_through").putExtra("messageId", "m-2")
                .putExtra("title", "T").putExtra("extra", extra));
        TestHost.idle();
        // The emitted list was cleared just before the broadcast, so index 0 is the receiver's
        // event and index 1 is the message center's.
        assertEquals(Arrays.asList("onReceiveMessage:onPassThrough", "onMiPushResult:onPassThrough"),
                host.events("type"));
        ReadableMap message = ((ReadableMap) host.emitted.get(0)[1]);
        assertEquals("MI_PUSH m-2 T pushdemo", message.getString("pushType") + " "
                + message.getMap("message").getString("messageId") + " " + message.getMap("message").getString("title")
                + " " + message.getMap("message").getMap("extra").getString("projectId"));

        // a message that says the packages were updated waits for the update, also one that ends at once
        Disposable updater = RxBus.getInstance().observeEvents().filter(e -> e.code == KitConstants.EVENT_UPDATE_PACKAGE)
                .subscribe(e -> RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_UPDATE_PACKAGE_SUCCESS)));
        PushMessage update = new PushMessage();
        HashMap<String, String> flags = new HashMap<>();
        flags.put("packageUpdated", "true");
        update.setExtra(flags);
        // The subscriber above answers each update request with the success event at once. The
        // handler runs on its own thread because it waits for that event, and join with a 5-second
        // limit followed by isAlive shows whether it returned.
        Thread push = new Thread(() -> new PushNotificationHandler().onMessageReceived("MI_PUSH", update));
        push.start();
        push.join(5000);
        updater.dispose();
        assertFalse(push.isAlive());
    }

    /**
     * Reads the data map of one emitted event; each emitted entry holds the payload map as its
     * second element.
     */
    private static ReadableMap data(JsHost host, int event) {
        return ((ReadableMap) host.emitted.get(event)[1]).getMap("data");
    }
}
