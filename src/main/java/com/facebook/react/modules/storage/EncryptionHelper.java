/*
 * Encrypts and decrypts string values for React Native storage with a key and a cipher version
 * kept in a private SharedPreferences file, and re-encrypts every row of the catalystLocalStorage
 * table when the stored version differs from the one EncryptionUtil reports. The string methods
 * Base64-decode the input, pass the bytes with the key and version to EncryptionUtil, and
 * Base64-encode the result; an empty or failed step yields an empty string. The key and version
 * are each created on first use behind their own lock. The WithLock variants synchronize on the
 * same monitor that upgradeData holds while migrating, but only while a migration is pending.
 */
package com.facebook.react.modules.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Base64;

import com.bianlifeng.porscheutil.EncryptionUtil;
import com.obdetro.react.devsupport.log.Lg;

/**
 * React Native数据存储加密帮助者，主要做版本升级SQLite数据库中数据的动作
 */

public class EncryptionHelper {

    /**
     * Single shared instance created by getInstance; its preferences come from the application
     * context.
     */
    private static EncryptionHelper sInstance;

    /**
     * Preferences file holding the Base64 key under "key" and the int cipher version under
     * "version"; an absent version reads as -1.
     */
    private SharedPreferences mKeySharedPreferences;
    private ReactDatabaseSupplier mReactDatabaseSupplier;

    private static final String KEY_ENCRYPTION_KEY = "key";
    private static final String KEY_ENCRYPTION_VERSION = "version";
    private static final String TAG = "EncryptionHelper";

    /**
     * Separate monitors let key creation and version creation each run at most once, without
     * blocking each other or the migration monitor on this.
     */
    private static final Object LOCK_KEY = new Object();
    private static final Object LOCK_VERSION = new Object();

    private EncryptionHelper(Context context) {
        // Preferences are opened from the application context rather than the passed one.
        mKeySharedPreferences = context.getApplicationContext().getSharedPreferences("reactk", Context.MODE_PRIVATE);
        mReactDatabaseSupplier = ReactDatabaseSupplier.getInstance(context);
    }

