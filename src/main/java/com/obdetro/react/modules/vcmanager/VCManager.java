/*
 * Exposes to JavaScript, as "RNXViewControllerManager", page navigation and services for React
 * Native pages hosted in activities. New pages are opened through a ReactStartFlow, and the new
 * activity is started only once the app is in the foreground. Existing pages are addressed by a
 * numeric tag, which is looked up as an activity record in ActivityStackUtil. Back and close
 * requests only act on activities whose initer project id matches the project id of this module's
 * context. The module also keeps page history in ReactPageStack and routes schemes through
 * SchemeManager. It warms up JS engines by posting and awaiting RxBus events, and its one field
 * holds the orientation listener shared by every call to setCurrentVCAutoRotation.
 */
package com.obdetro.react.modules.vcmanager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactActivity;
import com.facebook.react.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.ReactPageStack;
import com.obdetro.react.init.ReactStartFlow;
import com.obdetro.react.modules.scheme.SchemeManager;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.certificate.ConfigCenter;
import com.evsafen.sdk.errors.util.StackTraceUtils;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.tool.PageRecorder2;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
*  项目公共管理模块
* */
public class VCManager extends ReactContextBaseJavaModule {
    private static final String TAG = "VCManager";

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, not under the class name.
        return "RNXViewControllerManager";
    }

    /**
     * The single orientation listener, created lazily and bound to the last activity that had
     * auto-rotation turned on; disabling keeps the object for reuse.
     */
    private AutoRotateListener mOrientationListener;

    public VCManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    // 打开一个传入moduleName的viewController
    @ReactMethod
    public void openNewVC(final String projectId, final ReadableMap options, final Callback callback) {
        // The whole start flow runs on the UI queue thread, so its callbacks start activities from
        // that thread.
        getReactApplicationContext().runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                new ReactStartFlow() {
                    @Override
                    protected ReactIniter createIniter() {
                        // Nested maps in the options come out of the conversion as Map values,
                        // which is why initViewOpts is cast to Map.
                        HashMap map = Arguments.toHashMap(options);
                        ReactIniter.TransitionStyle transitionStyle = null;
                        boolean transparentContainer = false;
                        if (map != null && map.get("initViewOpts") != null) {

                            // The transition style is expected as a string and the transparency
                            // flag as a boolean; a value of another type fails its cast.
                            Map viewOpts = (Map) map.get("initViewOpts");
                            Serializable t = (Serializable) viewOpts.get("_native_transitionStyle");
                            Serializable p = (Serializable) viewOpts.get("_native_transparentContainer");
                            if (t != null) {
                                transitionStyle = ReactIniter.TransitionStyle.parse((String) t);
                            }
                            if (p != null) {
                                transparentContainer = (boolean) p;
                            }
                        }
                        // This default applies when initViewOpts or the key is absent, and also
                        // when parse returns null.
                        if (transitionStyle == null) {
                            transitionStyle = ReactIniter.TransitionStyle.DEFAULT;
                        }
                        // The JS moduleName argument is named projectId, while the real project id
                        // comes from this context. Each initer gets a fresh uuid, under which the
                        // root view is made, so every call opens a new page.
                        return ReactIniter.getBuilder()
                                .setProjectID(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()))
                                .setModuleName(projectId)
                                .setLaunchOptions(map)
                                .setTransitionStyle(transitionStyle)
                                .setTransparentContainer(transparentContainer).build();
                    }

                    @Override
                    protected void onActivityLaunched(final ReactIniter initer, final Class activityClass) {
                        // The activity is not started here but in a foreground callback. If the
                        // app is already visible the page opens at once; otherwise it opens when
                        // the app returns. onBackground does nothing.
                        AppStateUtil.addCallback(new AppStateUtil.AppStateCallback() {
                            @Override
                            public boolean onBackground() {
                                return false;
                            }
                            @Override
                            public boolean onForeground() {
                                // Starting from the top activity keeps the page in that activity's
                                // task and allows the transition to be overridden: FROM_TOP slides
                                // in, and every other style has no animation.
                                final Activity activity = ActivityStackUtil.getTopActivity();
                                if (activity != null) {
                                    Intent intent = new Intent(activity, activityClass);
                                    intent.putExtra("INTENT_REACT_INITER", initer);
                                    Logger.info(TAG, "onForeground start activity1");
                                    activity.startActivity(intent);
                                    switch (initer.transitionStyle) {
                                        case FROM_TOP:
                                            activity.overridePendingTransition(R.anim.slide_down, R.anim.slide_exit);
                                            break;
                                        default:
                                            activity.overridePendingTransition(0, 0);
                                    }
                                } else {
                                    // With no activity to start from, the application context is
                                    // used, and Android requires FLAG_ACTIVITY_NEW_TASK for that.
                                    Application application = ApplicationUtil.getApplication();
                                    Intent intent = new Intent(application, activityClass);
                                    intent.putExtra("INTENT_REACT_INITER", initer);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Logger.info(TAG, "onForeground start activity2");
                                    application.startActivity(intent);
                                }
                                return true;
                            }
                        }, true);
                    }

                    @Override
                    protected void onFlowFinished() {
                        // The callback is only invoked here, with {ret: true}, once the flow
                        // reports it has finished.
                        WritableMap result = Arguments.createMap();
                        result.putBoolean("ret", true);
                        callback.invoke(result);
                    }
                }.start();
            }
        });
    }


    /**
     * Rejections use code 1001 when there is no top activity or no record for the tag, and code
     * 1002 when the record belongs to another project.
     */
    @ReactMethod
    public void backToVC(final int tag, final Promise promise) {
        getReactApplicationContext().runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                // The top activity is only used as the context for the intent; the target is the
                // record found by tag.
                Activity activity = ActivityStackUtil.getTopActivity();
                if (activity == null) {
                    Logger.error(TAG, "backToVC(): Cannot find top activity");
                    promise.reject("1001", "backToVC(): Cannot find top activity");
                    return;
                }
                ActivityStackUtil.ActivityRecord activityRecord = ActivityStackUtil.findRecordByToken(tag);
                if (activityRecord == null) {
                    promise.reject("1001", "Can not find this activity in activity stack");
                    return;
                }
                // 只允许在同一个rn管理的Activity内返回
                String currentProjectId = ActivityHolder.getInstance().getActivityName((Class<? extends ReactActivity>) activityRecord.activityClass);
                // A class that ActivityHolder cannot name gives null and is rejected like a
                // foreign project.
                if (currentProjectId == null || !currentProjectId.equals(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()))) {
                    Logger.error(TAG, "backToVC(): Only can back to own Activity");
                    promise.reject("1002", "backToVC(): Only can back to own Activity");
                    return;
                }
                Intent intent = new Intent(activity, activityRecord.activityClass);
                // CLEAR_TOP finishes the activities above the existing instance, and SINGLE_TOP
                // hands it the intent through onNewIntent instead of recreating it, so the page
                // returns with its state intact.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                promise.resolve("succ");
            }
        });
    }

    /**
     * There is no callback or promise: every refusal is only logged. The target is the React
     * context's current activity, not the top of the activity stack.
     */
    @ReactMethod
    public void closeCurrentVC() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity == null) {
                    Logger.error(TAG, "closeCurrentVC(): Cannot get activity");
                    return;
                }
                if (!(activity instanceof ReactActivity)) {
                    Logger.error(TAG, "closeCurrentVC(): Only can close own Activity");
                    return;
                }
                // 只关闭自己rn服务内的页面
                if (!(((ReactIniter) activity.getIntent().getSerializableExtra(ReactIniter.INTENT_REACT_INITER)).projectID).equals(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()))) {
                    Logger.error(TAG, "closeCurrentVC(): Only can close own Activity");
                    return;
                }

                activity.finish();
            }
        });
    }

    @ReactMethod
    public void queryViewHistory(Promise promise) {
        // Each page becomes {name, projectId, tag} in the order getPages returns; an empty stack
        // resolves to an empty array. This runs on the calling thread, not the UI thread.
        List<ReactPageStack.PageInfo> pages = ReactPageStack.getInstance().getPages();
        WritableArray array = Arguments.createArray();
        for (ReactPageStack.PageInfo pageInfo : pages) {
            WritableMap map = Arguments.createMap();
            map.putString("name", pageInfo.moduleName);
            map.putString("projectId", pageInfo.projectId);
            map.putInt("tag", pageInfo.viewId);
            array.pushMap(map);
        }
        promise.resolve(array);
    }

    @ReactMethod
    public void recordViewHistory(int tag, ReadableArray pages, Promise promise) {
        // The JS array of page names is copied into a Java list and stored in ReactPageStack under
        // the page's tag.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < pages.size(); ++i) {
            names.add(pages.getString(i));
        }
        ReactPageStack.getInstance().setModuleNames(tag, names);
        promise.resolve("succ");
    }

    @ReactMethod
    public void sendScheme(String scheme, final Promise promise) {
        SchemeManager.getInstance().handleScheme(scheme, new SchemeManager.SchemeCallback() {
            @Override
            public void onResult(int errorCode, JSONObject result) {
                // By this module's convention -1 means success, which matches schemeCallBack
                // passing -1 when the result carries non-null data.
                if (errorCode == -1) {
                    promise.resolve(Arguments.fromJsonObject(result));
                } else {
                    // optInt and optString fall back to 0 and an empty string, so a failure
                    // without details rejects with code "0". For example, {errorCode: 404,
                    // errorMessage: "x"} rejects with "404" and "x".
                    int code = result.optInt("errorCode");
                    String reason = result.optString("errorMessage");
                    promise.reject(String.valueOf(code), reason);
                }
            }
        });
    }

    @ReactMethod
    public void schemeCallBack(String scheme, ReadableMap result) {
        // A missing or null data key is reported with code 0, which sendScheme treats as failure;
        // any other data value counts as success (-1).
        if (result.hasKey("data") && result.getType("data") != ReadableType.Null) {
            SchemeManager.getInstance().invokeCallback(scheme, -1, Arguments.toJsonObject(result));
        } else {
            SchemeManager.getInstance().invokeCallback(scheme, 0, Arguments.toJsonObject(result));
        }
    }

    /**
     * Works like closeCurrentVC but finds the target by tag, so any page of this project can be
     * closed, not only the current one.
     */
    @ReactMethod
    public void closeVC(final int tag) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityStackUtil.ActivityRecord activityRecord = ActivityStackUtil.findRecordByToken(tag);
                if (activityRecord == null) {
                    Logger.error(TAG, "closeVC(): Cannot get activity holder");
                    return;
                }
                // The record can outlive its activity, in which case this returns null and nothing
                // is closed.
                Activity activity = activityRecord.getActivity();
                if (activity == null) {
                    Logger.error(TAG, "closeVC(): Cannot get activity instance");
                    return;
                }
                if (!(activity instanceof ReactActivity)) {
                    Logger.error(TAG, "closeVC(): Only can close own Activity");
                    return;
                }
                // 只关闭自己rn服务内的页面
                if (!(((ReactIniter) activity.getIntent().getSerializableExtra(ReactIniter.INTENT_REACT_INITER)).projectID).equals(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()))) {
                    Logger.error(TAG, "closeVC(): Only can close own Activity");
                    return;
                }
                activity.finish();
            }
        });
    }

    @ReactMethod
    public void setCurrentVCAutoRotation(final boolean autoRotation, int tag, Promise promise) {
        // Unlike the navigation methods, this runs on the calling thread; a missing record or
        // activity rejects with code "1".
        ActivityStackUtil.ActivityRecord activityRecord = ActivityStackUtil.findRecordByToken(tag);
        if (activityRecord == null) {
            promise.reject("1", "can't find this tag");
            return;
        }
        Activity acitivty = activityRecord.getActivity();
        if (acitivty == null) {
            promise.reject("1", "app in background");
            return;
        }
        if (!(acitivty instanceof ReactActivity)) {
            Logger.error(TAG, "setCurrentVCAutoRotation(): Only can close own Activity");
            return;
        }
        // Turning rotation off disables whichever listener exists, even one bound to a different
        // activity.
        if (autoRotation) {
            // Only one listener is kept. Pointing rotation at a different activity disables and
            // replaces the old listener.
            if (mOrientationListener == null || mOrientationListener.activity != acitivty) {
                if (mOrientationListener != null) {
                    mOrientationListener.disable();
                }
                mOrientationListener = new AutoRotateListener(acitivty);
            }
            mOrientationListener.enable();
        } else {
            if (mOrientationListener != null) {
                mOrientationListener.disable();
            }
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void cacheJSEngine(final String projectId, final Promise promise) {
        // The do/while(false) block lets each branch break out once the promise has been settled,
        // so the steps after it are skipped.
        do {
            // Packages are keyed as the project id plus "_android": "shop" looks up
            // "shop_android". A missing package only rejects in production when the config flag
            // check_qp_on_start is true; otherwise the load goes on.
            if (ResWizard.getInstance().getLoadedPackage(projectId + "_" + "android") == null) {
                if (GlobalEnv.isProduct()) {
                    if (ConfigCenter.getInstance().getBoolean("check_qp_on_start", false)) {
                        promise.reject("1001", "no package exist");
                        break;
                    }
                }

            }
            // 如果当前已启动,缓存成功
            if (ReactHostManager.getInstance().isActive(projectId)) {
                WritableMap result = Arguments.createMap();
                result.putString("projectId", projectId);
                result.putInt("code", 0);
                result.putString("message", "cached");
                promise.resolve(result);
                break;
            }
            // This preload request carries the project id string, while loadEngine posts one
            // carrying its initer.
            RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_PRELOAD_REQUEST, projectId));
            // 非生产环境需要手动发送准备事件,收到就绪事件后再加载引擎
            if (!GlobalEnv.isProduct()) {
                // The subscription is made before the prepare event is posted, so a prepared event
                // sent in response is seen even if it arrives at once. take(1) loads the engine
                // once, for the first matching event only.
                RxBus.getInstance().observeEvents().filter(new Predicate<BusEvent>() {
                    public boolean test(BusEvent event) throws Exception {
                        return event.code == KitConstants.EVENT_PROJECT_PREPARED && projectId.equals(event.data);
                    }
                }).take(1).subscribe(new Consumer<BusEvent>() {
                    public void accept(BusEvent event) throws Exception {
                        loadEngine(projectId, promise);
                    }
                });
                RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_PREPARE_PROJECT, projectId));

            } else {
                loadEngine(projectId, promise);
            }
        } while (false);
    }

    /**
     * The "naive" module name with no view to initialise builds an initer used only to warm up the
     * engine, with no page shown.
     */
    private void loadEngine(final String projectId, final Promise promise) {
        // The initer gets the project id passed in, not this context's project id.
        final ReactIniter initer = ReactIniter.getBuilder()
                .setProjectID(projectId)
                .setModuleName("naive")
                .setShouldInitView(false)
                .build();
        // Events are matched by identity with this initer, so a parallel load of the same project
        // cannot settle this promise. take(1) settles it once and ends the subscription.
        RxBus.getInstance().observeEvents().filter(new Predicate<BusEvent>() {
            public boolean test(BusEvent event) throws Exception {
                return (event.data == initer && (event.code == KitConstants.EVENT_ENGINE_LOADED || event.code == KitConstants.EVENT_ENGINE_LOAD_FAILED));
            }
        }).take(1).subscribe(new Consumer<BusEvent>() {
            public void accept(BusEvent event) throws Exception {
                if (event.code == KitConstants.EVENT_ENGINE_LOAD_FAILED) {
                    // A failure rejects with code 1002 and a message such as "shop load fail".
                    promise.reject("1002", projectId + " load fail");
                }
                if (event.code == KitConstants.EVENT_ENGINE_LOADED) {
                    WritableMap result = Arguments.createMap();
                    result.putString("projectId", projectId);
                    result.putInt("code", 0);
                    result.putString("message", "cached");
                    promise.resolve(result);
                }
            }
        });
        // The listener is registered before these posts so the result of a load that completes at
        // once is not lost.
        RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_PRELOAD_REQUEST, initer));
        RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_LOAD_ENGINE, initer));
    }

    @ReactMethod
    public void pageStateChange(ReadableMap state, Promise promise) {
        // The JS map is converted to a JSONObject so that vcName can be added before it is passed
        // on to PageRecorder2.
        JSONObject stateObj = Arguments.toJsonObject(state);
        try {
            // getInt throws when vcTag is missing or not numeric; the exception is logged, and the
            // state is still recorded, without vcName.
            int vcTag = stateObj.getInt("vcTag");
            ActivityStackUtil.ActivityRecord record = ActivityStackUtil.findRecordByToken(vcTag);
            if (record != null) {
                //java 根据controller的viewid获取到所对应的activity的name
                stateObj.put("vcName", record.activityClass.getSimpleName());
            }
        } catch (Exception e) {
            Logger.error(TAG, StackTraceUtils.getStackTraceString(e));
        }
        // The state is always recorded and the promise always resolves with "succ", whether or not
        // the lookup succeeded.
        PageRecorder2.getInstance().recordPageState(stateObj);
        promise.resolve("succ");
    }
}
