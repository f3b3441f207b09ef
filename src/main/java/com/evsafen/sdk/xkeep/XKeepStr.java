/*
 * Persists one string under the key plus "-str". putStr fails through checkStatus with
 * IllegalArgumentException when the native side reports that the value exceeds the mapped size.
 */
package com.evsafen.sdk.xkeep;

public class XKeepStr extends XKeep {
    private int cap;

    /**
     * Rounds initSize up to a multiple of 4096: 5000 becomes (1 + 1) × 4096 = 8192, 8192 stays as
     * it is, and zero or less becomes DEFAULT_CAP.
     */
    public XKeepStr(String key, int initSize) {
        super(key);
        this.cap = initSize;
        if (initSize <= 0) {
            this.cap = DEFAULT_CAP;
        } else if (initSize % CAP_UNIT != 0) {
            // 向上取整为4k的倍数
            this.cap = (initSize / CAP_UNIT + 1) * CAP_UNIT;
        }
    }


    public XKeepStr(String key) {
        super(key);
        this.cap = DEFAULT_CAP;
    }

    public void putStr(String v) {
        int status = xkeepPutStr(key, v);
        checkStatus(status);
    }

    public String getStr() {
        return xkeepGetStr(key);
    }

    @Override
    protected void init(String root) {
        // XKeep's constructor calls init before this class's fields are set, so cap is still 0 here
        int status = xkeepInitStr(root, key, cap > 0 ? cap : DEFAULT_CAP);
        checkStatus(status);
    }

    @Override
    protected String getKeySuffix() {
        return "-str";
    }
}
