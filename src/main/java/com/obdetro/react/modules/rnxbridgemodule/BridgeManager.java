/*
 * Routes keyed messages between native code and the JavaScript engines of several React projects,
 * each known by a project id, with "native" standing for this side. dispatch is the hub: it gets
 * the live instances from ReactHostManager and, for each receiver, either emits the event to the
 * matching JS engine or handles it natively as a request, a response or a plain broadcast.
 * sendRequest stores a callback under a fresh UUID and sends an "_is_request_" envelope.
 * handleRequest runs the registered handler and sends an "_is_response_" envelope back to the
 * sender, and handleResponse removes the stored callback and completes it. The sending methods
 * return the ids the message reached.
 */
package com.obdetro.react.modules.rnxbridgemodule;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeManager {

    /**
     * Shared instance used by RnxBridge and by native callers; its constructor registers the
     * built-in handler-list request.
     */
    private final static BridgeManager INSTANCE = new BridgeManager();

    private static final String LOG_TAG = "RnxBridgeManager";

    // NativeId 作为 Native端的唯一标识
    private static final String NATIVE_ID = "native";

    /**
     * Copy-on-write, so a listener added during a dispatch does not disturb the loop that is
     * delivering to the current listeners.
     */
    private final List<BroadcastListener> broadcastListeners = new CopyOnWriteArrayList<>();
    /**
     * Maps a request key to its handler; a later registerHandler with the same key replaces the
     * earlier handler.
     */
    private final Map<String, RequestHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Maps a callback id to its callback; an entry leaves this map only when a response carrying
     * that id is handled.
     */
    private final Map<String, ResponseCallback> pendingCallbacks = new ConcurrentHashMap<>();

    public static BridgeManager getInstance() {
        return INSTANCE;
    }


    public BridgeManager() {
        // 用于返回所有提供数据的 handle 列表
        registerHandler("_getHandlerListForProjectId_", new RequestHandler() {
            @Override
            public void handle(String key, JSONObject data, Responder responder) throws JSONException {
                List<String> keys = new ArrayList<>(handlers.keySet());
                JSONArray array = new JSONArray();
                for (String handlerKey : keys) {
                    if (!"_getHandlerListForProjectId_".equals(handlerKey)) {
                        array.put(handlerKey);
                    }
                }

                JSONObject res = new JSONObject();
                res.put("data", array);
                responder.respond(res);
            }
        });
    }


    /**
     * @param toProjectId 接受者 projectId
     * @param requestKey  请求 key 值
     * @param requestData 请求数据
     * @param callback    返回回调
     */
    public synchronized void sendRequest(String toProjectId, String requestKey, JSONObject requestData, ResponseCallback callback) {
        // The random id is what ties the later response envelope back to this callback.
        String callbackId = UUID.randomUUID().toString();
        pendingCallbacks.put(callbackId, callback);

        JSONObject data = new JSONObject();
        try {
            data.put("_is_request_", true);
            data.put("_from_project_id_", NATIVE_ID);
            data.put("_callback_id_", callbackId);
            data.put("_key_", requestKey);
            data.put("_data_", requestData);
        } catch (Exception e) {
            // A failed put is only reported, and the partly built envelope is still dispatched.
            Logger.reportError(LOG_TAG, ThrowableStringifier.stringify(e));
        }

        // Example: for toProjectId "native" the request is handled inside this call. handleRequest
        // runs the handler, and a synchronous respond dispatches the reply back to "native", so
        // handleResponse completes the callback before this line returns.
        List<String> res = dispatch(Arrays.asList(toProjectId), data);
        // dispatch returns null when no React instance is active, so even a request to "native"
        // then fails with error 1001.
        if (res == null || !res.contains(toProjectId)) { // 该次派发不成功, 通知请求者没有接受方
            if (callback != null) {
                callback.onError(1001, "send request fail");
            }
        }
    }


    /**
     * 注册一个 handle
     */
    public synchronized void registerHandler(String key, RequestHandler handler) {
        handlers.put(key, handler);
    }

    /**
     * 删除一个 handle
     */
    public synchronized void unregisterHandler(String key) {
        handlers.remove(key);
    }


    /**
     * 派发一个广播, 指定接受 js 引擎列表, 将会立刻收到回调是否派发成功
     *
     * @param receivers    接受者 projectId 列表, 不传或者传空列表表示都接
     * @param broadcastKey broadcast key 值
     */
    public List<String> broadcast(List<String> receivers, String broadcastKey, JSONObject broadcastData) {
        // The envelope carries only "key" and "data"; with neither request nor response flag, a
        // native receiver treats it as a broadcast for the listeners.
        JSONObject event = new JSONObject();

        try {
            event.put("key", broadcastKey);
            event.put("data", broadcastData);
        } catch (Exception e) {
            Logger.error(LOG_TAG, ThrowableStringifier.stringify(e));
        }

        return dispatch(receivers, event);
    }


    /**
     * Returns null when no React instance is active, even if only "native" is targeted; otherwise
     * it returns the ids reached, possibly none. Java's synchronized is reentrant, so
     * handleRequest and a Responder can call dispatch again on the same thread while it is
     * running.
     */
    synchronized List<String> dispatch(List<String> receivers, JSONObject event) {
        List<ReactInstanceManager> instanceManagers = ReactHostManager.getInstance().getActiveManagers();

        List<String> dispatchSuccessIds = null;

        if (instanceManagers != null && instanceManagers.size() != 0) {
            dispatchSuccessIds = new ArrayList<>();

            if (receivers != null && !receivers.isEmpty()) {
                for (String receiverId : receivers) {
                    if (NATIVE_ID.equals(receiverId)) { // 接收者是 Native
                        // The response flag is checked before the request flag, so an envelope
                        // that carries both is treated as a response.
                        if (event.has("_is_response_")) {
                            try {
                                handleResponse(event);
                                // "native" is counted as reached only if handling throws nothing;
                                // a missing "_callback_id_" or a bad "_data_" is logged and
                                // "native" is left out of the list.
                                dispatchSuccessIds.add(NATIVE_ID);
                            } catch (Exception e) {
                                Logger.reportError(LOG_TAG, ThrowableStringifier.stringify(e));
                            }
                        } else if (event.has("_is_request_")) {
                            try {
                                handleRequest(event);
                                dispatchSuccessIds.add(NATIVE_ID);
                            } catch (Exception e) {
                                Logger.reportError(LOG_TAG, ThrowableStringifier.stringify(e));
                            }
                        } else if (!broadcastListeners.isEmpty()) {    // 广播
                            dispatchSuccessIds.add(NATIVE_ID);
                            for (BroadcastListener listener : broadcastListeners) {
                                listener.onMessage(event);
                            }
                        }
                    } else { // 接收者是 Js
                        for (ReactInstanceManager manager : instanceManagers) {
                            // Only the first instance whose project id matches gets the event,
                            // because of the break below.
                            if (receiverId.equals(ReactHostManager.getInstance().getProjectId(manager))) { // 找到对应的实例
                                dispatchSuccessIds.add(ReactHostManager.getInstance().getProjectId(manager));
                                // Targeted JS delivery is posted to that context's native-modules
                                // queue thread, so the emit happens after dispatch returns; the
                                // no-receiver branch below emits directly on the calling thread.
                                manager.getCurrentReactContext().runOnNativeModulesQueueThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BridgeManager.this.emitToJs(manager, Arguments.fromJsonObject(event));
                                    }
                                });
                                break;
                            }
                        }
                    }
                }
            } else {
                if (!broadcastListeners.isEmpty()) {
                    for (BroadcastListener listener : broadcastListeners) {
                        listener.onMessage(event);
                    }
                }

                // In this branch "native" is reported as reached whether or not any listener
                // exists.
                dispatchSuccessIds.add(NATIVE_ID);

                for (ReactInstanceManager manager : instanceManagers) {
                    // 不指定接受者等同于将所有相关方作为接受者
                    if (receivers == null || receivers.isEmpty() || receivers.contains(ReactHostManager.getInstance().getProjectId(manager))) {
                        dispatchSuccessIds.add(ReactHostManager.getInstance().getProjectId(manager));
                        emitToJs(manager, Arguments.fromJsonObject(event));
                    }
                }
            }
        }

        return dispatchSuccessIds; // 返回成功派发信息的消息
    }

    /**
     * The reply envelope is built before the handler runs; the handler's Responder later fills
     * this same object in and sends it.
     */
    private void handleRequest(JSONObject event) throws JSONException {
        final JSONObject res = new JSONObject();

        res.put("_is_response_", true);
        // The request's callback id is copied so that the requester's handleResponse can find its
        // stored callback.
        res.put("_callback_id_", event.get("_callback_id_"));

        // 找到请求者
        final List<String> target = Arrays.asList(event.getString("_from_project_id_"));

        if (event.has("_key_")) {
            RequestHandler handler = handlers.get(event.getString("_key_"));

            if (handler != null) {  // find the target func
                // The handler gets null data when the request had no "_data_"; it may call respond
                // later, and the reply is dispatched at that time.
                handler.handle(event.getString("_key_"), event.has("_data_") ? event.getJSONObject("_data_") : null, new Responder() {
                    @Override
                    public void respond(JSONObject data) throws JSONException {
                        res.put("_data_", data);
                        BridgeManager.this.dispatch(target, res);
                    }
                });
                // Once a handler is found, no "_no_handler_" reply is sent, even if the handler
                // never responds.
                return;
            }
        }
        // Example: a request with key "x" and no handler for "x" is answered with
        // {"_is_response_": true, "_callback_id_": id, "_no_handler_": true}, which the requester
        // turns into error 1010.
        res.put("_no_handler_", true);
        dispatch(target, res);
    }

    private void handleResponse(JSONObject event) throws JSONException {
        // remove lets each callback fire at most once; a second response with the same id finds
        // nothing and is only logged.
        ResponseCallback callback = pendingCallbacks.remove(event.getString("_callback_id_"));
        if (callback == null) {
            Logger.reportError(LOG_TAG, "NO call on response");
        } else {
            if (event.has("_no_handler_")) {
                callback.onError(1010, "no register handler");
            } else {
                // getJSONObject throws if "_data_" is missing or is not an object; dispatch
                // catches that and the callback is not called.
                callback.onSuccess(event.getJSONObject("_data_"));
            }
        }

    }

    public void emitToJs(ReactInstanceManager instanceManager, WritableMap event) {
        // All native-to-JS traffic uses the single event name "rnx_internal_bridge_broadcast"; JS
        // tells requests, responses and broadcasts apart by the envelope fields.
        instanceManager.getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("rnx_internal_bridge_broadcast", event);
    }

    // 监听 响应引擎发送的广播数据
    public synchronized void addListener(BroadcastListener listener) {
        broadcastListeners.add(listener);
    }


    public interface BroadcastListener {
        void onMessage(JSONObject message);
    }

    public interface ResponseCallback {
        void onSuccess(JSONObject data) throws JSONException;
        void onError(int code, String errorMsg);
    }

    /**
     * Serves one request key; data may be null, and the reply is sent by calling the Responder.
     */
    public interface RequestHandler {
        void handle(String key, JSONObject data, Responder responder) throws JSONException;
    }

    public interface Responder {
        void respond(JSONObject data) throws JSONException;
    }


}
