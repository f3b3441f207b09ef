/*
 * Supplies the React bridge with its JavaScript in two stages. During initialisation, loadScript
 * loads the platform bundle synchronously and records its URL. Later, loadBizBundle loads the
 * project's business bundle on the JS queue thread. loadBizBundle needs the bridge saved by
 * loadScript and an instance passed to setCatalystInstance, and it clears both when it finishes.
 * Which source each stage uses depends on the environment and the debug settings in
 * reactIniter.debugDetail. The source can be a dev server, the beta host, BundleCacheLoader,
 * ResWizard, an APK asset or a network download. After a successful load, V8 code cache is written
 * in the background. createDebugExecutorFactory and launchDevTools connect the bridge to a remote
 * debugger.
 */
package com.obdetro.react.init;

import android.content.Context;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JavaJSExecutor;
import com.facebook.react.bridge.ProxyJavaScriptExecutor;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.WebsocketJavaScriptExecutor;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.devsupport.HybridIdDetail;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.v8executor.V8CodeCache;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.uelog.MonitorUtils;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.standardwormpex.thread.PerfTrace;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;
import okio.Okio;

public class ReactBundleLoader<Void> extends JSBundleLoader {

    public static final String emptyStringA = "";
    public static final String emptyStringB = "";

    /**
     * The placeholders are host, port, and "dev" or "min" depending on debugMode.
     */
    public static final String DEBUG_BUNDLE_URL_FORMAT = "http://%s:%s/bundle/platform.android.%s.bundle.js";

    private static final String PRODUCTION_PLATFORM_URL = "http://s.bundlehost.example/rnx_bundle/platform/platform.android.min.bundle.js";
    /**
     * The placeholders are host, port, bundleType, dev and minify; the callers always pass
     * debugMode for dev and its negation for minify.
     */
    private static final String REMOTE_BUNDLE_URL_FORMAT =
            "http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s";
    private static final String BETA_BUNDLE_URL_FORMAT =
            "http://ms.bundlehost.example/rnx_bundle/packages/%s_android_beta_%s/index.bundle";

    private static final String LOCAL_BUNDLE_NAME = "index.bundle";
    /**
     * Held weakly so that the loader does not keep the context reachable; it is only read to open
     * the APK asset.
     */
    private WeakReference<Context> contextRef;
    private ReactIniter reactIniter;
    /**
     * Set by loadScript to the platform bundle's URL or asset name, and reported through
     * getSourceUrl.
     */
    private String sourceUrl = "";
    /**
     * Set by loadBizBundle to the business bundle's URL.
     */
    private String lastSourceUrl = "";
    private WeakReference<CatalystInstance> catalystInstanceRef;
    /**
     * Saved by loadScript for the later business load, which nulls it once done.
     */
    private ReactBridge bridge;

    private static final String DEVTOOLS_URL_FORMAT = "http://%s:%s/launch-js-devtools";

    public static final String PLATFORM_URL = GlobalEnv.isProduct() ? "https://ms.prodhost.example/rnx_bundle/platform_android/platform.js" : "http://ms.bundlehost.example/rnx_bundle/platform_android/platform.js";

    private static final String DEBUGGER_PROXY_URL_FORMAT = "ws://%s:%s/debugger-proxy?role=client";

    /**
     * Both clients are shared by all instances and built on first use from the provider's shared
     * client.
     */
    private static OkHttpClient httpClient;
    private static OkHttpClient devToolsClient;

    public ReactBundleLoader(Context context, ReactIniter reactIniter) {
        contextRef = new WeakReference<>(context);
        this.reactIniter = reactIniter;
    }

