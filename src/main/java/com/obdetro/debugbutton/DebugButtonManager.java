/*
 * Singleton that, outside production, shows a floating debug button on activities and serves
 * per-project config values. init must run first: it keeps the application weakly, opens the
 * default shared preferences, registers lifecycle callbacks, initializes BuildTypeConfigManager
 * and builds the one button view. The callbacks add that view to each resumed activity's content
 * layout and take it off again on pause. register loads a project's config through
 * BuildTypeConfigManager, and getConfigValue then reads the value for that project's selected
 * build type, converted to the type of the caller's default.
 */
package com.obdetro.debugbutton;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.R;

import com.obdetro.debugbutton.config.BuildTypeConfigManager;
import com.obdetro.debugbutton.config.ConfigCallback;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.debugbutton.surface.DebugButtonView;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 调试按钮接口类
 */

@SuppressWarnings({"unused", "SameParameterValue", "WeakerAccess"})
public class DebugButtonManager {

    // Created when the class loads, but its fields stay null until init, so the methods that touch
    // debugButtonView or activityClassMap need init to have run first.
    private static DebugButtonManager INSTANCE = new DebugButtonManager();

    public static DebugButtonManager getInstance() {
        return INSTANCE;
    }

    // Held weakly; getApplication returns null before init or once the reference is cleared.
    private WeakReference<Application> applicationRef;
    // A single view shared by every activity, moved from one content layout to the next on resume
    // and pause.
    private DebugButtonView debugButtonView;
    private SharedPreferences preferences;
    /**
     * 配置注册时, 如果填写了Activity类, 会加入该Map
     */
    Map<String, Class<? extends Activity>> activityClassMap;

    /**
     * 注册默认的配置, 区别于强制配置
     */
    public static final int TYPE_NORMAL = 0;

    private DebugButtonManager() {
    }

    /**
     * 初始化配置, 注册页面生命周期回调并创建调试按钮
     *
     * @param application - Application实例
     */
    public void init(Application application) {
        // init fills every field the rest of the class reads, so a second call replaces the
        // preferences, the exclusion map and the view, and registers one more set of callbacks.
        applicationRef = new WeakReference<>(application);
        preferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
        activityClassMap = new HashMap<>();
        application.registerActivityLifecycleCallbacks(createLifecycleCallbacks());
        BuildTypeConfigManager.getInstance().init(application);

        // The application context carries no activity theme, so it is wrapped in an AppCompat
        // light no-action-bar theme before the view is built.
        debugButtonView = new DebugButtonView(new ContextThemeWrapper(application.getApplicationContext(), R.style.Theme_AppCompat_Light_NoActionBar));
        // Reapplies the hidden flag persisted in preferences to the freshly built view, which
        // would otherwise start visible.
        if (isHiddenForMonkeyTest()) {
            setHiddenForMonkeyTest(true);
        }
    }

    /**
     * 手动设置调试按钮的缩放比例
     *
     * @param scale         - 比例
     * @param saveToPersist - 是否永久保存
     */
    public void setScale(float scale, boolean saveToPersist) {
        debugButtonView.setScale(scale, saveToPersist);
    }

    /**
     * 配置对应的Activity页面类, 该页面上不显示调试按钮
     *
     * @param key           - 注册的key值
     * @param activityClass - Activity类值
     */
    public void putActivityClass(String key, Class<? extends Activity> activityClass) {
        // A null or empty key or a null class is ignored. The same key replaces its earlier class,
        // and only the stored classes matter to shouldShowButton.
        if (activityClass == null || key == null || key.isEmpty()) {
            return;
        }
        activityClassMap.put(key, activityClass);
    }

    /**
     * 注册配置, 不带回调
     *
     * @param key - 注册时的key值
     */
    public void register(String key) {
        register(key, null, TYPE_NORMAL);
    }

    /**
     * 动态加载配置, 并回调结果
     *
     * @param key   - 注册时的key值
     * @param cb    - 回调结果
     */
    public void register(String key, ConfigCallback cb) {
        register(key, cb, TYPE_NORMAL);
    }

