/*
 * Records the notify ids of push messages in a SQLite table, with the time each was saved, so
 * callers can tell whether a message was seen before and keep the table bounded. Each public
 * method reads the id from the message's extra map under "notifyId". A message without that id is
 * never stored, and exists reports it as unseen. count and deleteOldest let a caller trim the
 * oldest entries in batches of 100. The helper opens or creates the database on first access.
 */
package com.garronix.b.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.garronix.push.PushMessage;

public class PushMessageStore extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "push_message.db";
    /**
     * notifyId is the primary key, so each id can be stored once. timestamp holds
     * System.currentTimeMillis() as an integer, and the index on it serves the ORDER BY in
     * DELETE_OLDEST_SQL.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE \"message\" (\"notifyId\" TEXT PRIMARY KEY, \"timestamp\" TIME)";
    private static final String CREATE_INDEX_SQL = "CREATE INDEX \"time\" ON \"message\" (\"timestamp\")";


    private static final String INSERT_SQL = "INSERT INTO \"message\" (\"notifyId\",\"timestamp\") VALUES ( ?, ?);";
    private static final String SELECT_BY_ID_SQL = "select * from message where notifyId=? limit 1";
    private static final String COUNT_SQL = "SELECT COUNT(*) FROM message";
    /**
     * Removes the 100 rows with the smallest timestamps: 250 rows become 150, and 60 rows leave
     * the table empty.
     */
    private static final String DELETE_OLDEST_SQL = "delete from message where notifyId in (select notifyId from message order by timestamp ASC limit 100)";

    public PushMessageStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
        sqLiteDatabase.execSQL(CREATE_INDEX_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public void save(PushMessage message) {
        String id = null;
        if (message != null && message.getExtra() != null) {
            // The extra value must be a String; any other type makes this cast throw
            // ClassCastException.
            id = (String) message.getExtra().get("notifyId");
        }
        if (id != null) {
            SQLiteDatabase database = getWritableDatabase();
            long now = System.currentTimeMillis();
            SQLiteStatement insertStatement = database.compileStatement(INSERT_SQL);
            insertStatement.bindString(1, id);
            insertStatement.bindLong(2, now);
            // Because notifyId is the primary key, inserting an id that is already stored makes
            // execute throw a constraint exception.
            insertStatement.execute();
            insertStatement.close();
        }
    }

    public boolean exists(PushMessage message) {
        SQLiteDatabase database = getReadableDatabase();
        String id = null;
        if (message != null && message.getExtra() != null) {
            id = (String) message.getExtra().get("notifyId");
        }
        if (id == null) {
            return false;
        }
        Cursor cursor = database.rawQuery(SELECT_BY_ID_SQL, new String[]{id});
        // LIMIT 1 returns at most one row, so any row at all means the id was saved before.
        if (cursor.moveToNext()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public int count() {
        SQLiteDatabase database = getReadableDatabase();
        int count = 0;
        Cursor cursor = database.rawQuery(COUNT_SQL, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // COUNT(*) always yields exactly one row, so this is the total row count, which is
                // 0 for an empty table.
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public void deleteOldest() {
        getWritableDatabase().execSQL(DELETE_OLDEST_SQL);
    }
}
