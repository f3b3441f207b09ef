/*
 * Singleton helper for the plain, unencrypted evsafen.db at version 1, whose only table is
 * globalkv with a VARCHAR primary key column and a value column. The private constructor opens a
 * writable database at once, which runs onCreate the first time. getDatabase returns that static
 * handle and reopens it if it was closed. getInstance must run before getDatabase, because
 * getDatabase reads instance.
 */
package com.evsafen.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EvsafenDatabase extends SQLiteOpenHelper {

    public static final String DB_NAME = "evsafen.db";
    private static final int DB_VERSION = 1;

    private static EvsafenDatabase instance = null;
    private static SQLiteDatabase database = null;

    private EvsafenDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        database = super.getWritableDatabase();
    }

    public synchronized static EvsafenDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EvsafenDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only a higher newVersion leads to dropAll followed by table creation.
        if (oldVersion < newVersion) {
            dropAll(database);
            onCreate(database);
        }
    }

    private void dropAll(SQLiteDatabase database) {
    }

    private void createTables(SQLiteDatabase database) {
        StringBuilder sql = new StringBuilder(200);
        // IF NOT EXISTS makes this a no-op when globalkv already exists, so running it again keeps
        // the existing rows.
        sql.append("CREATE TABLE IF NOT EXISTS ").append("globalkv").append(" (")
           .append("key").append(" VARCHAR primary key,")
           .append("value").append(" VARCHAR)");
        database.execSQL(sql.toString());
    }

    public synchronized static SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = instance.getWritableDatabase();
        }
        return database;
    }
}
