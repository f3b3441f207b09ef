/*
 * Wraps EncryptionUtil with a key and a cipher version stored in a private shared preferences
 * file, turning strings into Base64 ciphertext and back. The key and the version are each created
 * on first use and saved with commit under its own lock, with a second read inside the lock so
 * concurrent callers end up with one stored value. The public encrypt and decrypt read the stored
 * version at call time and run under the instance lock when it differs from the library's. Empty
 * input, a missing key or version -1 give an empty string, and decrypt also turns exceptions into
 * one.
 */
package com.evsafen.sdk.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bianlifeng.porscheutil.EncryptionUtil;

/**
 * Encrypts and decrypts strings with a key and version kept in shared preferences.
 */
public class EncryptionHelper {
    private static final String TAG = "EncryptionHelper";

    private static EncryptionHelper instance;

    public static final String PREFS_NAME = "reactk";
    public static final String PREF_KEY_VERSION = "version";
    private static final String PREF_KEY_ENCRYPTION_KEY = "key";

    private SharedPreferences prefs;

    private static final Object keyLock = new Object();
    private static final Object versionLock = new Object();

    private EncryptionHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's application context is used; later contexts are ignored.
     */
    public static EncryptionHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (EncryptionHelper.class) {
                if (instance == null) {
                    instance = new EncryptionHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Calls made while the stored and library versions differ are run one at a time on this
     * instance.
     */
    public String encrypt(String data) {
        if (isVersionMismatched()) {
            synchronized (this) {
                return encryptDefault(data);
            }
        }
        return encryptDefault(data);
    }

    public String encryptDefault(String data) {
        return encrypt(data, getVersion());
    }

    /**
     * getBytes and the new String in decrypt both use the platform default charset, so a round
     * trip relies on it matching on both sides.
     */
    public String encrypt(String data, int version) {
        if (TextUtils.isEmpty(data)) return "";
        byte[] cp = encryptBytes(data.getBytes(), version);
        if (cp == null || cp.length == 0) return "";
        return Base64.encodeToString(cp, Base64.NO_WRAP);
    }

    private byte[] encryptBytes(byte[] data, int version) {
        if (data == null || data.length == 0) return null;
        // -1 is the "no version" value that getVersion and the prefs default use.
        if (version == -1) return null;
        // Encryption creates the key when absent, whereas decryption uses getKey(false), so
        // decrypting before any key exists gives "" instead of a new key.
        byte[] k = getKey();
        if (k == null || k.length == 0) return null;

        return EncryptionUtil.encrypt(data, k, version);
    }

    public String decrypt(String base64encoded) {
        if (isVersionMismatched()) {
            synchronized (this) {
                return decryptDefault(base64encoded);
            }
        }
        return decryptDefault(base64encoded);
    }

    public String decryptDefault(String base64encoded) {
        return decrypt(base64encoded, getVersion());
    }

    public String decrypt(String base64encoded, int version) {
        if (TextUtils.isEmpty(base64encoded)) return "";
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // "".
            byte[] bytes = Base64.decode(base64encoded, Base64.NO_WRAP);
            byte[] dp = decryptBytes(bytes, version);
            if (dp != null && dp.length != 0) {
                return new String(dp);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    private byte[] decryptBytes(byte[] data, int version) {
        if (data == null || data.length == 0) return null;
        if (version == -1) return null;
        byte[] k = getKey(false);
        if (k == null || k.length == 0) return null;
        return EncryptionUtil.decrypt(data, k, version);
    }

    public byte[] getKey(boolean generateWhenNotExists) {
        byte[] r = null;
        try {
            String kv = prefs.getString(PREF_KEY_ENCRYPTION_KEY, null);
            if (TextUtils.isEmpty(kv)) {
                if (!generateWhenNotExists) return r;
                synchronized (keyLock) {
                    kv = prefs.getString(PREF_KEY_ENCRYPTION_KEY, null);
                    if (TextUtils.isEmpty(kv)) {
                        r = EncryptionUtil.getKey();
                        // An empty or null key from the library is returned without being saved,
                        // so the next call tries again.
                        if (r != null && r.length > 0) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(PREF_KEY_ENCRYPTION_KEY, Base64.encodeToString(r, Base64.NO_WRAP));
                            // commit writes synchronously, so the key is stored before the lock is
                            // released and other threads re-reading it find it.
                            editor.commit();
                        }
                    } else {
                        r = Base64.decode(kv, Base64.NO_WRAP);
                    }
                }
            } else {
                r = Base64.decode(kv, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return r;
    }

    public byte[] getKey() {
        return getKey(true);
    }

    /**
     * The version is taken from the library once and then stays fixed in prefs even if the library
     * later reports another, which is what isVersionMismatched detects.
     */
    public int getVersion(boolean createWhenNotExists) {
        int version = prefs.getInt(PREF_KEY_VERSION, -1);
        if (version == -1) {
            if (!createWhenNotExists) {
                return -1;
            }
            synchronized (versionLock) {
                version = prefs.getInt(PREF_KEY_VERSION, -1);
                if (version == -1) {
                    version = EncryptionUtil.getVersion();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(PREF_KEY_VERSION, version);
                    editor.commit();
                }
            }
        }
        return version;
    }

    public int getVersion() {
        return getVersion(true);
    }

    public boolean isVersionMismatched() {
        int verInPrefs = prefs.getInt(PREF_KEY_VERSION, -1);
        int ver = EncryptionUtil.getVersion();
        // A -1 on either side counts as no mismatch; for example, stored 2 and library 3 is a
        // mismatch, while stored -1 and library 3 is not.
        return verInPrefs != -1 && ver != -1 && verInPrefs != ver;
    }

}
