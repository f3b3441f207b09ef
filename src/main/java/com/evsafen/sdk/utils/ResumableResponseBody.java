/*
 * A `ResponseBody` whose `close` also deletes the file named by `setFileName` from the app's
 * external cache directory. Its static factories build an anonymous subclass that returns a fixed
 * type, length and source. The string and byte factories fill an okio `Buffer` and pass it to
 * `createFromSource`.
 */
package com.evsafen.sdk.utils;

import android.text.TextUtils;

import java.io.File;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSource;

/**
 * 可断点续传resposnebody
 */
public abstract class ResumableResponseBody extends ResponseBody {

    private static final String TAG = "PartialResponseBody";

    private String fileName;

    public void setFileName(String fileName) {
        Logger.info(TAG, "设置续传文件名" + fileName);
        this.fileName = fileName;
    }

    @Override
    public void close() {
        // The stream is closed first. The file deletion then runs even if no name was set, as long
        // as `close` is reached.
        super.close();
        // A null or empty name skips deletion. A failed delete is only logged.
        if (!TextUtils.isEmpty(fileName)) {
            File file = ApplicationUtil.getApplication().getExternalCacheDir();
            File targetFile = new File(file, fileName);
            boolean deleted = targetFile.delete();
            if (!deleted) {
                Logger.info(TAG, "续传文件删除失败");
            }
        }
    }

    public static ResumableResponseBody createFromString(MediaType type, final String content) {
        Charset charset = Util.UTF_8;
        if (type != null) {
            charset = type.charset();
            // A type without a charset falls back to UTF-8, and the charset is appended to the
            // type. For example, "text/plain" becomes "text/plain; charset=utf-8".
            if (charset == null) {
                charset = Util.UTF_8;
                type = MediaType.parse(type + "; charset=utf-8");
            }
        }
        Buffer buffer = new Buffer().writeString(content, charset);
        // The buffer size is the encoded byte count, not the character count. For example, "é" is
        // 2 bytes in UTF-8.
        return createFromSource(type, buffer.size(), buffer);
    }

    public static ResumableResponseBody createFromBytes(MediaType type, byte[] content) {
        Buffer buffer = new Buffer().write(content);
        return createFromSource(type, content.length, buffer);
    }

    public static ResumableResponseBody createFromSource(
            final MediaType type, final long contentLength, final BufferedSource source) {
        // The source must not be null, while `type` may be null.
        if (source == null) throw new NullPointerException("source == null");
        return new ResumableResponseBody() {
            @Override
            public MediaType contentType() {
                return type;
            }

            @Override
            public long contentLength() {
                return contentLength;
            }

            @Override
            public BufferedSource source() {
                return source;
            }
        };
    }
}
