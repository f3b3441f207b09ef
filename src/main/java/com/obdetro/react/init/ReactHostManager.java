/*
 * Keeps one host entry per project id and moves each entry through a sequence of states driven by
 * RxBus events. init must be called first: it installs an OkHttp customizer that adds a React
 * cookie jar, then subscribes five observers. A CREATE_HOST event is handled on the main thread,
 * where dispatchCreate checks the project's existing entry. It either builds a ReactNativeHost and
 * starts its context in the background, reuses a ready host, rebuilds a reset one or queues the
 * request. The state observer moves an entry forward one step at a time through CREATE_HOST,
 * CONTEXT_INITIALIZED, HOST_LOADED and HOST_READY, lets HOST_RESET apply from any state, and loads
 * the business script once the context is initialized. HOST_LOADED releases the initer and every
 * queued initer of the same project as HOST_READY, while LAUNCH_REQUEST and KILL events start and
 * tear down hosts.
 */
package com.obdetro.react.init;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.LifecycleState;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.loader.BizBundleObserver;
import com.obdetro.react.monitor.BlockMonitor;
import com.obdetro.reswizard.recovery.RecoveryUpdater;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.recovery.RecoveryModelManager;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.standardwormpex.thread.PerfTrace;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import okhttp3.OkHttpClient;

public class ReactHostManager {

    /**
     * Singleton created up front; all host state lives in this one instance.
     */
    private static ReactHostManager instance = new ReactHostManager();
    private Application application;
    /**
     * When true, dispatchCreate only records an entry with no host instead of creating one.
     */
    private volatile boolean initialized = false;
    /**
     * Create requests for a project whose host is still starting; cancelPending removes them when
     * that project's host has loaded.
     */
    private List<ReactIniter> pendingIniters = new CopyOnWriteArrayList<>();
    /**
     * Keyed by project id, so putting a second entry for the same id replaces the first.
     */
    private Map<String, HostEntry> hosts = new HashMap<>();
    /**
     * Set from AppInitializer; every host created here shares this same array through getPackages.
     */
    private ReactPackage[] packages;

    public static ReactHostManager getInstance(){
        return instance;
    }

    private ReactHostManager() {
    }

