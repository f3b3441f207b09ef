/*
 * Checks that the PDF view manager loads the file named by fileURL and reports a missing one
 * through onError. The manager is subclassed to record errors and registered alone in a
 * NativeViewHierarchyManager, which creates and updates the view by tag 4. A one-page PDF is
 * written to a temporary folder. awaitLoads joins the threads named "PDFView-load" and then idles
 * the main looper, so each check sees a finished load.
 */
package com.obdetro.react.views.RNXPDFView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.github.barteksc.pdfviewer.PDFView;
import com.obdetro.react.views.TestReactHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// a plain application: the view managers need none of the app's start
@Config(application = Application.class)
public class RNXPDFViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsAPdfFileAndReportsAMissingOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestReactHost host = new TestReactHost(activity);
        final List<Throwable> errors = new ArrayList<>();
        // Errors are recorded first, then passed to super so the manager's own error handling
        // still runs.
        RNXPDFView manager = new RNXPDFView(host.context) {
            @Override
            public void onError(Throwable t) {
                errors.add(t);
                super.onError(t);
            }
        };
        // With only this manager registered, the "RNXPDFView" class name in createView must match
        // its getName().
        NativeViewHierarchyManager views = new NativeViewHierarchyManager(
                new ViewManagerRegistry(Collections.<ViewManager>singletonList(manager)));
        File pdf = folder.newFile("doc.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // ISO-8859-1 writes each character as a single byte, so the file holds exactly these
            // PDF bytes.
            out.write(("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                    + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                    + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n")
                    .getBytes("ISO-8859-1"));
        }

        views.createView(host.themed, 4, "RNXPDFView",
                new ReactStylesDiffMap(JavaOnlyMap.of("fileURL", pdf.getAbsolutePath())));
        // Attaches the created view to the activity's window before the load is awaited.
        activity.setContentView(views.resolveView(4));
        awaitLoads();
        assertTrue(views.resolveView(4) instanceof PDFView);
        assertTrue(errors.isEmpty());

        // The same tag gets a path in the folder that was never created, so the second load must
        // fail.
        views.updateProperties(4, new ReactStylesDiffMap(
                JavaOnlyMap.of("fileURL", new File(folder.getRoot(), "missing.pdf").getAbsolutePath())));
        awaitLoads();
        // Exactly one error: the first, valid file must not have reported any.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof FileNotFoundException);
    }

    private static void awaitLoads() throws InterruptedException {
        // getAllStackTraces is a snapshot, so only load threads alive at this moment are joined. A
        // load thread started after the snapshot is not waited on, and each join gives up after
        // 5000 ms.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("PDFView-load".equals(thread.getName())) {
                thread.join(5000);
            }
        }
        // Runs what the loads posted back to the main thread, such as the error callback.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
