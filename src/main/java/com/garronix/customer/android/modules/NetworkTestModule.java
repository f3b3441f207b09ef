/*
 * React Native module that sends one HTTP request from JS and resolves with the status, message,
 * body and a per-call process record. sendRequest validates the headers, url, method and content
 * type, then lazily builds one shared OkHttpClient whose event listener moves each reported call's
 * request model into logMap. The enqueued callback removes that model and attaches it as a
 * "process" map before resolving. Only bad input rejects, always with code "1001"; a network
 * failure still resolves, with code -1.
 */
package com.garronix.customer.android.modules;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.network.OkHttpEventListener;
import com.evsafen.sdk.network.OkHttpEventListener.OkHttpRequestModel;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ObjectMapperHolder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.ByteString;

import org.json.JSONObject;

/**
 * 用于网络请求检测的Module
 */

public class NetworkTestModule extends ReactContextBaseJavaModule {
    private static final String TAG = "NetworkTestModule";
    /**
     * Built on the first request that passes validation and reused for all later requests.
     */
    private OkHttpClient mClient;
    private static final String CONTENT_TYPE_HEADER_NAME = "content-type";
    /**
     * Filled by the event listener and drained by the request callback, which may run on different
     * OkHttp threads. A call the listener has not reported yet yields no process entry.
     */
    private Map<Call, OkHttpRequestModel> logMap = new ConcurrentHashMap<>();

    public NetworkTestModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NetworkTestModule";
    }

    @ReactMethod
    public void sendRequest(String url, String method, ReadableArray headers, String body, final Promise promise) {
        Headers okHeaders = extractHeaders(headers);
        // A null result covers both a missing header array and any malformed header entry, so
        // either case rejects the request.
        if (okHeaders == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(method)) {
            promise.reject("1001", "no header or url or method");
        } else {
            // OkHttp header lookup ignores case, so any capitalisation of content-type is found.
            String type = okHeaders.get(CONTENT_TYPE_HEADER_NAME);
            if (type == null) {
                promise.reject("1001", "no content-type");
            } else {
                if (mClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.eventListener(new OkHttpEventListener(null) {
                        @Override
                        protected void reportRequest(Call call) {
                            // Moves the model out of the listener's own requestModels map into
                            // logMap for the callback to read.
                            OkHttpRequestModel model = requestModels.remove(call);
                            if (null != model) {
                                NetworkTestModule.this.logMap.put(call, model);
                            }
                        }
                    });
                    mClient = builder.build();
                }
                Request.Builder requestBuilder;
                try {
                    // An empty body becomes an empty byte body for POST, PUT and PATCH and null
                    // for other methods. OkHttp throws IllegalArgumentException for a bad url or a
                    // wrong body: GET with body "{}" rejects here.
                    requestBuilder = new Request.Builder()
                        .url(url)
                        .headers(okHeaders)
                        .method(method, TextUtils.isEmpty(body) ? getEmptyBody(method)
                            : RequestBody.create(MediaType.parse(type), body));
                } catch (IllegalArgumentException e) {
                    promise.reject("1001", "invalid url or method", e);
                    return;
                }
                mClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                    private void attachRequestProcess(OkHttpRequestModel callPerfLog, WritableMap param) {
                        if (callPerfLog != null) {
                            try {
                                String logJson = ObjectMapperHolder.getMapper().writeValueAsString(callPerfLog);
                                WritableMap processMap = Arguments.fromJsonObject(new JSONObject(logJson));
                                param.putMap("process", processMap);
                            } catch (Exception e) {
                                Logger.error(TAG, ThrowableStringifier.stringify(e));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure resolves with code -1 and the stringified exception
                        // instead of rejecting the promise.
                        OkHttpRequestModel callPerfLog = logMap.remove(call);
                        WritableMap param = Arguments.createMap();
                        attachRequestProcess(callPerfLog, param);
                        param.putInt("code", -1);
                        param.putString("message", ThrowableStringifier.stringify(e));
                        promise.resolve(param);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        WritableMap param = Arguments.createMap();
                        param.putInt("code", response.code());
                        param.putString("message", response.message());
                        // Only 2xx responses include the body, read fully as a string; other
                        // statuses return just code and message.
                        if (response.isSuccessful() && response.body() != null) {
                            param.putString("responseString", response.body().string());
                        }
                        OkHttpRequestModel callPerfLog = logMap.remove(call);
                        attachRequestProcess(callPerfLog, param);

                        // Closing releases the connection whether or not the body was read.
                        response.close();

                        promise.resolve(param);
                    }
                });
            }
        }
    }

    @Nullable
    private Headers extractHeaders(@Nullable ReadableArray headerArray) {
        Headers customHeaders = null;
        if (headerArray == null) {
            customHeaders = null;
        } else {
            Headers.Builder builder = new Headers.Builder();
            // Each entry must be a two-element array of name and value, such as
            // ["content-type","application/json"]. The first malformed entry returns null for the
            // whole set.
            for (int i = 0, size = headerArray.size(); i < size; i++) {
                ReadableArray header = headerArray.getArray(i);
                if (header == null || header.size() != 2) {
                    return customHeaders;
                }
                builder.add(header.getString(0), header.getString(1));
            }

            customHeaders = builder.build();
        }
        return customHeaders;
    }

    /**
     * OkHttp requires a non-null body for these three methods, so an empty one is supplied; other
     * methods get null.
     */
    private RequestBody getEmptyBody(String method) {
        if (method.equalsIgnoreCase("POST") ||
                method.equalsIgnoreCase("PUT") ||
                method.equalsIgnoreCase("PATCH")) {
            return RequestBody.create(null, ByteString.EMPTY);
        }
        return null;
    }
}
