/*
 * Carries one queued write: a mapped directory name plus either bytes or a stream, with type
 * telling which of the two is set.
 */
package com.evsafen.sdk.cutandroll;

import java.io.InputStream;

class CRDataBean {

    public static final int DATA_TYPE_BYTE = 1;
    public static final int DATA_TYPE_STREAM = 2;
    /**
     * No constructor sets this type; it is assigned after construction.
     */
    public static final int DATA_TYPE_FORCE = 3;

    String dirMapName;
    byte[] data;
    InputStream mStream;
    int type;

    CRDataBean(String dirMapName, byte[] data) {
        this.dirMapName = dirMapName;
        this.data = data;
        this.type = DATA_TYPE_BYTE;
    }

    CRDataBean(String dirMapName, InputStream mStream){
        this.dirMapName = dirMapName;
        this.mStream = mStream;
        this.type = DATA_TYPE_STREAM;
    }

}
