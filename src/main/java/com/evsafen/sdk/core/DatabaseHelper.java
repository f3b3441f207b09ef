/*
 * Holds one SQLite helper for evsafen.db, which has a single key/value table named globalkv.
 * getInstance builds the helper once, and its constructor opens the writable database straight
 * away, so onCreate runs on first use. getDatabase hands out that shared connection and reopens it
 * if it was closed, so getInstance must run before it.
 */
package com.evsafen.sdk.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressWarnings({"WeakerAccess", "NullableProblems", "unused"})
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "evsafen.db";

    private static final int DB_VERSION = 1;

    private static DatabaseHelper instance = null;

    private static SQLiteDatabase database = null;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        database = super.getWritableDatabase();
    }

    // Only the context from the first call is used; later calls return the cached helper.
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * 数据库升级
     * <p>
     * 处理数值版本升级时的表结构变化
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            // 执行数据库升级操作
            migrate(db);
            // Running onCreate again does no harm to existing tables because the statement uses IF
            // NOT EXISTS.
            onCreate(db);
        }
    }

    private void migrate(SQLiteDatabase db) {

    }

    /**
     * 创建数据表
     */
    private void createTables(SQLiteDatabase database) {
        // The key column is the primary key, so each key holds at most one row.
        StringBuilder table = new StringBuilder(200);
        table.append("CREATE TABLE IF NOT EXISTS ")
                .append("globalkv")
                .append(" (")
                .append("key")
                .append(" VARCHAR primary key,")
                .append("value")
                .append(" VARCHAR)");
        database.execSQL(table.toString());
    }

    public synchronized static SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = instance.getWritableDatabase();
        }
        return database;
    }

}
