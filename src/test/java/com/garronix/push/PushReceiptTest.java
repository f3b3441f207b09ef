/*
 * Checks the order of push receipts with the app in the foreground. An arrived Xiaomi message
 * carrying a clientCallback URL must post a type 1 receipt to the loopback server. The same
 * message broadcast again as clicked must post a type 2 receipt for the same id m-3. The server
 * records only request bodies, and these are URL-decoded before matching.
 */
package com.garronix.push;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushReceiptTest {

    @Test
    public void aClickReceiptIsSentAfterTheArrivalReceipt() throws Exception {
        BlockingQueue<String> receipts = new LinkedBlockingQueue<>();
        LoopbackServer server = new LoopbackServer().record("/receipt", receipts, LoopbackServer.BODY, 200, "{}");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Activity.class).setup(); // the app is in front

        HashMap<String, String> extra = new HashMap<>();
        extra.put("clientCallback", "http://127.0.0.1:" + server.port() + "/receipt");
        Intent message = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("mipush_kind", "arrived").putExtra("messageId", "m-3").putExtra("extra", extra);
        app.sendBroadcast(message);
        // Idling runs the queued work, so the receipt request is sent before the queue is polled.
        TestHost.idle();
        String arrived = URLDecoder.decode(receipts.poll(5, TimeUnit.SECONDS), "UTF-8");
        assertTrue(arrived, arrived.startsWith("data={\"m-3\":") && arrived.contains("\"type\":1"));

        // The copy changes only mipush_kind, so the click refers to the same message id and
        // callback.
        app.sendBroadcast(new Intent(message).putExtra("mipush_kind", "clicked"));
        TestHost.idle();
        // If the poll times out it returns null, and String.valueOf turns that into the text null.
        // The assertion then fails with that text instead of URLDecoder throwing.
        String clicked = URLDecoder.decode(String.valueOf(receipts.poll(5, TimeUnit.SECONDS)), "UTF-8");
        assertTrue(clicked, clicked.startsWith("data={\"m-3\":") && clicked.contains("\"type\":2"));
        server.stop();
    }
}
