/*
 * Holds the device gid in a process-wide static cache and persists it in two places: an encrypted
 * file named gid in the app's external files directory, and an SdcardObjectStore entry. Reads try
 * the cache first, then the file, then the store. setGid fills the cache, runs and then drops the
 * waiters registered by awaitGid, and writes both copies, the store only when
 * SdkInitHelper.jsRequestPermission is false. syncGid copies the file's gid into the store when
 * the two differ.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.crypto.EncryptionHelper;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.SdcardObjectStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class GidHelper {

    private static final String TAG = "GidHelper";
    private static GidHelper instance;
    private Context context;
    /**
     * Static and volatile, so the value is shared by all callers and visible across threads. A
     * null or empty value means the gid is not known, and every read path retries then.
     */
    private static volatile String cachedGid;
    /**
     * Guards the check-then-register step in awaitGid against the publish-and-notify step in
     * setGid.
     */
    private static final byte[] LOCK = new byte[1];
    /**
     * Waiters added by awaitGid. setGid notifies each one once and then sets the list to null, and
     * DeviceInfoHelper reads a non-null list as meaning no gid has been set yet.
     */
    public static List<GidCallback> pendingCallbacks = new ArrayList<GidCallback>(5);
    private SdcardObjectStore<String> gidStore;

    public static GidHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (GidHelper.class) {
                if (instance == null) {
                    instance = new GidHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private GidHelper(Context context) {
        gidStore = new SdcardObjectStore<>("gid", String.class);
        this.context = context;
    }

    /**
     * Runs on the calling thread and may read both the file and the store. An empty result is
     * cached, but the isEmpty check makes the next call read them again.
     */
    public String getGid() {
        if (!TextUtils.isEmpty(cachedGid)) {
            return cachedGid;
        }

        cachedGid = loadLocalGid();
        if (TextUtils.isEmpty(cachedGid)) {
            cachedGid = gidStore.load();
        }
        return cachedGid;
    }

    // 获取GID并回调
    public void requestGid(final GidCallback callback) {
        if (!TextUtils.isEmpty(cachedGid)) {
            callback.onGidReady(cachedGid);
            return;
        }

        cachedGid = loadLocalGid();

        if (TextUtils.isEmpty(cachedGid)) {
            if (SdkInitHelper.jsRequestPermission) {
                String gid = gidStore.load();
                if (!TextUtils.isEmpty(gid)) {
                    cachedGid = gid;
                }
                callback.onGidReady(cachedGid);
            } else {
                gidStore.loadAsync(new SdcardObjectStore.LoadCallback<String>() {
                    @Override
                    public void onLoaded(String object) {
                        if (!TextUtils.isEmpty(object)) {
                            cachedGid = object;
                        }
                        callback.onGidReady(cachedGid);
                    }
                });
            }
        } else {
            callback.onGidReady(cachedGid);
        }
    }

    // 等待gid，必须没有gid才注册
    public void awaitGid(GidCallback callback) {
        // The second check under LOCK catches a setGid that filled the cache after the first
        // check. Without it, a callback registered in that window would never be called.
        // Registered callbacks later run on setGid's thread while LOCK is held.
        if (!TextUtils.isEmpty(cachedGid)) {
            callback.onGidReady(cachedGid);
        } else {
            synchronized (LOCK) {
                if (TextUtils.isEmpty(cachedGid)) {
                    pendingCallbacks.add(callback);
                } else {
                    callback.onGidReady(cachedGid);
                }
            }
        }
    }

    /**
     * An empty gid returns false and changes nothing. The return value reflects only the encrypted
     * file write. The store save, when it runs, reports no result.
     */
    public boolean setGid(String gid) {
        if (TextUtils.isEmpty(gid)) {
            return false;
        }

        synchronized (LOCK) {
            cachedGid = gid;

            for (GidCallback callback : pendingCallbacks) {
                callback.onGidReady(cachedGid);
            }
            pendingCallbacks = null;
        }

        if (!SdkInitHelper.jsRequestPermission) {
            saveGid(gid);
        }
        return saveGidToFile(gid);
    }

    public static String getCachedGid() {
        return cachedGid;
    }

    /**
     * Runs on AsyncTask's background executor. A non-empty file gid is treated as the source and
     * overwrites the store whenever the two differ.
     */
    public void syncGid() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String logGidStr = loadLocalGid();
                String storeGidStr = gidStore.load();
                if (!TextUtils.isEmpty(logGidStr) && !logGidStr.equals(storeGidStr)) {
                    gidStore.save(logGidStr);
                }
                return null;
            }
        }.execute();
    }

    private String loadLocalGid() {
        String gid = readGidFile(getGidFile());
        Logger.debug(TAG, "from local get gid:" + gid);
        return gid;
    }

    private boolean saveGidToFile(String gid) {
        return writeGidFile(getGidFile(), gid);
    }

    private void saveGid(String gid) {
        gidStore.saveRequestingPermission(gid);
    }

    /**
     * Returns the decrypted content, an empty string for an empty file, or an empty string after
     * an IOException, which is logged. Whatever decryptDefault returns is passed on unchanged.
     */
    private String readGidFile(File target) {
        BufferedSource source = null;
        String result = "";
        try {
            source = Okio.buffer(Okio.source(target));
            String encrypted = source.readUtf8();
            if (TextUtils.isEmpty(encrypted)) {
                return "";
            }
            return EncryptionHelper.getInstance(context).decryptDefault(encrypted);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "file not found", e);
        } catch (IOException e) {
            Logger.error(TAG, "exception", e);
        } finally {
            closeQuietly(source);
        }
        return result;
    }

    /**
     * Encrypts first. An empty ciphertext returns false and leaves the file untouched. Okio.sink
     * opens the file through a FileOutputStream, which truncates it. The buffered bytes reach the
     * file when the finally block closes the sink.
     */
    private boolean writeGidFile(File target, String gid) {
        String encrypted = EncryptionHelper.getInstance(context).encryptDefault(gid);
        if (TextUtils.isEmpty(encrypted)) {
            return false;
        }

        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(target));
            sink.writeUtf8(encrypted);
            return true;
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "file not found", e);
        } catch (IOException e) {
            Logger.error(TAG, "exception", e);
        } finally {
            closeQuietly(sink);
        }
        return false;
    }

    /**
     * Creates the empty file on first use, so reading it gives an empty string, not
     * FileNotFoundException.
     */
    private File getGidFile() {
        File file = context.getExternalFilesDir(null);
        File gidFile = new File(file, "gid");
        if (!gidFile.exists()) {
            try {
                gidFile.createNewFile();
            } catch (IOException e) {
                Logger.error(TAG, "create file error", e);
            }
        }
        return gidFile;
    }

    /**
     * Closes each non-null argument and swallows any IOException, so cleanup cannot replace the
     * caller's result.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable closeable : closeables) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (IOException ignore) {
                    /* do nothing */
                }
            }
        }
    }

    public interface GidCallback {
        void onGidReady(String gid);
    }
}
