/*
 * Copies three entries from the raw result map; a null map or a missing key leaves that field
 * null, and the getters return the strings unparsed.
 */
package com.obdetro.react.modules.alipay;

import java.util.Map;

/**
 * The result of PayTask.payV2, read from the map it returns ("resultStatus", "result", "memo").
 */
public class DevDefaults {
    private String resultStatus;
    private String result;
    private String memo;

    public DevDefaults(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
