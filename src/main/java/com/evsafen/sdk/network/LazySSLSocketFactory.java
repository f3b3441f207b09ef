/*
 * Wraps an SSLSocketFactory so that a replacement factory is built by a supplied Callable only
 * when first needed. Until then every call goes to the initial delegate. The first call with no
 * host, with an InetAddress target, or with a host starting with "x1" runs the Callable and swaps
 * its result in for all later calls. preCreateDelegate lets callers build the replacement ahead of
 * time.
 */
package com.evsafen.sdk.network;

import android.text.TextUtils;

import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.thread.PerfTrace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocketFactory;

/**
 * 延迟加载
 *
 */
@Keep
public class LazySSLSocketFactory extends SSLSocketFactory {
    private static final String TAG = "LazySSLSocketFactory";

    private final Callable<SSLSocketFactory> delegateFactory;
    private volatile SSLSocketFactory delegate;
    /**
     * Set once the Callable succeeds; while it is non-null no further creation is attempted, and
     * delegate already points at it.
     */
    private volatile SSLSocketFactory newDelegate;

    public LazySSLSocketFactory(SSLSocketFactory realDelegate, Callable<SSLSocketFactory> factory) {
        this.delegate = realDelegate;
        this.delegateFactory = factory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        ensureCreateDelegate(null);
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        ensureCreateDelegate(null);
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        ensureCreateDelegate(host);
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        ensureCreateDelegate(host);
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        ensureCreateDelegate(host);
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        ensureCreateDelegate(null);
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        ensureCreateDelegate(null);
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    public void preCreateDelegate() {
        ensureCreateDelegate(null);
    }

    private void ensureCreateDelegate(String host) {
        if (newDelegate == null) {
            boolean needCreate = false;
            // Example: createSocket with host "x1a" builds the replacement, while any other named
            // host returns here and keeps using the initial delegate.
            if (TextUtils.isEmpty(host)) {
                needCreate = true;
            } else if (host.startsWith("x1")) {
                needCreate = true;
            }

            if (!needCreate) {
                return;
            }

            // Double-checked under the instance lock with volatile fields, so concurrent callers
            // run the Callable at most once. A failure is rethrown unchecked and leaves
            // newDelegate null, so a later eligible call tries again. The trace name ends in
            // "null" when no host is given.
            synchronized (this) {
                if (newDelegate == null) {
                    // 执行检查创建
                    try {
                        PerfTrace.beginTrace("SSLFactoryCreate_" + host);
                        Logger.debug(TAG, "ensureCreateDelegate invoked");
                        newDelegate = delegateFactory.call();
                        delegate = newDelegate;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        PerfTrace.endTrace();
                    }
                }
            }
        }
    }

}
