/*
 * Keeps one process-wide instance that shows a floating debug button over resumed activities and
 * tracks which project IDs and activities are registered for configuration. initialize must run
 * first: it stores the application weakly, creates the project map and the FloatView, registers
 * the lifecycle callbacks and starts ConfigManager, and the registration and listener setters rely
 * on that state. Each resume adds the FloatView to the activity's decor view unless the activity
 * is one of the two built-in screens or a registered config activity. Each pause detaches it
 * again. Config-change listeners are kept per project ID and reached through
 * dispatchOnConfigChangeListener.
 */
package com.obdetro.debugbutton;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obdetro.debugbutton.config.ConfigLoadingListener;
import com.obdetro.debugbutton.config.ConfigManager;
import com.obdetro.debugbutton.config.ConfigModel;
import com.obdetro.debugbutton.surface.FloatView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Debug button
 */
public class DebugButton {
    /**
     * These are the only two strategies registerOnlineConfig accepts; any other value makes it
     * return without loading.
     */
    public static final int LOAD_INSTANTLY = 0;
    public static final int LOAD_STRICTLY = 2;

    /**
     * Created eagerly in the static block, so getInstance never returns null, but the instance has
     * no map or FloatView until initialize runs.
     */
    private static DebugButton instance;

    static {
        instance = new DebugButton();
    }

    public static DebugButton getInstance() {
        return instance;
    }

    /**
     * Held weakly so the singleton does not keep the Application reachable; getApplication returns
     * null before initialize or once the referent is gone.
     */
    private WeakReference<Application> mApplicationWeakReference;

    /**
     * Maps a project ID to the activity registered for it, and its values decide where the button
     * is hidden; online configs are stored with a null activity.
     */
    Map<String, Class<? extends Activity>> mConfigMap;

    private FloatView mFloatView;

    private DebugButton() {
    }

    /**
     * Must be called before registerActivityConfig, the double-click setters or setFloatViewAlpha,
     * which use mConfigMap or mFloatView unchecked. The FloatView is built on the application
     * context wrapped in an AppCompat light no-action-bar theme rather than on any activity, so
     * the same view can be attached to each resumed activity in turn.
     */
    public void initialize(Application application) {
        mApplicationWeakReference = new WeakReference<>(application);
        mConfigMap = new HashMap<>();
        application.registerActivityLifecycleCallbacks(createActivityLifecycleCallback());
        ConfigManager.getInstance().init(application);
        mFloatView = new FloatView(
                new ContextThemeWrapper(application.getApplicationContext(), R.style.Theme_AppCompat_Light_NoActionBar));
    }

    /**
     * A null class or a null or empty ID is ignored silently; registering the same ID again
     * replaces the earlier class.
     */
    public void registerActivityConfig(String projectID, Class<? extends Activity> activityClass) {
        if (activityClass == null || projectID == null || projectID.isEmpty()) {
            return;
        }
        mConfigMap.put(projectID, activityClass);
    }

    public void registerOnlineConfig(String projectID) {
        registerOnlineConfig(projectID, null, LOAD_INSTANTLY);
    }

    public void registerOnlineConfig(final String projectID, ConfigLoadingListener listener) {
        registerOnlineConfig(projectID, listener, LOAD_INSTANTLY);
    }

    /**
     * If ConfigManager already holds a model for this ID, the listener is told of success at once
     * and nothing is loaded. Otherwise loading is passed on with the caller's listener plus an
     * internal one that, on success, records the ID in mConfigMap.
     */
    public void registerOnlineConfig(final String projectID, ConfigLoadingListener listener, int loadStrategy) {
        if (TextUtils.isEmpty(projectID) || (loadStrategy != 0 && loadStrategy != 2)) {
            return;
        }
        ConfigModel configModel = ConfigManager.getInstance().getConfigData().get(projectID);
        if (configModel != null) {
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            ConfigManager.getInstance().loadConfig(projectID, loadStrategy, listener, new ConfigLoadingListener() {
                @Override
                public void onSuccess() {
                    // A null value marks an online project; containsValue in shouldShowButton
                    // compares against a non-null class, so it never hides the button for these
                    // entries.
                    mConfigMap.put(projectID, null);
                }

                @Override
                public void onFailure(String errMsg) {
                }
            });
        }
    }

    /**
     * in DebugButton
     * set the UI double click action listener
     */
    public void setDoubleClickListener(View.OnClickListener listener)
    {
        // Requires initialize to have created mFloatView first.
        mFloatView.mOnDoubleClickListener = listener;
    }

    public void removeDoubleClickListener()
    {
        mFloatView.mOnDoubleClickListener = null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String projectID, String key, T rawValue) {
        return rawValue;
    }

    private Application.ActivityLifecycleCallbacks createActivityLifecycleCallback() {
        return new Application.ActivityLifecycleCallbacks() {
            // Shared across all activities: it holds the decor view of the latest resumed activity
            // that showed the button, and onActivityPaused detaches the button from it.
            private FrameLayout mDecorView;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The button sits in the top-left corner at its natural size. Because each pause
                // detaches it before the next resume re-adds it, the single FloatView moves from
                // activity to activity.
                if (shouldShowButton(activity)) {
                    View view = activity.findViewById(android.R.id.content);
                    FrameLayout decorView = Utils.getDecorView(view);
                    mDecorView = decorView;

                    mDecorView.addView(mFloatView, new FrameLayout.LayoutParams
                            (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // mDecorView may still point at an earlier activity's decor view when the paused
                // one hid the button; removeView on a view that is not a child leaves the layout
                // unchanged.
                if (mDecorView != null && mFloatView != null) {
                    mDecorView.removeView(mFloatView);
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

    /**
     * Hidden on GlobalSettingActivity, on ConfigActivity and on any class passed to
     * registerActivityConfig. While mConfigMap is null, before initialize, only those two built-in
     * screens are excluded.
     */
    private boolean shouldShowButton(Activity activity) {
        return !(activity instanceof GlobalSettingActivity) && !(activity instanceof ConfigActivity) && (mConfigMap == null || !mConfigMap.containsValue(activity.getClass()));
    }

    Application getApplication() {
        return mApplicationWeakReference == null ? null : mApplicationWeakReference.get();
    }

    //----------------------------------------------- on Config Change Listener --------------------------------------------------//

    private Map<String, OnConfigChangeListener> mOnConfigChangeListenerMap;

    public interface OnConfigChangeListener {
        void onConfigChange(Map<String, String> buildNameValues);
    }

    /**
     * The map is created on first use and holds one listener per project ID. Adding again replaces
     * the earlier listener, and passing null clears it, since dispatch skips null listeners.
     */
    public void addOnConfigChangeListener(final String projectID, @Nullable OnConfigChangeListener listener) {
        if (mOnConfigChangeListenerMap == null) {
            mOnConfigChangeListenerMap = new HashMap<>();
        }
        mOnConfigChangeListenerMap.put(projectID, listener);
    }

    @SuppressWarnings("WeakerAccess")
    void dispatchOnConfigChangeListener(final String projectID, Map<String, String> buildNameValues) {
        if (mOnConfigChangeListenerMap != null) {
            OnConfigChangeListener listener = mOnConfigChangeListenerMap.get(projectID);
            if (listener != null) {
                listener.onConfigChange(buildNameValues);
            }
        }
    }


    /**
     * Stores the alpha on the FloatView and applies it to its image at once; ImageView image alpha
     * runs from 0, transparent, to 255, opaque.
     */
    public void setFloatViewAlpha(int alpha)
    {
        mFloatView.mAlpha = alpha;
        mFloatView.mImageView.setImageAlpha(alpha);
    }
}
