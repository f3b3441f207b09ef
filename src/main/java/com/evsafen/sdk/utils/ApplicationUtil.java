/*
 * Holds the process Application behind a weak reference so static helpers can reach a Context from
 * anywhere. A value passed to init is returned as is. Without one, the first lookup calls the
 * hidden currentApplication method of android.app.ActivityThread through reflection and caches the
 * result.
 */
package com.evsafen.sdk.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class ApplicationUtil {

    private static WeakReference<Application> applicationWeakReference;

    public static void init(Application application) {
        applicationWeakReference = new WeakReference<>(application);
    }

    public static Application getApplication() {

        // Once any reference exists, reflection is skipped and whatever it holds is returned,
        // which may be null.
        if (applicationWeakReference != null) {
            return applicationWeakReference.get();
        }
        Class<?> activityThreadClass = null;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");

            Method method = activityThreadClass.getDeclaredMethod("currentApplication");
            // currentApplication is static, so it is invoked with a null receiver.
            Application application = (Application) method.invoke(null);
            applicationWeakReference = new WeakReference<>(application);

            return application;
        } catch (Exception e) {
            Log.e("ApplicationUtil", "getApplication() invoke fail:" + e.getMessage());
        }

        return null;
    }

    public static Context getContext() {
        return getApplication();
    }
}
