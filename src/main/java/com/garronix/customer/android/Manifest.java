/*
 * Exposes a single permission name string as a constant, nested under a permission class.
 */
package com.garronix.customer.android;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE="com.bianlifeng.customer.android.permission.MIPUSH_RECEIVE";
    }
}
