/*
 * Sets up the application process, supplies the custom splash view, and logs the state of the
 * launcher entry components. onCreate runs its setup only in the main process: it may install an
 * OkHttp customizer that forces system DNS, then posts the icon-state check to the main thread.
 * The splash view is inflated from a layout and, when a configured image is valid for the current
 * time, shows that image file instead of the layout's own picture. The image list is read as JSON
 * from a stored preference and checked entry by entry. attachBaseContext turns on performance
 * tracing before the base class attaches.
 */
package com.garronix.customer.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.garronix.customer.android.modules.splash.SplashImage;
import com.facebook.react.CustomSplashProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.kit.application.RNXBaseApplication;
import com.obdetro.react.devsupport.PrefsHelper;
import com.evsafen.sdk.certificate.ConfigCenter;
import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.uelog.UELogImplSelect;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.ProcessChecker;
import com.evsafen.standardwormpex.thread.PerfTrace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;

public class MainApplication extends RNXBaseApplication implements CustomSplashProvider {
    private static final String TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        // Other processes skip both the DNS customizer and the icon check.
        if (ProcessChecker.isMainProcess(this)) {
            // http dns
            boolean disableHttpDNS = ConfigCenter.getInstance().getBoolean(DISABLE_HTTPDNS_KEY, true);
            if (!disableHttpDNS) {
                OkHttpClientProvider.setCustomizer(new OkHttpClientCustomizer() {
                    @Override
                    public OkHttpClient replace(OkHttpClient.Builder builder) {
                        // Every client built through the provider then resolves hosts with the
                        // platform's system DNS.
                        return builder.dns(okhttp3.Dns.SYSTEM).build();
                    }
                });
            }

            //双图标管理
            checkTwoIconState();
        }
    }

    /**
     * MainApplication 实现 CustomSplashProvider 接口，由 Application 提供启动页。
     */
    @Override
    public int getSplashImageId() {
        return Integer.MIN_VALUE;
    }

    @Override
    public View setCustomSplashImpl(Context context) {
        // The inflated layout is the fallback: if no path is found or the file cannot be decoded,
        // BitmapFactory.decodeFile gives null and the layout's own image stays.
        View splashView = LayoutInflater.from(context).inflate(R.layout.splash, null, false);
        ImageView imageView = (ImageView) splashView.findViewById(R.id.splash_image);
        Bitmap bitmap = null;
        String fileName = getSplashImagePath();
        if (fileName != null) {
            bitmap = BitmapFactory.decodeFile(fileName);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        return splashView;
    }

    private static final String SPLASH_IMAGE_CONFIG_KEY = "splash_image";

    private String getSplashImagePath() {
        // An empty string means no config is stored, and the method returns null without parsing.
        String configImageStr = PrefsHelper.getString2(SPLASH_IMAGE_CONFIG_KEY, "");
        Logger.info(TAG, "get config image: " + configImageStr);
        if (!configImageStr.equals("")) {
            ObjectMapper mapper = new ObjectMapper();
            List<SplashImage> splashImageList = null;
            try {
                // The stored value must be a JSON array of SplashImage objects; a parse failure is
                // swallowed and leaves an empty list, so the result is null.
                splashImageList = mapper.readValue(configImageStr, mapper.getTypeFactory()
                        .constructParametricType(ArrayList.class, SplashImage.class));
            } catch (IOException e) {
            }
            if (splashImageList == null) {
                splashImageList = new ArrayList<>();
            }
            // Entries are checked in list order and the first one whose time window contains now
            // wins.
            for (SplashImage si : splashImageList) {
                // 任一属性缺失时不再继续查找
                String fileName = si.getFilePath();
                long endTimestamp = si.getEndTime();
                long startTimestamp = si.getStartTime();
                // A missing path or a non-positive time on any entry reached stops the whole
                // search with null, even if later entries are valid.
                if (fileName == null || endTimestamp <= 0 || startTimestamp <= 0) {
                    return null;
                }
                Date dt = new Date();
                // 当前时间在配置的起止时间之间
                if (startTimestamp < dt.getTime() && endTimestamp > dt.getTime()) {
                    Logger.info(MainApplication.class.getName(), fileName);
                    return fileName;
                }
            }
        }
        return null;
    }

    /**
     * 查询当前 App 图标入口的状态并记录日志。
     */
    private void checkTwoIconState() {
        // The check is posted to the main handler, so it runs after onCreate has returned.
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean isNormalDisable = false;
                boolean isBackupEnable = false;
                PackageManager packageManager = getPackageManager();

                // getComponentEnabledSetting reports DEFAULT for a component never changed, which
                // counts here as neither disabled nor enabled.
                int normalState = packageManager.getComponentEnabledSetting(
                        new ComponentName(getPackageName(), "com.obdetro.kit.splash.BaseSplashActivity"));
                if (normalState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    isNormalDisable = true;
                }

                int backupState = packageManager.getComponentEnabledSetting(
                        new ComponentName(getPackageName(), "com.bianlifeng.customer.android.backup.icon"));
                if (backupState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    isBackupEnable = true;
                }
                String status = "no_entry";
                // Status mapping: neither flag gives no_entry, both give normal_changed, only the
                // normal entry disabled gives impossible, and only the backup enabled gives
                // two_icon.
                if (isNormalDisable || isBackupEnable) {
                    if (isNormalDisable && isBackupEnable)
                        status = "normal_changed";
                    else if (isNormalDisable)
                        status = "impossible";
                    else
                        status = "two_icon";
                }
                Logger.reportError("TWO_ICON_LOG", status);

                // Runs only when the manufacturer string matches exactly and checks a third
                // component.
                if ("HUAWEI".equals(Build.MANUFACTURER)) {
                    boolean isBackupEnable2 = false;

                    int backup2State = packageManager.getComponentEnabledSetting(
                            new ComponentName(getPackageName(), "com.bianlifeng.customer.android.two_icon.backup"));
                    if (backup2State == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        isBackupEnable2 = true;
                    }

                    // Reports disappear when the normal entry is not disabled and the first backup
                    // is enabled but the second backup is not.
                    if (!isNormalDisable && isBackupEnable && !isBackupEnable2)
                        Logger.reportError("TWO_ICON_LOG", "disappear");
                }

            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The flag is set before super.attachBaseContext, so tracing is already on for any work
        // done during the base attach.
        PerfTrace.tracingEnabled = true;
        super.attachBaseContext(base);
    }

    @UELogImplSelect
    public static UELogImplSelect.Impl selectUELogImpl() {
        // Selects the BLog implementation for UE logging through the annotated static hook.
        return UELogImplSelect.Impl.BLog;
    }

    private static final String DISABLE_HTTPDNS_KEY = "disable_httpdns";
}
