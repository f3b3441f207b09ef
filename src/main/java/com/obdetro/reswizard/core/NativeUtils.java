/*
 * Loads a native library at class initialisation inside a trace, then exposes a native call that
 * patches an original file into an output file.
 */
package com.obdetro.reswizard.core;

import com.evsafen.standardwormpex.thread.PerfTrace;

class NativeUtils {

    static {
        PerfTrace.beginTrace("");
        System.loadLibrary("");
        PerfTrace.endTrace();
    }

    public static native String patchPackage(String origFilePath, String patchFilePath, String outFilePath);

}
