/*
 * Loads a React Native runtime in two stages. loadScript picks a platform bundle and runs it on
 * the bridge it is given, choosing among a downloaded script, a remote-debugger loader, a cached
 * resource or a packaged asset, based on GlobalEnv and the shared
 * ReactInitAssistant.hybridIdDetail. The bridge is kept so that loadBusinessScript can later load
 * the business bundle onto it from the JS queue thread, which needs temporarySaveCatalyst to have
 * been called first. Network fetches run synchronously and report failures through
 * ReactInitObserver before throwing. getProxyFactory and launchJSDevtools set up Chrome debugging
 * over a websocket to the configured host and port.
 */
package com.obdetro.react.init;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.common.logging.FLog;
import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JavaJSExecutor;
import com.facebook.react.bridge.ProxyJavaScriptExecutor;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.WebsocketJavaScriptExecutor;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.obdetro.react.devsupport.HybridIdDetail;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.GlobalEnv;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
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

public class JSBundleLoaderWizard extends JSBundleLoader {
    public static final String TAG = "JSBundleLoader";
    /**
     * Both formats take the host first and then the port.
     */
    private static final String LAUNCH_JS_DEVTOOLS_COMMAND_URL_FORMAT = "http://%s:%s/launch-js-devtools";
    private static final String WEBSOCKET_PROXY_URL_FORMAT = "ws://%s:%s/debugger-proxy?role=client";

    /**
     * The five placeholders are host, port, bundle type ("platform" or "biz"), dev flag and minify
     * flag. Callers always pass debugMode and then its negation, so debugMode true gives
     * dev=true&minify=false and debugMode false gives dev=false&minify=true.
     */
    private static final String DEV_URL = "http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s";
    private static final String BETA_BIZ = "http://ms.beta-host.example/rnx_bundle/packages/%s_android_beta_%s/index.bundle";
    private static final String PLATFORM_ASSETS_URL = "assets://index.bundle";
    private static final String DEV_PROD_URL = "http://s.beta-host.example/rnx_bundle/platform/platform.android.min.bundle.js";
    /**
     * Chosen once, when the class is initialized. The same string is also the key used to look up
     * a cached copy in ResWizard.
     */
    public static final String RELEASE_PLATFORM = GlobalEnv.isProduct() ? "https://ms.release-host.example/rnx_bundle/platform_android/platform.js" : "http://ms.beta-host.example/rnx_bundle/platform_android/platform.js";
    public static final String RELEASE_BIZ = "https://ms.release-host.example/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s";
    /**
     * Shared by all instances and used only by launchJSDevtools, which creates it lazily on first
     * use.
     */
    private static OkHttpClient client;
    public static final String PLATFORM_STATIC_URL = "http://%s:%s/bundle/platform.android.%s.bundle.js";

    /**
     * Held weakly so the loader does not keep the Context alive. It is read only when falling back
     * to the packaged asset.
     */
    private WeakReference<Context> mContext;
    //用来暂存 Catalyst，便于在 JS Thread 上加载 bizBundle。当 loadBusinessScript() 执行完成 set 为 null
    private WeakReference<CatalystInstance> mCatalystInstance;
    /**
     * Replaced on every run of loadBusinessScript.
     */
    private JSBundleLoader mBusinessBundleLoader;
    // 加载业务 bundle2 和 加载基座 bundle1 时用到的 bridge，执行完 loadBusinessScript 之后，将被置为 null
    private ReactBridge mTempBridge;
    /**
     * Stays empty until loadScript has chosen a platform source. It is what getSourceUrl reports.
     */
    private String mUrl = "";
    /**
     * Stays empty until the business bundle has been loaded on the JS thread.
     */
    private String mBizUrl = "";

    public JSBundleLoaderWizard(Context mContext) {
        this.mContext = new WeakReference<>(mContext);
    }

