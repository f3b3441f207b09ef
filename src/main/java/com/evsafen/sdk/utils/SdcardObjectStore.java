/*
 * Persists one object per file name on external storage. A value is serialized to JSON with
 * Jackson, encrypted with EncryptionUtil using a key decoded from Base64, and written into an
 * evsafen folder under a file named with the Base64 form of the file name. Reading reverses that
 * path: decrypt, then deserialize into the value class. Before touching storage, each public entry
 * point checks for a non-empty file name, usable storage and, from Android M on, a write
 * permission that is not denied; the requesting variants ask PermissionManager instead and carry
 * on in its callback. Failures are logged and become a no-op, false or null.
 */
package com.evsafen.sdk.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.bianlifeng.porscheutil.EncryptionUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/********************************************************
 *
 * 保存key-value数据到sdcard, 并自动编码加密，以防止被sdcard窥探
 *
 *********************************************************/

public class SdcardObjectStore<T> {

    private static final String LOG_TAG = "SdcardStorageUtil";
    /**
     * Decoded on every read and write; both must use the same key and mode, or stored files cannot
     * be read back.
     */
    private static final String ENCRYPTION_KEY = "BASE64_ENCRYPTION_KEY_PLACEHOLDER";
    private static int encryptMode = 1;
    /**
     * Separate codes let the read and write permission callbacks tell their own results apart.
     */
    private static int readRequestCode = 591541283;
    private static int writeRequestCode = 574764067;

    private String fileName;
    private Class<T> valueClass;

