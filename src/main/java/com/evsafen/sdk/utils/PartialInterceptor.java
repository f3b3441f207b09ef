/*
 * An OkHttp interceptor that resumes downloads for requests marked with the is-partical header by
 * caching each body as a file in the external cache directory. For a marked request it prunes old
 * cache files and asks the server for the bytes after the cached length with a Range header. It
 * then appends to or overwrites the file and answers the chain with a 200 response whose body
 * reads the whole file. Marked requests go out on the interceptor's own client rather than down
 * the chain, and calls marked with is-can-stop are kept in a static list for cancelAllCalls.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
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

import org.json.JSONObject;

/**
 * 支持断线续传的拦截器
 */
public class PartialInterceptor implements Interceptor {
    public static final String TAG = "PartialInterceptor";
    /**
     * 该请求需要断点续传
     */
    public static final String HEADER_PARTIAL = "is-partical";
    /**
     * 该请求需要断点续传并且可取消
     */
    public static final String HEADER_CAN_STOP = "is-can-stop";
    /**
     * 断点续传的缓存保留时间，单位为毫秒
     */
    public static final String HEADER_CLEAR_TIMES = "clear_need_times";
    /**
     * 缓存文件以请求url的md5加上"_"和该值命名，没有该值则只用md5命名；
     * 以该值结尾但url不同的旧缓存文件会被删除
     * */
    public static final String HEADER_FILE_NAME = "fileName";
    //断点续传的下载地址缓存目录  xxx/Cache/...
    private final File cacheDir;
    private OkHttpClient client;
    private static final Object LOCK = new Object();
    /**
     * Shared by all instances and guarded by LOCK; entries are dropped only when cancelAllCalls
     * clears the list.
     */
    private static List<Call> activeCalls = new ArrayList<>();