    @Override
    public void loadScript(ReactBridge bridge) {
        // Kept so that loadBusinessScript can later load the business bundle onto the same bridge.
        mTempBridge = bridge;
        String pid = GlobalEnv.getPid();
        String vid = GlobalEnv.getVid();

        JSBundleLoader platformLoader;
        String platformUrl;
        final HybridIdDetail detail = ReactInitAssistant.hybridIdDetail;
        // In dev builds there are three cases. Without a detail, or with a module other than DEV,
        // a prebuilt platform bundle is downloaded. With debugInChrome, a remote debugger loader
        // is used. Otherwise the platform bundle is fetched from the configured host.
        if (GlobalEnv.isDev()) {
            if (detail == null || detail.curModule != InitEnvironment.DEV) {
                //release 环境
                platformUrl = DEV_PROD_URL;
                String script = getScriptFromNetwork(platformUrl);
                platformLoader =  JSBundleLoader.createBundleFromString(script, platformUrl);

            } else if (detail.debugInChrome) {
                // debug 模式
                platformUrl = String.format(DEV_URL, getHost(detail), detail.port, "platform", detail.debugMode, !detail.debugMode);
                // The debugger loader gets a "localhost" URL, while platformUrl keeps the
                // configured host and is the value recorded in mUrl.
                String serverPlatformUrl = String.format(DEV_URL, "localhost", detail.port, "platform", detail.debugMode, !detail.debugMode);
                platformLoader = JSBundleLoader.createRemoteDebuggerBundleLoader(serverPlatformUrl, platformUrl);

            } else {
                if (detail.debugFrame) {
                    // 三方 debug 模式
                    platformUrl = String.format(DEV_URL, getHost(detail), detail.port, "platform", detail.debugMode, !detail.debugMode);
                } else {
                    // 本地或者 beta 环境
                    platformUrl = String.format(PLATFORM_STATIC_URL, getHost(detail), detail.port, detail.debugMode? "dev": "min");
                }
                String script = getScriptFromNetwork(platformUrl);
                platformLoader = JSBundleLoader.createBundleFromString(script, platformUrl);
            }
        } else {
            platformUrl = RELEASE_PLATFORM;

            // Non-dev builds first ask ResWizard for a cached copy keyed by the release URL. When
            // none exists, they fall back to the packaged asset, and the recorded source URL
            // changes to the asset URL.
            InputStream inputStream = ResWizard.getInstance().getResource(platformUrl);

            if (inputStream != null) {
                BufferedSource source = Okio.buffer(Okio.source(inputStream));
                try {
                    String script = source.readString(Charset.forName("UTF-8"));
                    platformLoader = JSBundleLoader.createBundleFromString(script, platformUrl);
                } catch (IOException e) {
                    // If a resource was found but cannot be read, loading fails here; the asset
                    // fallback is not tried in that case.
                    throw new IllegalArgumentException("[PLATFORM] Error while reading from reswizard", e);
                }
            } else {
                platformUrl = PLATFORM_ASSETS_URL;
                platformLoader = JSBundleLoader.createFileLoader(mContext.get(), PLATFORM_ASSETS_URL);
            }
        }
        // Recorded before the script runs, so the chosen source is set even if loading throws.
        mUrl = platformUrl;
        Log.e(TAG, "[Platform] " + platformUrl);
        platformLoader.loadScript(bridge);
    }

    public void loadBusinessScript() {
        // Precondition: temporarySaveCatalyst must have been called before this method.
        final CatalystInstance catalystInstance = mCatalystInstance.get();
        // The business bundle is loaded on the JS queue thread, which is the thread that runs the
        // bridge's JavaScript.
        catalystInstance.getReactQueueConfiguration().getJSQueueThread().runOnQueue(new Runnable() {
            @Override
            public void run() {
                String bizUrl;
                String pid = GlobalEnv.getPid();
                String vid = GlobalEnv.getVid();
                HybridIdDetail detail = ReactInitAssistant.hybridIdDetail;

                // The release bundle is used in product builds, and in dev builds whose detail
                // selects RELEASE. The beta bundle is used for BETA. Every other case goes to the
                // dev server and requires a non-null detail.
                if (
                        GlobalEnv.isProduct() ||
                                (GlobalEnv.isDev() && detail != null && detail.curModule == InitEnvironment.RELEASE)){
                    //release 环境
                    bizUrl = String.format(RELEASE_BIZ,
                            ReactInitAssistant.hybridID,
                            pid,
                            vid);

                    String script = getScriptFromNetwork(bizUrl);
                    mBusinessBundleLoader = JSBundleLoader.createBundleFromString(script, bizUrl);
                } else {
                    //测试环境
                    if (!GlobalEnv.isProduct() && detail != null && detail.curModule == InitEnvironment.BETA) {
                        // beta 环境
                        bizUrl = String.format(BETA_BIZ, ReactInitAssistant.hybridID, detail.betaBranch);
                        String script = getScriptFromNetwork(bizUrl);
                        mBusinessBundleLoader = JSBundleLoader.createBundleFromString(script, bizUrl);

                    } else {
                        // 开发环境
                        Assertions.assertNotNull(detail);
                        //根据调试环境决定业务 url is dev or not/mini or not
                        bizUrl = String.format(DEV_URL, getHost(detail), detail.port, "biz", detail.debugMode, !detail.debugMode);

                        // Chrome debugging gets a remote debugger loader with a "localhost" server
                        // URL. Otherwise the script is downloaded from bizUrl, whose dev and
                        // minify flags already follow debugMode.
                        if (detail.debugInChrome) {
                            String serverBizUrl = String.format(DEV_URL, "localhost", detail.port, "biz", detail.debugMode, !detail.debugMode);
                            mBusinessBundleLoader = JSBundleLoader.createRemoteDebuggerBundleLoader(serverBizUrl, bizUrl);
                        } else if (detail.debugMode) {
                            String script = getScriptFromNetwork(bizUrl);
                            mBusinessBundleLoader = JSBundleLoader.createBundleFromString(script, bizUrl);

                        } else {
                            String script = getScriptFromNetwork(bizUrl);
                            mBusinessBundleLoader = JSBundleLoader.createBundleFromString(script, bizUrl);
                        }

                    }
                }

                // The steps run in order: load on the saved bridge, record the URL, drop the
                // bridge, notify the listeners, then drop the Catalyst reference. Listeners
                // therefore run on the JS thread only after the business bundle has been
                // evaluated.
                mBusinessBundleLoader.loadScript(mTempBridge);
                Log.e(TAG, "[Biz] " + bizUrl);
                mBizUrl = bizUrl;
                mTempBridge = null;
                ReactInitObserver.dispatchOnBizBundleLoadedListener();
                mCatalystInstance = null;
            }
        });
    }

