package com.evsafen.sdk.network;

import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ObjectMapperHolder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用于统计每一个请求在每一个阶段耗时数据项,
 * 并最终合并为一条日志(每一个请求都将形成一个日志)进行上报.
 *
 */
public class OkHttpEventListener extends EventListener {

    private static final String LOG_TAG = "okhttp_log";

    @Nullable
    private EvsafenDnsResolver dnsListener;

    public OkHttpEventListener(@Nullable EvsafenDnsResolver dnsListener) {
        this.dnsListener = dnsListener;
    }

    /**
     * Keyed by Call instance.
     */
    protected static Map<Call, OkHttpRequestModel> requestModels = new ConcurrentHashMap<>();

    /**
     * Fields left null are omitted from the JSON, so stages that never ran do not appear. All
     * stage times are milliseconds relative to callStart.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Keep
    public static class OkHttpRequestModel {
        public String url;

        public String netType; // 网络类型
        public String ip; // 当前Ip
        public String dns;
        public String subnetMask;
        public String gateway;

        // wifi专有

        public String ssid; // 连接的WiFi名称
        public String bssid; // mac地址
        public Integer rssi; // 信号强度

        public String location;

        /**
         * This is absolute epoch milliseconds, unlike the stage fields, which are offsets from it.
         */
        public Long callStart;

        public Long dnsStart;
        public Long dnsEnd;
        public Boolean fromHttpDns;
        public String targetIp;

        public Long connectStart;

        public Long connectEnd;

        public Long connectFailed;

        public Long secureConnectStart;

        public Long secureConnectEnd;

        public Long connectionAcquired;

        public Long connectionReleased;

        public Long requestHeadersStart;

        public Long requestHeadersEnd;

        public Long requestBodyStart;

        public Long requestBodyEnd;

        public Long responseHeadersStart;

        public Long responseHeadersEnd;

        public Long responseBodyStart;

        public Long responseBodyEnd;

        public Long callEnd;

        public Long callFailed;

        public String errorMessage;

        public Integer code;

        public String contentLength;

