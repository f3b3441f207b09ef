/*
 * Holds a permission name for receiving push messages, built by joining its dotted segments,
 * inside a nested constants class.
 */
package com.garronix.customer.android;

/**
 * 公共权限
 */
public final class PermissionConstants {

    /**
     * 小米Push SDK 权限
     */
    public static final class MiPushPermissions {
        public static final String MIPUSH_RECEIVE_PERMISSION =
            "com" + "." + "bianlifeng" + "." + "customer" + "." + "android" + "." + "permission" + "."
                + "MIPUSH_RECEIVE";
    }
}
