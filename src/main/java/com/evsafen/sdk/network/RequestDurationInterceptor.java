/*
 * Times each OkHttp call and reports it as a network_request_duration average through
 * MonitorUtils, with host and path, network type and, when there is a response, its status code.
 * Measuring and reporting are split: intercept takes timestamps on the calling thread, while
 * logRequest posts the JSON building and recording to the main thread. Fast successful calls send
 * only the summary object. Failed or slow calls also send a detail object with error text, stack
 * trace, query string and Wi-Fi data.
 */
package com.evsafen.sdk.network;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.uelog.MonitorUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.utils.WifiUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求耗时拦截器
 */
public class RequestDurationInterceptor implements Interceptor {

    private static final String CATEGORY = "network";

    public static final String EVENT_REQUEST_DURATION = "network_request_duration";


    @Override
    public Response intercept(Chain chain) throws IOException {
        // The clock is read before proceed, so the duration covers everything chain.proceed does
        // for this request.
        final long t0 = System.currentTimeMillis();
        final Request request = chain.request();
        Response response = null;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // A failed call is reported with no response and a duration of -1, then the same
            // exception is rethrown so callers see the failure unchanged.
            logRequest(request, null, e, -1);
            throw e;
        }

        final long t1 = System.currentTimeMillis();
        // response.request() is used rather than the original, so after a redirect the logged URL
        // is the one the final response answers.
        logRequest(response.request(), response, null, (t1 - t0));

        return response;
    }

    /**
     * Wraps the name in its own type so it can be stored as an OkHttp tag keyed by this class
     * without clashing with other tags; toString returns the name, which is what the JSON shows.
     */
    private static class RequestTag {
        private final String value;

        private RequestTag(String name) {
            this.value = name;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * 使用它来tag请求，会添加到log中。
     */
    public static void tagRequest(Request.Builder builder, String name) {
        // A null or empty name leaves the builder untagged, so no extraMessage field is added.
        if (!TextUtils.isEmpty(name)) {
            builder.tag(RequestTag.class, new RequestTag(name));
        }
    }

    /**
     * 网络请求异常,error不为null/duration为-1;<br/>
     * 网络请求完成,error为null/duration为耗时;
     */
    private static void logRequest(final Request request, final Response response, @Nullable final Exception error, final long duration) {
        //排除上报日志的url，避免无限循环
        if (request.url().equals(UELogHelper.getInstance().getUploadUrl())) {
            return;
        }
        final String host = request.url().host();
        // Everything inside the Runnable runs later on the main thread, not on the thread making
        // the call, so building and recording the report does not delay the response.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                String url = host + request.url().encodedPath();
                final int networkType = NetworkUtils.getNetworkType();
                final String networkTypeStr;
                // Maps the integer from NetworkUtils to a label; any code outside 0 to 4 becomes
                // UNKNOWN, and the WIFI label later decides whether Wi-Fi fields are added.
                switch (networkType) {
                    case 0:
                        networkTypeStr = "NULL";
                        break;
                    case 1:
                        networkTypeStr = "WIFI";
                        break;
                    case 2:
                        networkTypeStr = "2G";
                        break;
                    case 3:
                        networkTypeStr = "3G";
                        break;
                    case 4:
                        networkTypeStr = "4G";
                        break;
                    default:
                        networkTypeStr = "UNKNOWN";
                        break;
                }

                JSONObject rootObj = new JSONObject();
                // A JSONException here is dropped, leaving whatever fields were put before it.
                try {
                    rootObj.put("url", url);
                    rootObj.put("networkType", networkTypeStr);
                    if (response != null) {
                        rootObj.put("code", response.code());
                    }
                    RequestTag extraMessage = request.tag(RequestTag.class);
                    if (extraMessage != null) {
                        rootObj.put("extraMessage", extraMessage);
                    }
                } catch (JSONException ignore) {
                }

                // 此处的实现模式是默认200ms，表明网络质量达标了，不需要发detailObj的数据
                if (error == null && duration <= 200) {
                    // 网络质量达标，上传一次
                    MonitorUtils.recordAverage(EVENT_REQUEST_DURATION, duration, rootObj, null);
                } else {//需要上报上下文

                    // Reached when there is an error or the call took over 200 ms, e.g. a 350 ms
                    // success, or any failure, whose duration of -1 is below 200 but still lands
                    // here because error is set.
                    JSONObject detailObj = new JSONObject();
                    if (error != null) {
                        try {
                            detailObj.put("errMessage", error.getMessage());
                            StackTraceElement[] stackTraces = null;
                            try {
                                stackTraces = error.getStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                stackTraces = new StackTraceElement[]{};
                            }
                            StringBuilder builder = new StringBuilder();
                            // Each frame goes on its own line ending in CRLF; an empty trace is
                            // written as the text no stacktrace.
                            if (stackTraces.length > 0) {
                                for (StackTraceElement e : stackTraces) {
                                    builder.append(e.toString()).append("\r\n");
                                }
                            } else {
                                builder.append("no stacktrace");
                            }
                            detailObj.put("errStackTrace", builder.toString());
                        } catch (JSONException ignored) {
                        }
                    }

                    try {
                        // The query string is sent only in this detail branch; encodedQuery is
                        // null when the URL has none.
                        detailObj.put("query", request.url().encodedQuery());

                        if ("WIFI".equals(networkTypeStr)) {
                            // SSID and RSSI are added only under the WIFI label; concatenating
                            // with an empty string turns a null SSID into the text null.
                            detailObj.put("ssid", "" + WifiUtils.getSsid(ApplicationUtil.getApplication()));
                            detailObj.put("rssi", WifiUtils.getRssi(ApplicationUtil.getApplication()));
                        }
                    } catch (JSONException ignored) {
                    }

                    // Same event name as the fast path, but with the detail object attached.
                    MonitorUtils.recordAverage(EVENT_REQUEST_DURATION, duration, rootObj, detailObj);
                }
            }
        });
    }


}
