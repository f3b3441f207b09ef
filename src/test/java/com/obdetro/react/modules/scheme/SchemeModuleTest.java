/*
 * Checks SchemeModule in both directions. sendScheme starts an activity for result with the map as
 * string extras and later answers JS with "ret", the result code and the returned extras.
 * schemeCallback finishes the links activity with RESULT_OK even when no data is given. A scheme
 * that no activity resolves answers "ret" false without a code.
 */
package com.obdetro.react.modules.scheme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.garronix.customer.android.SchemeActivity;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.TypedMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SchemeModuleTest {

    @Test
    public void aSchemeOpensForResultAndAnUnopenableOneAnswersRetFalse() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // A launched activity gives the module a current activity to call startActivityForResult
        // on.
        Activity top = TestHost.launch(Activity.class, new Intent());
        SchemeModule module = new SchemeModule(context);
        TypedMap data = TypedMap.of("orderId", "42");

        Answer answer = new Answer();
        module.sendScheme("garronixdemo://pay/result", data, answer);
        // The shadow records the intent and request code rather than starting anything, so the
        // test plays the result back by hand.
        ShadowActivity.IntentForResult opened = shadowOf(top).getNextStartedActivityForResult();
        assertEquals("garronixdemo://pay/result", opened.intent.getDataString());
        assertEquals("42", opened.intent.getStringExtra("orderId"));
        // The result is routed through the context with the same request code, which is how the
        // module matches it to the pending answer; a different code would leave the answer
        // unsettled.
        context.onActivityResult(opened.requestCode, Activity.RESULT_OK, new Intent().putExtra("paid", "yes"));
        ReadableMap result = answer.map();
        assertEquals(true, result.getBoolean("ret"));
        assertEquals(Activity.RESULT_OK, result.getInt("code"));
        // Extras of the result intent come back to JS as the nested "data" map.
        assertEquals("yes", result.getMap("data").getString("paid"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Answer refused = new Answer();
        module.sendScheme("nowhere://x", data, refused);
        assertEquals(false, refused.map().getBoolean("ret"));
        // A refused scheme resolves with only "ret" false and never gets a "code" key.
        assertEquals(false, refused.map().hasKey("code"));
    }

    @Test
    public void theLinksActivityIsAnsweredOkAlsoWithNoData() {
        SchemeModule module = new SchemeModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        // The extra is passed so the activity does not treat its non-root position in the task as
        // a reason to do something other than open the link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("garronix://garronix-app/open?projectId=unknown"))
                .putExtra("intent_ignore_is_task_root", true);
        SchemeActivity opened = TestHost.launch(SchemeActivity.class, link, false);
        // The callback finishes the links activity with RESULT_OK even when the data argument is
        // null.
        module.schemeCallback("garronix://garronix-app/open", null);
        assertEquals(Activity.RESULT_OK, shadowOf(opened).getResultCode());
    }
}
