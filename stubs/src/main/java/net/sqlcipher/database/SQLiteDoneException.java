/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDoneException: what SQLiteDatabase here
 * throws for Android's exception of the same name.
 */
package net.sqlcipher.database;

public class SQLiteDoneException extends android.database.sqlite.SQLiteException {

    public SQLiteDoneException(String message) {
        super(message);
    }
}
