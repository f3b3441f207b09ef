/*
 * Preloads JS bundle bytes and V8 code caches on a background thread and hands them to callers
 * through futures keyed by bundle id. The preload methods create pending futures and then fill
 * them on a speed thread, while the getters block until a future is filled, or return null when no
 * preload created it. A bridge-config future per preloaded bundle is filled by setBridgeConfig,
 * and its presence gates code-cache generation. generateCodeCaches registers a package observer
 * that reruns the platform and an updated bundle on a throwaway bridge and stores the resulting
 * code cache under the new package version.
 */
package com.obdetro.react.init;

import android.content.res.AssetManager;
import android.util.Log;

import com.facebook.react.bridge.ExecutorToken;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReactCallback;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler;
import com.facebook.react.common.futures.SimpleSettableFuture;
import com.obdetro.react.v8executor.V8CodeCache;
import com.obdetro.react.v8executor.V8JavaScriptExecutor;
import com.obdetro.reswizard.core.PackageUpdateObserver;
import com.obdetro.reswizard.core.QPIOUtils;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;
import com.obdetro.reswizard.core.model.Resource;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.util.StackTraceUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.standardwormpex.thread.PerfTrace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okio.BufferedSource;
import okio.Okio;

public class BundleCacheLoader {
    private static final String TAG = "PreviewBundleLoader";
    private static final String PLATFORM_CODE_CACHE_KEY = "rnx_plat_code_cache";
    public static final String PLATFORM_NAME = "rnx_plat";
    /**
     * A bundle's code-cache future uses the bundle id plus this suffix, e.g. "shop" becomes
     * "shop_code_cache"; the platform key follows the same pattern.
     */
    public static final String CODE_CACHE_SUFFIX = "_code_cache";
    public static final BundleCacheLoader INSTANCE = new BundleCacheLoader();
    public static final String BRIDGE_CONFIG_KEY = "__fbBatchedBridgeConfig";
    /**
     * Holds bundle bytes and code caches in one map; a future set to null means the read failed.
     */
    private Map<String, SimpleSettableFuture<byte[]>> bundleFutures = new ConcurrentHashMap<>();
    /**
     * One entry per preloaded bundle, holding the string set as the bridge config global;
     * removeBundle leaves these in place, so hasBridgeConfig stays true once a bundle was
     * preloaded.
     */
    private Map<String, SimpleSettableFuture<String>> configFutures = new ConcurrentHashMap<>();

    private BundleCacheLoader() {
    }

    public void preloadPlatform() {
        synchronized (bundleFutures) {
            SimpleSettableFuture<byte[]> cache = bundleFutures.get(PLATFORM_NAME);
            // A still-pending future means a read is already running, so no second thread starts;
            // finished futures are replaced, so a later call reads again.
            if (cache != null && !cache.isDone()) {
                return;
            }
            cache = bundleFutures.get(PLATFORM_CODE_CACHE_KEY);
            if (cache != null && !cache.isDone()) {
                return;
            }
        }
        bundleFutures.put(PLATFORM_NAME, new SimpleSettableFuture<byte[]>());
        bundleFutures.put(PLATFORM_CODE_CACHE_KEY, new SimpleSettableFuture<byte[]>());
        MainThreadHandler.startSpeedThread(new Runnable() {
            @Override
            public void run() {
                SimpleSettableFuture<byte[]> bundle = bundleFutures.get(PLATFORM_NAME);
                SimpleSettableFuture<byte[]> codeCache = bundleFutures.get(PLATFORM_CODE_CACHE_KEY);
                PerfTrace.beginTrace("readPlatform");
                AssetManager am = ApplicationUtil.getApplication().getAssets();
                BufferedSource source = null;
                try {
                    source = Okio.buffer(Okio.source(am.open("index.bundle")));
                    // Failures set null rather than leaving the future unset, so callers blocked
                    // in getPlatform return instead of waiting for good.
                    bundle.set(source.readByteArray());
                } catch (IOException e) {
                    bundle.set(null);
                } finally {
                    if (source != null) {
                        try {
                            source.close();
                        } catch (IOException e) {
                        }
                    }
                    PerfTrace.endTrace();
                }
                PerfTrace.beginTrace("readPlatCodeCache");
                codeCache.set(V8CodeCache.readPlatformCache("0"));
                PerfTrace.endTrace();
            }
        });
    }

