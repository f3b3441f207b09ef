/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper, with the members the project
 * calls. SQLCipher's native library is built for Android only and cannot load on a desktop JVM, so
 * the database is opened through Android's own SQLite, NOT encrypted. The password's check value
 * is kept in the file header (PRAGMA application_id) when the file is made; opening it later with
 * another password fails as SQLCipher does ("file is not a database").
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;
    private String password;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                // SQLCipher derives an encryption key from the password, while here only its
                // hashCode is compared, so two passwords with equal hash codes open the same file.
                int check = password == null ? 0 : password.hashCode();
                long stored = DatabaseUtils.longForQuery(db, "PRAGMA application_id", null);
                if (stored == 0) {
                    db.execSQL("PRAGMA application_id = " + check);
                } else if (stored != check) {
                    throw new SQLiteException("file is not a database");
                }
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        this.password = password;
        try {
            return wrap(helper.getWritableDatabase());
        } catch (SQLiteException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.db != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }
}
