// Stand-in for the Umeng share SDK's image to share, from a URL or a file. g is the shrunk name
// the callers use for its compress style.
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {

    public enum CompressStyle {
        SCALE, QUALITY
    }

    public CompressStyle g = CompressStyle.SCALE;
    private final String mUrl;
    private final File mFile;

    public UMImage(Context context, String url) {
        mUrl = url;
        mFile = null;
    }

    public UMImage(Context context, File file) {
        mUrl = null;
        mFile = file;
    }
}