    public void generateCodeCaches() {
        ResWizard.getInstance().addUpdateObserver(new PackageUpdateObserver() {
            @Override
            public String getObserverName() {
                return "CodeCache";
            }

            @Override
            public void onPackageReady(final Package p) {
                // A package id such as "shop_android" gives the bundle id "shop".
                final String bizId = p.packageId.replace("_android", "");
                // Only bundles preloaded in this process have a config future, and
                // generateCodeCache cannot run a bundle without one.
                if (!INSTANCE.hasBridgeConfig(bizId)) {
                    Logger.warn(TAG, "no_live_js_engine_no_need_generate_code_cache: " + bizId);
                    return;
                }
                File prepareDir = QPIOUtils.getPackageFile(p, "/Prepared");
                HashMap<String, Resource> resources = new HashMap<>();
                // Loads the package's Prepared directory into the map; its keys are URLs without
                // scheme and query.
                QPIOUtils.loadPackageFile(prepareDir, resources, "codeCache");
                // Built the same way as in preloadBundle, so the script runs under the same source
                // URL.
                String url = String.format("https://ms.bianlifeng.com/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s",
                        bizId, GlobalEnv.getPid(), GlobalEnv.getVid());

                String relativeUrl = url.substring(url.indexOf("//") + 2, url.indexOf("?"));
                Resource res = resources.get(relativeUrl);
                if (res == null) {
                    Logger.warn(TAG, "no_resource: " + url);
                    return;
                }
                InputStream is = res.createInputStream();
                if (is == null) {
                    Logger.warn(TAG, "create_input_stream_fail: " + bizId);
                    return;
                }
                byte[] script = null;
                BufferedSource source = Okio.buffer(Okio.source(is));
                try {
                    script = source.readByteArray();
                } catch (IOException e) {
                    Log.e(TAG, StackTraceUtils.getStackTraceString(e));
                } finally {
                    try {
                        source.close();
                    } catch (IOException e) {

                    }
                }
                if (script == null) {
                    Logger.warn(TAG, "read_script_fail: " + bizId);
                    return;
                }
                // Captured before the asynchronous callback, which runs later on the code-cache
                // thread.
                final int version = p.version;
                final long length = script.length;
                generateCodeCache(bizId, script, url, new BundleCallback() {
                    @Override
                    public void onResult(byte[] bytes) {
                        if (bytes == null) {
                            Logger.warn(TAG, "generate_code_cache_fail: " + bizId);
                        } else {
                            // The cache is stored under the ready package's version; pruning is
                            // then given the version currently loaded, and is skipped when no
                            // package is loaded.
                            V8CodeCache.writeBizCache(bizId, version, bytes);
                            Package rp = ResWizard.getInstance().getLoadedPackage(bizId + "_android");
                            if (rp!=null){
                                V8CodeCache.pruneBizCache(bizId,rp.version);
                            }
                            Logger.warn(TAG, "finish_generate_code_cache: " + bizId +" biz_length: " + length +" code_cache: " + bytes.length);
                        }
                    }
                });
            }
        });
    }

    public byte[] getPlatform() {
        PerfTrace.beginTrace("getPlatform");
        SimpleSettableFuture<byte[]> cache = bundleFutures.get(PLATFORM_NAME);
        // getOrThrow blocks until the preload thread sets the future; null means no preload ran or
        // the read failed.
        byte[] result = cache == null ? null : cache.getOrThrow();
        Log.i(TAG, "get_platform: " + (result == null ? -1 : result.length));
        PerfTrace.endTrace();
        return result;
    }

    public byte[] getPlatformCodeCache() {
        PerfTrace.beginTrace("getPlatformCodeCache");
        SimpleSettableFuture<byte[]> cache = bundleFutures.get(PLATFORM_CODE_CACHE_KEY);
        byte[] result = cache == null ? null : cache.getOrThrow();
        Log.i(TAG, "get_platform_code_cache: " + (result == null ? -1 : result.length));
        PerfTrace.endTrace();
        return result;
    }

    /**
     * Same guard as preloadPlatform, and it also replaces the config future with a pending one
     * that a later setBridgeConfig can fill.
     */
    public void preloadBundle(final String bundleId) {
        synchronized (bundleFutures) {
            SimpleSettableFuture<byte[]> cache = bundleFutures.get(bundleId);
            if (cache != null && !cache.isDone()) {
                return;
            }

            cache = bundleFutures.get(bundleId + CODE_CACHE_SUFFIX);
            if (cache != null && !cache.isDone()) {
                return;
            }
        }
        bundleFutures.put(bundleId, new SimpleSettableFuture<byte[]>());
        bundleFutures.put(bundleId + CODE_CACHE_SUFFIX, new SimpleSettableFuture<byte[]>());
        configFutures.put(bundleId, new SimpleSettableFuture<String>());

        MainThreadHandler.startSpeedThread(new Runnable() {
            @Override
            public void run() {
                SimpleSettableFuture<byte[]> bundle = bundleFutures.get(bundleId);
                SimpleSettableFuture<byte[]> codeCache = bundleFutures.get(bundleId + CODE_CACHE_SUFFIX);
                PerfTrace.beginTrace("readBiz");
                String url = String.format("https://ms.bianlifeng.com/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s",
                        bundleId, GlobalEnv.getPid(), GlobalEnv.getVid());
                InputStream is = ResWizard.getInstance().openResource(url);
                // Both futures are set to null so that both getters unblock when the resource is
                // missing.
                if (is == null) {
                    bundle.set(null);
                    codeCache.set(null);
                    PerfTrace.endTrace();
                    return;
                }
                BufferedSource source = null;
                try {
                    source = Okio.buffer(Okio.source(is));
                    bundle.set(source.readByteArray());
                } catch (IOException e) {
                    bundle.set(null);
                } finally {
                    if (source != null) {
                        try {
                            source.close();
                        } catch (IOException e) {
                        }
                    }
                    PerfTrace.endTrace();
                }
                PerfTrace.beginTrace("readBizCodeCache");
                // The cache is looked up by the loaded package's version, so without a loaded
                // package there is no cache.
                Package rp = ResWizard.getInstance().getLoadedPackage(bundleId + "_android");
                if (rp==null){
                    codeCache.set(null);
                }else{
                    byte[] cache = V8CodeCache.readBizCache(bundleId,rp.version);
                    codeCache.set(cache);
                }
                PerfTrace.endTrace();
            }
        });
    }

