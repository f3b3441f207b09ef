/*
 * Singleton that checks runtime permissions and requests them through the top activity, then
 * passes the results to registered callbacks. `request` registers the callback and asks the top
 * activity. The host activity must forward its own permission result into
 * `onRequestPermissionsResult`, which delivers the result to every registered callback regardless
 * of request code. Each callback stays registered until it returns true. If there is no top
 * activity, the callback is answered at once with `DENIED_RESULT` for each permission.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理权限申请的结果，运行时权限控制
 */
public class PermissionManager {

    public interface PermissionCallback {
        /**
         * 收到权限结果
         *
         * @param requestCode  请求码,不是1/2/3之类的
         *                     而是调用requestPermission时传递的requestCode
         * @param permissions  申请的权限
         * @param grantResults 权限结果PackageManager.PERMISSION_GRANTED 或者PermissionManager.DENIED_RESULT
         * @return true 表示不再接收结果，false 表示不管本次结果都接收
         */
        boolean onResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Uses -2 rather than the platform's -1 denial value, so callers can tell that there was no
     * activity to ask from a real user denial.
     */
    public static int DENIED_RESULT = -2;

    private static PermissionManager INSTANCE = new PermissionManager();
    private List<PermissionCallback> callbacks = new ArrayList<>();

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    public int checkPermission2(String permission, int pid, int uid) {
        return ApplicationUtil.getApplication().checkPermission(permission, pid, uid);
    }

    public int checkSelfPermission(String permission) {
        Context appContext = ApplicationUtil.getApplication().getApplicationContext();
        // Before API 23 permissions are granted at install time, so checking the app's own pid and
        // uid gives the installed grant state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return appContext.checkPermission(permission, Process.myPid(), Process.myUid());
        }
        return appContext.checkSelfPermission(permission);
    }

    public boolean shouldShowRationale(String permission) {
        boolean result = false;
        Activity activity = ActivityStackUtil.getTopActivity();
        // Returns false when there is no top activity, and on versions before API 23, where
        // rationales do not exist.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = activity.shouldShowRequestPermissionRationale(permission);
        }
        return result;
    }

    public void request(String[] permissions, int requestCode, PermissionCallback callback) {
        // For example, 1000 throws and 1001 proceeds.
        if (requestCode <= 1000) {
            throw new IllegalArgumentException("native的requestCode必须大于1000");
        }
        Activity activity = ActivityStackUtil.getTopActivity();
        if (activity != null) {
            // The callback is registered before the request, so it is already listening when the
            // result is forwarded back.
            callbacks.add(callback);
            activity.requestPermissions(permissions, requestCode);
        } else {
            // 没有上下文
            int[] result = new int[permissions.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = DENIED_RESULT;
            }
            // This callback is never added to the list, so its return value is ignored.
            callback.onResult(requestCode, permissions, result);
        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Iterates over a copy so `removeCallback` inside the loop cannot break the iteration.
        // Callbacks must filter by `requestCode` themselves.
        for (PermissionCallback c : new ArrayList<>(callbacks)) {
            if (c != null) {
                boolean once = c.onResult(requestCode, permissions, grantResults);
                if (once) {
                    removeCallback(c);
                }
            }
        }
    }

    public void addCallback(PermissionCallback c) {
        callbacks.add(c);
    }

    private void removeCallback(PermissionCallback c) {
        callbacks.remove(c);
    }

}
