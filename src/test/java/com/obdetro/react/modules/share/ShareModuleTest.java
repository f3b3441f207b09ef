/*
 * Checks ShareModule's platform lookups against the activity currently shown: an app that is not
 * installed answers false, and an unknown platform name is rejected with "SHARE_ERROR".
 */
package com.obdetro.react.modules.share;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** No QQ app is installed; an unknown platform is refused. */
@RunWith(RobolectricTestRunner.class)
public class ShareModuleTest {

    @Test
    public void platformsAreCheckedOnTheCurrentPage() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        ShareModule module = new ShareModule(context);
        // Resuming the host sets a current activity, which the share checks work from.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        Answer qq = new Answer();
        module.isInstalled("qq", qq);
        // Resolves false rather than rejecting, since "qq" is a known platform that simply is not
        // installed.
        assertEquals(false, qq.value());

        Answer unknown = new Answer();
        module.isSupported("fax", unknown);
        assertEquals("SHARE_ERROR", unknown.code);
        // The platform name is echoed into the rejection message.
        assertEquals("Cannot find proper platform fax", unknown.message);
    }
}
