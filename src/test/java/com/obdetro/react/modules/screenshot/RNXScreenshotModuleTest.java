/*
 * Checks that RNXScreenshotModule, once initialized, watches the media store for new images and
 * emits "RNXUserDidTakeScreenshot" to JS only when the newest image's path looks like a
 * screenshot. A stub content provider answers every query with one row holding the static
 * newestImage, and each change notification makes the module's observer query it again on the main
 * looper.
 */
package com.obdetro.react.modules.screenshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.obdetro.react.views.TestReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media store holds the newest image's path; the observer started at launch looks at it on each change. */
@RunWith(RobolectricTestRunner.class)
public class RNXScreenshotModuleTest {
    /**
     * Static so the provider instance that Robolectric creates can read the value the test set
     * just before notifying.
     */
    static String newestImage;

    @Test
    public void aNewScreenshotIsToldToJsButAnotherPictureIsNot() {
        // Registering under MediaStore.AUTHORITY sends the module's media store queries to the
        // stub below.
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        TestReactHost host = new TestReactHost(RuntimeEnvironment.getApplication());
        RNXScreenshotModule module = new RNXScreenshotModule(host.context);
        // initialize() registers the content observer; without it, notifications would reach no
        // one and no event could be emitted.
        module.initialize();

        newestImage = "/sdcard/DCIM/cat.jpg";
        added();
        assertEquals(0, host.jsEvents.size());
        newestImage = "/sdcard/Pictures/Screenshots/Screenshot_1.png";
        added();
        assertEquals(1, host.jsEvents.size());
        assertEquals("RNXUserDidTakeScreenshot", host.jsEvents.get(0)[1]);
        // Unregisters the observer so it cannot fire in later tests that share the content
        // resolver.
        module.onCatalystInstanceDestroy();
    }

    /**
     * Notifies a change on the external images URI, then idles the main looper so the observer's
     * callback and its query run before the assertions.
     */
    private static void added() {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static class MediaStoreImages extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The row has a single value, so the module's query must ask for exactly one column;
            // with more, addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{newestImage});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
