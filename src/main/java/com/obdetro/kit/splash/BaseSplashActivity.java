/*
 * Shows a splash screen that drives the React initialization flow and then opens the target
 * Activity. onCreate first drops duplicate or restored instances through shouldFinishOnCreate,
 * then starts an InitCallback whose ReactStartFlow callbacks update the progress view, show or
 * hide dialogs, save this Activity's class name and build the ReactIniter. When the flow reports a
 * target Activity, the launch is queued until the app is in the foreground. onStop finishes the
 * splash only while the app is still in the foreground. onSaveInstanceState sets a flag so a
 * recreated instance finishes at once.
 */
package com.obdetro.kit.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.CustomSplashProvider;
import com.facebook.react.R;
import com.obdetro.kit.widget.LoadingProgress;
import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.init.DefaultProgressDialog;
import com.obdetro.react.init.EmptyProgressDialog;
import com.obdetro.react.init.InitTimeMonitor;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.ReactInitListener;
import com.obdetro.react.init.ReactStartFlow;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.thread.PerfTrace;

/**
 * 用于启动初始化RN环境的通用启动界面
 * Application 实现 CustomSplashProvider 时使用自定义的启动图
 */
public class BaseSplashActivity extends Activity {

    /**
     * The background flow uses a DefaultProgressDialog and the foreground flow uses an
     * EmptyProgressDialog. The forground flag in onProgressDialog and onProgressDismiss selects
     * which one is used.
     */
    private ReactInitListener backgroundIniter = new DefaultProgressDialog();
    private ReactInitListener foregroundIniter = new EmptyProgressDialog();


    public static final String APP_INIT_TAG = "AppInit";
    public static final String SPLASH_ACTIVITY_KEY_NAME = "SPLASH_ACTIVITY_KEY";
    public static final String IGNORE_TASK_ROOT_EXTRA = "intent_ignore_is_task_root";

    public static final String REPEAT_TAG_KEY = "repeat_tag";

    private static final String SPLASH_IMAGE_KEY = "splash_image";

    /**
     * Static, so it outlives Activity instances within the process: the first onCreate logs a cold
     * start, and every later one logs a start from background.
     */
    private static boolean isFirstLaunch = true;

    /**
     * Set by showSplashImage or looked up lazily by the callbacks, and cleared in onDestroy.
     */
    public LoadingProgress loadingProgress;

    /**
     * 把初始化流程各阶段的回调交给当前Activity处理
     */
    protected class InitCallback extends ReactStartFlow {

        @Override
        protected void onProgressChanged(int progress) {
            // Looked up lazily because showSplashImage is skipped when shouldShowSplashImage
            // returns false; the view may then be absent, hence the null check.
            if (loadingProgress == null) {
                loadingProgress = (LoadingProgress) findViewById(R.id.loading_progress);
            }
            if (loadingProgress != null) {
                loadingProgress.setProgress(progress);
            }
        }

        @Override
        protected void onResourcesReady() {
            if (loadingProgress == null) {
                loadingProgress = (LoadingProgress) findViewById(R.id.loading_progress);
            }
            if (loadingProgress != null) {
                loadingProgress.showLoading(true);
                loadingProgress.setProgress(1);
            }
        }

        @Override
        protected void onProgressDialog(boolean forground) {
            if (forground) {
                foregroundIniter.showProgressDialog(BaseSplashActivity.this);
            } else {
                backgroundIniter.showProgressDialog(BaseSplashActivity.this);
            }
        }

        @Override
        protected void onProgressDismiss(boolean forground) {
            if (forground) {
                foregroundIniter.hideProgressDialog();
            } else {
                backgroundIniter.hideProgressDialog();
            }
        }

        @Override
        protected void onActivate() {
            // The assertions in saveSplashActivityKey throw before the preference is written when
            // the splash image or project id is missing.
            saveSplashActivityKey();
        }

        @Override
        protected ReactIniter createIniter() {
            return createReactIniter();
        }

        @Override
        protected void onActivityLaunched(final ReactIniter initer, Class targetActivity) {
            final Intent intent = new Intent(BaseSplashActivity.this, targetActivity);
            intent.putExtra("INTENT_REACT_INITER", initer);

            // 回到前台时再启动目标Activity并执行切换动画
            AppStateUtil.addCallback(new AppStateUtil.AppStateCallback() {
                @Override
                public boolean onBackground() {
                    return false;
                }

                @Override
                public boolean onForeground() {
                    // launch activity
                    Logger.debug("BaseSplashActivity", "onForeground start activity");
                    // Deferred into the foreground callback, so a target reported while the app is
                    // in the background opens only when the user returns.
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
                    return true;
                }
            }, true);
        }