    /**
     * 动态加载配置, 并回调结果
     *
     * @param key   - 注册时的Key值
     * @param cb    - 回调结果
     * @param type  - 注册类型, TYPE_NORMAL 或 TYPE_FORCED
     */
    public void register(final String key, ConfigCallback cb, int type) {
        // An empty key or a type other than TYPE_NORMAL or TYPE_FORCED returns silently, without
        // calling cb.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (type != TYPE_NORMAL && type != TYPE_FORCED) {
            return;
        }
        // If a model is already loaded for this key, cb succeeds at once and nothing is reloaded.
        if (BuildTypeConfigManager.getInstance().getAnsToConfigModelMap().get(key) != null) {
            if (cb != null) {
                cb.onSuccess();
            }
        } else {
            // loadConfig gets the caller's callback plus an internal one whose success adds the
            // key with a null class to activityClassMap.
            BuildTypeConfigManager.getInstance()
                    .loadConfig(key, type,
                            cb, new ConfigCallback() {
                                @Override
                                public void onSuccess() {
                                    activityClassMap.put(key, null);
                                }

                                @Override
                                public void onFailure(String description) {
                                }
                            });

        }
    }

    public void release() {

    }

    /**
     * 设置调试按钮的点击事件
     *
     * @param onClickListener - 点击事件
     */
    public void setButtonClickListener(View.OnClickListener onClickListener) {
        // The listener is stored straight on the view, replacing any earlier one.
        debugButtonView.clickListener = onClickListener;
    }

    /**
     * 重置调试按钮的点击事件
     */
    public void clearButtonClickListener() {
        debugButtonView.clickListener = null;
    }

    /**
     * 获得配置值, 线上环境或未找到配置时返回原始值
     *
     * @param projectId     - 注册key值
     * @param valueNameKey  - 配置项key
     * @param originalValue - 原始值
     * @param <T>           - 全部类型
     *
     * @return 有效值
     */
    public <T> T getConfigValue(String projectId, String valueNameKey, T originalValue) {
        // In production the loaded config is never consulted, so the default always comes back.
        if (GlobalEnv.isProduct()) {
            return originalValue;
        }
        try {
            BuildTypeConfigManager configManager = BuildTypeConfigManager.getInstance();
            ConfigModel configModel = configManager.getAnsToConfigModelMap().get(projectId);
            if (configModel == null) {
                if (GlobalEnv.isProduct()) {
                    Logger.info("DebugButton", String.format("(key : %s)未找到该projectID(%s),返回原值%s", valueNameKey, projectId, originalValue.toString()));
                }
                return originalValue;
            } else {
                // Each project has its own selected build type, and "release" is used when none is
                // recorded. Example: with default 8080 and selection "dev" storing "9090", the
                // result is Integer 9090. A stored "abc" raises NumberFormatException, and the
                // catch below returns 8080.
                String buildTypeName = configManager.getAnsToBuildType().get(projectId);
                if (buildTypeName == null) {
                    buildTypeName = "release";
                }
                // If the chosen build type has no map in the model this line throws
                // NullPointerException, which the catch below turns into the original value.
                String newValue = configModel.mBuildTypeNameAndValues.get(buildTypeName).get(valueNameKey);
                if (GlobalEnv.isProduct()) {
                    Logger.info("DebugButton", String.format("(key : %s)当前配置为%s,返回值为%s", valueNameKey, buildTypeName, newValue));
                }
                //noinspection unchecked
                return (T) getValueByType(originalValue, newValue);
            }
        } catch (SecurityException exception) {
            Logger.error("DebugButton", exception.getMessage(), exception);
            return null;
        } catch (NullPointerException | NumberFormatException exception) {
            Logger.error("DebugButton", exception.getMessage(), exception);
            return originalValue;
        }
    }

    private Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {

            // Layout of the last activity that received the button; pause removes the view from
            // whatever this holds.
            private FrameLayout contentLayout;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (shouldShowButton(activity)) {
                    // The activity's content view goes through ContentLayoutHelper.wrap, and the
                    // returned FrameLayout becomes the button's parent.
                    contentLayout = ContentLayoutHelper.wrap(activity.findViewById(android.R.id.content));
                    contentLayout.addView(debugButtonView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (contentLayout != null && debugButtonView != null) {
                    // Removing on pause is what lets the same view be added on the next resume,
                    // because ViewGroup.addView throws if the view still has a parent.
                    contentLayout.removeView(debugButtonView);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    private boolean shouldShowButton(Activity currentActivity) {
        // Hidden on GlobalSettingActivity, on ConfigActivity and on any class registered through
        // putActivityClass. Registered classes are matched by exact class through containsValue,
        // so their subclasses still show the button.
        return !(currentActivity instanceof GlobalSettingActivity) && !(currentActivity instanceof ConfigActivity) &&
                (activityClassMap == null || !activityClassMap.containsValue(currentActivity.getClass()));
    }

    @SuppressWarnings("unchecked")
    private  <T> T getValueByType(T originalValue, String newValue) {
        T out;
        // A null default gives null whatever the stored text is.
        if (originalValue == null) {
            //noinspection ConstantConditions
            out = null;
        } else if (originalValue instanceof Byte) {
            // Out-of-range text, such as "300" for a Byte, throws NumberFormatException, which
            // getConfigValue turns back into the default.
            out = (T) Byte.valueOf(newValue);
        } else if (originalValue instanceof Short) {
            out = (T) Short.valueOf(newValue);
        } else if (originalValue instanceof Integer) {
            out = (T) Integer.valueOf(newValue);
        } else if (originalValue instanceof Long) {
            out = (T) Long.valueOf(newValue);
        } else if (originalValue instanceof Float) {
            out = (T) Float.valueOf(newValue);
        } else if (originalValue instanceof Double) {
            out = (T) Double.valueOf(newValue);
        } else if (originalValue instanceof String) {
            // The stored text is returned as is, so a missing value comes back as null.
            out = (T) newValue;
        } else if (originalValue instanceof Boolean) {
            // True only for "true" in any letter case; any other text, or a missing value, gives
            // false.
            out = (T) Boolean.valueOf(newValue);
        } else {
            // Thrown for any other default type; getConfigValue does not catch it, so it reaches
            // the caller.
            throw new RuntimeException("Can not return custom value except basic type");
        }
        return out;
    }

    Application getApplication() {
        return applicationRef == null ? null : applicationRef.get();
    }

    // Created on the first registration. It holds one listener per key, and a later registration
    // for the same key replaces the earlier one.
    private Map<String, ValueListener> valueListeners;

    public interface ValueListener {
        void onValuesChanged(Map<String, String> extra);
    }

    /**
     * 注册key值变化的监听器, 当Map映射值变化的时候通知监听器更新内容
     *
     * @param key      - 注册时的Key值
     * @param listener - 变化监听器
     */
    public void registerValueListener(String key, @android.support.annotation.NonNull
            ValueListener listener) {
        if (valueListeners == null) {
            valueListeners = new HashMap<>();
        }
        valueListeners.put(key, listener);
    }

    // Package-visible hook that calls the listener registered for key, and does nothing when there
    // is none.
    void notifyValueListener(String key, Map<String, String> extra) {
        if (valueListeners != null) {
            ValueListener listener = valueListeners.get(key);
            if (listener != null) {
                listener.onValuesChanged(extra);
            }
        }
    }

    // Saves the alpha on the view and applies it to the icon at once; ImageView.setImageAlpha
    // takes 0 to 255.
    public void setButtonAlpha(int alpha) {
        debugButtonView.iconAlpha = alpha;
        debugButtonView.iconView.setImageAlpha(alpha);
    }

    /**
     * 设置是否隐藏Debug按钮
     *
     * @param hidden 是否隐藏
     */
    public void setHiddenForMonkeyTest(boolean hidden) {
        // Before init there are no preferences, so the flag only reaches the view. apply writes
        // asynchronously.
        if (preferences != null) {
            preferences.edit().putBoolean(HIDE_FOR_MONKEY_TEST_KEY, hidden).apply();
        }

        if (debugButtonView != null) {
            if (hidden) {
                debugButtonView.setVisibility(View.GONE);
            } else {
                debugButtonView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Debug按钮是否隐藏
     *
     * @return 是否隐藏
     */
    public boolean isHiddenForMonkeyTest() {
        // Before init, or when nothing was ever saved, the button counts as not hidden.
        if (preferences != null) {
            return preferences.getBoolean(HIDE_FOR_MONKEY_TEST_KEY, false);
        }
        return false;
    }

    public static final int TYPE_FORCED = 2; //强制配置

    public static final String HIDE_FOR_MONKEY_TEST_KEY = "debug_button_hide_for_monkey_test";
}
