/*
 * Builds an id from the current epoch milliseconds followed by the app package name.
 */
package com.evsafen.sdk.utils;

public class UniqueIdUtil {

    public static String generateUniqueId() {
        return System.currentTimeMillis() + ApplicationUtil.getApplication().getPackageName();
    }
}
