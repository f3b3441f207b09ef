/*
 * Starts a React Native screen. startReactActivity checks its arguments, stores the launch state
 * in ReactInitAssistant's static fields, and runs a ReactStartFlow that builds a ReactIniter and
 * opens whichever activity class the flow chooses. Packages registered through
 * registerReactPackage are kept in one static field, which getBizReactPackage reads back. Callers
 * learn the outcome through ReactInitObserver, to which the given callback is added before the
 * flow starts.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.CompositeReactPackage;
import com.facebook.react.ReactPackage;
import com.obdetro.react.ReactNative;
import com.obdetro.react.ReactNativeInitCallback;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.react.devsupport.ReactSharedPreferenceUtil;
import com.evsafen.GlobalEnv;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

public class RNImplementation {

    public static final String HYBRID_ID = "react_native_hybrid_id";
    public static final String MAIN_COMPONENT_NAME = "react_native_main_component_name";

    /**
     * Only the latest registration is kept, because each call replaces it.
     */
    private static ReactPackage mBizReactPackage;

    /**
     * 或取业务包注册的{@link ReactPackage}
     *
     * @return 业务包注册的 {@link ReactPackage}，未注册时为 null
     */
    static ReactPackage getBizReactPackage() {
        return mBizReactPackage;
    }

    /**
     * 业务包如果需要自定义的{@link NativeModule} 或则 {@link JSBundleComponent} 则需要调用此方法注册
     * 会将所有{@link ReactPackage}封装到{@link CompositeReactPackage}中
     *
     * 当用户自定义{@link ReactActivity}时也需要使用此接口，将自定义的{@link ReactPackage}以参数形式传入此接口
     * @param reactPackages 要注册的 {@link ReactPackage}，为空时忽略
     */
    public static void registerReactPackage(ReactPackage... reactPackages) {
        if (reactPackages == null || reactPackages.length == 0) {
            return;
        }
        // A single package is stored as it is. Two or more are wrapped in one composite. For
        // example, three packages pass the first two directly and a copy of the range from 2 to 3,
        // which holds only the third.
        mBizReactPackage = reactPackages.length == 1 ? reactPackages[0]
                : new CompositeReactPackage(reactPackages[0], reactPackages[1], Arrays.copyOfRange(reactPackages, 2, reactPackages.length));
    }

    /**
     * 推荐使用此接口启动一个ActivityRn
     * 注意：查看源码或者文档，参数设置即可，无需详细了解
     * <p>
     * 调用此接口是普通的Activity启动方式，所以当需要使用请在{@link com.facebook.react.ReactActivity#getJSMainModuleName()}里注册组件
     * 如果需要自定义的ReactActivity请在另一个重构的接口中注册组件和注册到{@link ActivityHolder}，例如
     * <p>
     * ActivityHolder.getInstance().registerReactActivityClassHolder("components/ActivityRN",RNTestActivity.class);
     *
     * @param hybridID 业务 id
     * @param componentName 主组件名
     * @param bundle 启动参数
     * @param dialog 加载时显示的进度框
     * @param activity 发起启动的 Activity
     * @param reactNativeInitCallback 初始化回调
     * @param launchImageId 启动图资源 id，大于 0 时显示
     * @param renderView 是否渲染视图
     */

    public static void startReactActivity(
            String hybridID,
            String componentName,
            @Nullable Bundle bundle,
            @Nullable final ReactInitListener dialog,
            Activity activity,
            @Nullable ReactNativeInitCallback reactNativeInitCallback,
            int launchImageId,
            boolean renderView) {
        // An empty id or component name, or a null activity, fails here before any shared state is
        // written.
        Assertions.assertCondition(!TextUtils.isEmpty(hybridID));
        Assertions.assertCondition(!TextUtils.isEmpty(componentName));
        Assertions.assertNotNull(activity);

        ReactInitAssistant.hybridID = hybridID;
        ReactInitAssistant.componentName = componentName;
        ReactInitAssistant.activity = activity;
        ReactInitAssistant.renderView = renderView;
        ReactInitAssistant.application = activity.getApplication();
        ReactInitAssistant.launchOptions = bundle;
        
        // The detail is reloaded only in non-product builds; in product builds it keeps its
        // earlier value.
        if (!GlobalEnv.isProduct()) {
            ReactInitAssistant.hybridIdDetail = ReactSharedPreferenceUtil.getHybridIdDetailFromId(hybridID);
        }

        ReactInitAssistant.progressDialog = dialog;
        ReactInitAssistant.reactNativeInitCallback = reactNativeInitCallback;
        ReactInitAssistant.launchImageId = launchImageId;

        // Registered before the flow starts, so this callback receives the success or failure
        // dispatch.
        if (reactNativeInitCallback != null) {
            ReactInitObserver.addReactNativeInitCallback(reactNativeInitCallback);
        }

        // Only Serializable values from the bundle are copied into the launch options. Other
        // values are dropped.
        final HashMap<String, Serializable> launchOptions = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof Serializable) {
                    launchOptions.put(key, (Serializable) value);
                }
            }
        }
        // 由启动流程创建宿主、按需打开页面，结果经 ReactInitObserver 回调
        new ReactStartFlow() {
            @Override
            protected ReactIniter createIniter() {
                return ReactIniter.getBuilder()
                        .setProjectID(hybridID)
                        .setModuleName(componentName)
                        .setLaunchOptions(launchOptions)
                        .setLaunchImageId(launchImageId)
                        .setShouldInitView(ReactInitAssistant.createNewActivity && renderView)
                        .build();
            }

            @Override
            protected void onActivityLaunched(ReactIniter initer, Class clazz) {
                // The initer travels to the opened activity as an extra under INTENT_REACT_INITER.
                // Passing zero to overridePendingTransition turns off the transition animation.
                Intent intent = new Intent(activity, clazz);
                intent.putExtra(ReactIniter.INTENT_REACT_INITER, initer);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }

            @Override
            protected void onFlowFinished() {
                // Reports success to every registered callback once the flow finishes.
                ReactInitObserver.dispatchReactNativeInitCallbackSuccess();
            }

            @Override
            protected void onFlowFailed() {
                // Reports failure with the JAVA_ERROR code.
                ReactInitObserver.dispatchReactNativeInitCallbackFailure(ReactNative.JAVA_ERROR);
            }
        }.start();
    }
}
