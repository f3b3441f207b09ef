/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseCorruptException: what SQLiteDatabase here
 * throws for Android's exception of the same name.
 */
package net.sqlcipher.database;

public class SQLiteDatabaseCorruptException extends android.database.sqlite.SQLiteException {

    public SQLiteDatabaseCorruptException(String message) {
        super(message);
    }
}
