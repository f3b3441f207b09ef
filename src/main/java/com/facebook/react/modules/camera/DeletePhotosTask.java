/*
 * Deletes photos through the ContentResolver, taking each entry of a JavaScript array as a content
 * URI, an absolute file path or a file URI. File forms are first resolved to a MediaStore images
 * content URI by matching the path against the DATA column. run handles entries in order and, when
 * a promise was given, resolves it with "succ" after all deletions or rejects it with the first
 * exception, leaving later entries undeleted.
 */
package com.facebook.react.modules.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class DeletePhotosTask implements Runnable {

    private static final String FILE_RESOURCE_MATCH = "^file://.*";
    private static final String CONTENT_RESOURCE = "^content://.*";
    private static final String FILE_RESOURCE = "file:///";
    private static final String TAG = "DeletePhotosTask";

    private ReadableArray mArray;

    private Promise mPromise;

    /**
     * Without a promise, the outcome shows only in the log.
     */
    public DeletePhotosTask(ReadableArray array) {
        this.mArray = array;
    }

    public DeletePhotosTask(ReadableArray array,Promise promise) {
        this.mArray = array;
        this.mPromise = promise;
    }

    @Override
    public void run() {

        ContentResolver contentResolver = ApplicationUtil.getApplication().getContentResolver();
        try {
            for (int i = 0; i < mArray.size(); i++) {
                String uriPath = mArray.getString(i);
                Uri uri = getUri(uriPath);
                assert uri != null;
                Log.d(TAG, String.format("delete %s uri:%s", uriPath, uri.getPath()));
                // Returns the number of rows removed; zero, when nothing matched, is not treated
                // as an error.
                int rows = contentResolver.delete(uri, null, null);
                Log.d(TAG, String.format("delete rows:%s", Integer.toString(rows)));
            }
            if (mPromise != null){
                mPromise.resolve("succ");
            }
        } catch (Exception e) {
            if (mPromise != null){
                mPromise.reject(e);
            }
        }
    }

    /**
     * get uri object.
     */
    private Uri getUri(String uriPath) throws URISyntaxException {
        // Yields null when the string matches none of the three forms or the path has no
        // MediaStore row.
        if (uriPath.matches(CONTENT_RESOURCE)) {
            return Uri.parse(uriPath);
        } else if (uriPath.startsWith(File.separator)) {
            return getImageContentUri(ApplicationUtil.getContext(), uriPath);
        } else if (uriPath.matches(FILE_RESOURCE_MATCH)) {
            // A file URI is turned into a plain path so it can be compared with the DATA column; a
            // malformed URI throws URISyntaxException, which rejects the promise in run.
            String tmpPath = new File(new URI(uriPath)).getAbsolutePath();
            return getImageContentUri(ApplicationUtil.getContext(), tmpPath);
        }
        return null;
    }

    /**
     * Looks up an external image by exact path and returns its content URI, or null if no row
     * matches or the query gives no cursor; only the first matching row is used.
     */
    public static Uri getImageContentUri(Context context, String imagePath) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{imagePath}, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                // The row id is appended to the external images base URI, so id 42 gives a URI
                // ending in /42.
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                return null;
            }
        } finally {
            // Closing in finally releases the cursor on every return path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
