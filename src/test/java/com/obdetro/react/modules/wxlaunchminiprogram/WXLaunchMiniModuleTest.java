/*
 * Checks that WXLaunchMiniModule answers a launch with code "0" and "Launch mini program fail"
 * when WeChat is missing, and that it still answers after another module's teardown.
 */
package com.obdetro.react.modules.wxlaunchminiprogram;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.wxlogin.WXLoginModule;
import com.obdetro.react.wxapi.WXApiHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone has no WeChat app: WeChat's SDK refuses to open the mini program. */
@RunWith(RobolectricTestRunner.class)
public class WXLaunchMiniModuleTest {

    @Test
    public void withoutWeChatTheMiniProgramIsNotOpened() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        WXLaunchMiniModule module = new WXLaunchMiniModule(context);
        // The shared WeChat API is set up before the first launch, so the failure comes from the
        // SDK and not from an API that was never there.
        WXApiHolder.initIfNeed(context);
        Answer launch = new Answer();
        module.launchMiniProgram("gh_0000", "pages/index", 0, launch);
        assertEquals("0", launch.code);
        assertEquals("Launch mini program fail", launch.message);

        // another host's teardown releases the shared WeChat API; the next launch still answers
        new WXLoginModule(new ReactApplicationContext(RuntimeEnvironment.getApplication())).onCatalystInstanceDestroy();
        Answer again = new Answer();
        module.launchMiniProgram("gh_0000", "pages/index", 0, again);
        // Only the code is checked the second time.
        assertEquals("0", again.code);
    }
}
