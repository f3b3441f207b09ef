/*
 * Wraps a SQLCipher database whose password is a random UUID generated once, stored encrypted in
 * the default shared preferences and decrypted on later runs. The constructor loads the native
 * libraries and builds an open helper whose create and upgrade hooks forward to the caller's
 * DbCallback, along with the name. It then opens the database once. open and close keep a
 * reference count, so the database opens on the first open and closes when the count returns to
 * zero. All query and SQL methods use that one database object.
 */
package com.evsafen.sdk.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.evsafen.sdk.crypto.EncryptionHelper;
import com.evsafen.sdk.utils.SharedPreferencesUtil;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class EncryptedDbHelper {

    private Context context;
    private static final String TAG = EncryptedDbHelper.class.getSimpleName();

    private SQLiteOpenHelper openHelper;

    private boolean opened;

    private DbCallback callback;

    private static final String PASSWORD_KEY = "db_password";

    // number of open() calls not yet balanced by close()
    private AtomicInteger refCount = new AtomicInteger();
    private SQLiteDatabase database;

    public EncryptedDbHelper(Context context, final String name, int version, DbCallback callback) {
        this.context = context;
        SQLiteDatabase.loadLibs(context);
        this.callback = callback;
        openHelper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                EncryptedDbHelper.this.callback.onCreate2(database, name);
            }

            @Override
            public void onUpgrade(SQLiteDatabase arg0, int oldVersion, int newVersion) {
                EncryptedDbHelper.this.callback.onUpgrade2(arg0, oldVersion, newVersion, name);
            }
        };
        open();
    }

    public synchronized SQLiteDatabase open() {
        // Only the step from 0 to 1 opens the database: the constructor's open makes the count 1,
        // and a second open makes it 2 and returns the same object.
        if (refCount.incrementAndGet() == 1) {
            database = openHelper.getWritableDatabase(getPassword());
        }
        opened = true;
        return database;
    }

    public synchronized void close() {
        // Each open needs a matching close: after two opens, the first close leaves the database
        // open and the second closes it.
        if (refCount.decrementAndGet() == 0) {
            database.close();
            opened = false;
        }
    }

    /**
     * The caller owns the returned cursor and should close it.
     */
    public Cursor rawQuery(String sql) {
            return database.rawQuery(sql, null);

    }

    public Cursor rawQueryWithArgs(String sql, String[] selectionArgs) {
            return database.rawQuery(sql, selectionArgs);
    }

    public void execSql(String sql, Object[] bindArgs) {
        // Locks on the database object, so concurrent execSql calls on one helper run one at a
        // time.
        synchronized (database) {
            database.execSQL(sql, bindArgs);
        }
    }

    /**
     * Leaves the transaction open, so the caller must follow with commit to keep the changes or
     * endTransaction to roll them back, even when a statement throws midway.
     */
    public void execBatchInTransaction(String[] sqlArray) {
        database.beginTransaction();
        for (String sql : sqlArray) {
            database.execSQL(sql);
        }
    }

    public void commit() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * The first call stores the encrypted UUID, and later calls read and decrypt it, so the same
     * password is used across runs as long as the stored value and its decryption stay intact.
     */
    private String getPassword() {
        String password;
        String encrypted = SharedPreferencesUtil.getDefaultString(PASSWORD_KEY, "");
        if (!TextUtils.isEmpty(encrypted)) {
            password = EncryptionHelper.getInstance(context).decryptDefault(encrypted);
        } else {
            password = UUID.randomUUID().toString();
            SharedPreferencesUtil.putDefaultString(PASSWORD_KEY, EncryptionHelper.getInstance(context).encryptDefault(password));
        }
        return password;
    }

    /**
     * Implemented by the owner of a database, and the name argument lets one callback serve
     * several databases.
     */
    public static interface DbCallback {
        public abstract void onCreate2(SQLiteDatabase database, String name);

        public abstract void onUpgrade2(SQLiteDatabase database, int oldVersion,
                                        int newVersion, String name);
    }

}