        public String contentType;
    }

    /**
     * Called before this call is enqueued or executed.
     */
    @Override
    public void callStart(Call call) {
        Request request = call.request();
        // Calls to the log upload URL are not tracked. This prevents every upload from producing
        // another log record.
        if (request.url().equals(UELogHelper.getInstance().getUploadUrl())) {
            // 屏蔽日志上传接口
            return;
        }
        OkHttpRequestModel item = new OkHttpRequestModel();
        item.callStart = System.currentTimeMillis();
        item.url = request.url().toString();
        requestModels.put(call, item);

        String netType = (String) NetworkInfoManager.getInstance().getCachedValue(NetworkEnum.NetType);
        item.netType = netType;

        // Address details are collected only when a network type is cached.
        if (!TextUtils.isEmpty(netType)) {
            item.ip = (String) NetworkInfoManager.getInstance().getCachedValue(NetworkEnum.IP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 在android 5.0及以后版本支持的网络属性
                item.dns = (String) NetworkInfoManager.getInstance().getCachedValue(NetworkEnum.DNS);
                item.subnetMask = (String) NetworkInfoManager.getInstance().getCachedValue(NetworkEnum.SubnetMask);
                item.gateway = (String) NetworkInfoManager.getInstance().getCachedValue(NetworkEnum.GateWay);
            }
        }

        if ("WiFi".equals(netType)) {
            item.ssid = (String) NetworkInfoManager.getInstance().getCachedValue(NetworkEnum.SSID);
            item.bssid = (String) NetworkInfoManager.getInstance().getCachedValue(NetworkEnum.BSSID);
            // Unboxing throws a NullPointerException if RSSI is not cached while the network type
            // is "WiFi".
            item.rssi = ((Integer) NetworkInfoManager.getInstance().getCachedValue(NetworkEnum.RSSI)).intValue();
        }
    }

    /**
     * Called immediately before a proxy selector or DNS resolver is invoked to look up the IP address
     * for {@code domainName}.
     *
     * <p>This can be invoked multiple times if a redirect or authorization challenge causes a new
     * connection to be attempted, or if multiple IP addresses are attempted for a host.
     */
    @Override
    public void dnsStart(Call call, String domainName) {
        // Events for a call that is not tracked are ignored; this also covers the skipped upload
        // URL.
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            if (dnsListener != null) {
                // The flag is reset before each lookup so dnsEnd reads only this lookup's value.
                // Repeated lookups overwrite the earlier timings.
                dnsListener.resetFallbackFlag();
            }
            item.dnsStart = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately after a proxy selector or DNS resolver successfully returns from looking up
     * the IP addresses for {@code domainName}.
     *
     * <p>This method is invoked if {@link #dnsStart} was.
     */
    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            // Reads the fallback flag through consumeFallbackFlag; it is false when there is no
            // resolver.
            item.fromHttpDns = dnsListener != null && dnsListener.consumeFallbackFlag();
            item.targetIp = inetAddressList.toString();
            item.dnsEnd = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called when a socket connection is attempted with {@code address}.
     *
     * <p>This method can be invoked, as necessary to complete a call, multiple times if the route
     * fails and another one is attempted.
     *
     * <p>If the call is pulling from a connection pool, this method won't be invoked. Connections
     * that are already held do not require further connectivity to issue a new HTTP request.
     *
     * <p>This method is invoked after {@link #dnsEnd} for routes that require DNS lookup.
     */
    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.connectStart = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately before a TLS handshake.
     */
    @Override
    public void secureConnectStart(Call call) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.secureConnectStart = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately after a TLS handshake.
     *
     * <p>This method is invoked if {@link #secureConnectStart} was.
     */
    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.secureConnectEnd = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately after a socket connection is successfully attempted with {@code address}.
     *
     * <p>This method is invoked if {@link #connectStart} was.
     */
    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.connectEnd = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately after a socket connection fails to be attempted with {@code address}.
     *
     * <p>This method is invoked if {@link #connectStart} was.
     */
    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
                              Protocol protocol, IOException ioe) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.connectFailed = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called after a connection has been acquired for {@code call}.
     */
    @Override
    public void connectionAcquired(Call call, Connection connection) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.connectionAcquired = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called after a connection has been released for {@code call}.
     */
    @Override
    public void connectionReleased(Call call, Connection connection) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.connectionReleased = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately before the request headers are transmitted.
     */
    @Override
    public void requestHeadersStart(Call call) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.requestHeadersStart = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately after the request headers are transmitted.
     *
     * <p>This method is invoked if {@link #requestHeadersStart} was.
     */
    @Override
    public void requestHeadersEnd(Call call, Request request) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.requestHeadersEnd = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately before the request body is transmitted.
     *
     * <p>This method is not invoked if the request does not have a body.
     */
    @Override
    public void requestBodyStart(Call call) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.requestBodyStart = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately after a request body is transmitted.
     *
     * <p>This method is invoked if {@link #requestBodyStart} was.
     */
    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.requestBodyEnd = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately before the response headers are read.
     */
    @Override
    public void responseHeadersStart(Call call) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.responseHeadersStart = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately after the response headers are read.
     *
     * <p>This method is invoked if {@link #responseHeadersStart} was.
     */
    @Override
    public void responseHeadersEnd(Call call, Response response) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            // A later response, for example after a redirect, overwrites these fields, so the last
            // response wins.
            item.code = response.code(); // 请求的http返回码
            if (response.isRedirect()) {
                item.location = response.header("Location"); // 302情况下,Location的值
            }

            item.contentLength = response.header("Content-Length"); // 服务端正常返回的响应长度
            item.contentType = response.header("Content-Type");

            item.responseHeadersEnd = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately before the response body is read.
     */
    @Override
    public void responseBodyStart(Call call) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.responseBodyStart = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called immediately after the response body is read.
     *
     * <p>This method is invoked if {@link #responseBodyStart} was.
     */
    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.responseBodyEnd = System.currentTimeMillis() - item.callStart;
        }
    }

    /**
     * Called when the call has ended; the collected data for the call is then reported.
     */
    @Override
    public void callEnd(Call call) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.callEnd = System.currentTimeMillis() - item.callStart;
            reportRequest(call);
        }
    }

    /**
     * Called when the call fails. A call is considered failed when it is unable to fetch a response.
     * This can happen if a connection cannot be established, a connection fails during a request, or
     * a redirect chain exceeds the configured limit, among other reasons.
     *
     * <p>At most one terminal event will be emitted for a given call. This can be any of {@link
     * #callEnd} or {@link #callFailed}.
     */
    @Override
    public void callFailed(Call call, IOException ioe) {
        OkHttpRequestModel item = requestModels.get(call);
        if (item != null) {
            item.callFailed = System.currentTimeMillis() - item.callStart;
            item.errorMessage = ioe.getMessage(); // 错误信息
            reportRequest(call);
        }
    }

    /**
     * Removes the entry before logging so each call is reported at most once. Serialization errors
     * are swallowed and the record is lost.
     */
    protected void reportRequest(Call call) {
        OkHttpRequestModel item = requestModels.remove(call);
        if (item != null) {
            try {
                Logger.reportError(LOG_TAG, ObjectMapperHolder.getMapper().writeValueAsString(item));
            } catch (JsonProcessingException e) {
            }
        }
    }
}
