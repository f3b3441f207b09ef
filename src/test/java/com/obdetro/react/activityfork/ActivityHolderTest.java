/*
 * Checks what the activity holder hands out: the empty activity class for "main", and exactly five
 * transparent page classes, with a sixth request failing. It then creates a React host through the
 * bus and launches the first transparent page. The page should show a splash root view and be
 * recorded in the page stack. Last, the loading dialog should move from the page the user leaves
 * to the next page.
 */
package com.obdetro.react.activityfork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.facebook.react.ReactRootViewWithSplash;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.common.TransparentLoadingActivity;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.ReactPageStack;
import com.obdetro.react.init.TestHost;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityHolderTest {

    @Before
    public void holdFrames() {
        // React Native's UI queue asks for a frame on every frame: vsync comes only when the clock is moved
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void holderHandsOutFivePagesThatShowARootViewWithSplashAndAreRecorded() {
        assertEquals(ReactActivity1.class, ActivityHolder.getInstance().getEmptyActivityClass2("main"));
        for (int i = 1; i <= 5; i++) {
            assertEquals("com.obdetro.react.activityfork.TransparentReactActivity" + i,
                    ActivityHolder.getInstance().getTransparentActivityClass2("page" + i).getName());
        }
        // AssertionError is not a RuntimeException, so if no exception is thrown it escapes the
        // catch and fails the test.
        try {
            ActivityHolder.getInstance().getTransparentActivityClass2("page6");
            throw new AssertionError("a sixth transparent page");
        } catch (RuntimeException usedUp) {
            assertEquals("Transparent Activity stack used up!", usedUp.getMessage());
        }

        ReactIniter initer = ReactIniter.getBuilder().setProjectID("pagedemo").setModuleName("naive").build();
        RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_CREATE_HOST, initer));
        // Lets the work queued by the host-creation event run before the page that needs the host
        // is launched.
        TestHost.idle();
        TransparentReactActivity1 page = TestHost.launch(TransparentReactActivity1.class,
                new Intent(RuntimeEnvironment.getApplication(), TransparentReactActivity1.class).putExtra(ReactIniter.INTENT_REACT_INITER, initer));
        ViewGroup content = page.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ReactRootViewWithSplash);
        assertTrue(ReactPageStack.getInstance().getPages().stream().anyMatch(p -> "pagedemo".equals(p.projectId)));

        // The loading page reads its project id from this extra.
        TestHost.launch(TransparentLoadingActivity.class, new Intent().putExtra("projectId", "loadingdemo"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the indicator follows the user to the next page: the dialog on the page left behind goes
        Dialog left = ShadowDialog.getLatestDialog();
        TestHost.launch(Activity.class, new Intent());
        assertFalse(left.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Runs even when an assertion fails, so a failed test still ends the React flow it started.
     */
    @After
    public void endFlow() throws Exception {
        TestHost.endFlow();
    }
}
