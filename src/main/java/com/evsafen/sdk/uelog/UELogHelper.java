/*
 * Holds the process-wide user behaviour log uploaders and the shared registry of collectors and
 * filters. init picks one implementation, first from a single method annotated with
 * UELogImplSelect and otherwise from a saved preference. It sets the static upload URL and delays
 * on the uploader classes, starts the chosen uploader and only then publishes it as the primary
 * and secondary instance. init must run before getInstance, getSecondaryInstance, addCollector,
 * addFilter, removeFilter or setImplName. The implementations read registry on every write:
 * collectors add fields to each log and filters can drop it.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import okhttp3.HttpUrl;

import org.json.JSONObject;

import com.evsafen.standardwormpex.annotation.AnnotationFinder;
import com.evsafen.standardwormpex.annotation.InitTask;
import com.evsafen.sdk.cutandroll.CRDataManager;

/**
 * 用户行为日志帮助类，负责收集各类用户行为，并上报。
 */
public abstract class UELogHelper {

    static public final String LOG_TAG = "UELog";
    private static final String IMPL_NAME_KEY = "implName";
    public final static String IMPL_BLOG = "BLOG";
    public final static String IMPL_OLD_LOG = "OLD_LOG";
    public static LogRegistry registry;
    public static long logInterval = 10000;
    private static volatile UELogHelper instance;
    private static volatile UELogHelper secondaryInstance;
    private static final Object LOCK = new Object();
    private static SharedPreferences preferences;

