/*
 * Bootstraps the React Native runtime when the application starts. initialize checks the
 * build-injected settings, wires up the singleton managers, creates every annotation-provided
 * ReactPackage and hands them to ReactHostManager, then posts a main-thread task that starts the
 * main project's host. The @AcceptProp static fields are expected to be filled before initialize
 * runs, and an empty mainProjectId makes it throw. The main host is requested over RxBus. Outside
 * production the code posts a prepare event and waits for the matching prepared event, while in
 * production it posts the create events directly. Side tasks add a once-per-second counter and a
 * foreground-state code to UE logs, and log activity lifecycle transitions.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.soloader.SoLoader;
import com.obdetro.kit.KitConstants;
import com.obdetro.kit.KitInitializer;
import com.obdetro.kit.application.RNXBaseApplication;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.devsupport.DebugDefaults;
import com.obdetro.react.devsupport.InitEnvironment;
import com.obdetro.react.modules.font.ReactFontManagerWrapper;
import com.obdetro.react.modules.screenshot.ScreenShotListenerManager;
import com.obdetro.react.v8executor.ExecutorSettings;
import com.tencent.smtt.sdk.QbSdk;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.annotation.AnnotationFinder;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;
import com.evsafen.standardwormpex.thread.PerfTrace;

import java.util.List;

import org.json.JSONObject;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

public class AppInitializer {

    /**
     * Stored by initialize and read later by registerLifecycleLogging to register activity
     * callbacks, so it stays null until initialize has run.
     */
    public static Application application;
    @AcceptProp(name = "RNX_MAIN_PROJECT_ID")
    public static String mainProjectId;
    /**
     * Checked in each onActivityStarted, so when true every activity started after initialize gets
     * FLAG_KEEP_SCREEN_ON.
     */
    @AcceptProp(name = "RNX_KEEP_SCREEN_ON", defaultValue = "false")
    public static boolean keepScreenOn;
    @AcceptProp(name = "RNX_BETA_JS_BRANCH", defaultValue = "master")
    public static String betaJsBranch;
    /**
     * Compared case-sensitively in initialize: "beta" maps to InitEnvironment.BETA, "debug" to
     * DEV, and any other value, including an unknown one such as "Beta", to RELEASE.
     */
    @AcceptProp(name = "RNX_DEFAULT_JS_LOAD_MODE", defaultValue = "beta")
    public static String jsLoadMode;
    @AcceptProp(name = "RNX_SCHEME", defaultValue = "")
    public static String scheme;
    public static int splashImageId;
    @AcceptProp(name = "RNX_BACKGROUND_TIMER_ENABLE", defaultValue = "false")
    public static boolean backgroundTimerEnable;
    /**
     * When true, initialize turns on ExecutorSettings and schedules code-cache generation on a
     * background thread.
     */
    @AcceptProp(name = "RNX_V8_ENGINE_ENABLE", defaultValue = "false")
    public static boolean v8EngineEnable;
    @AcceptProp(name = "RNX_PRE_INIT_X5", defaultValue = "false")
    public static boolean preInitX5;
    /**
     * Read by ReactHostManager when a React context finishes initializing, to attach a
     * BlockMonitor to that context's catalyst instance.
     */
    @AcceptProp(name = "RNX_BLOCK_MONITOR_ENABLE", defaultValue = "false")
    public static boolean blockMonitorEnable;
    @AcceptProp(name = "RNX_BLOCK_CRASH_ENABLE", defaultValue = "false")
    public static boolean blockCrashEnable;

    /**
     * Runs once at startup and must be given an RNXBaseApplication. The order of steps matters:
     * native libraries and managers are set up, packages are registered and defaults are written
     * before the main-thread task posts the first host request.
     */
    @SyncInit
    public static void initialize(Application app) {
        ForegroundTimer.getInstance().start();
        application = app;
        // SoLoader is set up before any React Native class is used, because React Native loads its
        // native libraries through SoLoader.
        SoLoader.init(app, false);
        // the main project id comes from Build Config
        if (TextUtils.isEmpty(mainProjectId)) {
            // TextUtils.isEmpty treats null and "" alike, so either value stops startup here,
            // before ActivityHolder or any host manager is set up.
            throw new IllegalStateException("MAIN_PROJECT_ID is null");
        }
        // The cast that reads getSplashImageId further down relies on this check, so any other
        // Application subclass stops startup here.
        if (!(app instanceof RNXBaseApplication)) {
            throw new IllegalStateException("application is not RNXBaseApplication child");
        }
        DebugConfigBinder.getInstance().bindDebugEvents();

        ActivityHolder.getInstance().register(app);
        // ReactHostManager.init subscribes the host manager to RxBus. It runs here, well before
        // the main-thread task below posts CREATE_HOST, so those events reach its subscribers.
        ReactHostManager.getInstance().init(app);
        // The native library load is wrapped in its own PerfTrace section so that its cost shows
        // up separately.
        PerfTrace.beginTrace("proscheLoadSo");
        System.loadLibrary("porsche");
        PerfTrace.endTrace();

        KitInitializer.init();

        RootViewManager.getInstance().init(app);

        // initialize react packages.
        List<Class> packageClasses = AnnotationFinder.getProvidedClasses(ReactPackageRegistration.class);
        // When the finder returns null, no packages are handed to ReactHostManager at all.
        if (packageClasses != null) {
            ReactPackage[] packages = new ReactPackage[packageClasses.size()];
            for (int i = 0; i < packageClasses.size(); i++) {
                Class<?> packageClass = packageClasses.get(i);
                try {
                    // Each registered class needs an accessible no-argument constructor, which
                    // newInstance calls reflectively. The array keeps the finder's order.
                    packages[i] = (ReactPackage) packageClass.newInstance();
                } catch (Exception e) {
                    // Any failure to create a package stops startup with an
                    // IllegalArgumentException carrying the stringified cause, instead of letting
                    // a host start with a package missing.
                    throw new IllegalArgumentException("@ProvideReactPackage:" + ThrowableStringifier.stringify(e));
                }
            }
            ReactHostManager.getInstance().setPackages(packages);
        }

        ReactFontManagerWrapper.getInstance().loadFont(app.getApplicationContext(), "beeswax-camera-0.0.1", null);

        registerLifecycleLogging();

        DebugDefaults.DEFAULT_BETA_BRANCH = betaJsBranch;
        if ("beta".equals(jsLoadMode)) {
            DebugDefaults.DEFAULT_MODULE_ENVIRONMENT = InitEnvironment.BETA;
        } else if ("debug".equals(jsLoadMode)) {
            DebugDefaults.DEFAULT_MODULE_ENVIRONMENT = InitEnvironment.DEV;
        } else {
            DebugDefaults.DEFAULT_MODULE_ENVIRONMENT = InitEnvironment.RELEASE;
        }

        splashImageId = ((RNXBaseApplication) app).getSplashImageId();
        // The V8 executor is switched on synchronously. Cache generation runs as a background task
        // named observerUpdateForCodeCache, so startup does not wait for it.
        if (v8EngineEnable) {
            ExecutorSettings.getInstance().setEnabled(true);
            PerfTrace.postToBackground(new Runnable() {

                @Override
                public void run() {
                    // The instance is created and its reference dropped at once, so any work it
                    // does has to begin in its constructor.
                    new BackgroundUpdateChecker();
                    BundleCacheLoader.INSTANCE.generateCodeCaches();
                }
            }, "observerUpdateForCodeCache");
        }

        // The X5 web environment is set up at startup only when preInitX5 is set; its callbacks
        // only log.
        if (preInitX5) {
            initX5(app);
        }

        ScreenShotListenerManager.getInstance().init(app);
        ScreenShotListenerManager.getInstance().startListen();

        // Registers the UE log collector and starts the one-second counter thread.
        startHangCounter();

        // 开始内存监控
        InitTimeMonitor.MemoryMonitor.schedulePolling();

        // The main project's launch is posted as a main-thread task named CacheMainJSEngine rather
        // than run inline.
        PerfTrace.postToMain(new Runnable() {
            @Override
            public void run() {
                BundleCacheLoader.INSTANCE.preloadPlatform();

                // ReactBridge.staticInit runs on the main thread, before the first host is
                // requested for the main project.
                ReactBridge.staticInit();

                final String projectId = mainProjectId;
                // 主工程尚未就绪时才启动
                if (!ReactHostManager.getInstance().isActive(projectId)) {
                    // Outside production the launch waits for the prepared event. The filter needs
                    // both EVENT_MAIN_PROJECT_PREPARED and data equal to this project id, and
                    // take(1) ends the subscription after the first match. The subscription is
                    // made before the prepare event is posted, so a reply sent synchronously is
                    // still seen.
                    if (!GlobalEnv.isProduct()) {
                        // 等待主工程的准备完成事件后再启动
                        RxBus.getInstance().observeEvents()
                                .filter(new Predicate<BusEvent>() {
                                    @Override
                                    public boolean test(BusEvent event) throws Exception {
                                        // String.equals returns false for a null or non-String
                                        // payload, so such events are ignored.
                                        return event.code == KitConstants.EVENT_MAIN_PROJECT_PREPARED && projectId.equals(event.data);
                                    }
                                }).take(1).subscribe(new Consumer<BusEvent>() {
                            @Override
                            public void accept(BusEvent event) throws Exception {
                                launchMainProject(projectId);
                            }
                        });

                        RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_PREPARE_MAIN_PROJECT, projectId));
                    } else {
                        // 线上直接启动
                        launchMainProject(projectId);
                    }
                }
            }

            // Builds an initer for the project with module name "naive" and posts it twice.
            // EVENT_MAIN_INITER_BUILT announces the initer, and EVENT_CREATE_HOST makes
            // ReactHostManager create or reuse the host.
            void launchMainProject(String projectId) {
                ReactIniter initer = ReactIniter.getBuilder()
                        .setProjectID(projectId)  // 主工程ID
                        .setModuleName("naive")
                        .build();
                RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_MAIN_INITER_BUILT, initer));
                RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_CREATE_HOST, initer));
            }
        }, "CacheMainJSEngine");
    }

    /**
     * Counts the one-second sleeps the HangCounter thread has finished since startHangCounter ran;
     * the UE log collector reads it.
     */
    private static int hangCounter = 0;
    /**
     * Registers a UE log collector that adds HangCounter and app_state to each log record, then
     * starts a thread that never ends and bumps hangCounter after each one-second sleep.
     */
    private static void startHangCounter() {
        UELogHelper.addCollector(new UELogHelper.LogCollector() {

            // Looked up on the first collect call and then cached for the life of the collector.
            private ActivityManager activityManager;

            @Override
            public void collect(JSONObject json) {
                // A failed put is logged and leaves the record without the remaining keys, so the
                // log call itself does not fail.
                try {
                    json.put("HangCounter", hangCounter);
                    json.put("app_state", appState());
                } catch (Exception e) {
                    Logger.error("UELOGCounter", ThrowableStringifier.stringify(e));
                }
            }

            // Combines two views of foreground state into a short code. AppStateUtil gives "f" or
            // "b"; "_n" is added when the process list is unavailable, and "_u" when the
            // process-importance check disagrees. Example: AppStateUtil reports foreground but
            // this process is not IMPORTANCE_FOREGROUND, which gives "f_u". When both agree the
            // result is just "f".
            private String appState() {
                if (activityManager == null) {
                    activityManager = (ActivityManager) ApplicationUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                }
                final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                // Boxed so that null can mean that no process list was returned, which is kept
                // apart from false.
                Boolean foreground = null;
                boolean frontState = AppStateUtil.isForeground();
                if (runningAppProcesses != null) {
                    foreground = false;
                    for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                        // Only this process counts, and only at IMPORTANCE_FOREGROUND; any lower
                        // importance leaves foreground false.
                        if (processInfo.pid == android.os.Process.myPid() && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            foreground = true;
                            break;
                        }
                    }
                }
                String state;
                if (frontState) {
                    state = "f";
                } else {
                    state = "b";
                }
                if (foreground == null) {
                    state += "_n";
                } else if (frontState != foreground) {
                    state += "_u";
                }
                return state;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops for the life of the process. An interrupt is logged and the counter still
                // advances, so interrupting the thread does not stop it.
                for(;;) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.error("UELOGCounter", ThrowableStringifier.stringify(e));
                    }
                    hangCounter++;
                }
            }
        }, "HangCounter").start();
    }

    /**
     * Needs application to have been set by initialize. It registers an app-state callback that
     * logs "f"/"b" transitions under behavior_type, and activity callbacks that log each lifecycle
     * step and apply keepScreenOn.
     */
    protected static void registerLifecycleLogging() {

        AppStateUtil.addCallback(new AppStateUtil.AppStateCallback() {
            @Override
            public boolean onBackground() {
                Logger.info("behavior_type", "b");
                return false;
            }

            @Override
            public boolean onForeground() {
                Logger.info("behavior_type", "f");
                return false;
            }
        }, false);

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.info("ActivityState", "onActivityCreated: " + activity.toString() + " from " + activity.getIntent());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Logger.info("ActivityState", "onActivityStarted: " + activity.toString());
                if (keepScreenOn) {
                    activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.info("ActivityState", "onActivityResumed: " + activity.toString());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.info("ActivityState", "onActivityPaused: " + activity.toString());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Logger.info("ActivityState", "onActivityStopped: " + activity.toString());
            }

            // Saving instance state is the one lifecycle step left unlogged.
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.info("ActivityState", "onActivityDestroyed: " + activity.toString());
            }
        });
    }

    /**
     * Starts the X5 environment with the application. Both callbacks only write debug logs with
     * the outcome.
     */
    private static void initX5(Application application) {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean b) {
                Logger.debug("x5", " onViewInitFinished is " + b);
            }

            @Override
            public void onCoreInitFinished() {
                Logger.debug("x5", " onCoreInitFinished");
            }
        };

        QbSdk.initX5Environment(application, cb);
    }
}
