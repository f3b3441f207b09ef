/*
 * Detects Honor devices; matches on the EMUI property or an Honor brand, and reuses Huawei's EMUI
 * version parsing.
 */
package com.obdetro.react.utils.rom;

import android.os.Build;
import android.text.TextUtils;

public class HonorRom extends HuaweiRom {

    {
        romName = "HonorRom";
    }

    @Override
    public boolean isAvailable() {
        return !TextUtils.isEmpty(getProp("ro.build.version.emui"))
            || MobileEnum.Honor.getName().contains(Build.BRAND);
    }

}
