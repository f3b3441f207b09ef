/*
 * Checks that the app-state module replies through its success callback with a map whose app_state
 * is active or background, as AppStateUtil.isForeground decides, and never calls the error
 * callback.
 */
package com.obdetro.react.modules.appstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evsafen.sdk.utils.AppStateUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNXAppStateModuleTest {

    @Test
    public void theStateIsAnsweredThroughSuccessOnly() {
        RNXAppStateModule module = new RNXAppStateModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        Answer success = new Answer();
        Answer error = new Answer();
        module.getCurrentAppState(success, error);
        // The expected text is worked out from the same utility, so the test holds whichever state
        // the run leaves the app in.
        assertEquals(AppStateUtil.isForeground() ? "active" : "background", success.map().getString("app_state"));
        // Null args means the error callback was never invoked.
        assertNull(error.args);
    }
}