    /**
     * Checked against the application context, so no activity is needed; a denied result blocks
     * loads as well as saves.
     */
    private static int getWritePermissionResult() {
        return ActivityCompat.checkSelfPermission(ApplicationUtil.getApplication(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public SdcardObjectStore(String fileName, Class<T> valueClass) {
        this.fileName = fileName;
        this.valueClass = valueClass;
    }

    /**
     * Does nothing when any precondition fails, including a denied permission; the write result is
     * discarded.
     */
    public void save(final T value) {
        if (value == null || TextUtils.isEmpty(fileName))
            return;
        if (!isExternalStorageAvailable())
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getWritePermissionResult() == PackageManager.PERMISSION_DENIED)
            return;
        writeValue(value);
    }

    /**
     * Writes at once when permission is not needed or not denied. Otherwise it asks for permission
     * and writes the captured value later, only if the first grant result is granted.
     */
    public void saveRequestingPermission(final T value) {
        if (value == null || TextUtils.isEmpty(fileName))
            return;
        if (!isExternalStorageAvailable())
            return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                getWritePermissionResult() != PackageManager.PERMISSION_DENIED) {
            writeValue(value);
        } else {
            PermissionManager.getInstance().request(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    writeRequestCode,
                    new PermissionManager.PermissionCallback() {
                        @Override
                        public boolean onResult(int requestCode,
                                                String[] permissions,
                                                int[] grantResults) {
                            // False marks a result for another request; true is returned for this
                            // one, whether or not permission was granted.
                            if (requestCode != writeRequestCode) {
                                return false;
                            }
                            if (grantResults.length > 0 &&
                                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                writeValue(value);
                            }
                            return true;
                        }
                    }
            );
        }
    }

    /**
     * True only when serialization and the encrypted write both succeed; a JSON error is logged
     * and gives false.
     */
    private boolean writeValue(final T value) {
        boolean result = false;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            byte[] valueBytes = objectMapper.writeValueAsBytes(value);
            if (valueBytes != null) {
                File file = fileFor(fileName);
                result = writeEncrypted(file, valueBytes);
            }
        } catch (JsonProcessingException e) {
            Logger.error(LOG_TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Reads on the calling thread; returns null when unavailable, when no file exists, or when
     * decryption or parsing fails.
     */
    public T load() {
        if (!isAvailable())
            return null;
        return readValue2();
    }

    /**
     * && binds tighter than ||, so the permission check applies only from Android M on.
     */
    public boolean isAvailable() {
        return !(TextUtils.isEmpty(fileName) ||
                !isExternalStorageAvailable() ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        getWritePermissionResult() == PackageManager.PERMISSION_DENIED
        );
    }

    public interface LoadCallback<T> {
        void onLoaded(T value);
    }

    /**
     * The callback runs on the calling thread when no prompt is needed, or later from the
     * permission result with null if denied. The callback must be non-null, since every path
     * invokes it.
     */
    public void loadAsync(final LoadCallback<T> callback) {
        if (TextUtils.isEmpty(fileName)) {
            callback.onLoaded(null);
            return;
        }
        if (!isExternalStorageAvailable()) {
            callback.onLoaded(null);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (getWritePermissionResult() != PackageManager.PERMISSION_DENIED)) {
            callback.onLoaded(readValue2());
        } else {
            PermissionManager.getInstance().request(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    readRequestCode,
                    new PermissionManager.PermissionCallback() {
                        @Override
                        public boolean onResult(int requestCode,
                                                String[] permissions,
                                                int[] grantResults) {
                            if (requestCode != readRequestCode) {
                                return false;
                            }
                            if (grantResults.length > 0 &&
                                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                T result = readValue2();
                                callback.onLoaded(result);
                            } else {
                                callback.onLoaded(null);
                            }
                            return true;
                        }
                    }
            );
        }
    }

    /**
     * Any exception, such as a parse error on data that does not fit valueClass, is logged and
     * gives null.
     */
    private T readValue2() {
        T result = null;
        File file = fileFor(fileName);
        try {
            byte[] objectBytes = readEncrypted(file);
            if (objectBytes != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                result = objectMapper.readValue(objectBytes, this.valueClass);
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * mkdir creates only the last directory level; if that does not happen, the later file write
     * fails and its caller logs it.
     */
    private static File getStorageDirectory() {
        final File externalDir = Environment.getExternalStorageDirectory();
        File storageDir = new File(externalDir, "evsafen");
        if (!storageDir.exists()) {
            try {
                storageDir.mkdir();
            } catch (SecurityException e) {
                Logger.error(LOG_TAG, "create dir error", e);
            }
        }
        return storageDir;
    }

    private static File fileFor(String fileName) {
        // NO_WRAP keeps line breaks out of the name; for example "user" becomes "dXNlcg==".
        String encryFileName = Base64.encodeToString(fileName.getBytes(), Base64.NO_WRAP);
        File file = new File(getStorageDirectory(), encryFileName);
        return file;
    }

    /**
     * Swallows IOException so that cleanup in finally blocks cannot replace the result already
     * computed.
     */
    private static void closeQuietly(Closeable... closeable) {
        if (closeable != null) {
            for (Closeable c : closeable) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (IOException e) {
                        //ignore;
                    }
                }
            }
        }
    }

    private static boolean writeEncrypted(File file, byte[] data) {
        if (data == null || file == null)
            return false;
        boolean result = false;
        BufferedSink bufferedSink = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            byte[] encryData = EncryptionUtil.encrypt(
                    data,
                    Base64.decode(ENCRYPTION_KEY, Base64.NO_WRAP),
                    encryptMode
            );
            // Okio.sink opens the file without append, so each save replaces the previous content.
            bufferedSink = Okio.buffer(Okio.sink(file));
            bufferedSink.write(encryData);
            result = true;
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage(), e);
        } finally {
            closeQuietly(bufferedSink);
        }
        return result;
    }

    /**
     * Only IOException is caught here; an unchecked error from decrypt reaches readValue2, which
     * catches any exception.
     */
    private static byte[] readEncrypted(File file) {
        byte[] result = null;
        if (file == null || !file.exists())
            return null;
        BufferedSource bufferedSource = null;
        try {
            bufferedSource = Okio.buffer(Okio.source(file));
            byte[] cryData =  bufferedSource.readByteArray();
            result = EncryptionUtil.decrypt(
                    cryData,
                    Base64.decode(ENCRYPTION_KEY, Base64.NO_WRAP),
                    encryptMode
            );
        } catch (IOException e) {
            Logger.error(LOG_TAG, e.getMessage(), e);
        } finally {
            closeQuietly(bufferedSource);
        }
        return result;
    }

    /**
     * True when storage is mounted, or when primary storage is not removable even if it is not
     * reported as mounted.
     */
    private static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable();
    }
}