    public String getBusinessSourceUrl() {
        return mBizUrl;
    }

    public void temporarySaveCatalyst(CatalystInstance catalystInstance) {
        mCatalystInstance = new WeakReference<>(catalystInstance);
    }

    @Override
    public String getSourceUrl() {
        return mUrl;
    }

    /**
     * Blocks the calling thread with a synchronous OkHttp call. A non-success status or an
     * IOException first dispatches failure code 2 to ReactInitObserver and then throws
     * RuntimeException, which aborts the load. For example, a 404 produces "response code = 404".
     */
    private String getScriptFromNetwork(String sourceUrl) {
        final Request request = new Request.Builder()
                .url(sourceUrl)
                .build();
        try {
            Response response = OkHttpClientProvider.getOkHttpClient().newCall(request).execute();
            if (response == null || !response.isSuccessful()) {
                ReactInitObserver.dispatchReactNativeInitCallbackFailure(2);
                throw new RuntimeException("response code = " + response.code());
            } else {
                // Reads the whole response body into one string.
                return response.body().string();
            }
        } catch (IOException e) {
            ReactInitObserver.dispatchReactNativeInitCallbackFailure(2);
            throw new RuntimeException(e);
        }
    }

    /**
     * Requires hybridIdDetail and asks the packager to open devtools before building the factory.
     * Each create() opens a new websocket executor and blocks until it connects.
     */
    public ProxyJavaScriptExecutor.Factory getProxyFactory() {
        final HybridIdDetail detail = ReactInitAssistant.hybridIdDetail;
        Assertions.assertNotNull(detail);
        launchJSDevtools();

        JavaJSExecutor.Factory executorFactory = new JavaJSExecutor.Factory() {
            public JavaJSExecutor create()
                    throws Exception {
                WebsocketJavaScriptExecutor executor = new WebsocketJavaScriptExecutor();
                SimpleSettableFuture<Boolean> future = new SimpleSettableFuture<>();
                // Connects to the debugger proxy at the detail's host and port. The URL is
                // formatted with Locale.US.
                executor.connect(String.format(Locale.US, WEBSOCKET_PROXY_URL_FORMAT, detail.host, detail.port), getExecutorConnectCallback(future));

                try {
                    // Waits at most 90 seconds for the connect callback. An ExecutionException is
                    // unwrapped, so the caller sees the IOException set in onFailure. A timeout or
                    // an interruption is wrapped in a RuntimeException.
                    future.get(90L, TimeUnit.SECONDS);
                    return executor;
                } catch (ExecutionException e) {
                    throw (Exception) e.getCause();
                } catch (InterruptedException | TimeoutException e) {
                    throw new RuntimeException(e);
                }
            }
        };

        ProxyJavaScriptExecutor.Factory proxyFactory = new ProxyJavaScriptExecutor.Factory(executorFactory);
        return proxyFactory;
    }

    private WebsocketJavaScriptExecutor.JSExecutorConnectCallback getExecutorConnectCallback(final SimpleSettableFuture<Boolean> future) {
        return new WebsocketJavaScriptExecutor.JSExecutorConnectCallback() {
            public void onSuccess() {
                // Completes the future that create() is waiting on.
                future.set(true);
            }

            public void onFailure(Throwable cause) {
                FLog.e("React", "Unable to connect to remote debugger", cause);
                future.setException(new IOException("Unable to connect with remote debugger", cause));
            }
        };
    }


    public void launchJSDevtools() {
        // TODO: Make this accept a callback or return a promise so that we don't launch
        // the debugger when it was previously cancelled
        String url = String.format(LAUNCH_JS_DEVTOOLS_COMMAND_URL_FORMAT, ReactInitAssistant.hybridIdDetail.host, ReactInitAssistant.hybridIdDetail.port);

        Request request = new Request.Builder().url(url).build();
        if (client == null) {
            // Connect times out after 5 seconds. In OkHttp, zero read and write timeouts mean no
            // limit.
            client = new OkHttpClient.Builder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .writeTimeout(0, TimeUnit.MILLISECONDS)
                    .build();
        }

        // The request is sent asynchronously, and both its response and any failure are ignored.
        client.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
            }

            public void onResponse(Call call, Response response) throws IOException {
            }
        });
    }


    /**
     * A null detail gives an empty host, so URL formatting still succeeds with nothing before the
     * colon.
     */
    private String getHost(@Nullable HybridIdDetail detail) {
        if (detail != null) {
            return detail.host;
        } else {
            return "";
        }
    }
}
