/*
 * Holds two integer result code constants.
 */
package com.obdetro.react.utils;

public class ResultCodes {
    public static final int CODE_FIRST = 300001;
    public static final int CODE_SECOND = 300002;

}
