/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteFullException: what SQLiteDatabase here
 * throws for Android's exception of the same name.
 */
package net.sqlcipher.database;

public class SQLiteFullException extends android.database.sqlite.SQLiteException {

    public SQLiteFullException(String message) {
        super(message);
    }
}
