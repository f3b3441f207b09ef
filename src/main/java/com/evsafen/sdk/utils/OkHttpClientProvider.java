/*
 * Supplies the app-wide HTTP client. It is built lazily once with default timeouts, the registered
 * builder configurers, and TLS 1.2 setup for older Android versions. Callers receive a delegating
 * proxy whose accessors and call methods forward to the current client field, so a client swapped
 * in by setCustomizer reaches code that already holds the proxy. createCallFactory sends a request
 * to a QUIC call factory when a provider is set and the protocol setting or a Use-Quic header asks
 * for it. Otherwise it returns the shared client or a copy with per-call timeouts.
 */
package com.evsafen.sdk.utils;

import android.os.Build;
import android.util.Log;

import java.net.Proxy;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.http.Tls12SocketFactory;
import com.evsafen.sdk.http2.HttpClientProvider;

import javax.annotation.Nullable;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.TlsVersion;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class OkHttpClientProvider {

    public static final String PROTOCOL_QUIC = "QUIC";
    public static final String PROTOCOL_DEFAULT = "DEFAULT";
    /**
     * Set when buildClient starts; once true, addBuilderInterceptor rejects new configurers.
     */
    private static volatile boolean clientBuilt;
    /**
     * The real client: null until ensureClient builds it, and replaceable through setCustomizer.
     */
    private static volatile OkHttpClient client;
    private static final String HEADER_USE_QUIC = "Use-Quic";

    /**
     * Null means createCallFactory always uses OkHttp.
     */
    private static HttpClientProvider quicProvider;
    /**
     * Applied by buildClient in registration order.
     */
    private static final List<BuilderConfigurer> builderInterceptors = new ArrayList<>();
    private static volatile String protocol = PROTOCOL_DEFAULT;

    public interface BuilderConfigurer {
        void configure(OkHttpClient.Builder builder);
    }

    /**
     * Each overridden method forwards to whatever client holds at call time. getClient and
     * createCallFactory call ensureClient before handing the proxy out, since every forward needs
     * client to be set.
     */
    private static final OkHttpClient proxyClient = new OkHttpClient() {
        @Override
        public int connectTimeoutMillis() {
            return client.connectTimeoutMillis();
        }

        @Override
        public int readTimeoutMillis() {
            return client.readTimeoutMillis();
        }

        @Override
        public int writeTimeoutMillis() {
            return client.writeTimeoutMillis();
        }

        @Override
        public int pingIntervalMillis() {
            return client.pingIntervalMillis();
        }

        @Override
        public Proxy proxy() {
            return client.proxy();
        }

        @Override
        public ProxySelector proxySelector() {
            return client.proxySelector();
        }

        @Override
        public CookieJar cookieJar() {
            return client.cookieJar();
        }

        @Nullable
        @Override
        public Cache cache() {
            return client.cache();
        }

        @Override
        public Dns dns() {
            return client.dns();
        }

        @Override
        public SocketFactory socketFactory() {
            return client.socketFactory();
        }

        @Override
        public SSLSocketFactory sslSocketFactory() {
            return client.sslSocketFactory();
        }

        @Override
        public HostnameVerifier hostnameVerifier() {
            return client.hostnameVerifier();
        }

        @Override
        public CertificatePinner certificatePinner() {
            return client.certificatePinner();
        }

        @Override
        public Authenticator authenticator() {
            return client.authenticator();
        }

        @Override
        public Authenticator proxyAuthenticator() {
            return client.proxyAuthenticator();
        }

        @Override
        public ConnectionPool connectionPool() {
            return client.connectionPool();
        }

        @Override
        public boolean followSslRedirects() {
            return client.followSslRedirects();
        }

        @Override
        public boolean followRedirects() {
            return client.followRedirects();
        }

        @Override
        public boolean retryOnConnectionFailure() {
            return client.retryOnConnectionFailure();
        }

        @Override
        public Dispatcher dispatcher() {
            return client.dispatcher();
        }

        @Override
        public List<Protocol> protocols() {
            return client.protocols();
        }

        @Override
        public List<ConnectionSpec> connectionSpecs() {
            return client.connectionSpecs();
        }

        @Override
        public List<Interceptor> interceptors() {
            return client.interceptors();
        }

        @Override
        public List<Interceptor> networkInterceptors() {
            return client.networkInterceptors();
        }

        @Override
        public EventListener.Factory eventListenerFactory() {
            return client.eventListenerFactory();
        }

        @Override
        public Call newCall(Request request) {
            return client.newCall(request);
        }

        @Override
        public WebSocket newWebSocket(Request request, WebSocketListener listener) {
            return client.newWebSocket(request, listener);
        }

        @Override
        public Builder newBuilder() {
            return client.newBuilder();
        }

        @Override
        public int hashCode() {
            return client.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return client.equals(obj);
        }

        @Override
        public String toString() {
            return client.toString();
        }
    };

    public static OkHttpClient getClient() {
        ensureClient();

        return proxyClient;
    }

    public static void setQuicProvider(HttpClientProvider provider){
        OkHttpClientProvider.quicProvider = provider;
    }

    public static Call.Factory createCallFactory(int connectTimeoutMs, Headers headers, String url){
        //根据配置
        if((quicProvider != null)){

            // QUIC is tried when the global protocol is QUIC and the request has no Use-Quic
            // header, or when the header reads true (case-insensitive). With protocol QUIC, a
            // header of false therefore forces OkHttp. headers must be non-null whenever a
            // provider is set.
            if((PROTOCOL_QUIC.equals(protocol) && headers.get(HEADER_USE_QUIC) == null) || Boolean.valueOf(headers.get(HEADER_USE_QUIC))){
                // Falls through to OkHttp if the provider disables this URL or returns no factory.
                if(quicProvider.isEnabled(url)){
                    Call.Factory callFactory = quicProvider.getCallFactory();
                    if(callFactory != null){
                        return callFactory;
                    }
                }
            }
        }

        ensureClient();
        // With the default client, a request for 10000 ms gets the shared proxy. A request for
        // 5000 ms yields a new client derived from the current one, with connect, read and write
        // timeouts all at 5000 ms.
        if (connectTimeoutMs == proxyClient.connectTimeoutMillis()) {
            return proxyClient;
        } else {
            return proxyClient.newBuilder()
                    .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                    .build();
        }
    }

    public static synchronized void setCustomizer(OkHttpClientCustomizer customizer) {
        // Holds the same class lock as ensureClient. It builds the client first if needed, then
        // replaces it with the customizer's result, which the proxy uses from then on.
        client = customizer.replace(getClient().newBuilder());
    }

    public static OkHttpClient buildClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false);
        // The flag is set before the configurers run, so a configurer that registers another
        // configurer throws.
        clientBuilt = true;
        for (BuilderConfigurer builderConfigurer : builderInterceptors) {
            builderConfigurer.configure(builder);
        }

        // TLS setup runs after the configurers, so on API 16–19 its socket factory and connection
        // specs override theirs.
        return configureTls(builder).build();
    }

    public static OkHttpClient.Builder configureTls(OkHttpClient.Builder builder) {
        // 配置tls1.2
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Applies only from JELLY_BEAN through KITKAT; other versions get the builder back
            // unchanged.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    builder.sslSocketFactory(new Tls12SocketFactory());
                    ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2)
                            .build();

                    // List order sets preference: the TLS 1.2-only modern spec first, then
                    // compatible TLS, then cleartext for plain HTTP.
                    List<ConnectionSpec> specs = new ArrayList<>();
                    specs.add(cs);
                    specs.add(ConnectionSpec.COMPATIBLE_TLS);
                    specs.add(ConnectionSpec.CLEARTEXT);

                    builder.connectionSpecs(specs);
                } catch (Exception exc) {
                    // On failure the error is logged, and the builder keeps whatever was set
                    // before the exception.
                    Log.e("OkHttpClientProvider", "Error while enabling TLS 1.2", exc);
                }
            }
        }

        return builder;
    }

    /**
     * Throws once the client has been built; otherwise registers the configurer.
     */
    public static void addBuilderInterceptor(BuilderConfigurer configurer) {
        if (clientBuilt) {
            throw new RuntimeException("addBuilderInterceptor只能在createClient之前调用！");
        }
        builderInterceptors.add(configurer);
    }

    /**
     * Double-checked locking on the volatile field means concurrent first callers build the client
     * only once.
     */
    private static void ensureClient() {
        if (client == null) {
            synchronized (OkHttpClientProvider.class) {
                if (client == null) {
                    client = buildClient();
                }
            }
        }
    }

    /**
     * Only "QUIC" enables protocol-driven QUIC in createCallFactory; any other value leaves the
     * choice to the Use-Quic header.
     */
    public static void setProtocol(String protocol){
        OkHttpClientProvider.protocol = protocol;
    }
}
