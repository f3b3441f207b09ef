/*
 * Installs an APK file by launching the system package installer, choosing the route from the
 * platform level and the caller's target SDK. installApk posts its work to the main thread and
 * then picks one of three paths. On Android O and above, with an activity whose app targets O,
 * installApkOreo checks the unknown-sources grant through canInstallPackages; it then either
 * installs, or shows a dialog that opens the settings screen and checks again on return. Otherwise
 * a FileProvider content URI is used on N and above, and a plain file URI below N.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.evsafen.sdk.tool.activitylaunch.ActivityLauncher;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 类描述：{@link ApkInstaller} Apk安装工具
 */
public class ApkInstaller {
    private static final String TAG = "InstallUtil";

    /**
     * Posting to the main handler makes the install start asynchronously even when this is called
     * on the main thread, and it puts the AlertDialog in installApkOreo on the UI thread it needs.
     */
    public static void installApk(final Activity activity, final File file) {
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Both the device and the activity's targetSdkVersion must be at least O for the
                // permission-check path; a null activity or an app targeting below O falls through
                // to a direct install below.
                if (activity != null
                        && activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    installApkOreo(activity, file);
                } else {
                    Context context = activity;
                    if (context == null) {
                        // With no activity the application context is used, which is why
                        // installApkViaProvider adds FLAG_ACTIVITY_NEW_TASK for non-activity
                        // contexts.
                        context = ApplicationUtil.getContext();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        installApkViaProvider(context, file);
                    } else {
                        installApkViaFileUri(context, file);
                    }
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void installApkOreo(final Activity activity, final File file) {
        // With no activity the dialog cannot be built, so the install quietly does not happen.
        if (activity == null) {
            return;
        }
        if (canInstallPackages(activity)) {
            installApkViaProvider(activity, file);
        } else {
            // Sent through Logger.reportError, so with the default printer this also reaches
            // UELogHelper in production builds.
            Logger.reportError(TAG, "jump to setting activity");
            new AlertDialog.Builder(activity)
                    .setTitle("升级提示")
                    .setMessage("APP需要升级安装，请到设置中开启“允许未知来源安装” 权限")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The grant is checked again in the result callback because the user
                            // can leave settings without enabling it; resultCode and data are not
                            // consulted.
                            openUnknownSourcesSettings(activity, new ActivityLauncher.ResultCallback() {
                                @Override
                                public void onResult(int resultCode, Intent data) {
                                    if (canInstallPackages(activity)) {
                                        installApkViaProvider(activity, file);
                                    } else {
                                        ToastUtils.show(Toast.makeText(ApplicationUtil.getContext(), "授权失败", Toast.LENGTH_LONG));
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static void installApkViaProvider(Context context, File file) {
        // The authority is the package name plus ".provider", e.g. com.example.app.provider, so a
        // FileProvider with that authority must be declared and must cover the file's directory,
        // or getUriForFile throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".provider",
                file);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        // setFlags replaces all flags, so the read grant is set first and NEW_TASK is only added
        // afterwards; the grant lets the installer open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void installApkViaFileUri(Context context, File file) {
        Uri fileUri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void openUnknownSourcesSettings(final Activity activity, final ActivityLauncher.ResultCallback callback) {
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The package: URI scopes the settings screen to this app, e.g. "package:" plus
                // the activity's package name.
                final Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                Intent intent = new Intent(getUnknownSourcesAction(), packageUri);
                ActivityLauncher.of(activity).launch(intent, callback);
            }
        });
    }

    private static boolean canInstallPackages(Context context) {
        boolean canInstall = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager packageManager = context.getPackageManager();
            try {
                // The method is called reflectively; any exception, including a missing method, is
                // logged and leaves canInstall true, as does running below O.
                Method canRequestPackageInstalls = PackageManager.class.getDeclaredMethod("canRequestPackageInstalls");
                canInstall = (Boolean) canRequestPackageInstalls.invoke(packageManager);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        } else {
            Logger.error(TAG, "Below API 26 cannot invoke!");
        }
        return canInstall;
    }

    private static String getUnknownSourcesAction() {
        // This literal is the fallback used when reading the Settings constant by reflection
        // fails.
        String action = "android.settings.MANAGE_UNKNOWN_APP_SOURCES";
        try {
            Field manageSourcesField = Settings.class.getField("ACTION_MANAGE_UNKNOWN_APP_SOURCES");
            action = (String) manageSourcesField.get(null);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        return action;
    }
}