    /**
     * Must run before any host-related event is posted, because events are only handled by the
     * subscriptions made here.
     */
    public void init(Application app) {
        this.application = app;
        // Clients built through OkHttpClientProvider get a ReactCookieJarContainer as their cookie
        // jar.
        OkHttpClientProvider.setCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.cookieJar(new ReactCookieJarContainer()).build();
            }
        });
        observeCreateEvents();
        observeStateChanges();
        observeDestroyEvents();
        observeLaunchEvents();
        observeKillEvents();
    }

    /**
     * JS 请求结束某个项目的引擎：销毁该项目的宿主并移除
     */
    @SuppressLint("CheckResult")
    private void observeKillEvents() {
        // Runs on the main thread. The entry is removed from the map before its manager is
        // destroyed, so later lookups for the project already return null; an unknown project id
        // does nothing.
        RxBus.getInstance().observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Predicate<BusEvent>() {
                    @Override
                    public boolean test(BusEvent busEvent) throws Exception {
                        return busEvent.code == KitConstants.EVENT_KILL_JS_ENGINE;
                    }
                })
                .subscribe(new Consumer<BusEvent>() {
                    @Override
                    public void accept(BusEvent busEvent) throws Exception {
                        HostEntry entry = hosts.remove(((ReactIniter) busEvent.data).projectID);
                        if (entry != null) {
                            entry.manager.destroy();
                        }
                    }
                });
    }

    /**
     * A launch request asks for the project's host; once the host is ready the launch goes on.
     */
    @SuppressLint("CheckResult")
    private void observeLaunchEvents() {
        // This subscription has no observeOn, so it runs on whichever thread emits the event. It
        // turns each launch step into the next one: LAUNCH_REQUEST into CREATE_HOST, BIZ_LOADED
        // into HOST_LOADED, and HOST_READY into LAUNCH_READY after notifying BizBundleObserver.
        RxBus.getInstance().observeEvents().subscribe(new Consumer<BusEvent>() {
            @Override
            public void accept(BusEvent busEvent) throws Exception {
                if (busEvent.code == KitConstants.LAUNCH_REQUEST) {
                    RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_CREATE_HOST, busEvent.data));
                } else if (busEvent.code == KitConstants.EVENT_BIZ_LOADED) {
                    // the business script is in: the host is loaded
                    RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_HOST_LOADED, busEvent.data));
                } else if (busEvent.code == KitConstants.EVENT_HOST_READY) {
                    // Called before LAUNCH_READY is posted, so bundle-loaded listeners run before
                    // the launch goes on.
                    BizBundleObserver.dispatchBizBundleLoaded();
                    RxBus.getInstance().post(new BusEvent(KitConstants.LAUNCH_READY, busEvent.data));
                }
            }
        });
    }

    public void setPackages(ReactPackage[] rps){
        this.packages = rps;
    }

    @SuppressLint("CheckResult")
    private void observeDestroyEvents() {
        // Reacts to HOST_LOADED on the main thread by releasing the project's waiting create
        // requests.
        RxBus.getInstance().observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Predicate<BusEvent>() {
                    @Override
                    public boolean test(BusEvent busEvent) throws Exception {
                        return busEvent.code == KitConstants.EVENT_HOST_LOADED;
                    }
                })
                .subscribe(new Consumer<BusEvent>() {
                    @Override
                    public void accept(BusEvent busEvent) throws Exception {
                        cancelPending((ReactIniter) busEvent.data);
                    }
                });
    }

    /**
     * 取消挂起的createHost
     */
    private void cancelPending(ReactIniter initer) {
        // The triggering initer gets HOST_READY first. Then each queued initer with the same
        // project id is removed and gets its own HOST_READY. Example: with queue [A1, B, A2] and
        // project A loaded, A2 and then A1 are removed and signalled, and B stays.
        RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_HOST_READY, initer));
        // Walking from the end means removing an item does not shift the indexes still to be
        // visited.
        for (int i = pendingIniters.size() - 1; i >= 0; i--) {
            ReactIniter initer2 = pendingIniters.get(i);
            if (initer.projectID.equals(initer2.projectID)) {  // projectId相同的认为需要同时清空
                pendingIniters.remove(i);
                RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_HOST_READY, initer2));
            }
        }
    }

    @SuppressLint("CheckResult")
    private void observeCreateEvents() {
        RxBus.getInstance().observeEvents()
                .filter(new Predicate<BusEvent>() {
                    @Override
                    public boolean test(@NonNull BusEvent busEvent) throws Exception {
                        return KitConstants.EVENT_CREATE_HOST == busEvent.code;
                    }
                }).subscribe(new Consumer<BusEvent>() {
                    @Override
                    public void accept(BusEvent busEvent) throws Exception {
                        final ReactIniter initer = (ReactIniter) busEvent.data;
                        // Host creation always ends up on the main thread: inline and traced when
                        // already on it, otherwise posted to the main looper.
                        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                            PerfTrace.beginTrace("CreateReactHost");
                            dispatchCreate(initer);
                            PerfTrace.endTrace();
                        } else {
                            PerfTrace.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchCreate(initer);
                                }
                            }, "CreateReactHost");
                        }
                    }
                });
    }

    /**
     * Chooses what to do from the project's existing entry. No entry creates a host. A reset entry
     * has its manager destroyed before a new host is created. A ready entry makes this request
     * ready at once through cancelPending. Any other state queues the request until HOST_LOADED
     * arrives.
     */
    private void dispatchCreate(ReactIniter initer) {
        if (initialized) {
            synchronized (hosts) {
                // In this branch only an entry without a host is recorded: its manager stays null
                // and no context is started.
                HostEntry entry = new HostEntry(null, initer);
                hosts.put(initer.projectID, entry);
            }
        } else {
            HostEntry entry = hosts.get(initer.projectID);
            if (entry == null) {
                createHost(initer);
            } else if (entry.state == KitConstants.EVENT_HOST_RESET) {
                entry.manager.destroy();
                hosts.remove(entry);
                createHost(initer);
            } else if (entry.state == KitConstants.EVENT_HOST_READY) {
                cancelPending(initer);
            } else {
                pendingIniters.add(initer);
            }
        }
    }

    private void createHost(final ReactIniter initer) {
        // Load timing and the project's bundle preload begin before the host exists, so they
        // overlap with host creation.
        InitTimeMonitor.RnxLoadMonitor.startNoBiz(initer.projectID);
        BundleCacheLoader.INSTANCE.preloadBundle(initer.projectID);
        // Stops here if the application reference is gone, before a host is built on it.
        Assertions.assertNotNull(ApplicationUtil.getApplication(), "Application has been recycled");
        ReactNativeHost host = new ReactNativeHost(application) {
            @Override
            protected boolean getUseDeveloperSupport() {
                // Developer support follows the build environment: it is on everywhere except
                // production.
                return !GlobalEnv.isProduct();
            }

            @Override
            protected List<ReactPackage> getPackages() {
                return Arrays.asList(packages);
            }

            @Override
            protected String getJSMainModuleName() {
                return "index.android.js";
            }
        };
        final HostEntry entry = new HostEntry(host, initer);
        // The entry goes into the map before the context starts, so state events for this project
        // find it. Its state starts at CREATE_HOST, index 0 in the state order.
        hosts.put(initer.projectID, entry);
        entry.state = KitConstants.EVENT_CREATE_HOST;
        entry.manager = host.createReactInstanceManager(initer);
        // 1. 异步加载react-native容器
        final ReactInstanceManager manager = host.getReactInstanceManager();
        // The context is created in the background. The listener below removes itself after its
        // first call, so it posts CONTEXT_INITIALIZED once per host.
        manager.createReactContextInBackground(initer);

        // 2. react容器加载完毕监听
        manager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                // The BlockMonitor is built on the context's catalyst instance and not stored
                // here.
                if (AppInitializer.blockMonitorEnable) {
                    new BlockMonitor(context.getCatalystInstance());
                }
                // 至此、初始化完成、可以开始加载脚本了
                RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_CONTEXT_INITIALIZED, initer));
                manager.removeReactInstanceEventListener(this);
            }
        });
    }

    /**
     * 按事件顺序推进各容器的状态，重置事件可直接生效
     */
    @SuppressLint("CheckResult")
    private void observeStateChanges() {
        RxBus.getInstance().observeEvents().subscribe(new Consumer<BusEvent>() {

            // Order matters: an ordinary event is accepted only when its index is exactly one past
            // the index of the entry's current state. Example: an entry at CREATE_HOST (0) accepts
            // CONTEXT_INITIALIZED (1) but ignores HOST_LOADED (2). HOST_RESET (4) is applied
            // directly from any state.
            private List<Integer> states = Arrays.asList(KitConstants.EVENT_CREATE_HOST,
                    KitConstants.EVENT_CONTEXT_INITIALIZED,
                    KitConstants.EVENT_HOST_LOADED,
                    KitConstants.EVENT_HOST_READY,
                    KitConstants.EVENT_HOST_RESET);

            @Override
            public void accept(final BusEvent busEvent) throws Exception {
                // Events outside the list get index -1 and are ignored, and so are events for a
                // project with no entry.
                int newEventIndex = states.indexOf(busEvent.code);
                if (newEventIndex >= 0) {
                    ReactIniter initer = (ReactIniter) busEvent.data;
                    final HostEntry entry = hosts.get(initer.projectID);
                    if (entry != null) {
                        if (busEvent.code == KitConstants.EVENT_HOST_RESET) {
                            entry.state = busEvent.code;
                        } else {
                            int oldIndex = states.indexOf(entry.state);
                            if (oldIndex >= 0) {
                                if (newEventIndex - oldIndex == 1) {
                                    entry.state = busEvent.code;
                                }
                                // The business-script load does not depend on the step check: any
                                // CONTEXT_INITIALIZED event for an entry in a known state triggers
                                // it, even when the state did not advance.
                                if (busEvent.code == KitConstants.EVENT_CONTEXT_INITIALIZED) {  // 表明容器创建成功，这边开始正式加载业务脚本了
                                    // In recovery mode the load waits until RecoveryUpdater
                                    // reports ready. The flag shows whether that callback already
                                    // ran synchronously inside addReadyCallback.
                                    if (RecoveryModelManager.getInstance().isInRecoveryModel()) {
                                        final AtomicBoolean loading = new AtomicBoolean(true);
                                        Logger.debug("RecoveryModelManager", "in first recovery model block flow");
                                        RecoveryUpdater.getInstance().addReadyCallback(new RecoveryUpdater.Callback() {
                                            @Override
                                            public void onReady() {
                                                Logger.debug("RecoveryModelManager", "first recovery model load biz");
                                                loading.set(false);
                                                entry.manager.loadBusinessScript((ReactIniter) busEvent.data);
                                            }
                                        });
                                        // The long toast, saying repeated crashes were detected
                                        // and the app is updating, is shown only while the ready
                                        // callback has not run yet.
                                        if (loading.get()) {
                                            ToastUtils.show(Toast.makeText(ApplicationUtil.getContext(), "检测到多次崩溃，App正在更新，请稍后...", Toast.LENGTH_LONG));
                                        }
                                    } else {
                                        entry.manager.loadBusinessScript((ReactIniter) busEvent.data);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Returns null for an unknown project; the host itself is also null for entries recorded
     * without one.
     */
    public ReactNativeHost getHost(String projectId) {
        HostEntry entry = hosts.get(projectId);
        return entry != null ? entry.host : null;
    }

    public ReactInstanceManager getManager(String projectId){
        ReactNativeHost host = getHost(projectId);
        return host==null?null:host.getReactInstanceManager();
    }

    /**
     * Collects the managers of entries in HOST_READY only, leaving out entries still starting or
     * reset; when none qualify the list is empty.
     */
    public List<ReactInstanceManager> getActiveManagers() {
        List<ReactInstanceManager> result = new ArrayList<>();
        if (hosts != null) {
            for (HostEntry entry : hosts.values()) {
                if (entry != null && entry.state == KitConstants.EVENT_HOST_READY) {
                    result.add(entry.manager);
                }
            }
        }
        return result;
    }

    @Nullable
    public ReactIniter getIniter(String projectId) {
        HostEntry entry = hosts.get(projectId);
        return entry != null ? entry.initer : null;
    }

    /**
     * The project whose host holds the given manager, or null.
     */
    @Nullable
    public String getProjectId(ReactInstanceManager manager) {
        // Matches by reference. A null manager returns null instead of matching an entry whose
        // manager is still unset.
        for (HostEntry entry : hosts.values()) {
            if (manager != null && entry.manager == manager) {
                return entry.initer.projectID;
            }
        }
        return null;
    }

    /**
     * The project whose instance holds this context, or null when none does.
     */
    public String getProjectId(ReactContext context) {
        // Compares each manager's current context by reference, skipping entries that have no
        // manager yet.
        for (HostEntry entry : hosts.values()) {
            if (context != null && entry.manager != null && entry.manager.getCurrentReactContext() == context) {
                return entry.initer.projectID;
            }
        }
        return null;
    }

    /**
     * True only for HOST_READY. An entry still loading or reset counts as inactive, which is why
     * AppInitializer may start the main project again.
     */
    public boolean isActive(String projectId) {
        HostEntry entry = hosts.get(projectId);
        return entry != null && entry.state == KitConstants.EVENT_HOST_READY;
    }

    /**
     * Returns the first entry found whose manager is RESUMED. HashMap iteration order is
     * unspecified, so with several resumed managers any one of them may come back.
     */
    @Nullable
    public ReactInstanceManager getResumedManager() {
        ReactInstanceManager result = null;
        for (HostEntry entry : hosts.values()) {
            if (entry.manager.getLifecycleState() == LifecycleState.RESUMED) {
                result = entry.manager;
                break;
            }
        }
        return result;
    }

    /**
     * Holds one project's host, the initer that requested it, its instance manager and the last
     * accepted state event code.
     */
    private static class HostEntry {
        /**
         * 当前任务所处的状态
         */
        private int state = KitConstants.EVENT_CREATE_HOST;
        private ReactNativeHost host;
        private ReactIniter initer;
        private ReactInstanceManager manager;
        public HostEntry(ReactNativeHost host, ReactIniter initer) {
            this.host = host;
            this.initer = initer;
        }
    }

}
