/*
 * Singleton dispatcher that routes URI strings to prefix-matched interceptors and tracks result
 * callbacks. Interceptors sit in a static copy-on-write list of (prefix, interceptor) pairs kept
 * sorted by prefix length, longest first, so the most specific prefix is tried first;
 * SchemeRegistrar adds the default set when getInstance first creates the instance. dispatchScheme
 * stores an optional callback under a fresh UUID, passes that id to each matching interceptor in
 * order, and stops at the first that reports the URI handled. Interceptors later resolve the id
 * through invokeCallback, which fires and removes the callback.
 */
package com.obdetro.react.modules.scheme;

import android.net.Uri;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.evsafen.sdk.utils.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 协议请求管理器（单例）
 * scheme 的格式为：
 * rnx-YourProjectapp://{action}/{postfix}?params&backScheme=&callbackId=&moduleName=&minJsVersion=
 */
public class SchemeManager {
    public final static String TAG = "SchemeManager";

    public final static String KEY_CALLBACK_ID = "callbackId";
    public final static String KEY_BACK_SCHEME = "backScheme";
    public final static String KEY_CODE = "code";

    public final static String SCHEME_GARRONIX = "garronix";
    public final static String SCHEME_SEPARATOR = "://";
    public final static String PREFIX_RNX = "rnx-";
    public final static String BACK_DATA_CALLBACK_URL = SCHEME_SEPARATOR + "backData/callback";
    public final static String NATIVE_URL = SCHEME_GARRONIX + SCHEME_SEPARATOR + "native";

    private SchemeManager() {
    }

    /**
     * 处理模式：外部通过Scheme调用
     */
    public final static int MODE_NORMAL = 0;

    /**
     * 处理模式：内部调用转化后的Scheme
     */
    public final static int MODE_INTERNAL = 1;

    /**
     * volatile so the double-checked locking in getInstance publishes the constructed instance to
     * other threads.
     */
    private volatile static SchemeManager instance;

    private final static byte[] LOCK = new byte[0];

    public static SchemeManager getInstance() {
        if (instance == null) {
            synchronized (SchemeManager.class) {
                if (instance == null) {
                    instance = new SchemeManager();
                    // 注册默认的拦截器
                    new SchemeRegistrar().registerInterceptors();
                }
            }
        }
        return instance;
    }

    // 填充拦截器的规则<Scheme链接, handler>
    private static List<Pair<String, SchemeInterceptor>> interceptors = new CopyOnWriteArrayList<>();

