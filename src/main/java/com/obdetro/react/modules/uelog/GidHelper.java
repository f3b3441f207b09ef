/*
 * Keeps the device id in a static cache backed by a file in the app's external files directory,
 * stored encrypted with EncryptionHelper. getGid reads and decrypts the file only while the cache
 * is empty. saveGid updates the cache first and then writes the file. An empty string, never null,
 * signals that getGid has no id.
 */
package com.obdetro.react.modules.uelog;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.react.modules.storage.EncryptionHelper;
import com.obdetro.react.devsupport.log.Lg;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class GidHelper {

    private static final String TAG = "GidHelper";

    private Context mContext;
    private static GidHelper sInstance;
    /**
     * Shared by all callers; getLocalGid returns it without touching the file, so it stays null
     * until getGid or saveGid sets it.
     */
    private static String sGid;

    private GidHelper(Context context) {
        this.mContext = context;
    }

    public static GidHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (GidHelper.class) {
                if (sInstance == null) {
                    sInstance = new GidHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public static String getLocalGid() {
        return sGid;
    }

    /**
     * Once cached, the file is not read again. A missing file is created empty, so a first run
     * reads "" and returns "" with nothing cached.
     */
    public String getGid() {
        if (!TextUtils.isEmpty(sGid)) {
            return sGid;
        }
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(getStorageFile()));
            String encryptedGid = source.readUtf8();
            if (TextUtils.isEmpty(encryptedGid)) {
                return "";
            }
            sGid = EncryptionHelper.getInstance(mContext).decrypt(encryptedGid);
            return sGid;
        } catch (FileNotFoundException e) {
            Lg.e(TAG, "file not found", e);
        } catch (IOException e) {
            Lg.e(TAG, "exception", e);
        } finally {
            closeQuietly(source);
        }
        return "";
    }

    public boolean saveGid(String gid) {
        if (!TextUtils.isEmpty(gid)) {
            // The cache is set before encrypting, so the id stays usable in memory even if the
            // write fails and false is returned.
            sGid = gid;
            String encryptedGid = EncryptionHelper.getInstance(mContext).encrypt(gid);
            if (!TextUtils.isEmpty(encryptedGid)) {
                BufferedSink sink = null;
                try {
                    // Okio.sink truncates the existing file, replacing any previous id.
                    sink = Okio.buffer(Okio.sink(getStorageFile()));
                    sink.writeUtf8(encryptedGid);
                    return true;
                } catch (FileNotFoundException e) {
                    Lg.e(TAG, "file not found", e);
                } catch (IOException e) {
                    Lg.e(TAG, "exception", e);
                } finally {
                    closeQuietly(sink);
                }
            }
        }
        return false;
    }

    private File getStorageFile() {
        File file;
        File dir = mContext.getExternalFilesDir(null);
        file = new File(dir, "gid");
        // A failed creation is only logged; the caller's open may then throw
        // FileNotFoundException, which it catches and logs.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ie) {
                Lg.e(TAG, "create file error", ie);
            }
        }
        return file;
    }

    /**
     * Close errors are swallowed, so cleanup never masks the read or write result.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (closeables == null)
            return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
