/*
 * Keeps one app-wide encryption key and key version in a private SharedPreferences file, and turns
 * strings into Base64 ciphertext and back through EncryptionUtil. The public string methods handle
 * empty input and find the version, then pass bytes to private byte-array methods, which load the
 * key and call the library. Encryption creates and stores a missing key and version on first use,
 * while decryption never creates a key. The WithLock variants lock on the singleton only when the
 * stored version differs from the library's current version.
 */
package com.evsafen.sdk.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bianlifeng.porscheutil.EncryptionUtil;

/**
 * 加密工具类
 *
 */
public class EncryptionHelper {

    private static final String TAG = "EncryptionHelper";

    /**
     * Name of the preferences file that holds both the Base64 key and the version number.
     */
    public static final String SP_KEY = "reactk";
    private static final String KEY_ENCRYPTION_KEY = "key";
    public static final String KEY_ENCRYPTION_VERSION = "version";

    private SharedPreferences mKeySharedPreferences;

    private static EncryptionHelper sInstance;

    /**
     * Separate monitors, so first-time key generation and version generation do not wait on each
     * other.
     */
    private static final Object LOCK_KEY = new Object();
    private static final Object LOCK_VERSION = new Object();

    /**
     * 获取实例对象
     *
     * @param context Context
     * @return EncryptionHelper
     */
    public static EncryptionHelper getInstance(Context context) {
        // Double-checked: the outer test skips locking once the singleton exists, and only the
        // first caller's context is used; later context arguments are ignored.
        if (sInstance == null) {
            synchronized (EncryptionHelper.class) {
                if (sInstance == null) {
                    sInstance = new EncryptionHelper(context);
                }
            }
        }
        return sInstance;
    }

    private EncryptionHelper(Context context) {
        // The application context is taken so the singleton does not keep whatever component
        // context was passed in.
        mKeySharedPreferences = context.getApplicationContext().getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
    }

    /**
     * 加密字符串，密钥版本升级时施加锁
     *
     * @param plainText 明文
     * @return 密文
     */
    public String encryptWithLock(String plainText) {
        // True only when the stored and library versions are both set and differ; e.g. stored 1
        // and library 2 make this call lock on the instance, while equal versions run without a
        // lock.
        boolean lock = isVersionUpgraded();
        String cipher;
        if (lock) {
            synchronized (this) {
                cipher = encrypt(plainText);
            }
        } else {
            cipher = encrypt(plainText);
        }
        return cipher;
    }

    /**
     * 加密字符串，使用当前密钥版本
     *
     * @param plainText 明文
     * @return 密文
     */
    public String encrypt(String plainText) {
        return encrypt(plainText, getVersion());
    }

    /**
     * 加密字符串
     *
     * @param plainText 明文
     * @param version   密钥版本号
     * @return 密文
     */
    public String encrypt(String plainText, int version) {
        if (TextUtils.isEmpty(plainText)) {
            return "";
        }

        // getBytes uses the platform default charset, which matches the new String call in
        // decrypt.
        byte[] cipherData = encrypt(plainText.getBytes(), version);
        // A null or empty result from the byte method (no version, no key or a library failure)
        // becomes an empty string, not null.
        if (cipherData == null || cipherData.length == 0) {
            return "";
        } else {
            return Base64.encodeToString(cipherData, Base64.NO_WRAP);
        }
    }

    /**
     * 加密字节数组
     *
     * @param data    明文
     * @param version 密钥版本号
     * @return 密文
     */
    private byte[] encrypt(byte[] data, int version) {
        if (data == null || data.length == 0 || version == -1) {
            return null;
        }

        // Uses the generating overload, so the first encryption creates and stores a key.
        byte[] key = getKey();
        if (key == null || key.length == 0) {
            return null;
        }

        return EncryptionUtil.encrypt(data, key, version);
    }

    /**
     * 解密字符串，密钥版本升级时施加锁
     *
     * @param cipherText 密文
     * @return 明文
     */
    public String decryptWithLock(String cipherText) {
        boolean lock = isVersionUpgraded();
        String plainText;
        if (lock) {
            synchronized (this) {
                plainText = decrypt(cipherText);
            }
        } else {
            plainText = decrypt(cipherText);
        }
        return plainText;
    }

    /**
     * 解密字符串
     * <p/>
     * 默认获取当前正在使用的密钥版本
     *
     * @param cipherText 密文
     * @return 明文
     */
    public String decrypt(String cipherText) {
        return decrypt(cipherText, getVersion());
    }

