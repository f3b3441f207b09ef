/*
 * Gives scanner tests a ReactApplicationContext whose CatalystInstance is this object, so modules
 * and views run without a JS engine. Most bridge interfaces are answered by dynamic proxies that
 * route to invoke. Queue threads run each runnable at once on the caller, and other methods return
 * true, 0 or null by return type. JS module calls are recorded in jsCalls for call to search, and
 * native modules are looked up in nativeModules. await polls a condition while pumping the main
 * looper, decode reads a bitmap with ZXing, and Answer records how a promise was settled.
 */
package com.obdetro.react.modules.qrcode;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ExecutorToken;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.MemoryPressure;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A React context on a recording bridge: JS module calls land in jsCalls as
 * {module, method, args...}; queue threads run their work at once; native modules come from
 * nativeModules.
 */
public class ScanTestHost implements InvocationHandler, CatalystInstance {
    /**
     * Holds every JS module call in order as {module simple name, method, args...}; both the
     * recorder and call lock on this list, because calls can arrive from background threads.
     */
    public final List<Object[]> jsCalls = new ArrayList<>();
    /**
     * Filled by tests; while it is empty, hasNativeModule is false and getNativeModule returns
     * null for every type.
     */
    public final Map<Class<?>, Object> nativeModules = new HashMap<>();
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

    public ScanTestHost() {
        // Binds the context to this instance, so its JS module and queue lookups come back here.
        context.initializeWithInstance(this);
        // Sets the holder's display metrics if they are not set yet, for code that reads them.
        DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(context);
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type) {
        // Each proxy sends every method call to invoke below.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) {
        // Dispatch is by method name alone, so overloads that share a name get the same answer.
        switch (m.getName()) {
            case "getUIQueueThread":
            case "getJSQueueThread":
            case "getNativeModulesQueueThread":
                return proxy(MessageQueueThread.class);
            // Running the work inline makes queued work synchronous: it finishes on the calling
            // thread before runOnQueue returns.
            case "runOnQueue":
                ((Runnable) args[0]).run();
                return null;
        }
        Class<?> r = m.getReturnType();
        // Default answers: methods returning boolean give true, methods returning int give 0, and
        // all others give null.
        return r == boolean.class ? Boolean.TRUE : r == int.class ? (Object) 0 : null;
    }

    @Override
    public ReactQueueConfiguration getReactQueueConfiguration() {
        // The queue configuration is a proxy too, so its thread getters return the inline queues
        // above.
        return proxy(ReactQueueConfiguration.class);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(ExecutorToken token, Class<T> module) {
        // The executor token is ignored.
        return getJSModule(module);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(final Class<T> module) {
        // Each lookup builds a new recording proxy; because the record holds only the simple name,
        // same-named modules from different packages record alike.
        return module.cast(Proxy.newProxyInstance(module.getClassLoader(), new Class[]{module}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object p, Method jm, Object[] a) {
                        List<Object> call = new ArrayList<>();
                        call.add(module.getSimpleName());
                        call.add(jm.getName());
                        // a is null for methods with no arguments, so such calls record only the
                        // module and method.
                        for (Object o : a == null ? new Object[0] : a) {
                            call.add(o);
                        }
                        synchronized (jsCalls) {
                            jsCalls.add(call.toArray());
                        }
                        return null;
                    }
                }));
    }

    @Override
    public <T extends NativeModule> boolean hasNativeModule(Class<T> type) {
        return nativeModules.containsKey(type);
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        return type.cast(nativeModules.get(type));
    }

    @Override
    public Collection<NativeModule> getNativeModules() {
        return null;
    }

    /**
     * The remaining bridge operations do nothing, and isDestroyed stays false, so the context
     * never counts as torn down.
     */
    @Override public void runJSBundle() { }
    @Override public void invokeCallback(ExecutorToken token, int callbackID, NativeArray arguments) { }
    @Override public void callFunction(ExecutorToken token, String module, String method, NativeArray arguments, String tracingName) { }
    @Override public void destroy() { }
    @Override public boolean isDestroyed() { return false; }
    @Override public void initialize() { }
    @Override public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) { }
    @Override public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) { }
    @Override public boolean supportsProfiling() { return false; }
    @Override public void startProfiler(String title) { }
    @Override public void stopProfiler(String title, String filename) { }
    @Override public void setGlobalVariable(String propName, String jsonValue) { }
    @Override public void handleMemoryPressure(MemoryPressure level) { }

    /** The first JS call of that method, or null. */
    public Object[] call(String method) {
        // Searches in call order, under the same lock the recorder uses, so it returns the
        // earliest match.
        synchronized (jsCalls) {
            for (Object[] c : jsCalls) {
                if (c[1].equals(method)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Gives up with an AssertionError after 10 s of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs posted UI work, and the 10 ms sleep lets real background threads make
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** What ZXing reads from the bitmap, drawn over white as a page shows it. */
    public static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            // Composites each pixel over white, using its alpha and its blue channel as the grey
            // level: g = 255 - a + a*b/255. Opaque black (a=255, b=0) gives 0, a clear pixel (a=0)
            // gives 255, and half-clear black (a=128, b=0) gives 127.
            int a = px[i] >>> 24;
            int g = 255 - a + a * (px[i] & 0xff) / 255;
            // Every pixel ends opaque grey, the form RGBLuminanceSource reads.
            px[i] = 0xff000000 | g << 16 | g << 8 | g;
        }
        // HybridBinarizer turns the grey image into black and white, and MultiFormatReader tries
        // all formats, so QR and 1D codes both decode; it throws NotFoundException when it finds
        // no code.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, px)))).getText();
    }

    /** A promise that keeps its answer: {"resolve", value} or {"reject", code, message}. */
    public static class Answer implements Promise {
        /**
         * Volatile, so a promise settled on another thread is seen by the polling test thread; it
         * is null until settled, and a later call replaces it.
         */
        public volatile Object[] value;

        @Override public void resolve(Object v) { value = new Object[]{"resolve", v}; }
        @Override public void reject(String code, String message) { value = new Object[]{"reject", code, message}; }
        /**
         * The Throwable forms keep only the message, taken from the exception or from the message
         * argument.
         */
        @Override public void reject(String code, Throwable e) { reject(code, e.getMessage()); }
        @Override public void reject(String code, String message, Throwable e) { reject(code, message); }
        /**
         * Rejections given only a message record a null code.
         */
        @Override public void reject(String message) { reject(null, message); }
        @Override public void reject(Throwable reason) { reject(null, reason.getMessage()); }
    }
}
