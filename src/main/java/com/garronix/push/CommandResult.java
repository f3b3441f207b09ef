/*
 * Carries the outcome of a push command: a registration id, a success flag and string extras.
 * Extras start as an empty map, so getExtra returns null for an absent key, and putExtra replaces
 * a key's existing value.
 */
package com.garronix.push;

import java.util.HashMap;
import java.util.Map;

public class CommandResult {
    private String regId;
    private boolean success;
    private Map<String, String> extras = new HashMap<>();
    public static final String KEY_REGID = "key_regid";

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getExtra(String key) {
        return extras.get(key);
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }
}
