/*
 * Plain data holder with four public fields and no behaviour; ints default to zero, strings to
 * null.
 */
package com.obdetro.react.bean;

public class CellInfo {
    public int cid;
    public int lac;
    public String mcc;
    public String mnc;
}
