/*
 * Plain holder for one cell-network reading, with country and network codes as strings and cell
 * and area ids as ints.
 */
package com.evsafen.sdk.bean;

import com.evsafen.sdk.annotation.Keep;

@Keep
public class CellInfo {
    /** 国家编码 */
    public String mcc;

    /** 网络编号 */
    public String mnc;

    /** 基站id */
    public int cid;

    /** 位置区域码 */
    public int lac;

}
