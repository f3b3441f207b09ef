/*
 * Persists one long under the key plus "-Long" in a DEFAULT_CAP mapping. Writes are status-checked
 * through checkStatus, and reads return the native value as is.
 */
package com.evsafen.sdk.xkeep;

public class XKeepLong extends XKeep {
    public XKeepLong(String key) {
        super(key);
    }

    @Override
    protected void init(String root) {

        int status = xkeepInitLongLong(root, key, DEFAULT_CAP);
        checkStatus(status);
    }

    public void putLong(long v) {
        int status = xkeepPutLongLong(key, v);
        checkStatus(status);
    }

    public long getLong() {
        return xkeepGetLongLong(key);
    }

    @Override
    protected String getKeySuffix() {
        return "-Long";
    }
}
