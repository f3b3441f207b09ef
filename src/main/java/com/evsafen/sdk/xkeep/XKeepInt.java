/*
 * Persists a single int under the key plus "-int" in a mapping of DEFAULT_CAP bytes. putInt raises
 * on native error codes, while getInt and autoIncrementInt return the native result unchecked.
 */
package com.evsafen.sdk.xkeep;

/**
 * 存储int
 */
public class XKeepInt extends XKeep {
    public XKeepInt(String key) {
        super(key);
    }

    @Override
    protected void init(String root) {
        int status = xkeepInitInt(root, key, DEFAULT_CAP);
        checkStatus(status);
    }

    public void putInt(int v) {
        int status = xkeepPutInt(key, v);
        checkStatus(status);
    }

    public int getInt() {
        return xkeepGetInt(key);
    }

    public int autoIncrementInt() {
        return xkeepAutoIncrementInt(key);
    }

    @Override
    protected String getKeySuffix() {
        return "-int";
    }
}
