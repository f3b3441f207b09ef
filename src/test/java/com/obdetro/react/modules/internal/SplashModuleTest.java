package com.obdetro.react.modules.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashModuleTest {

    @Test
    public void jsDismissesTheSplashOnce() {
        SplashModule module = new SplashModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        Answer unset = new Answer();
        module.dismissNativeSplash(unset);
        assertEquals(false, unset.value());

        module.setRemoveSplashCallback(new SplashModule.RemoveSplashCallback() {
            @Override
            public boolean isReadyToDismiss() {
                return true;
            }
        });
        Answer dismissed = new Answer();
        module.dismissNativeSplash(dismissed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, dismissed.value());
        Answer twice = new Answer();
        module.dismissNativeSplash(twice);
        assertEquals(false, twice.value());
    }
}
