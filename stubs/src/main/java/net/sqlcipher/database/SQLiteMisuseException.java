/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteMisuseException: what SQLiteDatabase here
 * throws for Android's exception of the same name.
 */
package net.sqlcipher.database;

public class SQLiteMisuseException extends android.database.sqlite.SQLiteException {

    public SQLiteMisuseException(String message) {
        super(message);
    }
}
