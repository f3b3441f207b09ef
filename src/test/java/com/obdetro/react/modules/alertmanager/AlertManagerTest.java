/*
 * Drives the alert module's dialog under Robolectric. Alerts show through the main looper, so each
 * test idles it before reading the latest dialog. Actions are TypedMaps held in an array that
 * reports every entry as a Map, and taps are read back through an Answer.
 */
package com.obdetro.react.modules.alertmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableType;
import com.garronix.customer.android.R;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.TypedMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {

    @Test
    public void aTappedButtonAnswersItsIndexAndOnlyAShownAlertCanBeHidden() {
        AlertManager module = newModule();
        JavaOnlyArray actions = mapArray();
        actions.pushMap(TypedMap.of("type", "negative", "text", "取消"));
        actions.pushMap(TypedMap.of("type", "positive", "text", "确定"));
        Answer tapped = new Answer();
        // alert shows its dialog through a post, which the idle below runs.
        module.alert(1, "title", "text", actions, tapped);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button with this ID answers the index of the positive action in the array: here 1,
        // because the positive action was pushed second.
        dialog.findViewById(R.id.btn_dialog_action).performClick();
        assertEquals(1, tapped.value());

        // A second alert, ID 2, has no actions and is shown only so that it can be hidden.
        module.alert(2, "title", "text", new JavaOnlyArray(), new Answer());
        shadowOf(Looper.getMainLooper()).idle();
        Answer hidden = new Answer();
        module.hidden(2, hidden);
        // Hiding a shown alert answers succ; hiding the same ID a second time rejects with code
        // 1001.
        assertEquals("succ", hidden.value());
        Answer again = new Answer();
        module.hidden(2, again);
        assertEquals("1001", again.code);
    }

    @Test
    public void actionsWithoutATypeAreAPositiveThenANegativeButton() {
        AlertManager module = newModule();
        JavaOnlyArray actions = mapArray();
        actions.pushMap(TypedMap.of("text", "确定"));
        actions.pushMap(TypedMap.of("text", "取消"));
        Answer tapped = new Answer();
        module.alert(1, "title", "text", actions, tapped);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_action).performClick();
        // Untyped actions become a positive and then a negative button in order, so the positive
        // button answers index 0, the first action.
        assertEquals(0, tapped.value());
    }

    private static AlertManager newModule() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // onHostResume gives the context a current activity, one that has been set up through its
        // lifecycle.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        return new AlertManager(context);
    }

    private static JavaOnlyArray mapArray() {
        // Every entry reports Map as its type, so the module reads each action as a map.
        return new JavaOnlyArray() {
            @Override
            public ReadableType getType(int index) {
                return ReadableType.Map;
            }
        };
    }
}
