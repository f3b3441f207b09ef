/*
 * Each host is the invocation handler for every proxy it hands out, so queue configuration,
 * message queue threads and JS modules all land in invoke(), which dispatches by method name. The
 * constructor sets up the context and catalyst first, then builds any view managers on that
 * context, then the UI manager. Views, the UI manager and its dispatcher therefore all share this
 * host's lists. Work sent to any queue is posted to the main looper, so tests must idle it to see
 * results.
 */
package com.obdetro.react.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ExecutorToken;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIImplementation;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.UIViewOperationQueue;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The React host's side for view tests (the JS engine can't run here): a catalyst instance whose
 * queues are the main looper, whose JS modules record what is sent to JS, and a UI manager whose
 * event dispatcher records the events views dispatch.
 */
public class TestReactHost implements InvocationHandler {
    /** {viewTag or -1, event name, payload} as sent to JS. */
    public final List<Object[]> jsEvents = new ArrayList<>();
    /**
     * Every event a view dispatches through the UI manager, in order; these are not turned into
     * jsEvents.
     */
    public final List<Event> events = new ArrayList<>();
    public final ReactApplicationContext context;
    public final ThemedReactContext themed;
    /**
     * Null when the host was built without view managers.
     */
    public final NativeViewHierarchyManager views;
    private final UIManagerModule uiManager;

    /**
     * Without managers there is no UIImplementation and views stays null.
     */
    public TestReactHost(Context base) {
        this(base, null, null);
    }

    /**
     * With view managers, the UI manager has React Native's UIImplementation for them, and views is
     * its native view registry (tags to views), as the host's UI thread holds it.
     */
    public TestReactHost(Context base, List<ViewManager> viewManagers) {
        this(base, viewManagers, null);
    }

    /** With the view managers the package builds on this host's context, as the React host builds them. */
    public TestReactHost(Context base, ReactPackage reactPackage) {
        this(base, null, reactPackage);
    }

    /**
     * When a package is given, its managers replace viewManagers; the public constructors never
     * pass both.
     */
    private TestReactHost(Context base, List<ViewManager> viewManagers, ReactPackage reactPackage) {
        context = new ReactApplicationContext(base);
        // The instance is attached before any manager is built, so managers built on the context
        // already find its catalyst.
        context.initializeWithInstance(new Catalyst());
        if (reactPackage != null) {
            viewManagers = reactPackage.createViewManagers(context);
        }
        UIImplementation implementation = null;
        if (viewManagers == null) {
            views = null;
        } else {
            // The same registry backs views and the UIImplementation, so views created through the
            // UI manager can be resolved from views by tag.
            ViewManagerRegistry registry = new ViewManagerRegistry(viewManagers);
            views = new NativeViewHierarchyManager(registry);
            implementation = new UIImplementation(registry, new UIViewOperationQueue(context, views)) { };
        }
        // The UI manager gets no managers of its own; they reach it only through implementation,
        // which is null when there are none.
        uiManager = new UIManagerModule(context, Collections.<ViewManager>emptyList(), implementation) {
            // Dispatched events are added to events instead of being batched toward JS.
            final EventDispatcher dispatcher = new EventDispatcher(context) {
                @Override
                public void dispatchEvent(Event event) {
                    events.add(event);
                }
            };

            @Override
            public EventDispatcher getEventDispatcher() {
                return dispatcher;
            }
        };
        // no UI implementation here to pass host resume/pause on to
        context.removeLifecycleEventListener(uiManager);
        // Views are created on this themed context, which wraps context with base.
        themed = new ThemedReactContext(context, base);
    }

    /** What the event sends to JS: {viewTag, name, payload}. */
    public Object[] payload(Event event) {
        // A one-slot array lets the anonymous emitter hand its result out. The result stays null
        // when the event uses receiveTouches or never calls the emitter.
        final Object[][] sent = new Object[1][];
        event.dispatch(new RCTEventEmitter() {
            @Override
            public void receiveEvent(int targetTag, String eventName, com.facebook.react.bridge.WritableMap event) {
                sent[0] = new Object[]{targetTag, eventName, event};
            }

            @Override
            public void receiveTouches(String eventName, com.facebook.react.bridge.WritableArray touches,
                                       com.facebook.react.bridge.WritableArray changedIndices) {
            }
        });
        return sent[0];
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type) {
        // Every proxy shares this handler, so any call on any of them reaches invoke().
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, this);
    }

    private class Catalyst extends NoEngineCatalyst {
        /**
         * All three queue getters return a MessageQueueThread proxy, so UI, native module and JS
         * work all run on the main looper.
         */
        public ReactQueueConfiguration getReactQueueConfiguration() { return proxy(ReactQueueConfiguration.class); }
        public <T extends JavaScriptModule> T getJSModule(Class<T> type) { return proxy(type); }
        public <T extends JavaScriptModule> T getJSModule(ExecutorToken token, Class<T> type) { return proxy(type); }
        /**
         * Only the UI manager module is known; every other native module lookup answers false or
         * null.
         */
        public <T extends NativeModule> boolean hasNativeModule(Class<T> type) { return type == UIManagerModule.class; }
        @SuppressWarnings("unchecked")
        public <T extends NativeModule> T getNativeModule(Class<T> type) { return type == UIManagerModule.class ? (T) uiManager : null; }
        public Collection<NativeModule> getNativeModules() { return Collections.<NativeModule>singletonList(uiManager); }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Only the method name is matched, so a receiveEvent or emit on any JS module interface is
        // recorded the same way.
        switch (method.getName()) {
            case "getUIQueueThread":
            case "getNativeModulesQueueThread":
            case "getJSQueueThread":
                return proxy(MessageQueueThread.class);
            case "runOnQueue":
                // The runnable is posted, not run, so it takes effect only when the test idles the
                // main looper.
                new Handler(Looper.getMainLooper()).post((Runnable) args[0]);
                return null;
            case "isOnThread":
                // Every queue shares the main looper, so this is true exactly on the main thread.
                return Looper.myLooper() == Looper.getMainLooper();
            case "receiveEvent":
                // RCTEventEmitter.receiveEvent(tag, name, payload) is recorded as it is sent.
                jsEvents.add(new Object[]{args[0], args[1], args[2]});
                return null;
            case "emit":
                // emit carries no view, so its tag is recorded as -1.
                jsEvents.add(new Object[]{-1, args[0], args[1]});
                return null;
            case "hashCode":
                // Identity hash and equality let proxies work as map keys and in listener lists.
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "TestReactHost";
            default:
                // Any other method returns null. That suits void and object results, but a proxied
                // method with a primitive return type would throw NullPointerException.
                return null;
        }
    }
}