    public byte[] getBundle(String bundleId) {
        PerfTrace.beginTrace("getBiz");
        SimpleSettableFuture<byte[]> cache = bundleFutures.get(bundleId);
        byte[] result = cache == null ? null : cache.getOrThrow();
        Log.i(TAG, "get_biz: " + (result == null ? -1 : result.length));
        PerfTrace.endTrace();
        return result;
    }

    public byte[] getBundleCodeCache(String bundleId) {
        PerfTrace.beginTrace("getBizCodeCache");
        SimpleSettableFuture<byte[]> cache = bundleFutures.get(bundleId + CODE_CACHE_SUFFIX);
        byte[] result = cache == null ? null : cache.getOrThrow();
        Log.i(TAG, "get_biz_code_cache: " + (result == null ? -1 : result.length));
        PerfTrace.endTrace();
        return result;
    }

    /**
     * Afterwards the getters return null for this bundle until it is preloaded again.
     */
    public void removeBundle(String bundleId) {
        bundleFutures.remove(bundleId);
        bundleFutures.remove(bundleId + CODE_CACHE_SUFFIX);
    }

    public void setBridgeConfig(String bundleId, String config) {
        SimpleSettableFuture<String> future = configFutures.get(bundleId);
        // Only a pending future takes a value: the first config after each preloadBundle wins, and
        // calls without a preload are ignored.
        if (future != null && !future.isDone()) {
            future.set(config);
        }
    }

    public boolean hasBridgeConfig(String bundleId) {
        return configFutures.containsKey(bundleId);
    }

    public void generateCodeCache(final String bundleId, final byte[] bundle, final String sourceURL, final BundleCallback callback) {
        if (!hasBridgeConfig(bundleId)) {
            // Without a config the bundle cannot run, so the callback gets null at once.
            callback.onResult(null);
            return;
        }
        // Each call gets its own queue thread, which is quit after the callback.
        final MessageQueueThreadImpl thread = MessageQueueThreadImpl.startNewBackgroundThread("fakeJS", new QueueThreadExceptionHandler() {
            @Override
            public void handleException(Exception e) {
                Logger.warn(TAG, StackTraceUtils.getStackTraceString(e));
            }
        });
        thread.runOnQueue(new Runnable() {
            @Override
            public void run() {
                ReactBridge.staticInit();
                // The callback drops every native call, so the scripts run without reaching native
                // modules.
                final ReactBridge bridge = new ReactBridge(new V8JavaScriptExecutor(new WritableNativeMap()), new ReactCallback() {
                    @Override
                    public void call(ExecutorToken executorToken, int moduleId, int methodId, ReadableNativeArray args) {
                        //不处理call请求
                    }

                    @Override
                    public void onBatchComplete() {
                    }

                    @Override
                    public void onExecutorUnregistered(ExecutorToken executorToken) {
                    }
                }, thread);
                // Blocks this queue thread until setBridgeConfig supplies the config for the
                // bundle.
                bridge.setGlobalVariable(BRIDGE_CONFIG_KEY, configFutures.get(bundleId).getOrThrow());
                thread.runOnQueue(new Runnable() {
                    @Override
                    public void run() {
                        // The platform runs first with its own cache so that the bundle runs on
                        // top of it; both getters block until preloadPlatform has filled them.
                        bridge.loadScriptFromBytesWithCodeCache(getPlatform(), "index.bundle", getPlatformCodeCache());
                        // Running the bundle with a null cache returns the code cache that is then
                        // passed to the callback.
                        byte[] bundleCodeCache = bridge.loadScriptFromBytesWithCodeCache(bundle, sourceURL, null);
                        bridge.destroy();
                        bridge.dispose();
                        // The bridge is torn down before the callback, and the thread quits after
                        // it, so the callback runs on this queue thread.
                        callback.onResult(bundleCodeCache);
                        thread.quitSynchronous();
                    }
                });
            }
        });
    }

    /**
     * Gets the generated code cache, or null when none could be made.
     */
    public interface BundleCallback {
        void onResult(byte[] result);
    }
}
