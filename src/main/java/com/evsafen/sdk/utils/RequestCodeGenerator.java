/*
 * Hands out request codes from a shared static counter that starts at 100000 and counts upward.
 * REQUEST_CODE is one above the top of that range.
 */
package com.evsafen.sdk.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCodeGenerator {
    /**
     * requestCode起始数字
     */
    private static final int MIN_CODE = 100000;
    /**
     * requestCode最大数字
     */
    private static final int MAX_CODE = 200000;
    /**
     * requestCode自增计数器
     */
    private static AtomicInteger counter = new AtomicInteger(MIN_CODE);
    /**
     * 判断是否是截屏生成的requestCode
     */
    public static final int REQUEST_CODE = MAX_CODE + 1;

    /**
     * 生成下一个requestCode
     */
    public static int nextRequestCode() {
        int requestCode = counter.getAndIncrement();

        // A draw of 200001 replaces the counter with a fresh one at MIN_CODE and returns MIN_CODE
        // instead.
        if (requestCode > MAX_CODE) {
            counter = new AtomicInteger(MIN_CODE);
            requestCode = MIN_CODE;
        }
        return requestCode;
    }
}
