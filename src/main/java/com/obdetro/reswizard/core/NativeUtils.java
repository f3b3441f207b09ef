package com.obdetro.reswizard.core;

import com.evsafen.standardwormpex.trace.PerfTrace;

class NativeUtils {

    static {
        PerfTrace.begin("");
        System.loadLibrary("");
        PerfTrace.end();
    }

    public static native String patchPackage(String origFilePath, String patchFilePath, String outFilePath);

}