    /**
     * The unlocked read covers the usual case; the locked re-check only decides whether to throw
     * because init has not set the instance yet.
     */
    public static UELogHelper getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (LOCK) {
                if (instance == null) {
                    throw new IllegalStateException("call init before getInstance");
                } else {
                    return instance;
                }
            }
        }
    }

    /**
     * @return 返回js使用的上传实现
     */
    public static UELogHelper getSecondaryInstance() {
        // This is the same object as the primary instance unless the Old branch of init ran with
        // jsUseSecondaryLog set.
        if (secondaryInstance != null) {
            return secondaryInstance;
        } else {
            synchronized (LOCK) {
                if (secondaryInstance == null) {
                    throw new IllegalStateException("call init before getInstance");
                } else {
                    return secondaryInstance;
                }
            }
        }
    }

    /**
     * 初始化
     *
     * @param ctx 用于获取SharedPreferences及初始化各实现
     */
    public static void init(Context ctx, boolean jsUseSecondaryLog, long ueLogUploadInterval, String ueLogUploadUrl) {
        // The lock stops concurrent init calls from interleaving, and lets isInitialized see both
        // instances set together.
        synchronized (LOCK) {
            //设置上传url
            UELogHelperJSImpl.uploadUrl = ueLogUploadUrl;
            CRLogUploader.uploadUrl = ueLogUploadUrl;
            UELogHelperJSImpl.idleDelay = ueLogUploadInterval;
            CRLogUploader.onlineUploadDelay = UELogHelperJSImpl.idleDelay;
            // The busy delay is half the interval, so 10000 ms gives an idle delay of 10000 ms and
            // a busy delay of 5000 ms; the CR uploader gets the same pair as its online and
            // offline delays.
            UELogHelperJSImpl.busyDelay = ueLogUploadInterval / 2;
            CRLogUploader.offlineUploadDelay = UELogHelperJSImpl.busyDelay;
            logInterval = ueLogUploadInterval;

            // A new registry replaces any earlier one, so collectors and filters must be added
            // after init.
            registry = new LogRegistry(ctx);
            preferences = ctx.getSharedPreferences("UELogHelper", Context.MODE_PRIVATE);

            UELogHelper impl = null;
            UELogHelper secondary;
            UELogImplSelect.Impl choice = selectImpl();
            // Without an annotated selector the saved name decides: "BLOG" in any letter case
            // gives BLog, and any other value, including the default OLD_LOG, gives Old, so
            // ShopOld can only come from the annotation.
            if (choice == null) {
                String name = preferences.getString(IMPL_NAME_KEY, IMPL_OLD_LOG);
                if ("BLOG".equalsIgnoreCase(name)) {
                    choice = UELogImplSelect.Impl.BLog;
                } else {
                    choice = UELogImplSelect.Impl.Old;
                }
            }
            Log.d("UELogHelper", "init " + choice.name());
            if (UELogImplSelect.Impl.BLog == choice) {
                impl = new UELogHelperBLogImpl();
                UelogCompatHelper.init(jsUseSecondaryLog);
                secondary = impl;
            } else if (UELogImplSelect.Impl.ShopOld == choice) {
                // This branch overrides the CR delays set above with the raw interval and a fixed
                // 500 ms offline delay.
                UELogUploader.uploadUrl = ueLogUploadUrl;
                UELogUploader.onlineUploadDelay = ueLogUploadInterval;
                CRLogUploader.onlineUploadDelay = ueLogUploadInterval;
                UELogUploader.offlineUploadDelay = 500;
                CRLogUploader.offlineUploadDelay = 500;
                CRDataManager.init(ctx);
                impl = UELogUploader.getInstance(ctx);
                secondary = impl;
            } else {
                CRDataManager.init(ctx);
                impl = new CRLogUploader(ctx);
                // Only in this branch can JS logs go to a separate JS uploader, and it is started
                // here because the start call below only covers impl.
                if (jsUseSecondaryLog) {
                    secondary = UELogHelperJSImpl.create(ctx);
                    secondary.start();
                } else {
                    secondary = impl;
                }
            }

            // The uploader is started before it is published, so getInstance never returns one
            // that has not been started.
            impl.start();
            instance = impl;
            secondaryInstance = secondary;
        }
    }

    public static boolean isInitialized() {
        synchronized (LOCK) {
            return instance != null && secondaryInstance != null;
        }
    }


    /**
     * Returns null when no method carries UELogImplSelect and throws if more than one does; the
     * return value of the single method is cast to the enum.
     */
    private static UELogImplSelect.Impl selectImpl() {
        List<InitTask<Object>> annotated = AnnotationFinder.getProvidedMethods(UELogImplSelect.class);
        if (annotated != null && !annotated.isEmpty()) {
            if (annotated.size() > 1) {
                throw new IllegalStateException("UELogImplSelect注解只支持注解在一个方法上，现在其存在于以下方法中：" + annotated.toString());
            }
            InitTask initTask = annotated.get(0);
            return (UELogImplSelect.Impl) initTask.invoke();
        } else {
            return null;
        }
    }

    public static void addCollector(LogCollector collector) {
        if (registry == null) {
            throw new IllegalStateException("call init before getInstance");
        }
        // collectors is a plain ArrayList, and the implementations iterate it while holding this
        // same monitor.
        synchronized (registry.collectors) {
            registry.collectors.add(collector);
        }
    }

    public static void addFilter(LogFilter collector) {
        if (registry == null) {
            throw new IllegalStateException("call init before getInstance");
        }
        // filters is a ConcurrentSkipListSet ordered by LogFilter.compareTo, so it needs no lock,
        // and a filter that compares equal to one already present is not added.
        registry.filters.add(collector);
    }

    public static void removeFilter(LogFilter collector) {
        if (registry == null) {
            throw new IllegalStateException("call init before getInstance");
        }
        registry.filters.remove(collector);
    }

    public static void setImplName(String impl) {
        // preferences is only set by init, and the stored name only takes effect on the next init.
        preferences.edit().putString(IMPL_NAME_KEY, impl).apply();
    }

    public static boolean isBLogImpl() {
        // Returns false before init and for the uploader-based implementations.
        return (instance instanceof UELogHelperBLogImpl);
    }

    /**
     * The context is ignored, so the result is the same as getInstance.
     */
    public static UELogHelper getInstanceFor(Context context) {
        return UELogHelper.getInstance();
    }

    public abstract void saveKeyValue(String key, String value);

    public abstract void writeLog(JSONObject message);

    public abstract void saveRnxMessage(String message);

    public abstract void saveJson(JSONObject message);

    public abstract JSONObject addCommonFields(JSONObject rawFields);

    public abstract void start();

    public abstract void stop();

    public abstract void flush();

    public abstract Handler createHandler();

    public abstract HttpUrl getUploadUrl();

    /**
     * Created by init and shared by all implementations.
     */
    public static class LogRegistry {
        public final Context context;
        public final List<LogCollector> collectors;
        public final Set<LogFilter> filters = new ConcurrentSkipListSet<>();

        private LogRegistry(Context ctx) {
            this.context = ctx;
            this.collectors = new ArrayList<>(3);
        }
    }

    public interface LogCollector {
        void collect(JSONObject fields);
    }

    /**
     * When accept returns true the implementations drop the log; Comparable is needed because
     * filters are kept in a sorted set.
     */
    public interface LogFilter extends Comparable<LogFilter> {
        boolean accept(JSONObject log);
    }

}
