package com.obdetro.react.views.baidumapview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ExecutorToken;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.MemoryPressure;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.ReactChoreographer;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIImplementation;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A React context joined to a test CatalystInstance (no JS engine, no native bridge): UIManagerModule's own EventDispatcher
 * delivers the events the views send, at the next frame, to this RCTEventEmitter as RN 0.30 hands them to JS.
 */
class MapTestHost implements RCTEventEmitter {
    final List<String> names = new ArrayList<>();
    final List<WritableMap> payloads = new ArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ReactApplicationContext appContext = new ReactApplicationContext(activity);
    final UIManagerModule uiManager;
    final ThemedReactContext context;

    MapTestHost() {
        // frames come every 16 ms of the test clock, so idling runs the event dispatcher's frames in turn
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // RN keeps one ReactChoreographer for the process; the one from an earlier test waits on a reset looper
        try {
            Field instance = ReactChoreographer.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        List<ViewManager> none = Collections.emptyList();
        uiManager = new UIManagerModule(appContext, none, new UIImplementation(appContext, none));
        final MessageQueueThread inline = proxy(MessageQueueThread.class, (p, m, a) -> {
            if (m.getName().equals("runOnQueue")) {
                ((Runnable) a[0]).run();
            }
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
        final ReactQueueConfiguration queues = proxy(ReactQueueConfiguration.class, (p, m, a) -> inline);
        appContext.initializeWithInstance(new CatalystInstance() {
            @Override public ReactQueueConfiguration getReactQueueConfiguration() { return queues; }
            @Override @SuppressWarnings("unchecked") public <T extends NativeModule> T getNativeModule(Class<T> c) { return (T) uiManager; }
            @Override @SuppressWarnings("unchecked") public <T extends JavaScriptModule> T getJSModule(Class<T> c) { return (T) MapTestHost.this; }
            @Override public <T extends JavaScriptModule> T getJSModule(ExecutorToken t, Class<T> c) { return getJSModule(c); }
            @Override public <T extends NativeModule> boolean hasNativeModule(Class<T> c) { return true; }
            @Override public Collection<NativeModule> getNativeModules() { return Collections.singletonList(uiManager); }
            @Override public boolean isDestroyed() { return false; }
            @Override public void runJSBundle() { }
            @Override public void invokeCallback(ExecutorToken t, int id, NativeArray args) { }
            @Override public void callFunction(ExecutorToken t, String m, String f, NativeArray args, String n) { }
            @Override public void destroy() { }
            @Override public void initialize() { }
            @Override public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener l) { }
            @Override public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener l) { }
            @Override public boolean supportsProfiling() { return false; }
            @Override public void startProfiler(String title) { }
            @Override public void stopProfiler(String title, String filename) { }
            @Override public void setGlobalVariable(String name, String json) { }
            @Override public void handleMemoryPressure(MemoryPressure level) { }
        });
        appContext.onHostResume(activity);
        context = new ThemedReactContext(appContext, activity);
    }

    private int nextTag = 2;

    /** A view made by its manager and given a React tag, as the UI manager makes the views JS asks for. */
    <V extends View> V create(ViewManager<V, ?> manager) {
        V view = manager.createView(context, null);
        view.setId(nextTag++);
        return view;
    }

    /** A map view as BMapViewManager.createViewInstance makes it (the SDK initialised, host lifecycle joined). */
    BMapView map() {
        SDKInitializer.initialize(activity.getApplication());
        BMapView map = new BMapView(activity, context);
        map.setId(nextTag++);
        context.addLifecycleEventListener(map);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    @Override
    public void receiveEvent(int targetTag, String eventName, WritableMap event) {
        names.add(eventName);
        payloads.add(event);
    }

    @Override
    public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
    }

    /** Runs the main looper for a while: posted work, frame callbacks and so event delivery. */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The last payload sent under the name. */
    WritableMap last(String name) {
        return payloads.get(names.lastIndexOf(name));
    }

    static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** A finger down and up at (x, y) on the view. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
