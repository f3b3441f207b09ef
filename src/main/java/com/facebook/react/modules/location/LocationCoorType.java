/*
 * Lists the supported coordinate systems, and getCoorType maps each to its type string: bd09mc
 * maps to "bd09", the other two to their own names.
 */
package com.facebook.react.modules.location;

import com.evsafen.sdk.annotation.Keep;

/**
 * 坐标系统
 */

@Keep
public enum LocationCoorType {
    /**
     * 国测局坐标系
     */
    gcj02,
    /**
     * 百度墨卡托坐标系
     */
    bd09mc,
    /**
     * 百度地图使用
     */
    bd09ll;

    public String getCoorType() {
        String coorType;
        switch (this) {
            case bd09ll:
                coorType = "bd09ll";
                break;
            case gcj02:
                coorType = "gcj02";
                break;
            case bd09mc:
                coorType = "bd09";
                break;
            default:
                // Not reached with the three current constants; it gives coorType a definite value
                // and fails loudly if a constant is added without a case.
                throw new RuntimeException("缺失的CoorType");
        }
        return coorType;
    }
}
