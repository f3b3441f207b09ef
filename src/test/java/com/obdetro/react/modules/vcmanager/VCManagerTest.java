/*
 * Checks VCManager against a real page of the "vcdemo" project, launched through TestHost with
 * that project's initer. A page is addressed by the token of its ActivityStackUtil record, used as
 * its tag. The first test records page names under that tag, reads them back, and goes back to and
 * closes the page, while tag -7, which no page carries, is refused. The second test shows that the
 * tag follows the record across a recreation, not the Activity instance.
 */
package com.obdetro.react.modules.vcmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.monitor.JsHost;
import com.evsafen.sdk.utils.ActivityStackUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VCManagerTest {

    @Test
    public void jsListsNamesGoesBackToAndClosesItsOwnPageAndAnUnknownTagIsRejected() throws Exception {
        VCManager vc = new VCManager(new JsHost().asProject("vcdemo").context);
        Activity activity = openVcdemoPage();
        // This token is the tag every VCManager call below is given.
        int tag = ActivityStackUtil.findRecord(activity).token;

        vc.recordViewHistory(tag, JavaOnlyArray.of("Home", "Detail"), new Answer());
        Answer history = new Answer();
        vc.queryViewHistory(history);
        ReadableArray pages = (ReadableArray) history.value();
        StringBuilder names = new StringBuilder();
        // The history may hold entries of other pages, so only those whose tag matches are kept,
        // in the order returned.
        for (int i = 0; i < pages.size(); i++) {
            ReadableMap entry = pages.getMap(i);
            if (entry.getInt("tag") == tag) {
                names.append(entry.getString("projectId")).append(' ').append(entry.getString("name")).append(' ');
            }
        }
        // Both names came back in recording order, each tagged with the project id.
        assertEquals("vcdemo Home vcdemo Detail ", names.toString());

        Answer back = new Answer();
        vc.backToVC(tag, back);
        Answer unknown = new Answer();
        // Both back calls are made before a single idle, so each answer is checked only after the
        // queued work has run.
        vc.backToVC(-7, unknown);
        TestHost.idle();
        assertEquals("succ", back.value());
        // The unknown tag is answered with the code "1001" instead of a value.
        assertEquals("1001", unknown.code);

        vc.closeVC(-7);
        TestHost.idle();
        // Closing the unknown tag leaves the real page open.
        assertFalse(activity.isFinishing());
        vc.closeVC(tag);
        TestHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageRecreatedForAConfigurationChangeKeepsItsTag() throws Exception {
        VCManager vc = new VCManager(new JsHost().asProject("vcdemo").context);
        Activity activity = openVcdemoPage();
        int tag = ActivityStackUtil.findRecord(activity).token;

        activity.recreate();
        TestHost.idle();
        Activity recreated = ActivityStackUtil.getTopActivity();
        // Recreation gives a new Activity instance, yet the old tag still reaches it below.
        assertNotSame(activity, recreated);
        vc.closeVC(tag);
        TestHost.idle();
        assertTrue(recreated.isFinishing());
    }

    private static Activity openVcdemoPage() throws Exception {
        ReactIniter initer = ReactHostManager.getInstance().getIniter("vcdemo");
        // The activity class comes from ActivityHolder for the project; the initer rides along in
        // the intent under INTENT_REACT_INITER.
        Class<? extends ReactActivity> page = ActivityHolder.getInstance().getEmptyActivityClass2("vcdemo");
        return TestHost.launch(page, new Intent(RuntimeEnvironment.getApplication(), page)
                .putExtra(ReactIniter.INTENT_REACT_INITER, initer));
    }

    @After
    public void endFlow() throws Exception {
        TestHost.endFlow();
    }
}
