/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDiskIOException: what SQLiteDatabase here
 * throws for Android's exception of the same name.
 */
package net.sqlcipher.database;

public class SQLiteDiskIOException extends android.database.sqlite.SQLiteException {

    public SQLiteDiskIOException(String message) {
        super(message);
    }
}
