package com.obdetro.react.modules.vcmanager;

import static org.junit.Assert.assertEquals;

import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

@RunWith(RobolectricTestRunner.class)
public class JSEngineManagerTest {

    @Test
    public void noEngineRunsAfterStartAndAKillIsAskedOfTheHost() {
        JSEngineManager module = new JSEngineManager(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        Answer live = new Answer();
        module.getLiveJSEngines(live);
        assertEquals(0, ((ReadableArray) live.value()).size());

        final List<BusEvent> events = new ArrayList<>();
        RxBus.getInstance().observeEvents().subscribe(new Consumer<BusEvent>() {
            public void accept(BusEvent event) {
                events.add(event);
            }
        });
        Answer kill = new Answer();
        module.killJSEngine("shop", kill);
        assertEquals("succ", kill.value());
        BusEvent event = events.get(events.size() - 1);
        assertEquals(KitConstants.EVENT_KILL_JS_ENGINE, event.code);
        assertEquals("shop", ((ReactIniter) event.data).projectID);
    }
}