    /**
     * 解密字符串
     *
     * @param cipherText 密文
     * @param version    密钥版本号
     * @return 明文
     */
    public String decrypt(String cipherText, int version) {
        if (TextUtils.isEmpty(cipherText)) {
            return "";
        }

        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which the catch below
            // logs and turns into an empty string.
            byte[] plainData = decrypt(Base64.decode(cipherText, Base64.NO_WRAP), version);
            if (plainData == null || plainData.length == 0) {
                return "";
            } else {
                return new String(plainData);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }

    }

    /**
     * 解密字节数组
     *
     * @param cipherData 密文
     * @param version    密钥版本号
     * @return 明文
     */
    private byte[] decrypt(byte[] cipherData, int version) {
        if (cipherData == null || cipherData.length == 0 || version == -1) {
            return null;
        }

        // Passes false, so decryption never generates a key; with no stored key the result is null
        // and the caller returns an empty string.
        byte[] key = getKey(false);
        if (key == null || key.length == 0) {
            return null;
        }

        return EncryptionUtil.decrypt(cipherData, key, version);
    }

    /**
     * 获取密钥
     *
     * @param allowGeneration true时若密钥不存在则生成并保存
     * @return 密钥
     */
    public byte[] getKey(boolean allowGeneration) {
        try {
            // The key is stored as NO_WRAP Base64 text, and a missing or empty entry counts as
            // absent.
            String keyBase64 = mKeySharedPreferences.getString(KEY_ENCRYPTION_KEY, null);
            byte[] key = null;
            if (TextUtils.isEmpty(keyBase64)) {
                if (allowGeneration) {
                    synchronized (LOCK_KEY) {
                        // Re-read under the lock so two threads that both saw no key do not each
                        // generate and store a different one.
                        keyBase64 = mKeySharedPreferences.getString(KEY_ENCRYPTION_KEY, null);
                        if (TextUtils.isEmpty(keyBase64)) {
                            key = EncryptionUtil.getKey();
                            // Only a non-empty generated key is stored; a null or empty one is
                            // returned as is, and generation is tried again on the next call.
                            if (key != null && key.length > 0) {
                                SharedPreferences.Editor editor = mKeySharedPreferences.edit();
                                editor.putString(KEY_ENCRYPTION_KEY, Base64.encodeToString(key, Base64.NO_WRAP));
                                // commit writes synchronously, so the key is saved before any
                                // ciphertext made with it is returned.
                                editor.commit();
                            }
                        } else {
                            key = Base64.decode(keyBase64, Base64.NO_WRAP);
                        }
                    }
                }
            } else {
                key = Base64.decode(keyBase64, Base64.NO_WRAP);
            }
            return key;
        } catch (Exception e) {
            // Any failure, including a corrupt stored Base64 value, is logged and reported as a
            // null key.
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取密钥，不存在时生成
     *
     * @return 密钥
     */
    public byte[] getKey() {
        return getKey(true);
    }

    /**
     * 获取密钥版本号
     *
     * @param allowGeneration true时若版本号不存在则生成并保存
     * @return 密钥版本号
     */
    public int getVersion(boolean allowGeneration) {
        int version = mKeySharedPreferences.getInt(KEY_ENCRYPTION_VERSION, -1);
        if (version == -1) {
            if (allowGeneration) {
                synchronized (LOCK_VERSION) {
                    version = mKeySharedPreferences.getInt(KEY_ENCRYPTION_VERSION, -1);
                    if (version == -1) {
                        // The stored version is the library's version at the time of the first
                        // generating call, and this class does not change it afterwards.
                        version = EncryptionUtil.getVersion();
                        SharedPreferences.Editor editor = mKeySharedPreferences.edit();
                        editor.putInt(KEY_ENCRYPTION_VERSION, version);
                        editor.commit();
                    }
                }
            }
        }
        return version;
    }

    /**
     * 获取密钥版本号，不存在时生成
     *
     * @return 密钥版本号
     */
    public int getVersion() {
        return getVersion(true);
    }

    /**
     * 密钥是否已更新
     *
     * @return true：密钥已更新标志
     */
    public boolean isVersionUpgraded() {
        // Reads the stored value without generating one, so with nothing stored this reports
        // false.
        int versionInFile = mKeySharedPreferences.getInt(KEY_ENCRYPTION_VERSION, -1);
        int versionInUse = EncryptionUtil.getVersion();
        return versionInFile != -1 && versionInUse != -1 && versionInFile != versionInUse;
    }

}
