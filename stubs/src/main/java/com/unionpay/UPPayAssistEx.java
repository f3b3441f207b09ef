// Stand-in for UnionPay's UPPayAssistEx. It answers as a phone without the UnionPay payment app
// and plugin: no wallet is installed, startPay and startSEPay return the "plugin not found" code
// -1 (callers take only 0 as started), and the secure-element query reports an error. Nothing is
// ever paid.
package com.unionpay;

import android.app.Activity;
import android.content.Context;

public class UPPayAssistEx {
    private static final int PLUGIN_NOT_FOUND = -1;

    public static boolean checkWalletInstalled(Context context) {
        return false;
    }

    public static int startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        return PLUGIN_NOT_FOUND;
    }

    public static int startSEPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode,
                                 String seType) {
        return PLUGIN_NOT_FOUND;
    }

    public static int getSEPayInfo(Context context, UPQuerySEPayInfoCallback callback) {
        callback.onError("", "", String.valueOf(PLUGIN_NOT_FOUND), "The UnionPay payment app is not installed");
        return PLUGIN_NOT_FOUND;
    }
}
