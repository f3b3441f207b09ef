/*
 * Stands in for a project's catalyst instance in tests where no JS engine runs. Its
 * ReactApplicationContext is initialised with this object, so native modules built on the context
 * find their queues, their fellow modules and their JS modules here. The queue threads are React
 * Native's own, made from the default spec. JS modules are dynamic proxies that record each emit
 * call into emitted; asProject then starts the project's real host and swaps this context in as
 * that host's current context.
 */
package com.obdetro.react.monitor;

import com.obdetro.react.modules.LoopbackServer;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ExecutorToken;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.views.NoEngineCatalyst;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The JS engine's part in the push and monitor tests (it can't run here): the catalyst instance it
 * would make, on React Native's own queue threads, holding the native modules added, whose JS
 * modules record what native code emits to JS.
 */
public class JsHost extends NoEngineCatalyst implements InvocationHandler {
    /** {event name, data} emitted to JS. */
    public final List<Object[]> emitted = new CopyOnWriteArrayList<>();
    /**
     * Tests build their native modules on this context, so their calls land on this instance.
     */
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(
            ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });
    private final List<NativeModule> modules = new ArrayList<>();

    public JsHost() {
        // From here on the context's catalyst instance is this object, so getJSModule and
        // getNativeModule on the context reach the methods below.
        context.initializeWithInstance(this);
    }

    public JsHost add(NativeModule module) {
        // Modules are held in the order added, and the same module can be added twice; add returns
        // this host so calls chain.
        modules.add(module);
        return this;
    }

    /** The app creates the project's host; this context stands for the one its engine makes. */
    public JsHost asProject(String projectId) throws Exception {
        // the project's business bundle is served on loopback (its server is a placeholder host)
        LoopbackServer server = new LoopbackServer().answer("/rnx_bundle/packages/", 200, "// " + projectId).takeAppRequests();
        // The create-host event asks the app to build the project's host, with module name
        // "naive".
        RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_CREATE_HOST,
                ReactIniter.getBuilder().setProjectID(projectId).setModuleName("naive").build()));
        ReactInstanceManager manager = ReactHostManager.getInstance().getManager(projectId);
        // the host's own start ends first, its bundles loaded (its engine's natives are hollow here)
        for (int i = 0; i < 200 && !ReactHostManager.getInstance().isActive(projectId); i++) {
            Thread.sleep(50);
            TestHost.idle();
        }
        // The bundle server is only needed while the host starts.
        server.stop();
        Field current = manager.getClass().getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        // The manager's private mCurrentReactContext now points at this context, so code that asks
        // the manager for the project's context gets this one.
        current.set(manager, context);
        return this;
    }

    /** Names of the events emitted to JS with {@code key} of their data, e.g. "onX:register". */
    public List<String> events(String key) {
        List<String> result = new ArrayList<>();
        for (Object[] event : emitted) {
            // Every emitted data object is read as a ReadableMap, so an event whose data is not a
            // map fails here.
            result.add(event[0] + ":" + ((com.facebook.react.bridge.ReadableMap) event[1]).getString(key));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        // Each call returns a new proxy with this host as its handler.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if ("emit".equals(method.getName())) {
            // The args of emit are kept as they came, so an entry is {event name, data}.
            emitted.add(args);
        }
        // Every JS module method, emit included, returns null.
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        // The first added module that is an instance of the type wins, so a subclass added earlier
        // shadows a later exact match; null when none fits.
        for (NativeModule module : modules) {
            if (type.isInstance(module)) {
                return (T) module;
            }
        }
        return null;
    }

    public <T extends NativeModule> boolean hasNativeModule(Class<T> type) { return getNativeModule(type) != null; }
    public Collection<NativeModule> getNativeModules() { return modules; }
    public ReactQueueConfiguration getReactQueueConfiguration() { return queues; }
    /**
     * The executor token is ignored: there is one engine.
     */
    public <T extends JavaScriptModule> T getJSModule(ExecutorToken token, Class<T> type) { return getJSModule(type); }
}
