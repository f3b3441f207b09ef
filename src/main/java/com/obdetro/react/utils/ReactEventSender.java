/*
 * Delivers native events to the JavaScript side of a React Native bundle chosen by project id. If
 * that bundle's instance manager is already registered, the event is emitted at once through the
 * device event emitter. Otherwise, when a context is given and starting is allowed, a one-off
 * start flow launches the bundle and waits on the RxBus for that flow's own host-ready event. It
 * then emits the event and, half a second later, posts a console-log event for the same initer.
 * Events for bundles that are neither loaded nor allowed to start are dropped.
 */
package com.obdetro.react.utils;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.ReactStartFlow;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.utils.MainThreadHandler;

import io.reactivex.functions.Predicate;

public class ReactEventSender {

    /**
     * 从 native 端发送事件到特定的 react-native bundle
     * <p>
     * 如果 projectId 对应的 ReactInstane 已经在内存中， 那么直接发送事件到 js
     * <p>
     * 反之， projectId对应的 ReactInstance 不在内存中，此时先异步启动指定的 bundle，
     * 然后等待接收 KitConstants.EVENT_HOST_READY
     * 事件之后， 再把event_name 发送到js端
     *
     * @param context   不为null表示允许初始化ReactInstance, 若不需要初始化，可以传递null
     * @param projectId 项目id， 对应bundle
     * @param eventName 事件的 name， 用于发送到js端
     * @param data      事件对应的数据， 发送到js端
     */
    public static void sendEvent(Context context, String projectId,
                                 String eventName,
                                 Object data) {
        // Same as sendEventOrInit with starting allowed.
        sendEventOrInit(context, projectId, eventName, data, true);
    }

    public static void sendEventOrInit(Context context, String projectId,
                                       String eventName,
                                       final Object data, final boolean issendInit
    ) {
        // A null or empty project id ends the call with no effect.
        if (TextUtils.isEmpty(projectId)) {
            return;
        }

        ReactInstanceManager reactInstanceManager = ReactHostManager
                .getInstance().getManager(projectId);
        // A non-null manager means the bundle is already registered, though emitToJs still drops
        // the event if its React context does not exist yet.
        if (reactInstanceManager != null) {
            // ReactInstance 在内存中
            emitToJs(reactInstanceManager, eventName, data);
        } else {
            // 内存未 ReactInstance
            // 启动 ReactInstance
            if (context == null || !issendInit) {
                // context为null或不允许初始化时，不启动新的ReactInstance
                return;
            }
            // Starts the bundle asynchronously; the event is emitted only after this flow's own
            // EVENT_HOST_READY arrives.
            ReactStartFlow flow = new ReactStartFlow() {
                @Override
                protected ReactIniter createIniter() {
                    // Builds this project's initer with module name "naive". That same object is
                    // later matched by identity to recognise this flow's ready event.
                    return ReactIniter.getBuilder()
                            .setProjectID(projectId)
                            .setModuleName("naive")
                            .build();
                }

                @Override
                protected void bindViewLaunch() {
                    // The subscription is registered with the flow through addDisposable.
                    addDisposable(
                            RxBus.getInstance().observeEvents()
                                    .filter(new Predicate() {
                                        @Override
                                        public boolean test(@io.reactivex.annotations.NonNull Object event) throws Exception {
                                            // take(1) follows this filter, so only the first
                                            // matching event passes and the event is emitted once
                                            // per flow.
                                            return isTargetEvent((BusEvent) event);
                                        }

                                        /**
                                         * 事件来源于当前flow
                                         */
                                        public boolean isTargetEvent(@io.reactivex.annotations.NonNull BusEvent event) throws Exception {
                                            // The identity check against getIniter() ignores ready
                                            // events from other flows, including flows for the
                                            // same project.
                                            return event.code == KitConstants.EVENT_HOST_READY
                                                    && event.data == getIniter();
                                        }
                                    })
                                    .take(1)
                                    .subscribe(new io.reactivex.functions.Consumer() {
                                        @Override
                                        public void accept(Object event) throws Exception {
                                            handleEvent((BusEvent) event);
                                        }

                                        /**
                                         * react-native环境 初始化完成
                                         */
                                        public void handleEvent(BusEvent event) throws Exception {
                                            // Looks up the manager again after start. If it is
                                            // still not registered, the event is skipped, but the
                                            // console-log post still happens.
                                            ReactInstanceManager manager = ReactHostManager.getInstance()
                                                    .getManager(getIniter().projectID);

                                            if (manager != null) {
                                                emitToJs(manager, eventName, data);
                                            }

                                            // Posted on the main thread 500 ms after the emit,
                                            // carrying the same initer as data.
                                            MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_CONSOLE_LOG, getIniter()));
                                                }
                                            }, 500);
                                        }
                                    })
                    );
                }
            };

            // Starting is asynchronous, so this method returns before the event is sent.
            flow.start();
        }
    }

    /**
     * Emits only when the manager has a current React context; otherwise the event is silently
     * dropped.
     */
    private static void emitToJs(ReactInstanceManager reactInstanceManager, String eventName, Object data) {
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, data);
        }

    }


}