    @Override
    public Void loadScript(final ReactBridge bridge) {
        // Started here and closed at the end of this method with a result label, so every return
        // path has to reach endLoadPlatform.
        InitTimeMonitor.RnxLoadMonitor.startLoadPlatform(reactIniter.projectID);
        this.bridge = bridge;
        final String bundleUrl;
        byte[] codeCache = null;
        byte[] bundleBytes;
        GlobalEnv.getPid();
        GlobalEnv.getVid();
        HybridIdDetail hybridIdDetail = reactIniter.debugDetail;
        JSBundleLoader jsBundleLoader;
        // The dev server is used only outside production, and only when the DEV module is selected
        // with Chrome debugging or frame debugging turned on; every other case loads locally.
        if ((!GlobalEnv.isProduct() && hybridIdDetail != null
                && hybridIdDetail.curModule == InitEnvironment.DEV
                && (hybridIdDetail.debugInChrome || hybridIdDetail.debugFrame))) {
            if (hybridIdDetail.debugInChrome) {
                // With host h, port 8081 and debugMode true, the query becomes
                // bundleType=platform&dev=true&minify=false.
                bundleUrl = String.format(REMOTE_BUNDLE_URL_FORMAT, hostOf(hybridIdDetail),
                        hybridIdDetail.port, "platform", hybridIdDetail.debugMode, !hybridIdDetail.debugMode);

                // The same bundle addressed through localhost, passed to the remote-debugger
                // loader together with the device-facing URL.
                String remoteBundleUrl = String.format(REMOTE_BUNDLE_URL_FORMAT, "localhost",
                        hybridIdDetail.port, "platform", hybridIdDetail.debugMode, hybridIdDetail.debugMode ? false : true);
                jsBundleLoader = JSBundleLoader.createRemoteDebuggerBundleLoader(remoteBundleUrl, bundleUrl);
            } else {
                // This test is always true on this path, since the outer condition requires
                // debugInChrome or debugFrame and debugInChrome is false here.
                if (hybridIdDetail.debugFrame) {
                    bundleUrl = String.format(REMOTE_BUNDLE_URL_FORMAT, hostOf(hybridIdDetail), hybridIdDetail.port, "platform",
                            hybridIdDetail.debugMode, hybridIdDetail.debugMode ? false : true);
                } else {
                    bundleUrl = String.format(DEBUG_BUNDLE_URL_FORMAT, hostOf(hybridIdDetail), hybridIdDetail.port, hybridIdDetail.debugMode ? "dev" : "min");
                }
                // Downloads synchronously on the calling thread; downloadBytes throws instead of
                // returning null, so a network failure aborts the load.
                bundleBytes = downloadBytes(bundleUrl);
                jsBundleLoader = JSBundleLoader.createBundleFromBytesWithCodeCache(bundleBytes, bundleUrl,
                        codeCache);
            }

        } else {
            // The local asset name doubles as the source URL reported for cached or bundled
            // platform code.
            bundleUrl = LOCAL_BUNDLE_NAME;
            bundleBytes = BundleCacheLoader.INSTANCE.getPlatform();
            if (bundleBytes == null) {
                // read platform from APK
                bundleBytes = readAssetBytes(contextRef.get(), LOCAL_BUNDLE_NAME);
            }
            // The code cache is only looked up for the local bundle; the dev-server paths pass
            // null.
            codeCache = BundleCacheLoader.INSTANCE.getPlatformCodeCache();
            jsBundleLoader = JSBundleLoader.createBundleFromBytesWithCodeCache(bundleBytes, bundleUrl, codeCache);
        }


        sourceUrl = bundleUrl;
        Logger.error("JSBundleLoader", "[Platform] " + bundleUrl);
        // Other components are told the platform load is starting before the script actually runs.
        RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_PLATFORM_LOAD, null));

        // The cast assumes the chosen loader returns the script bytes, or null, from loadScript.
        bundleBytes = (byte[]) jsBundleLoader.loadScript(bridge);
        final String bundleLoadResult;
        if (bundleBytes != null) {
            final byte[] finalBundleBytes = bundleBytes;
            // Writing the code cache and preloading the next platform copy run off the loading
            // thread, so they do not delay bridge start-up.
            PerfTrace.postToBackground(new Runnable() {
                @Override
                public void run() {
                    V8CodeCache.writePlatformCache(ReactBundleLoader.emptyStringB, finalBundleBytes);
                    BundleCacheLoader.INSTANCE.preloadPlatform();
                }
            }, "savePlatformCodeCache");
            // The label comes from two facts: whether bytes came back, and whether a code cache
            // was supplied. Bytes plus cache gives "illegal", bytes only gives "not_hit", cache
            // only gives "hit", and neither gives "fail".
            if (codeCache != null) {
                bundleLoadResult = "illegal";
            } else {
                bundleLoadResult = "not_hit";
            }
        } else {
            if (codeCache != null) {
                bundleLoadResult = "hit";
            } else {
                bundleLoadResult = "fail";
            }
        }
        InitTimeMonitor.RnxLoadMonitor.endLoadPlatform(reactIniter.projectID, bundleLoadResult);
        // The platform load reports its outcome through the monitor and the source URL, not
        // through this return value.
        return null;
    }

    public void loadBizBundle() {
        // Silently does nothing when setCatalystInstance was never called, when the instance has
        // been collected, or when an earlier business load already cleared the reference.
        if (catalystInstanceRef == null || catalystInstanceRef.get() == null) {
            return;
        }

        // Runs on the instance's JS queue thread, so the blocking cache reads and downloads below
        // stay off the caller's thread.
        catalystInstanceRef.get().getReactQueueConfiguration().getJSQueueThread().runOnQueue(new Runnable() {
            @Override
            public void run() {
                final String projectId = reactIniter.projectID;
                InitTimeMonitor.RnxLoadMonitor.startLoadBiz(projectId);
                final String bundleUrl;
                JSBundleLoader jsBundleLoader;
                HybridIdDetail hybridIdDetail = reactIniter.debugDetail;
                final byte[] codeCache;
                byte[] bundleBytes;
                final String pid = GlobalEnv.getPid();
                final String vid = GlobalEnv.getVid();
                // Outside production, any module except RELEASE loads from the beta host or the
                // dev server; production and RELEASE use the cached or packaged bundle.
                if ((!GlobalEnv.isProduct() && hybridIdDetail != null && hybridIdDetail.curModule != InitEnvironment.RELEASE)) {
                    if (!GlobalEnv.isProduct() && hybridIdDetail != null && hybridIdDetail.curModule == InitEnvironment.BETA) {
                        // The placeholders are the project ID and the selected beta branch.
                        bundleUrl = String.format(BETA_BUNDLE_URL_FORMAT, projectId, hybridIdDetail.betaBranch);
                        codeCache = null;
                        bundleBytes = downloadBytes(bundleUrl);
                        jsBundleLoader = JSBundleLoader.createBundleFromBytesWithCodeCache(bundleBytes, bundleUrl,
                                codeCache);
                    } else {
                        com.facebook.infer.annotation.Assertions.assertNotNull(hybridIdDetail);
                        // The bundleType placeholder is left empty for the business bundle, where
                        // the platform stage passes "platform".
                        bundleUrl = String.format(REMOTE_BUNDLE_URL_FORMAT, hostOf(hybridIdDetail), hybridIdDetail.port, "",
                                hybridIdDetail.debugMode, !hybridIdDetail.debugMode);
                        codeCache = null;
                        if (hybridIdDetail.debugInChrome) {
                            String remoteBundleUrl = String.format(REMOTE_BUNDLE_URL_FORMAT, "localhost", hybridIdDetail.port, "",
                                    hybridIdDetail.debugMode, hybridIdDetail.debugMode ? false : true);
                            jsBundleLoader = JSBundleLoader.createRemoteDebuggerBundleLoader(remoteBundleUrl, bundleUrl);
                        } else if (hybridIdDetail.debugMode) {
                            bundleBytes = downloadBytes(bundleUrl);
                            jsBundleLoader = JSBundleLoader.createBundleFromBytesWithCodeCache(bundleBytes, bundleUrl, codeCache);
                        } else {
                            bundleBytes = downloadBytes(bundleUrl);
                            jsBundleLoader = JSBundleLoader.createBundleFromBytesWithCodeCache(bundleBytes, bundleUrl, codeCache);
                        }
                    }
                } else {
                    // The pid and vid query values are part of the URL, which is also the key
                    // ResWizard is asked to open in fetchBundleBytes.
                    bundleUrl = String.format("https://ms.bizhost.example/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s", projectId, pid, vid);
                    InitTimeMonitor.RnxLoadMonitor.startReadBiz(reactIniter.projectID);
                    // A preloaded copy from BundleCacheLoader is used first; only when it is
                    // missing is the bundle read from ResWizard or the network.
                    bundleBytes = BundleCacheLoader.INSTANCE.getBundle(reactIniter.projectID);
                    if (bundleBytes == null) {
                        bundleBytes = fetchBundleBytes(bundleUrl);
                    }
                    InitTimeMonitor.RnxLoadMonitor.endReadBiz(reactIniter.projectID);
                    Logger.verbose("RNXMonitor", "BizLength: " + bundleBytes.length);
                    codeCache = BundleCacheLoader.INSTANCE.getBundleCodeCache(projectId);
                    jsBundleLoader = JSBundleLoader.createBundleFromBytesWithCodeCache(bundleBytes, bundleUrl, codeCache);
                    // The cached copy is dropped once it has been handed to the loader, so it is
                    // used for this load only.
                    BundleCacheLoader.INSTANCE.removeBundle(projectId);
                }
                bundleBytes = (byte[]) jsBundleLoader.loadScript(bridge);
                final byte[] result = bundleBytes;
                final String bundleLoadResult;
                if (result != null) {
                    PerfTrace.postToBackground(new Runnable() {
                        @Override
                        public void run() {
                            // The code cache is keyed by the loaded package's version and is
                            // skipped when ResWizard has no package named projectId plus
                            // "_android". Pruning after the write keeps only the cache that
                            // pruneBizCache retains for that version.
                            Package pkg = ResWizard.getInstance().getLoadedPackage(projectId + "_android");
                            if (pkg != null) {
                                V8CodeCache.writeBizCache(projectId, pkg.version, result);
                                V8CodeCache.pruneBizCache(projectId, pkg.version);
                            }
                        }
                    }, "saveBizCodeCache");
                    // Same labelling as the platform stage: the result bytes and the presence of a
                    // code cache together pick "illegal", "not_hit", "hit" or "fail".
                    if (codeCache != null) {
                        bundleLoadResult = "illegal";
                    } else {
                        bundleLoadResult = "not_hit";
                    }
                } else {
                    if (codeCache != null) {
                        bundleLoadResult = "hit";
                    } else {
                        bundleLoadResult = "fail";
                    }
                }
                Logger.error("JSBundleLoader", bundleUrl + "");

                lastSourceUrl = bundleUrl;
                // Clearing the bridge and the instance reference makes a later loadBizBundle
                // return early until a new instance is set.
                bridge = null;
                catalystInstanceRef = null;
                // Listeners receive reactIniter so they can tell which project finished loading.
                RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_BIZ_LOADED, reactIniter));
                InitTimeMonitor.RnxLoadMonitor.endLoadBiz(projectId, bundleLoadResult);
            }
        });
    }

    public String getLastSourceUrl() {
        return lastSourceUrl;
    }

    public void setCatalystInstance(CatalystInstance catalystInstance) {
        this.catalystInstanceRef = new WeakReference<>(catalystInstance);
    }

    @Override
    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * Prefers the copy that ResWizard serves for this URL; falling back to the network is reported
     * as a monitoring error, because the bundle was expected to be available locally.
     */
    private byte[] fetchBundleBytes(String bundleUrl) {
        byte[] bundleBytes = readBusinessScript(bundleUrl);
        if (bundleBytes == null) {
            MonitorUtils.error("localpackage", "localpackage_source_requestonline", String.format("business script with url:%s was config in reswizard,but request online!!!", bundleUrl));
            bundleBytes = downloadBytes(bundleUrl);
        }
        return bundleBytes;
    }

    /**
     * Returns null both when ResWizard has no resource for the path and when reading it fails; a
     * read failure is also saved to the UE log.
     */
    private byte[] readBusinessScript(String path) {
        InputStream inputStream = ResWizard.getInstance().openResource(path);
        BufferedSource result = null;
        if (inputStream != null) {
            try {
                result = Okio.buffer(Okio.source(inputStream));
                return result.readByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue("JSBundleLoader", "read business script error:" + e.getMessage());
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * An unreadable or missing asset is turned into a RuntimeException, since the platform bundle
     * is required. The buffer is closed in every case.
     */
    private byte[] readAssetBytes(Context context, String assetName) {
        BufferedSource aBuffer = null;
        try {
            aBuffer = Okio.buffer(Okio.source(context.getAssets().open(assetName)));
            return aBuffer.readByteArray();

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (aBuffer != null) {
                try {
                    aBuffer.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Makes a blocking request and returns the whole body. A non-success status and any
     * IOException both become a RuntimeException, so callers never receive null from here.
     */
    private byte[] downloadBytes(String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        try {
            if (httpClient == null) {
                OkHttpClient client = OkHttpClientProvider.getClient();
                // A 60-second read timeout allows for large bundles, and the 5-second connect
                // timeout makes an unreachable host fail fast.
                httpClient = client.newBuilder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .build();
            }
            Response response = httpClient.newCall(request).execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    return response.body().bytes();
                }
            }
            throw new RuntimeException("response code = " + response.code());
        } catch (IOException e) {
            throw new RuntimeException("JS加载错误，请检查网络是否可用", e);
        }
    }

    /**
     * Opens the dev tools page first. Each create call then opens a websocket to the debugger
     * proxy on the debug host and port and blocks until it connects.
     */
    public ProxyJavaScriptExecutor.Factory createDebugExecutorFactory() {
        final HybridIdDetail hybridIdDetail = reactIniter.debugDetail;
        com.facebook.infer.annotation.Assertions.assertNotNull(hybridIdDetail);
        launchDevTools();

        JavaJSExecutor.Factory factory = new JavaJSExecutor.Factory() {
            @Override
            public JavaJSExecutor create() throws Exception {
                WebsocketJavaScriptExecutor executor = new WebsocketJavaScriptExecutor();
                SimpleSettableFuture<Boolean> future = new SimpleSettableFuture<>();
                executor.connect(
                        String.format(Locale.US, DEBUGGER_PROXY_URL_FORMAT, hybridIdDetail.host, hybridIdDetail.port),
                        createConnectCallback(future));
                try {
                    // Waits up to 90 seconds for the connect callback to complete the future.
                    future.get(90, TimeUnit.SECONDS);
                    return executor;
                } catch (ExecutionException e) {
                    // Unwrap the exception thrown by future.get() and re-throw it
                    throw (Exception) e.getCause();
                } catch (InterruptedException | TimeoutException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        return new ProxyJavaScriptExecutor.Factory(factory);
    }

    private WebsocketJavaScriptExecutor.JSExecutorConnectCallback createConnectCallback(final SimpleSettableFuture<Boolean> future) {
        return new WebsocketJavaScriptExecutor.JSExecutorConnectCallback() {
            @Override
            public void onSuccess() {
                Logger.info("JSBundleLoader", "Websocket callback success");
                future.set(true);
            }

            @Override
            public void onFailure(Throwable cause) {
                Logger.error("JSBundleLoader", "Websocket callback failure: " + cause.getMessage());
                // Completing the future exceptionally is what ends the wait in create, which
                // rethrows the cause.
                future.setException(
                        new IOException("Unable to connect with remote debugger", cause));
            }
        };
    }

    /**
     * Sends a request to the dev server asking it to open the JS dev tools; the call is
     * asynchronous and both its result and any failure are ignored.
     */
    public void launchDevTools() {
        final String jsDevtoolsUrl = String.format(DEVTOOLS_URL_FORMAT, reactIniter.debugDetail.host, reactIniter.debugDetail.port);
        Request request = new Request.Builder()
                .url(jsDevtoolsUrl)
                .build();

        if (devToolsClient == null) {
            // A read and write timeout of 0 means no limit in OkHttp; only connecting is bounded,
            // at 5 seconds.
            devToolsClient = OkHttpClientProvider.getClient().newBuilder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .writeTimeout(0, TimeUnit.MILLISECONDS)
                    .build();
        }

        devToolsClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    /**
     * Lets the URL formatting in loadScript and loadBizBundle accept a null debug detail.
     */
    private String hostOf(@Nullable HybridIdDetail hybridIdDetail) {
        return hybridIdDetail != null ? hybridIdDetail.host : "";
    }
}
