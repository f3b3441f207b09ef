/*
 * Times each phase of an OkHttp call and logs the result as one JSON line under the quic_log tag.
 * callStart creates a QuicRequestModel, stores it in a static map keyed by the Call and fills in
 * the device's network details. Each later event callback looks the model up and stores the
 * milliseconds elapsed since callStart. callEnd or callFailed then hands the call to report, which
 * removes the entry and serialises it, so each call is logged at most once. The map is static and
 * concurrent, so every listener instance and every thread shares it.
 */
package com.evsafen.sdk.network;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.NetworkUtils;
import com.evsafen.sdk.utils.ObjectMapperHolder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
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
 * Records the timing of each phase of a call and logs it as JSON when the call ends or fails.
 */
public class QuicEventListener extends EventListener {
    private static final String TAG = "quic_log";
    /**
     * Holds one model per call in flight; an entry lives from callStart until report removes it,
     * so a call that never reaches callEnd or callFailed keeps its entry.
     */
    private static Map<Call, QuicRequestModel> requestModels = new ConcurrentHashMap<>();

    /**
     * Queried in dnsStart and dnsEnd for the flag stored in fromHttpDns; both callbacks skip it
     * when it is null.
     */
    @NonNull
    private EvsafenDnsResolver dnsResolver;

    public QuicEventListener(@NonNull EvsafenDnsResolver dnsResolver) {
        this.dnsResolver = dnsResolver;
    }

    @Override
    public void callStart(Call call) {
        QuicRequestModel model = new QuicRequestModel();
        // callStart is the only absolute timestamp, in epoch milliseconds; every other timing
        // field is an offset from it, e.g. callStart 1000 and a DNS start at 1012 give dnsStart
        // 12.
        model.callStart = System.currentTimeMillis();
        model.url = call.request().url().toString();
        requestModels.put(call, model);
        // Record the network environment at the start of the call
        Context context = ApplicationUtil.getContext();
        String netType = NetworkUtils.getNetworkTypeName(context);
        model.netType = netType;
        // An empty network type name skips the address, DNS, mask and gateway lookups; those
        // fields stay null and are left out of the JSON.
        if (!TextUtils.isEmpty(netType)) {
            model.ip = NetworkUtils.getLocalIpAddress(true);
            // DNS servers, subnet mask and gateways are only read on API 21 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                model.dns = NetworkUtils.joinWithSpaces(NetworkUtils.getDnsServers(context));
                model.subnetMask = NetworkUtils.getSubnetMask(context);
                model.gateway = NetworkUtils.joinWithSpaces(NetworkUtils.getGateways(context));
            }
        }
        // Wi-Fi details are read only when the type name is exactly "WiFi"; any other value leaves
        // ssid, bssid and rssi null.
        if ("WiFi".equals(netType)) {
            model.ssid = NetworkUtils.getWifiSsid(context);
            model.bssid = NetworkUtils.getWifiMacAddress(context);
            model.rssi = NetworkUtils.getWifiRssi(context);
        }
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        // Callbacks for a call with no model do nothing: either callStart was not seen for it, or
        // it was already reported. The same guard repeats in every callback below.
        QuicRequestModel model = requestModels.get(call);

        if (model != null) {
            if (dnsResolver != null) {
                // Clears the resolver's flag before this lookup, so the value consumed in dnsEnd
                // concerns this lookup and not an earlier one.
                dnsResolver.resetFallbackFlag();
            }
            model.dnsStart = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            // When there is no resolver this is false rather than null, so fromHttpDns appears in
            // the JSON whenever DNS completes.
            model.fromHttpDns = dnsResolver != null && dnsResolver.consumeFallbackFlag();
            // Keeps every resolved address in one string, in List.toString form.
            model.targetIp = inetAddressList.toString();
            model.dnsEnd = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            // When OkHttp tries another route, connectStart fires again and this overwrites the
            // earlier offset, so a repeated phase reports only its last occurrence.
            model.connectStart = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.secureConnectStart = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.secureConnectEnd = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.connectEnd = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            // Only the time of the last failed attempt is kept; the exception itself is not
            // recorded here.
            model.connectFailed = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.connectionAcquired = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.connectionReleased = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void requestHeadersStart(Call call) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.requestHeadersStart = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.requestHeadersEnd = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void requestBodyStart(Call call) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.requestBodyStart = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.requestBodyEnd = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.responseHeadersStart = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            // Headers are copied as strings; a missing header stays null and is omitted from the
            // JSON.
            model.code = response.code();
            // For redirects, record the target location
            if (response.isRedirect()) {
                // Location is kept only when the response is a redirect; other responses leave it
                // null.
                model.location = response.header("Location");
            }
            // Content-Length is kept as the raw header text, not parsed to a number.
            model.contentLength = response.header("Content-Length");
            model.contentType = response.header("Content-Type");
            model.responseHeadersEnd = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.responseBodyStart = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            model.responseBodyEnd = System.currentTimeMillis() - model.callStart;
        }
    }

    @Override
    public void callEnd(Call call) {
        QuicRequestModel model = requestModels.get(call);
        if (model != null) {
            // Set before report so the logged model includes callEnd.
            model.callEnd = System.currentTimeMillis() - model.callStart;

            report(call);
        }
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        QuicRequestModel model = requestModels.get(call);
        if (null != model) {
            model.callFailed = System.currentTimeMillis() - model.callStart;

            StringWriter writer = null;
            PrintWriter printWriter = null;
            try {
                writer = new StringWriter();
                printWriter = new PrintWriter(writer);
                // The full stack trace of the failure, not just its message, becomes errorMessage.
                ioe.printStackTrace(printWriter);
                model.errorMessage = writer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (printWriter != null) {
                        printWriter.close();
                    }
                    if (writer != null) {
                        writer.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reported whether or not the stack trace was captured; errorMessage stays null if
            // capturing it threw.
            report(call);
        }
    }

    private void report(Call call) {
        // Removes the entry before serialising, so it is dropped even when serialisation fails. A
        // second callEnd or callFailed for the same call finds nothing to log.
        QuicRequestModel model = requestModels.remove(call);
        if (model != null) {
            try {
                // A JsonProcessingException is swallowed, so a model that fails to serialise is
                // lost without any log line.
                Logger.info(TAG, ObjectMapperHolder.getMapper().writeValueAsString(model));
            } catch (JsonProcessingException e) {
            }
        }
    }

    /**
     * NON_NULL makes the JSON carry only the phases that actually ran; e.g. a call on a pooled
     * connection produces no dns or connect fields.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Keep
    public static class QuicRequestModel {
        public Long callStart;
        public Long dnsStart;
        public Long dnsEnd;
        public Long connectStart;
        public Long connectFailed;
        public Long connectEnd;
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
        public String url;
        public String location;
        public Integer code;
        public String contentLength;
        public String contentType;
        public String ip;
        public String targetIp;
        public String netType;
        public String ssid;
        public String bssid;
        /**
         * Integer rather than int so it stays null, and is omitted, when the network is not Wi-Fi.
         */
        public Integer rssi;
        public String dns;
        public String subnetMask;
        public String gateway;
        /**
         * Boolean rather than boolean so it stays null, and is omitted, when no DNS lookup ran for
         * this call.
         */
        public Boolean fromHttpDns;
    }
}
