/*
 * Small string helpers: one turns null into an empty string, the other builds random alphanumeric
 * text.
 */
package com.evsafen.sdk.core;

import java.util.Random;

public class StringUtils {

    /**
     * null -> ""
     */
    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public static String randomAlphanumeric(int count) {
        Random random = new Random();
        String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            // Each character is drawn uniformly from the 62 letters and digits; a count of 0 or
            // less yields "".
            char c = CHARS.charAt(random.nextInt(CHARS.length()));
            builder.append(c);
        }
        return builder.toString();
    }

}