    /**
     * Double-checked creation: later calls return the first instance and ignore their context
     * argument.
     */
    public static EncryptionHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (EncryptionHelper.class) {
                if (sInstance == null) {
                    sInstance = new EncryptionHelper(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * When isVersionUpgraded reports a pending migration, this waits for the monitor that
     * upgradeData holds for the whole migration, so the value is not encrypted with a version
     * about to change; otherwise it runs without locking.
     */
    public String encryptWithLock(String value) {
        // 是否正在升级版本，正在进行数据库加密升级
        if(isVersionUpgraded()) {
            // 阻塞加密操作，直到数据升级完成
            synchronized (this) {
                return encrypt(value);
            }
        } else {
            return encrypt(value);
        }
    }

    /**
     * Uses the stored version, creating and storing the current EncryptionUtil version on the
     * first call.
     */
    public String encrypt(String value) {
        return encrypt(value, getVersion());
    }

    /**
     * Returns "" for null or empty input and when encryption yields nothing. The bytes come from
     * the platform default charset, the same one the new String in decrypt uses.
     */
    private String encrypt(String value, int version) {
        if(TextUtils.isEmpty(value)) {
            return "";
        }
        byte[] encryptBytes = encrypt(value.getBytes(), version);
        if(encryptBytes != null && encryptBytes.length != 0) {
            return Base64.encodeToString(encryptBytes, Base64.DEFAULT|Base64.NO_WRAP);
        } else {
            return "";
        }
    }

    /**
     * A version of -1 means none could be stored. getKey() here generates and saves a key when
     * none exists, unlike the decrypt path.
     */
    private byte[] encrypt(byte[] bytes, int version) {
        if(bytes == null || bytes.length == 0 || version == -1) {
            return null;
        }
        byte[] keyBytes = getKey();
        if(keyBytes != null && keyBytes.length != 0) {
            return EncryptionUtil.encrypt(bytes, keyBytes, version);
        } else {
            return null;
        }
    }

    /**
     * Same gating as encryptWithLock, so reads wait until the rows and the stored version agree.
     */
    public String decryptWithLock(String value) {
        // 是否正在升级版本，正在进行数据库解密操作
        if(isVersionUpgraded()) {
            // 阻塞解密操作，直到数据升级完成
            synchronized (this) {
                return decrypt(value);
            }
        } else {
            return decrypt(value);
        }
    }

    public String decrypt(String value) {
        return decrypt(value, getVersion());
    }

    /**
     * Decodes Base64 with the flags used for encoding, then builds the plaintext with the default
     * charset. Malformed Base64 makes Base64.decode throw IllegalArgumentException; a null or
     * empty decryption result gives "".
     */
    private String decrypt(String value, int version) {
        if(TextUtils.isEmpty(value)) {
            return "";
        }
        byte[] decryptValue = decrypt(Base64.decode(value, Base64.DEFAULT|Base64.NO_WRAP), version);
        if(decryptValue != null && decryptValue.length != 0) {
            return new String(decryptValue);
        }
        return "";
    }

    private byte[] decrypt(byte[] decryptBytes, int version) {
        if(decryptBytes == null || decryptBytes.length == 0 || version == -1) {
            return null;
        }
        // Passes false so decrypting never creates a key; with no stored key the result is null
        // and the string form becomes "".
        byte[] keyBytes = getKey(false);
        if(keyBytes != null && keyBytes.length != 0) {
            return EncryptionUtil.decrypt(decryptBytes, keyBytes, version);
        } else {
            return null;
        }
    }

    /**
     * Reads the Base64 key. When it is absent and generateOnNoExist is true, it re-reads under
     * LOCK_KEY so only the first caller asks EncryptionUtil for a new key and saves it with a
     * synchronous commit. If EncryptionUtil returns null or empty, nothing is saved and that value
     * is returned. With false, a missing key returns null.
     */
    public byte[] getKey(boolean generateOnNoExist) {
        byte[] keyBytes = null;
        String encodeKey = mKeySharedPreferences.getString(KEY_ENCRYPTION_KEY, null);
        if(TextUtils.isEmpty(encodeKey)) {
            if(generateOnNoExist) {
                synchronized (LOCK_KEY) {
                    encodeKey = mKeySharedPreferences.getString(KEY_ENCRYPTION_KEY, null);
                    // double check
                    if(TextUtils.isEmpty(encodeKey)) {
                        keyBytes = EncryptionUtil.getKey();
                        if(keyBytes != null && keyBytes.length > 0) {
                            SharedPreferences.Editor editor = mKeySharedPreferences.edit();
                            editor.putString(KEY_ENCRYPTION_KEY, Base64.encodeToString(keyBytes, Base64.DEFAULT|Base64.NO_WRAP));
                            editor.commit();
                        }
                    } else {
                        keyBytes = Base64.decode(encodeKey, Base64.DEFAULT|Base64.NO_WRAP);
                    }
                }
            }
        } else {
            keyBytes = Base64.decode(encodeKey, Base64.DEFAULT|Base64.NO_WRAP);
        }
        return keyBytes;
    }

    public byte[] getKey() {
        return getKey(true);
    }

    /**
     * Same double-checked pattern under LOCK_VERSION, with -1 marking a missing version. The value
     * from EncryptionUtil is written as returned, so later calls read it directly.
     */
    public int getVersion(boolean generateOnNoExist) {
        int version = mKeySharedPreferences.getInt(KEY_ENCRYPTION_VERSION, -1);
        if(version == -1) {
            if(generateOnNoExist) {
                synchronized (LOCK_VERSION) {
                    version = mKeySharedPreferences.getInt(KEY_ENCRYPTION_VERSION, -1);
                    // double check
                    if(version == -1) {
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

    public int getVersion() {
        return getVersion(true);
    }

    /**
     * 加密版本是否需要升级
     * @return 是否需要
     */
    public boolean isVersionUpgraded() {
        // Example: stored 1 and EncryptionUtil 2 gives true. Stored -1, with nothing encrypted
        // yet, gives false, because the first getVersion stores the current version directly.
        final int sharedPreferencesVersion = mKeySharedPreferences.getInt(KEY_ENCRYPTION_VERSION, -1);
        final int currentVersion = EncryptionUtil.getVersion();
        return sharedPreferencesVersion != -1 && currentVersion != -1 && sharedPreferencesVersion != currentVersion;
    }

    /**
     * 升级版本，根据当前version升级到EncryptionUtil中的版本
     */
    public void upgradeData() {
        // Holding this for the whole migration makes encryptWithLock and decryptWithLock block
        // until it ends. The Runnable is invoked with run(), not start(), so the migration
        // executes on the calling thread inside this block.
        synchronized (this) {
            boolean versionUpgraded = isVersionUpgraded();
            if(versionUpgraded) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads without generating: with no stored key or version there is nothing
                        // encrypted to migrate, so the body is skipped.
                        byte[] oldKey = getKey(false);
                        int oldVersion = getVersion(false);
                        int newVersion = EncryptionUtil.getVersion();
                        if(oldKey != null && oldKey.length != 0 && oldVersion != -1 && newVersion != -1) {
                            // All row updates happen inside one transaction. If any row step
                            // throws, setTransactionSuccessful is not reached, endTransaction
                            // rolls the rows back, and the old version stays in preferences.
                            mReactDatabaseSupplier.get().beginTransaction();
                            Cursor catalystLocalStorage = null;
                            try {
                                String SQL_UPDATE_VALUE = "UPDATE catalystLocalStorage SET value = ? WHERE key = ?;";
                                SQLiteStatement updateStatement = mReactDatabaseSupplier.get()
                                        .compileStatement(SQL_UPDATE_VALUE);
                                String SQL_QUERY_VALUE = "SELECT key,value FROM catalystLocalStorage";
                                catalystLocalStorage = mReactDatabaseSupplier.get()
                                        .rawQuery(SQL_QUERY_VALUE, null);
                                while (catalystLocalStorage.moveToNext()) {
                                    String key = catalystLocalStorage.getString(0);
                                    String oldEncryptionValue = catalystLocalStorage.getString(1);
                                    // 用旧版本解密后以新版本重新加密
                                    String newEncryptionValue = encrypt(decrypt(oldEncryptionValue, oldVersion), newVersion);
                                    updateStatement.clearBindings();
                                    updateStatement.bindString(1, newEncryptionValue);
                                    updateStatement.bindString(2, key);
                                    updateStatement.execute();
                                }
                                // The new version is saved only after every row is rewritten.
                                // apply updates the in-memory preferences at once, so
                                // isVersionUpgraded is false as soon as this method returns.
                                SharedPreferences.Editor editor = mKeySharedPreferences.edit();
                                editor.putInt(KEY_ENCRYPTION_VERSION, newVersion);
                                editor.apply();
                                mReactDatabaseSupplier.get().setTransactionSuccessful();
                            } catch (Exception e) {
                                Lg.e(TAG, "sql transaction failed", e);
                            } finally {
                                if(catalystLocalStorage != null) {
                                    catalystLocalStorage.close();
                                }
                                mReactDatabaseSupplier.get()
                                        .endTransaction();
                            }
                        }
                    }
                }).run();
            }
        }
    }
}
