/*
 * Exercises link handling in two ways: SchemeActivity is launched with view intents, and
 * SchemeManager's interceptors are driven directly through dispatchScheme. A wrong scheme, a wrong
 * host or an unknown project must finish the activity with RESULT_CANCELED. A project whose
 * package entry is put into ResWizard's private packages map by reflection opens instead, and it
 * sets ReactInitAssistant's hybridID and launch options. Each test ends the flow in endFlow so
 * state from one launch doesn't reach the next.
 */
package com.garronix.customer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.init.ReactInitAssistant;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.scheme.SchemeManager;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest {

    @Test
    public void linksOpenTheirPageAndWrongOnesFinish() throws Exception {
        // The scheme, the host and then the project id each differ from the link that opens
        // successfully further down.
        for (String link : new String[]{"other://garronix-app/open?projectId=demo",
                "garronix://react/open?projectId=demo", "garronix://garronix-app/open?projectId=unknown"}) {
            SchemeActivity activity = open(link);
            assertTrue(link, activity.isFinishing());
            // RESULT_CANCELED is also the default result of an activity that sets none, so this
            // checks that no OK result was set.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }

        // the app's own links, in the scheme the manifest declares, reach the interceptors it registered
        assertTrue(SchemeManager.getInstance().dispatchScheme("garronix://shell_info/getReswizard", null, SchemeManager.MODE_INTERNAL));

        // a project whose package is loaded: /open launches the main project's page with the view
        Field packages = ResWizard.class.getDeclaredField("packages");
        // The field is private, so access is opened by reflection. The key is the project id plus
        // _android: demo becomes demo_android, matching projectId=demo in the link below.
        packages.setAccessible(true);
        ((Map<String, Package>) packages.get(ResWizard.getInstance())).put("demo_android", new Package());
        // The link for demo opens the main project's page rather than a demo page, and
        // initView=home lands as the view entry of launchOptions.
        SchemeActivity activity = open("garronix://garronix-app/open?projectId=demo&moduleName=naive&initView=home");
        assertFalse(activity.isFinishing());
        assertEquals(AppInitializer.mainProjectId, ReactInitAssistant.hybridID);
        assertEquals("home", ReactInitAssistant.launchOptions.getString("view"));
    }

    /** A link opened while the app runs: the activity is above the app's pages in its task. */
    private static SchemeActivity open(String link) {
        // The extra intent_ignore_is_task_root is set to true on every link this helper opens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("intent_ignore_is_task_root", true);
        return TestHost.launch(SchemeActivity.class, intent, false);
    }

    @After
    public void endFlow() throws Exception {
        // Ends the flow the launches started, so activities and state from this test don't carry
        // into the next.
        TestHost.endFlow();
    }

    @Test
    public void aRemovedInterceptorNoLongerTakesItsLinks() {
        SchemeManager.addInterceptor2("x-test://", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean handle(Uri uri, String callbackId) {
                return true;
            }
        });
        assertTrue(SchemeManager.getInstance().dispatchScheme("x-test://a", null, SchemeManager.MODE_INTERNAL));
        assertTrue(SchemeManager.removeInterceptor("x-test://"));
        // After removal nothing else takes x-test links, so dispatch reports them unhandled.
        assertFalse(SchemeManager.getInstance().dispatchScheme("x-test://a", null, SchemeManager.MODE_INTERNAL));
    }

    @Test
    public void aLinkWithVersionsThatAreNotNumbersStillOpens() throws Exception {
        Field packages = ResWizard.class.getDeclaredField("packages");
        packages.setAccessible(true);
        ((Map<String, Package>) packages.get(ResWizard.getInstance())).put("demo_android", new Package());
        // Dotted versions such as 1.2.0 aren't plain numbers, yet each dispatch must still report
        // the link handled. endFlow between iterations closes what the previous link started.
        for (String versions : new String[]{"adrMinVid=1.2.0", "minJSVersion=2.0.1"}) {
            assertTrue(versions, SchemeManager.getInstance().dispatchScheme("garronix://demo/open?" + versions, null,
                    SchemeManager.MODE_INTERNAL));
            TestHost.endFlow();
        }
    }
}
