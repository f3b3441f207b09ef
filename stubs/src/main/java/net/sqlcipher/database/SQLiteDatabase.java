/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, with the members the project
 * calls: it runs them on Android's own SQLite database (see SQLiteOpenHelper here: not encrypted)
 * and turns Android's SQLite errors into SQLCipher's exception types of the same names.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

public class SQLiteDatabase {

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; Android's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (SQLiteException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLiteException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (SQLiteException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }

    static SQLiteException translate(SQLiteException e) {
        String message = e.getMessage();
        if (e instanceof android.database.sqlite.SQLiteAbortException) {
            return new SQLiteAbortException(message);
        } else if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
            return new SQLiteDiskIOException(message);
        } else if (e instanceof android.database.sqlite.SQLiteFullException) {
            return new SQLiteFullException(message);
        } else if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) {
            return new SQLiteDatabaseCorruptException(message);
        } else if (e instanceof android.database.sqlite.SQLiteConstraintException) {
            return new SQLiteConstraintException(message);
        } else if (e instanceof android.database.sqlite.SQLiteMisuseException) {
            return new SQLiteMisuseException(message);
        } else if (e instanceof android.database.sqlite.SQLiteDoneException) {
            return new SQLiteDoneException(message);
        }
        // Android's plain SQLiteException and any type not listed pass through unchanged, so they
        // never arrive as SQLCipher's own net.sqlcipher.database.SQLiteException, as errors do
        // with the library.
        return e;
    }
}
