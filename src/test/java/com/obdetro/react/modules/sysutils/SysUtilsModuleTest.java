package com.obdetro.react.modules.sysutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SysUtilsModuleTest {

    @Test
    public void thePageBrightnessIsSetAndReadBackButNeedsAPage() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        SysUtilsModule module = new SysUtilsModule(context);
        Answer noPage = new Answer();
        module.getScreenBrightness(noPage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("not attached activity", noPage.message);

        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        module.setScreenBrightness(51, new Answer());
        Answer level = new Answer();
        module.getScreenBrightness(level);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51, level.value());
    }
}
