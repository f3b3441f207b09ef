/*
 * Lets React Native JavaScript upload a whole file, or a byte range of it, as a multipart form
 * POST, and cancel an upload by a key the caller picks. uploadFile builds the request on a
 * single-thread executor, reads the bytes with getFile, and sends the call through the shared
 * OkHttp client. The call is stored in mHttpCalls under uploadKey until one of its callbacks
 * fires. cancel runs on the same executor, so it looks up a call only after every earlier upload
 * task has finished registering its call.
 */
package com.obdetro.react.modules.file;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.obdetro.react.common.exception.ErrorType;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileUploader extends ReactContextBaseJavaModule {

    /**
     * Used both as the module name JavaScript sees and as the log tag.
     */
    public static final String TAG = "RNXFileUploader";

    /**
     * A concurrent map is needed because the executor thread puts and reads entries while OkHttp
     * callbacks remove them from other threads; a repeated uploadKey replaces the stored call.
     */
    private Map<String, Call> mHttpCalls; //正在执行的网络请求
    private ThreadPoolExecutor mExecutor;  //线程池，用来处理请求

    public FileUploader(ReactApplicationContext reactContext) {
        super(reactContext);
        mHttpCalls = new ConcurrentHashMap<>();
        // With zero core threads and an unbounded queue, the pool still creates one worker for the
        // first task and never grows past it. Tasks therefore run one at a time in submission
        // order, and the idle thread ends after 10 minutes.
        mExecutor = new ThreadPoolExecutor(0, 1,
                10, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void uploadFile(final String uploadKey, final ReadableMap fileInfo, final String url, final ReadableMap formData, final ReadableMap headers, final Promise promise) {
        // The work runs off the bridge thread. Exceptions are caught inside the task and turned
        // into a rejection, because submit would otherwise keep them in an unread Future.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                if (TextUtils.isEmpty(uploadKey) || TextUtils.isEmpty(url)) {
                    promise.reject(ErrorType.PARAM_NULL.getCode(), "参数缺失");
                    return;
                }

                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);
                //增加表单参数
                if (formData != null) {
                    ReadableMapKeySetIterator iterator = formData.keySetIterator();
                    while (iterator.hasNextKey()) {
                        String key = String.valueOf(iterator.nextKey());
                        // Form values go through getString, so numbers, strings and booleans all
                        // become text parts.
                        builder.addFormDataPart(key, getString(formData, key));
                    }
                }

                Map<String, String> headerMap = new HashMap<>();
                if (headers != null) {
                    ReadableMapKeySetIterator iterator = headers.keySetIterator();
                    while (iterator.hasNextKey()) {
                        String key = String.valueOf(iterator.nextKey());
                        headerMap.put(key, getString(headers, key));
                    }
                }

                // fileKey is the form field name under which the file part is sent.
                final String fileKey = getString(fileInfo, "fileKey");

                //读取文件
                String filePath = getString(fileInfo, "filePath");
                File file = new File(filePath);
                // By default the whole file is sent, from offset 0.
                long location = 0;
                long length = (int) file.length();
                if (fileInfo.hasKey("range")) {
                    ReadableMap range = fileInfo.getMap("range");
                    // Missing or non-numeric range fields keep the defaults. For example, a
                    // 1000-byte file with range {location: 200} gives location 200 and length
                    // 1000, which getFile trims to 800 bytes.
                    location = getLong(range, "location", 0);
                    length = getLong(range, "length", length);
                }
                final byte[] bytes = getFile(file, location, length);
                // An empty array is getFile's only failure signal. It covers a missing file, an
                // out-of-range location, a non-positive length and a read error.
                if (bytes.length == 0) {
                    promise.reject(ErrorType.EXCEPTION.getCode(), "文件有问题，或读取文件的参数有问题");
                    Log.e(TAG, "fileLength:" + file.length() + " location:" + location + " length:" + length);
                    return;
                }

                // The part's filename is the file's own name, and the bytes are always labelled
                // application/octet-stream.
                builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), bytes));
                Request request = new Request.Builder()
                        .url(url)
                        .headers(Headers.of(headerMap))
                        .post(builder.build())
                        .build();
                Call httpCall = OkHttpClientProvider.getClient().newCall(request);
                // The call is registered before it is enqueued, so cancel can reach it for as long
                // as it is in flight.
                mHttpCalls.put(uploadKey, httpCall);
                httpCall.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Both callbacks drop the entry so that a finished upload can no longer be
                        // cancelled. A cancelled call also ends here, which rejects the upload's
                        // promise.
                        mHttpCalls.remove(uploadKey);
                        promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(), "网络错误");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        mHttpCalls.remove(uploadKey);
                        // Only a 2xx status resolves, and it resolves with the whole response body
                        // read as a string.
                        if (response.isSuccessful()) {
                            promise.resolve(response.body().string());
                        } else {
                            promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(), "文件上传失败");
                        }
                    }
                });
                } catch (Exception e) {
                    promise.reject(ErrorType.EXCEPTION.getCode(), "文件上传失败", e);
                }
            }
        });
    }

    /**
     * Reads up to length bytes starting at location. The length is clamped to the end of the file;
     * for example, with a 1000-byte file, location 900 and length 500 read 100 bytes. A negative
     * location, a location at or past the end, or a non-positive length returns an empty array
     * without opening the file.
     */
    public byte[] getFile(File file, long location, long length) {
        byte[] bytes = new byte[0];
        if (file != null
                && location >= 0
                && length > 0
                && location < file.length()
                && file.exists()) {
            if(location + length > file.length() ) {
                length = file.length() - location;
            }
            bytes = new byte[(int)length];
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");
                raf.seek(location);
                // If the file shrinks before or during the read, readFully throws EOFException,
                // which is an IOException, so the result becomes empty.
                raf.readFully(bytes);
            } catch (IOException ignored) {
                bytes = new byte[0];
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return bytes;
    }

    @ReactMethod
    public void cancel(final String uploadKey, final Promise promise) {
        // Queued behind earlier upload tasks, so a cancel sent right after uploadFile finds the
        // registered call.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Call call = mHttpCalls.get(uploadKey);
                if (call == null) {
                    // An unknown key, or one whose upload already finished, is rejected.
                    promise.reject(ErrorType.PARAM_INVALID.getCode(), "参数错误");
                } else {
                    call.cancel();
                    mHttpCalls.remove(uploadKey);
                    promise.resolve("succ");
                }
            }
        });
    }

    /**
     * Converts a number, string or boolean entry to text, with numbers read through getInt. A
     * missing key, a null map or any other type yields null.
     */
    private String getString(ReadableMap readableMap, String key) {
        String value = null;
        if (readableMap != null && readableMap.hasKey(key)) {
            switch (readableMap.getType(key)) {
                case Number:
                    value = readableMap.getInt(key) + "";
                    break;
                case String:
                    value = readableMap.getString(key);
                    break;
                case Boolean:
                    value = readableMap.getBoolean(key) + "";
                    break;
            }
        }
        return value;
    }

    /**
     * Returns the default unless the entry exists and is a Number. The double is then truncated
     * toward zero, so 12.9 becomes 12.
     */
    private long getLong(ReadableMap readableMap, String key, long defalut) {
        if (readableMap == null
                || !readableMap.hasKey(key)
                || readableMap.getType(key) != ReadableType.Number) {
            return defalut;
        }
        // rn内所有的数字都是double存储
        return (long) readableMap.getDouble(key);
    }
}
