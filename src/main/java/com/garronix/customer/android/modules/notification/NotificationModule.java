/*
 * React Native module that shows, updates and cancels download-progress notifications and checks
 * or opens the app's notification settings. The constructor builds a channel id from the project
 * id and build environment, creates a low-importance silent channel on Android O and later, and
 * prepares one Notification.Builder that every call shares. Each call takes its id as a numeric
 * string. Because the builder is shared, a progress bar set earlier stays on notifications built
 * later. The channel is deleted when the catalyst instance is destroyed.
 */
package com.garronix.customer.android.modules.notification;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.garronix.customer.android.R;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.BuildEnvConfig;
import com.evsafen.sdk.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 发送RN组件下载的Notification并显示下载进度
 */
public class NotificationModule extends ReactContextBaseJavaModule {
    private static final String TAG = "NotificationModule";
    private NotificationManager mNotificationManager;
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /**
     * Replaced in the constructor; the same value must be used for channel creation and deletion.
     */
    private String CHANNEL_ID = "garronix_channel_01";
    private static final String CHANNEL_NAME = "下载进度通知";

    Notification.Builder mNotificationBuilder;

    public NotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Concatenates the project id with the build environment value converted to a string.
        CHANNEL_ID = ReactHostManager.getInstance().getProjectId(getReactApplicationContext()) + String.valueOf(BuildEnvConfig.buildEnv);
        mNotificationManager = (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and the builder must be tied to the
        // channel id there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //NotificationImportance中对应IMPORTANCE_LOW没有声音,IMPORTANCE_DEFAULT才有声音
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);

            mNotificationManager.createNotificationChannel(channel);
            mNotificationBuilder = new Notification.Builder(getReactApplicationContext(), CHANNEL_ID);
        } else {
            mNotificationBuilder = new Notification.Builder(getReactApplicationContext());
        }

        // API 21 and later use the alpha small icon tinted with an opaque color whose red, green
        // and blue bytes are 0xEE, 0x5F and 0x2A. Older versions use the launcher icon.
        if (Build.VERSION.SDK_INT >= 21) {//SDK 5.0及以上
            mNotificationBuilder.setSmallIcon(R.drawable.mipush_small_notification)
                    .setColor(Color.argb(0xFF, 0xEE, 0x5F, 0x2A));
            Logger.debug(TAG, "The android api verison is larger than 6.0 and use the alpha icon");
        } else {
            mNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            Logger.debug(TAG, "The android api verison is lower than 6.0 and use the default icon");
        }
    }

    @ReactMethod
    public void checkNotificationPermission(Promise promise) {
        NotificationManager notificationManager = (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Stays true for devices below KitKat, which are reported as allowed.
        boolean areNotificationsEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Android7.0以上设备，直接判断即可，返回权限
            areNotificationsEnabled = notificationManager.areNotificationsEnabled();
            promise.resolve(areNotificationsEnabled);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat up to API 23, the app op for posting notifications is read by reflection
            // on AppOpsManager's checkOpNoThrow method and OP_POST_NOTIFICATION field. Only
            // MODE_ALLOWED counts as enabled.
            AppOpsManager mAppOps = (AppOpsManager) getReactApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = getReactApplicationContext().getApplicationInfo();
            String pkg = getReactApplicationContext().getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class<?> appOpsClass = null;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
                // The field is static, so the argument passed to get is ignored.
                int value = (int) opPostNotificationValue.get(Integer.class);
                int ret = (int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg);
                promise.resolve(ret == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) {
                //反射失败，默认权限开启
                promise.resolve(true);
            }
        } else {
            promise.resolve(areNotificationsEnabled);
        }
    }

    @ReactMethod
    public void gotoNotificationSettingPage() {
        ReactApplicationContext context = getReactApplicationContext();

        Intent localIntent = new Intent();
        //直接跳转到应用通知设置的代码
        if (Build.VERSION.SDK_INT > 25) {//8.0跳转的方法不同
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            localIntent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= 21) {
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            localIntent.putExtra("app_package", context.getPackageName());
            localIntent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        // Needed because the activity is started from an application context rather than an
        // Activity.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(localIntent);
    }

    @ReactMethod
    public void showNotification(String notificationid, String title, String text, Promise promise) {
        // An empty title or text is accepted; only a null one, or an empty id, rejects.
        if (TextUtils.isEmpty(notificationid) || null == title || null == text) {
            promise.reject("The params cannot be null!!");
            Logger.error(TAG, "The notification notificationid、title or text is null");
            return;
        }
        mNotificationBuilder.setContentTitle(title)
                .setContentText(text);

        // A non-numeric id makes Integer.valueOf throw NumberFormatException. Posting with an id
        // already shown replaces that notification.
        mNotificationManager.notify(Integer.valueOf(notificationid), mNotificationBuilder.build());
        promise.resolve("succ");
        Logger.debug(TAG, "title: " + title + " text: " + text);
    }

    @ReactMethod
    public void updateNotificationProgress(String notificationId, int progress, Promise promise) {
        if (TextUtils.isEmpty(notificationId)) {
            promise.reject("The params cannot be null!!");
            Logger.error(TAG, "The notificationId is null");
            return;
        }
        // Progress is out of 100 and also shown as text: progress 40 gives a bar at 40/100 and
        // "40%".
        mNotificationBuilder.setProgress(100, progress, false)
                .setContentInfo(progress + "%");
        mNotificationManager.notify(Integer.valueOf(notificationId), mNotificationBuilder.build());
        promise.resolve("succ");
    }

    @ReactMethod
    public void closeNotification(String notificationId, Promise promise) {
        if (TextUtils.isEmpty(notificationId)) {
            promise.reject("The params cannot be null!!");
            Logger.error(TAG, "The notificationId is null");
            return;
        }
        // Removes the shown notification; the shared builder keeps its title, text and progress.
        mNotificationManager.cancel(Integer.valueOf(notificationId));
        promise.resolve("succ");
    }

    @Override
    public String getName() {
        return "NotificationModule";
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Returning true lets this module replace another registered module with the same name.
        return true;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Deletes the channel created in the constructor, only on versions where channels exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.deleteNotificationChannel(CHANNEL_ID);
        }
    }
}