        @Override
        protected void onFlowFinished() {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PerfTrace.beginTrace("SplashOnCreate");
        super.onCreate(savedInstanceState);
        if (shouldFinishOnCreate(savedInstanceState)) {
            finish();
            return;
        }
        if (isFirstLaunch) {
            isFirstLaunch = false;
            Logger.debug("app_start_type", "app_start_init");
        } else {
            Logger.debug("app_start_type", "app_start_fromBackground");
        }
        startInit();

        if (shouldShowSplashImage()) {
            showSplashImage();
        }

        PerfTrace.endTrace();
    }

    /**
     * Activity复用的保护，防止重复初始化
     *
     * @return true 不在继续执行当前Activity的初始化工作。
     */
    protected boolean shouldFinishOnCreate(Bundle savedInstanceState) {
        // Returns true for an instance restored with the repeat flag. Without
        // IGNORE_TASK_ROOT_EXTRA, it also returns true when this is not the task root or
        // ActivityStackUtil reports it as not running. For example, a launcher intent arriving on
        // an existing task puts a non-root splash on top, which then finishes.
        return (savedInstanceState != null && savedInstanceState.getBoolean(REPEAT_TAG_KEY, false))
                || (!getIntent().getBooleanExtra(IGNORE_TASK_ROOT_EXTRA, false) && (!isTaskRoot() || !ActivityStackUtil.isActivityRunning(this)));
    }

    protected void startInit() {
        new InitCallback().start();
    }

    protected void saveSplashActivityKey() {
        if (!(ApplicationUtil.getApplication() instanceof CustomSplashProvider)) {
            // Checked only without a CustomSplashProvider, because a custom provider supplies its
            // own view instead of splashImageId.
            com.facebook.infer.annotation.Assertions.assertCondition(AppInitializer.splashImageId > 0,
                    "You need override mSplashResource!");
        }
        com.facebook.infer.annotation.Assertions.assertNotNull(AppInitializer.mainProjectId, "You need override mProjectName!");
        // 记录Activity key
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(SPLASH_ACTIVITY_KEY_NAME, getClass().getName()).apply();
    }

    protected ReactIniter createReactIniter() {
        // Background tracking is on when the main project's React host is not yet active.
        InitTimeMonitor.SplashMonitor.setTrackBackground(!ReactHostManager.getInstance()
                .isActive(AppInitializer.mainProjectId));
        ReactIniter.Builder builder = ReactIniter.getBuilder()
                .setProjectID(AppInitializer.mainProjectId).setEmptyProgressDialog(true)
                .setModuleName("naive");
        // With a CustomSplashProvider the initer is told to use the custom launch image, otherwise
        // it gets the resource id.
        if (ApplicationUtil.getApplication() instanceof CustomSplashProvider) {
            return builder.setLaunchImageCustomImpl(true).build();
        }
        return builder.setLaunchImageId(AppInitializer.splashImageId).build();
    }

    protected void showSplashImage() {
        PerfTrace.beginTrace("showSplashImage");
        InitTimeMonitor.SplashMonitor.startSplashTimeout();
        setContentView(R.layout.activity_splash);
        // A custom provider's view is added into the splash_content frame; otherwise the
        // splash_image view shows splashImageId.
        if (ApplicationUtil.getApplication() instanceof CustomSplashProvider) {
            View view = ((CustomSplashProvider) ApplicationUtil.getApplication())
                    .setCustomSplashImpl(this);
            ((FrameLayout) findViewById(R.id.splash_content)).addView(view);
        } else {
            ((ImageView) findViewById(R.id.splash_image))
                    .setImageResource(AppInitializer.splashImageId);
        }
        loadingProgress = (LoadingProgress) findViewById(R.id.loading_progress);
        PerfTrace.endTrace();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hidden and nulled so that callbacks arriving after destroy look the view up again
        // instead of using this instance's view.
        if (loadingProgress != null) {
            loadingProgress.hideLoading();
            loadingProgress = null;
        }
    }

    /**
     * Override this empty method to deactivate the 'back key' functionality
     */
    @Override
    public void onBackPressed() {
        // Intentionally empty - Disable the 'back key' for this Activity
    }

    /**
     * 可以复写置为false 使启动时不会显示启动图
     *
     * @return false to close splash shows.
     */
    protected boolean shouldShowSplashImage() {
        // A subclass returning false skips the layout, which leaves loadingProgress null.
        return true;
    }

    /**
     * 在onStop中结束启动页
     */
    @Override
    protected void onStop() {
        PerfTrace.beginTrace("SplashOnStop");
        super.onStop();
        // Finishes only if the app is still in the foreground, meaning the target Activity covered
        // the splash. If the user sent the app to the background, the splash stays so the queued
        // launch can still happen.
        if (AppStateUtil.isForeground()) {
            InitTimeMonitor.SplashMonitor.endSplash();
            finish();
        }
        PerfTrace.endTrace();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read by shouldFinishOnCreate, so a system-recreated splash finishes instead of running
        // the initialization again.
        outState.putBoolean(REPEAT_TAG_KEY, true);
    }
}
