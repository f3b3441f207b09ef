/*
 * Checks the encrypted database manager. A table created by the open callback takes a row, a
 * duplicate key is rejected with a mapped error code, and after the same name is closed and
 * reopened the row is still there. The test then checks that the plain key/value database stores a
 * pair and returns it.
 */
package com.evsafen.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    @Test
    public void rowsAreStoredAndReadBackAfterReopening() {
        EncryptedDbHelper.DbCallback callback = new EncryptedDbHelper.DbCallback() {
            @Override
            public void onCreate2(SQLiteDatabase database, String name) {
                // Creates the table that the test writes to; the second open finds it already
                // there.
                database.execSQL("CREATE TABLE orders (id TEXT PRIMARY KEY, amount INTEGER)");
            }

            @Override
            public void onUpgrade2(SQLiteDatabase database, int oldVersion, int newVersion, String name) {
            }
        };
        DbManager manager = DbManager.getInstance();
        manager.open(RuntimeEnvironment.getApplication(), "orders.db", 1, callback);
        EncryptedDbHelper helper = manager.getHelper("orders.db");
        helper.execSql("INSERT INTO orders VALUES (?, ?)", new Object[]{"o-1", 42});
        try {
            helper.execSql("INSERT INTO orders VALUES (?, ?)", new Object[]{"o-1", 7});
            fail();
        } catch (Exception e) {
            // Inserting the same primary key again fails, and the manager's mapping turns that
            // failure into code 19.
            assertEquals(19, DbErrorCodes.toErrorCode(e));
        }
        helper.close();
        // Closing the helper removes it from the manager, so the name must be opened again before
        // it can be used.
        assertEquals(null, manager.getHelper("orders.db"));

        // opened again with the password kept (encrypted) in the preferences
        manager.open(RuntimeEnvironment.getApplication(), "orders.db", 1, callback);
        Cursor cursor = manager.getHelper("orders.db").rawQueryWithArgs("SELECT amount FROM orders WHERE id = ?", new String[]{"o-1"});
        cursor.moveToFirst();
        assertEquals(42, cursor.getInt(0));
        // Exactly one row, because the rejected insert added nothing.
        assertEquals(1, cursor.getCount());
        cursor.close();

        // the plain key/value database
        EvsafenDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The globalkv table must exist once getInstance has run, since the test issues no create
        // statement for it.
        EvsafenDatabase.getDatabase().execSQL("INSERT INTO globalkv VALUES (?, ?)", new Object[]{"k", "v"});
        cursor = EvsafenDatabase.getDatabase().rawQuery("SELECT value FROM globalkv WHERE key = ?", new String[]{"k"});
        cursor.moveToFirst();
        assertEquals("v", cursor.getString(0));
        cursor.close();
    }
}
