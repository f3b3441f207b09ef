/*
 * An OkHttp interceptor that resumes downloads marked with the "is-partical" header by caching
 * their bodies in the external cache directory. A marked request is not passed down the chain.
 * Instead it is executed by a separate client, with a Range header starting at the cached file's
 * length when a file exists. The body is appended to or overwrites that file, and a new 200
 * response whose body reads the whole file is returned. Unmarked requests pass through unchanged.
 */
package com.obdetro.react.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evsafen.sdk.utils.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

/**
 * 对 HttpHeader 包含
 * <pre>
 * is-partical:true
 * </pre>
 * 的请求进行断点拦截处理
 */
public class PartialInterceptor implements Interceptor
{
    public static final String PARTICAL_HEADER = "is-partical";
    public static final String TAG = "PartialInterceptor";
    /**
     * Cache directory, read once at construction from the context's external cache dir.
     */
    private final File sCacheDir;
    /**
     * Executes marked requests in place of chain.proceed, so interceptors later in this chain are
     * not applied to them.
     */
    private OkHttpClient mOkHttpClient;

    public PartialInterceptor(Context context)
    {
        this.sCacheDir = context.getExternalCacheDir();
        mOkHttpClient = new OkHttpClient();
    }

    public PartialInterceptor(Context context, OkHttpClient okHttpClient)
    {
        this.sCacheDir = context.getExternalCacheDir();
        this.mOkHttpClient = okHttpClient;
    }

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request  = chain.request();
        if(request.headers().get(PARTICAL_HEADER) == null)
        {
            return chain.proceed(request);
        }
        Response response;

        HttpUrl url = request.url();
        // The file name is the MD5 hex of the full URL, so each distinct URL, query included, has
        // its own cache file.
        String fileNameMd5 = Md5Util.md5Hex(url.toString());
        File file = new File(sCacheDir, fileNameMd5);
        boolean hitFile = file.isFile();

        Request trueRequest = request;
        if(hitFile)
        {
            // Example: a cached file of 1024 bytes gives "Range: bytes=1024-", asking only for the
            // bytes after it.
            trueRequest = request.newBuilder().addHeader("Range","bytes=" + file.length() + "-").build();
            Log.i(TAG, "Hit file. length= " + file.length());
        }

        response = mOkHttpClient.newCall(trueRequest).execute();
        // Any other failure removes the cached file and returns the server's response to the
        // caller as is.
        if(!response.isSuccessful())
        {
            // A 416 usually means the local file already covers or exceeds the remote length; the
            // file is discarded and the request sent again without a range.
            if(response.code() == 416)
            {
                Log.e(TAG, "Range not satisfiable! Local file length=" + file.length() + " Remote file range = " + response.header("Content-Range"));
                // A retry happens only when a file existed and was deleted; the recursive call
                // then finds no file and sends the request without a range.
                if(hitFile && file.delete())
                {
                    response.close();
                    return intercept(chain);
                }
            }
            // 无论有任何错误清理本地文件
            file.delete();
        }
        else
        {
            BufferedSink sink = null;
            try
            {
                ResponseBody requestBody = response.body();
                // The file is opened in append mode for a 206 reply, so the fetched range is written
                // after the bytes already cached; a full body replaces the file.
                FileOutputStream out = new FileOutputStream(file, response.code() == 206);
                sink = Okio.buffer(Okio.sink(out));
                sink.writeAll(requestBody.source());
                sink.flush();
                String contentType = response.header("Content-Type");
                // Without a content type the file is deleted and the server's response is returned
                // rather than a rebuilt one.
                if(TextUtils.isEmpty(contentType))
                {
                    Log.e(TAG, "Response do not have a response content type: " + url.toString());
                    // 无论有任何错误清理本地文件
                    file.delete();
                }
                else
                {
                    // The new body streams the whole cached file, so a resumed download yields the
                    // full content, not just the range fetched now.
                    ResponseBody responseBody = ResponseBody.create(MediaType.parse(contentType), file.length(), Okio.buffer(Okio.source(file)));
                    Log.i(TAG, contentType + "" + file.length());
                    // The rebuilt response is always 200 over HTTP/1.1, carrying the original
                    // request and the file body but none of the server's headers.
                    response = new Response.Builder()
                            .request(request)
                            .protocol(Protocol.HTTP_1_1)
                            .body(responseBody)
                            .code(200)
                            .message("OK")
                            .build();
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception while writing data", e);
                // On any exception while writing, the original request is sent once through the
                // normal chain.
                response = chain.proceed(request);
            }
            finally
            {
                // Closing the sink also closes the FileOutputStream it wraps.
                if(sink != null)
                {
                    try
                    {
                        sink.close();
                    } catch (IOException e)
                    {
                        // do nothing
                    }
                }

            }
        }

        return response;
    }
}
