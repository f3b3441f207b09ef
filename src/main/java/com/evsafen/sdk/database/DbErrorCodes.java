/*
 * Maps a SQLCipher exception to an int matching SQLite's primary result codes. Types are checked
 * in a fixed order and the first match wins, and any other exception yields 1. toErrorCodeString
 * returns the same value as text, so a SQLiteFullException becomes 13 and then "13".
 */
package com.evsafen.sdk.database;

import net.sqlcipher.database.SQLiteAbortException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteFullException;
import net.sqlcipher.database.SQLiteMisuseException;

public class DbErrorCodes {

    public static int toErrorCode(Exception e) {
        // 1 is the fallback for anything unmatched, including a null argument, because instanceof
        // is false for null.
        int errorCode = 1;
        if (e instanceof SQLiteAbortException) {
            errorCode = 4;
        }
        else if (e instanceof SQLiteDiskIOException) {
            errorCode = 10;
        }
        else if (e instanceof SQLiteFullException) {
            errorCode = 13;
        }
        else if (e instanceof SQLiteDatabaseCorruptException) {
            errorCode = 11;
        }
        else if (e instanceof SQLiteConstraintException) {
            errorCode = 19;
        }
        else if (e instanceof SQLiteMisuseException) {
            errorCode = 21;
        }
        else if (e instanceof SQLiteDoneException) {
            errorCode = 101;
        }
        else if (e instanceof IllegalStateException) {
            errorCode = 1;
        }
        return errorCode;
    }

    public static String toErrorCodeString(Exception e) {
        return String.valueOf(toErrorCode(e));
    }

}
