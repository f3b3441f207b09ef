/*
 * Checks that BroadcastModule.sendNativeBroadcast sends a local broadcast with the given action
 * and the params map's entries as extras. One receiver listens on both order.paid and an empty
 * action. After the main looper is idled only the order.paid broadcast, with orderId o-1, has
 * arrived, so a call with an empty action sends nothing.
 */
package com.obdetro.react.modules.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.TypedMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastModuleTest {

    @Test
    public void aNativeBroadcastCarriesTheParamsAndOneWithoutActionIsNotSent() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        final List<String> received = new ArrayList<>();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Each broadcast is logged as its action followed by its orderId extra.
                received.add(intent.getAction() + " " + intent.getStringExtra("orderId"));
            }
        };
        manager.registerReceiver(receiver, new IntentFilter("order.paid"));
        // Registering for the empty action as well means the empty-action call would be caught if
        // it were ever sent.
        manager.registerReceiver(receiver, new IntentFilter(""));
        BroadcastModule module = new BroadcastModule(context);
        module.sendNativeBroadcast("", TypedMap.of("orderId", "o-0"));
        module.sendNativeBroadcast("order.paid", TypedMap.of("orderId", "o-1"));
        // LocalBroadcastManager delivers sendBroadcast on the main looper, so the list fills only
        // once it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[order.paid o-1]", received.toString());
    }
}