    public PartialInterceptor(Context context) {
        cacheDir = context.getExternalCacheDir();
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public PartialInterceptor(Context context, OkHttpClient client) {
        cacheDir = context.getExternalCacheDir();
        this.client = client;
    }

    /**
     * 初始化的时候清除指点时间的缓存文件
     *
     * @param times 单位为毫秒
     */
    public PartialInterceptor(Context context, long times) {
        // Unlike the other constructors, this one prunes the cache at once, on the calling thread.
        cacheDir = context.getExternalCacheDir();
        this.client = new OkHttpClient();
        cleanOldFiles(times);
    }

    private static void registerCall(Call activeCall) {
        Logger.reportError(TAG, "添加一个下载流");
        synchronized (LOCK) {
            activeCalls.add(activeCall);
        }
    }

    public static void cancelAllCalls() {
        Logger.reportError(TAG, "关闭下载流" + activeCalls.size());
        synchronized (LOCK) {
            // Cancelling makes a blocked execute in intercept throw, and the list is then emptied.
            for (Call call : activeCalls) {
                call.cancel();
            }
            activeCalls.clear();
        }
    }

    /**
     * 清除超过指点时间的文件
     *
     * @param times 单位为毫秒
     */
    private void cleanOldFiles(long times) {
        Logger.reportError(TAG, "time = " + times);
        File[] files = cacheDir.listFiles();
        long curTime = System.currentTimeMillis();
        if (files != null && files.length != 0) {
            for (File f : files) {
                long lastModified = f.lastModified();
                long recreate = curTime - lastModified;
                // Deletes any file whose age in milliseconds is at least times. With 86400000, a
                // file last changed 25 hours ago is deleted and one changed 23 hours ago stays;
                // with 0, every file not dated in the future is deleted.
                if (recreate >= times) {
                    boolean result = f.delete();
                    Logger.reportError(TAG, "长时间文件没有修改进行删除" + "fileName:" + f.getName() + "curTime:" + curTime + " lastModified:" + lastModified + "结果:" + result);
                }
            }
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        //不支持本地缓存
        if (request.headers().get(HEADER_PARTIAL) == null) {
            // Unmarked requests pass down the chain untouched.
            return chain.proceed(request);
        }

        Logger.reportError(TAG, "request.headers().get(PARTICAL_CLEAR_NEED_TIMES)" + request.headers().get(HEADER_CLEAR_TIMES));
        if (request.headers().get(HEADER_CLEAR_TIMES) != null) {
            // The header must be a decimal int; a non-numeric value throws NumberFormatException
            // out of intercept.
            int clearNeedTime = Integer.parseInt(request.headers().get(HEADER_CLEAR_TIMES));
            cleanOldFiles(clearNeedTime);
        }

        HttpUrl url = request.url();
        // The MD5 hex of the full URL names the cache, so different query strings get different
        // files; with fileName "app.apk" the name becomes the hash followed by "_app.apk".
        String fileName = Md5Util.md5Hex(url.toString());
        String parFileName = request.headers().get(HEADER_FILE_NAME);
        Logger.reportError(TAG, "parFileName" + parFileName);
        if (parFileName != null) {
            fileName += ("_" + parFileName);//定义了就拼起来
            for (File f : cacheDir.listFiles()) {
                String curFileName = f.getName();
                // Another file with the same fileName suffix but made from a different URL counts
                // as a stale version and is deleted, so only one cache per fileName survives.
                if (curFileName.endsWith(parFileName) && !curFileName.startsWith(Md5Util.md5Hex(url.toString()))) {
                    boolean result = f.delete();
                    Logger.reportError(TAG, "文件删除结果" + result + " fileName:" + curFileName);
                }
            }
        }

        //本地文件
        File file = new File(cacheDir, fileName);
        boolean partial = false;
        if (file.isFile()) {
            partial = true;
        }

        final Request.Builder newBuilder = request.newBuilder();
        if (partial) {
            // Asks for the rest of the body: a 1000-byte cache sends "bytes=1000-", which the
            // server can answer with 206 and the remaining bytes.
            newBuilder.addHeader("Range", "bytes=" + file.length() + "-").build();
            Logger.debug(TAG, "Hit file. length= " + file.length());
        }

        Request newRequest = newBuilder.build();
        // The request goes out on this interceptor's client, so interceptors later in the chain
        // never see it.
        Call call = client.newCall(newRequest);
        if (request.headers().get(HEADER_CAN_STOP) != null)
            registerCall(call);
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            // Network failures are logged and rethrown, and the partial file is kept for the next
            // attempt.
            logRequest(file, partial, newRequest, null);
            throw e;
        }
        if (!response.isSuccessful()) {
            if (response.code() == 416) {
                Logger.error(TAG, "Range not satisfiable! Local file length=" + file.length()
                        + " Remote file range = " + response.header("Context-Range"));
                // 416 means the cached length is past the remote end. The cache is deleted and
                // intercept reruns without Range, and the rerun finds no file, so it does not
                // repeat.
                if (partial && file.delete()) {
                    logRequest(file, partial, newRequest, response);
                    response.close();
                    return intercept(chain);
                }
            }
            // Reached for 304, or for 416 when there was no cache or the delete failed; both are
            // logged before the cache is dropped.
            if (response.code() == 304 || response.code() == 416) {
                logRequest(file, partial, newRequest, response);
            }
            // 如果请求失败的话，一定要删除本地文件，重新下载
            // 否则下载的包数据是有问题的
            file.delete();
            return response;
        } else {
            BufferedSink sink = null;
            ResponseBody responseBody = null;
            try {
                responseBody = response.body();
                // Appends only on 206. A 200 means the server ignored Range and sent the full
                // body, so the file is truncated and rewritten.
                sink = Okio.buffer(Okio.sink(new FileOutputStream(file, response.code() == 206)));
                sink.writeAll(responseBody.source());
                sink.flush();
                String contentType = response.header("Content-Type");
                // Without Content-Type there is no media type for the replacement body, so the
                // cache is discarded and the server response is returned.
                if (TextUtils.isEmpty(contentType)) {
                    Logger.error(TAG, "Response do not have a response content type: " + url.toString());
                    file.delete();
                    return response;
                }
                // The new body streams the complete cached file, so callers see the whole download
                // even when only the tail came over the network.
                ResumableResponseBody body = ResumableResponseBody.createFromSource(MediaType.parse(contentType), file.length(),
                        Okio.buffer(Okio.source(file)));
                body.setFileName(file.getName());
                Logger.debug(TAG, contentType + file.length());
                // Built on the original request, so callers never see the added Range header, and
                // server headers are not copied.
                response = new Response.Builder()
                        .request(request)
                        .message("OK")
                        .protocol(Protocol.HTTP_1_1)
                        .body(body)
                        .code(200)
                        .build();
            } catch (final Exception e) {
                logRequest(file, partial, newRequest, response);
                Logger.reportError(TAG, "Exception while writing data", e);
                // Write or file errors become PartialException, an IOException, and the cache is
                // kept for a later resume.
                throw new PartialException(e);
            } finally {
                // Closing the sink and the server body is best effort; their failures are ignored
                // so they do not replace the result.
                try {
                    if (sink != null) {
                        sink.close();
                    }
                } catch (IOException ioe) {
                }
                try {
                    if (responseBody != null) {
                        responseBody.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        return response;
    }

    /**
     * Gathers the method, URL, tag and request headers, plus the response headers, code and
     * message when a response is given, and the cache length, into one JSON report. Repeated
     * header names overwrite each other, so only the last value is kept. Any failure is printed
     * and swallowed, so logging never changes the request outcome.
     */
    private void logRequest(File file, boolean partial, Request request, Response response) {
        try {
            JSONObject object = new JSONObject();
            object.put("tag", TAG);
            object.put("method", request.method());
            object.put("url", request.url());
            if (request.tag() != null) {
                object.put("tags", request.tag());
            }
            JSONObject requestHeaderObject = new JSONObject();
            Headers headers = request.headers();
            int size = headers.size();
            for (int i = 0; i < size; i++) {
                requestHeaderObject.put(headers.name(i), headers.value(i));
            }
            object.put("requestHeaders", requestHeaderObject);
            if (response != null) {
                JSONObject responseHeaderObject = new JSONObject();
                headers = response.headers();
                size = headers.size();
                for (int i = 0; i < size; i++) {
                    responseHeaderObject.put(headers.name(i), headers.value(i));
                }
                object.put("responseHeader", responseHeaderObject);
                object.put("code", response.code());
                object.put("message", response.message());
            }
            if (file.isFile()) {
                object.put("fileLength", file.length());
            }
            Logger.reportJson(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries the wrapped exception's message and that exception's own cause, not the exception
     * itself.
     */
    class PartialException extends IOException {
        PartialException(Exception e) {
            super(e.getMessage(), e.getCause());
        }
    }
}