    /**
     * 注册拦截器，（注：其中"*"为通配，代表默认拦截器，按前缀长度排序后排在最后）
     * @param schemePrefix 拦截Scheme的前缀，支持多个，用逗号分隔，例如"garronix, rnx-"
     * @param interceptor 自定义的拦截器
     */
    public static void addInterceptor2(String schemePrefix, SchemeInterceptor interceptor) {
        synchronized (LOCK) {
            // Example: "garronix, rnx-" becomes "garronix" and "rnx-"; a null or empty argument
            // yields an empty list and registers nothing.
            List<String> prefixes = splitTrim(schemePrefix, ",");
            if (!prefixes.isEmpty()) {
                for (String prefix : prefixes) {
                    Pair<String, SchemeInterceptor> pair =
                            new Pair<>(prefix, interceptor);
                    if (interceptors.isEmpty()) {
                        // 如果是插入第一项，保持规则，直接插入即可
                        Logger.info(TAG, String.format("addInterceptor(%s, %s)", prefix, interceptor));
                        interceptors.add(pair);
                    } else {
                        // 插入规则后按照前缀长度从大到小重新排序
                        Logger.info(TAG, String.format("addInterceptor(%s, %s)", prefix, interceptor));
                        interceptors.add(pair);
                        // The pairs are copied to an array-backed list, sorted there and written
                        // back by index; the comparator orders by descending prefix length, e.g.
                        // "garronix" (8) before "rnx-" (4) before "*" (1), and Collections.sort is
                        // stable so equal lengths keep insertion order.
                        List<Pair> pairs = Arrays.asList(interceptors.toArray(new Pair[interceptors.size()]));
                        Collections.sort(pairs, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                Pair leftPair = (Pair) o1;
                                Pair rightPair = (Pair) o2;
                                int result = 0;
                                if (leftPair.first instanceof String && rightPair.first instanceof String) {
                                    String left = (String) leftPair.first;
                                    String right = (String) rightPair.first;
                                    result = -left.length() + right.length();
                                }
                                return result;
                            }
                        });
                        for (int i = 0; i < interceptors.size(); i++) {
                            interceptors.set(i, pairs.get(i));
                        }
                    }
                }
            }
        }
    }

    public static boolean removeInterceptor(String schemePrefix) {
        synchronized (LOCK) {
            // Removes only the first pair whose prefix equals schemePrefix exactly; an interceptor
            // registered under several prefixes keeps the others.
            Iterator<Pair<String, SchemeInterceptor>> iterator = interceptors.iterator();
            while (iterator.hasNext()) {
                Pair<String, SchemeInterceptor> interceptor = iterator.next();
                if (interceptor.first.equals(schemePrefix)) {
                    interceptors.remove(interceptor);
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * callbackId 到业务方回调的映射，回调触发后移除
     */
    Map<String, SchemeCallback> callbacks = new HashMap<>();

    /**
     * Splits on a regular expression and trims each piece; inner empty pieces are kept, so "a,,b"
     * gives "a", "", "b".
     */
    private static List<String> splitTrim(String s, String regex) {
        List<String> result = Collections.emptyList();
        if (TextUtils.isEmpty(s)) {
            return result;
        }
        String[] split = s.split(regex);
        result = new ArrayList<>(split.length);
        for (String item : split) {
            result.add(item.trim());
        }
        return result;
    }

    /**
     * Always dispatches in MODE_NORMAL, so the "*" default interceptor is eligible.
     */
    public boolean handleScheme(String url, @Nullable SchemeCallback callback) {
        return dispatchScheme(url, callback, MODE_NORMAL);
    }

    public boolean dispatchScheme(String url, SchemeCallback callback, @SchemeMode int mode) {
        Logger.warn(TAG, "" + url);
        // An empty URL reports code 0 with null data straight to the callback and returns false;
        // the callback is never stored.
        if (TextUtils.isEmpty(url)) {
            notifyCallback(callback, 0, null);
            return false;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            Logger.error(TAG, "Illegal scheme format: " + url);
            // 不合法的 scheme
            notifyCallback(callback, 0, null);
            return false;
        }

        // 生成一个全局唯一callbackId
        final String callbackId = UUID.randomUUID().toString();
        if (callback != null) {
            // 如果有的话，存入callbacks等待回调
            Logger.info(TAG, String.format("Add scheme %s, CallbackId=%s ,CurrentSchemeNum=%s", url, callbackId, callbacks.size()));
            callbacks.put(callbackId, callback);
        }

        for (Pair<String, SchemeInterceptor> interceptor : interceptors) {
            // A pair matches when the URL starts with its prefix or, in MODE_NORMAL only, when the
            // prefix is "*"; because "*" sorts after longer prefixes, it runs only once those have
            // declined.
            if (url.startsWith(interceptor.first) ||
                    (mode == MODE_NORMAL && "*".equals(interceptor.first))) {
                // 前缀满足规则，调用处理
                boolean handled = interceptor.second.handle(uri, callback == null ? null : callbackId);
                // false lets the loop try the next matching pair; if none returns true the method
                // returns false and a stored callback stays in the map.
                if (handled) {
                    Logger.info(TAG, String.format("%s\u6210\u529f\u62e6\u622a\u8be5\u5185\u5bb9", interceptor.first));
                    return true;
                }
            }
        }
        // 未成功拦截
        return false;
    }

    /**
     * 根据来源 scheme 中的 backScheme 和 callbackId 拼出回调 scheme 并处理
     * @param outterCallbackID 带有回调参数的来源 scheme
     */
    public void sendCallbackResult(int code, JSONObject data, String outterCallbackID) {
        // Acts only when the source URI carries both callbackId and backScheme; otherwise the
        // result is dropped.
        if (hasCallbackParams(outterCallbackID)) {
            Uri uri = Uri.parse(outterCallbackID);
            if (uri != null) {
                outterCallbackID = "rnx-" + uri.getQueryParameter(KEY_BACK_SCHEME) + BACK_DATA_CALLBACK_URL + "?" + "code=" + code + "&" +
                        KEY_CALLBACK_ID + "=" + uri.getQueryParameter(KEY_CALLBACK_ID) + "&" +
                        "data=" + (data != null ? Uri.encode(data.toString()) : "");
                handleScheme(outterCallbackID, null);
            }
        }
    }

    /**
     * 是否带有可执行回调的参数
     */
    public boolean hasCallbackParams(String scheme) {
        if (!TextUtils.isEmpty(scheme)) {
            Uri uri = Uri.parse(scheme);
            if (uri != null) {
                String callId = uri.getQueryParameter(KEY_CALLBACK_ID);
                String backScheme = uri.getQueryParameter(KEY_BACK_SCHEME);
                return !TextUtils.isEmpty(callId) && !TextUtils.isEmpty(backScheme);
            }
        }
        return false;
    }

    private void notifyCallback(SchemeCallback callback, int code, JSONObject data) {
        if (callback != null) {
            callback.onResult(code, data);
        }
    }

    /**
     * 根据 callbackId 触发并移除回调，返回是否找到回调
     */
    public boolean invokeCallback(String callbackId, int code, JSONObject data) {
        // remove makes each callback fire at most once; a repeat, unknown or null id is logged and
        // returns false.
        SchemeCallback callback = callbacks.remove(callbackId);
        if (callback == null) {
            Logger.info(TAG, String.format("Cannot find callback for callbackId %s, code=%s, data=%s", callbackId, code, data != null ? data.toString() : "null"));
            return false;
        }
        Logger.info(TAG, String.format("Callback for callbackId %s, code=%s, data=%s", callbackId, code, data != null ? data.toString() : "null"));
        callback.onResult(code, data);
        return true;
    }

    // 构造一个带回调的Uri
    public static Uri appendCallbackParams(Uri baseUri, String callbackId, String backScheme) {
        String baseUrl = baseUri.toString();
        StringBuilder builder = new StringBuilder(baseUrl);
        builder.append(baseUrl.indexOf("?") < 0 ? "?" : "&")
                .append(KEY_CALLBACK_ID)
                .append("=")
                .append(callbackId)
                .append("&")
                .append(KEY_BACK_SCHEME)
                .append("=")
                .append(backScheme);
        return Uri.parse(builder.toString());
    }

    public interface SchemeCallback {
        void onResult(int code, JSONObject data);
    }

    public static abstract class SchemeInterceptor {
        public boolean invokeCallback(String callbackId, int code, JSONObject data) {
            return SchemeManager.getInstance().invokeCallback(callbackId, code, data);
        }

        /**
         * Return true to stop dispatch or false to pass the URI on; callbackId is null when the
         * caller gave no callback.
         */
        public abstract boolean handle(Uri uri, String callbackId);
    }

    @IntDef({MODE_NORMAL, MODE_INTERNAL})
    @Retention(value = RetentionPolicy.SOURCE)
    public @interface SchemeMode {
    }

}
