/*
 * Small string helpers: converting null to an empty string, and building random strings from
 * letters and digits.
 */
package com.evsafen.sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Random;

public class StringUtil {

    public static @NonNull
    String nullToEmpty(@Nullable String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * 获取 count 长度的随机字符串
     */
    public static String randomAlphanumeric(int count) {
        // 62 characters, each picked with equal chance; a count of zero or less gives an empty
        // string.
        final String SEED = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random r = new Random();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            int index = r.nextInt(SEED.length());
            char c = SEED.charAt(index);
            builder.append(c);
        }
        return builder.toString();
    }

}
