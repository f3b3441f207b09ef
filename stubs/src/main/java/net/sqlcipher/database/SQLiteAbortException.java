/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteAbortException: what SQLiteDatabase here
 * throws for Android's exception of the same name.
 */
package net.sqlcipher.database;

public class SQLiteAbortException extends android.database.sqlite.SQLiteException {

    public SQLiteAbortException(String message) {
        super(message);
    }
}
