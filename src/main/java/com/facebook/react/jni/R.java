package com.facebook.react.jni;

public final class R {

    public static final class string {
        public static final int rnx_platform_name = 2131230942;
    }
}
