/*
 * Persists push messages for duplicate checks and trims the oldest once the count passes 1000. The
 * count is read from the database on the first save and then tracked in memory.
 */
package com.garronix.push;

import android.content.Context;

import com.garronix.b.store.PushMessageStore;

public class MessageStore {
    private static final int MAX_CACHED_MESSAGES = 1000;
    private PushMessageStore localDb;
    private static final int UNKNOWN_COUNT = -1;
    private int cachedCount = UNKNOWN_COUNT;

    public MessageStore(Context context) {
        localDb = new PushMessageStore(context);
    }

    public void save(PushMessage msg) {
        // Example: 1000 stored, this save makes 1001, which exceeds the cap and triggers a trim.
        if (cachedCount == UNKNOWN_COUNT) {
            cachedCount = localDb.count();
        }
        localDb.save(msg);
        cachedCount += 1;
        // Trim the store once it grows past the cap and re-read the real count.
        if (cachedCount > MAX_CACHED_MESSAGES) {
            localDb.deleteOldest();
            cachedCount = localDb.count();
        }
    }

    public boolean contains(PushMessage msg) {
        return localDb.exists(msg);
    }
}
