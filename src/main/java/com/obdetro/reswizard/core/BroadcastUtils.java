/*
 * Sends a broadcast under one fixed action string, attaching the given bundle as extras for
 * receivers registered for that action.
 */
package com.obdetro.reswizard.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BroadcastUtils {
    private static final String BROADCAST_NAME = "com.obdetro.reswizard.UPDATE";

    public static void sendBroadcast(Context context, Bundle data) {

        Intent intent = new Intent(BROADCAST_NAME);
        intent.putExtras(data);
        context.sendBroadcast(intent);

    }
}
