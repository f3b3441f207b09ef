/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteConstraintException: what SQLiteDatabase here
 * throws for Android's exception of the same name.
 */
package net.sqlcipher.database;

public class SQLiteConstraintException extends android.database.sqlite.SQLiteException {

    public SQLiteConstraintException(String message) {
        super(message);
    }
}
