/*
 * Runs the whole start in one test. A LoopbackServer answers the business bundle path and every
 * RxBus event code is recorded by name. TestHost.openPage then drives the launcher intent until a
 * page intent comes out, and that page is launched as ReactActivity1 and drawn to a bitmap. The
 * assertions tie the pieces together: the application and launcher classes, the page's ReactIniter
 * project, an active host, the bundle load events, the order of two events, and a root view
 * attached with a positive tag.
 */
package com.garronix.customer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.facebook.react.ReactRootViewWithSplash;
import com.obdetro.react.activityfork.ReactActivity1;
import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.ReactPackageRegistration;
import com.obdetro.react.init.RootViewManager;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.LoopbackServer;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.IdRegistry;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.standardwormpex.annotation.AnnotationFinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: Robolectric creates the application the manifest names; the launcher activity is
 * launched from the launcher intent and the main looper runs until the main page is opened. The
 * main project's business bundle is served on loopback (its host is a placeholder). Prints what
 * happened and writes the page to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Any path under /rnx_bundle/packages/ gets status 200 with a one-line JS comment as its
        // body. takeAppRequests is what brings the app's own requests to this server.
        LoopbackServer server = new LoopbackServer().answer("/rnx_bundle/packages/", 200, "// the main project").takeAppRequests();
        // A thread-safe list, in case events are posted from threads other than the test's.
        List<String> events = new CopyOnWriteArrayList<>();
        // Each event's numeric code is turned back into its registered name, so the assertions
        // below compare names such as EVENT_BIZ_LOADED.
        RxBus.getInstance().observeEvents().subscribe(o -> events.add(IdRegistry.lookup(((BusEvent) o).code)));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        System.out.println("react packages: " + AnnotationFinder.getProvidedClasses(ReactPackageRegistration.class));

        // openPage yields the intent of the page that was opened, or null if none, which the
        // assertNotNull below reports.
        Intent page = TestHost.openPage(launch);
        // The server is no longer needed once the page intent exists; the load events checked
        // below were recorded before this point.
        server.stop();
        System.out.println("events: " + events);
        assertNotNull("no page opened", page);
        System.out.println("page opened: " + page.getComponent().getClassName());
        // The page carries its ReactIniter as a serializable extra, and the same object is the key
        // used to find its root view.
        ReactIniter initer = (ReactIniter) page.getSerializableExtra("INTENT_REACT_INITER");
        // openPage only yields the intent; the activity itself is started from it here.
        ReactActivity1 activity = TestHost.launch(ReactActivity1.class, page, false);
        // 100 ms of looper time lets the root view be measured and attached before it is
        // inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ReactRootViewWithSplash rootView = RootViewManager.getInstance().getRootView(initer);
        // a measured root view is attached to the host, which calls JS's runApplication for it
        int rootTag = rootView.getReactRootView().getId();
        System.out.println("project " + initer.projectID + ", root view shown: " + (rootView.getParent() != null)
                + ", root tag given to runApplication: " + rootTag);

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size. NATIVE graphics mode makes draw render real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so the file lands in target under the directory the tests run
        // from.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());

        assertEquals(MainApplication.class, app.getClass());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(ReactActivity1.class.getName(), page.getComponent().getClassName());
        assertEquals(AppInitializer.mainProjectId, initer.projectID);
        assertTrue(ReactHostManager.getInstance().isActive(AppInitializer.mainProjectId));
        // ReactBundleLoader loaded the platform and the business bundle
        assertTrue(events.containsAll(Arrays.asList("EVENT_PLATFORM_LOAD", "EVENT_BIZ_LOADED")));
        // The activity class must be resolved before the launch ends.
        assertTrue(events.indexOf("ACTIVITY_CLASS_RESOLVED") < events.indexOf("LAUNCH_END"));
        assertNotNull(rootView.getParent());
        assertTrue(rootTag > 0);
    }

    @After
    public void endFlow() throws Exception {
        TestHost.endFlow();
    }
}
