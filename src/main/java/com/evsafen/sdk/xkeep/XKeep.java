/*
 * Base class for small values kept by the native xkeep library in memory-mapped files under the
 * app's files directory. Each subclass adds a type suffix to the caller's key and implements init
 * and its typed accessors on top of the static native calls. The constructor needs
 * UELogHelper.registry to be set, and it runs init at most once per suffixed key in the process.
 * Native status codes go through checkStatus.
 */
package com.evsafen.sdk.xkeep;

import android.text.TextUtils;

import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.core.TraceCompat;
import com.evsafen.sdk.uelog.UELogHelper;

import java.util.ArrayList;
import java.util.List;

@Keep
abstract public class XKeep {
    /**
     * Mapped sizes are multiples of 4096; DEFAULT_CAP is 16 units, or 65536 bytes.
     */
    protected static final int CAP_UNIT = 4096; //必须4k * n
    protected static final int DEFAULT_CAP = CAP_UNIT * 16;
    /**
     * Suffixed keys already initialised in this process, shared by all subclasses.
     */
    private static List<String> initKeys = new ArrayList<>();

    protected final String key;

    static {
        TraceCompat.beginSection("xkeepLoadSo");
        System.loadLibrary("xkeep");
        TraceCompat.endSection();
    }

    protected abstract void init(String pathParent);

    protected abstract String getKeySuffix();

    protected static native int xkeepPutInt(String key, int value);

    protected static native int xkeepGetInt(String key);

    protected static native int xkeepAutoIncrementInt(String key);

    protected static native int xkeepPutLongLong(String key, long value);

    protected static native long xkeepGetLongLong(String key);

    protected static native int xkeepPutStr(String key, String value);

    protected static native String xkeepGetStr(String key);

    protected static native int xkeepInitInt(String pathParent, String key, int capacity);

    protected static native int xkeepInitLongLong(String pathParent, String key, int capacity);

    protected static native int xkeepInitStr(String dir, String key, int capacity);


    /**
     * getKeySuffix and init are called from here, before subclass constructors run, so they must
     * not depend on subclass fields. An empty key throws NullPointerException.
     */
    public XKeep(String key) {
        if (TextUtils.isEmpty(key)) {
            throw new NullPointerException("key not be null!");
        }
        this.key = key + getKeySuffix();

        UELogHelper.LogRegistry registry = UELogHelper.registry;
        if (registry == null) {
            throw new IllegalStateException("call UELogHelper init before getInstance");
        }

        // Checked again inside the class lock so that two threads creating the same key call init
        // only once.
        if (!initKeys.contains(this.key)) {
            synchronized (XKeep.class) {
                if (!initKeys.contains(this.key)) {
                    initKeys.add(this.key);
                    String root = registry.context.getFilesDir().getAbsolutePath();
                    init(root);
                }
            }
        }

    }

    /**
     * Turns the known negative native codes into exceptions; any other value, including zero and
     * positive results, returns normally.
     */
    protected void checkStatus(int status) {
        switch (status) {
            case -10:
                throw new IllegalArgumentException("put内容不能超过初始化size");
            case -1:
                throw new IllegalArgumentException("mmap size less 4k");
            case -2:
                throw new IllegalArgumentException("mmap size必须是4k的倍数");
            case -3:
                throw new IllegalStateException("打开mmap出错");
            case -4:
                throw new IllegalStateException("mmap数据格式错误");
            case -5:
                throw new NullPointerException("参数不能为空");
        }
    }

}
