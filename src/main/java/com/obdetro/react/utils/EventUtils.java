/*
 * Emits a named device event with data to the JS side of the React instance registered for a
 * project id. When no instance exists yet, the send is wrapped in a callback queued on the
 * transparent loading activity, and that activity is then started for the project id. The callback
 * looks the instance up again on success and emits the event; on failure the event is dropped. The
 * four-argument overload always allows this loading.
 */
package com.obdetro.react.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.ReactNativeInitCallback;
import com.obdetro.react.common.TransparentLoadingActivity;
import com.obdetro.react.init.ReactHostManager;

/**
 * 用于向 React 端发送事件
 */
public class EventUtils
{
    /**
     * 向业务方指定的 projectId 发送事件。如果对应 projectId 的 React 组件环境尚未加载，会被触发加载该 React 组件环境
     * @param context 上下文
     * @param projectId 业务方项目的 ID
     * @param eventName JS 端的监听的事件名
     * @param data 事件发送的数据
     */
    public static void sendEventByProjectId(final Context context, final String projectId, final String eventName, final Object data)
    {
        sendEventByProjectId(context, projectId, eventName, data, true);
    }

    /**
     * 向业务方指定的 projectId 发送事件。如果对应 projectId 的 React 组件环境尚未加载，会被触发加载该 React 组件环境
     * @param context 上下文
     * @param projectId 业务方项目的 ID
     * @param eventName JS 端的监听的事件名
     * @param data 事件发送的数据
     * @param autoInitInstance 如果对应的 projectId 的 React 环境未启动，是否触发 React 环境加载
     */
    public static void sendEventByProjectId(final Context context, final String projectId, final String eventName, final Object data, boolean autoInitInstance)
    {
        // A null or empty project id sends nothing and starts nothing.
        if(TextUtils.isEmpty(projectId))
        {
            return;
        }

        ReactInstanceManager reactInstanceManager = ReactHostManager.getInstance().getManager(projectId);
        if(reactInstanceManager == null)
        {
            // Without a context, or with autoInitInstance false, the event is silently dropped and
            // no instance is loaded.
            if(null != context && autoInitInstance)
            {
                TransparentLoadingActivity.addPendingCallback(projectId, new ReactNativeInitCallback()
                {
                    @Override
                    public void success()
                    {
                        // The manager is fetched again here because the one looked up before
                        // loading was null.
                        ReactInstanceManager reactInstanceManager =
                                ReactHostManager.getInstance().getManager(projectId);
                        if(reactInstanceManager != null)
                        {
                            sendEvent(reactInstanceManager, eventName, data);
                        }
                    }
                    @Override
                    public void failure(int msg)
                    {

                    }
                });

                Intent activity = new Intent(context, TransparentLoadingActivity.class);
                // NEW_TASK lets a context that is not an activity, such as the application
                // context, start the loading activity.
                activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putString("projectId", projectId);
                activity.putExtras(bundle);
                context.startActivity(activity);
            }
        }
        else
        {
            // With a loaded instance the event goes out at once, with no queuing.
            sendEvent(reactInstanceManager, eventName, data);
        }
    }

    private static void sendEvent(ReactInstanceManager reactInstanceManager, String eventName, Object data) {
        // An instance manager can exist before its React context is created;
        // getCurrentReactContext then returns null and the event is dropped.
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if(reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
        }
    }
}
