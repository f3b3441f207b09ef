/*
 * Checks that SettingsModule stores a shared value, reads it back through both get and the
 * "sharedData" constant, and deletes it.
 */
package com.obdetro.react.modules.storage;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import com.evsafen.sdk.utils.ApplicationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsModuleTest {

    @Before
    public void appStarted() {
        // ApplicationUtil has to know the application before the module is built.
        ApplicationUtil.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sharedValuesAreKeptAndDeleted() {
        SettingsModule module = new SettingsModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        Answer set = new Answer();
        module.setValue("city", "beijing", set);
        assertEquals(true, set.value());
        Answer got = new Answer();
        module.get("city", got);
        assertEquals("beijing", got.value());
        // getConstants rebuilds the "sharedData" map from stored values, so the new key shows up
        // there as well.
        assertEquals("beijing", ((Map<?, ?>) module.getConstants().get("sharedData")).get("city"));

        module.deleteValueForKey("city", new Answer());
        Answer gone = new Answer();
        module.get("city", gone);
        // A deleted or missing key resolves with an empty string, never null or a rejection.
        assertEquals("", gone.value());
    }
}
