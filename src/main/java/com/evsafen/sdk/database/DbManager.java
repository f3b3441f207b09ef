/*
 * Process-wide registry of EncryptedDbHelper instances keyed by database name. open creates and
 * stores a helper when the name is absent or its helper reports closed. getHelper first drops a
 * closed helper and then returns the stored one, so callers get null for a closed database until
 * open is called again.
 */
package com.evsafen.sdk.database;

import android.content.Context;

import com.evsafen.sdk.utils.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class DbManager {

    private static final String TAG = "Sqlite";
    private static DbManager instance;
    /**
     * Both open and getHelper are synchronized on top of the concurrent map, and getHelpers
     * returns the live map itself.
     */
    private ConcurrentHashMap<String, EncryptedDbHelper> helpers = new ConcurrentHashMap<>();

    public static synchronized DbManager getInstance() {
        if (instance == null) {
            instance = new DbManager();
        }
        return instance;
    }

    public synchronized void open(Context context, String name, int version, EncryptedDbHelper.DbCallback callback) {
        // An existing open helper is kept as it is, so a later open with another version or
        // callback for the same name has no effect.
        if (helpers.get(name) == null || !helpers.get(name).isOpened()){
            EncryptedDbHelper helper = new EncryptedDbHelper(context, name, version, callback);
            helpers.put(name, helper);
            Logger.info(TAG, "\u521b\u5efadbHleper\u5b9e\u4f8b" + helpers.get(name));
        }
    }

    public synchronized EncryptedDbHelper getHelper(String dbName) {
        EncryptedDbHelper helper;
        if (helpers.get(dbName) == null) {
            helper = null;
            Logger.info(TAG, "\u6570\u636e\u5e93\u672a\u6253\u5f00");
        } else {
            if (!helpers.get(dbName).isOpened()) {
                helpers.remove(dbName);
            }
            Logger.info(TAG, "\u83b7\u53d6dbHleper\u5b9e\u4f8b" + helpers.get(dbName));
            helper = helpers.get(dbName);
        }
        return helper;
    }

    public ConcurrentHashMap<String, EncryptedDbHelper> getHelpers() {
        return helpers;
    }

}
