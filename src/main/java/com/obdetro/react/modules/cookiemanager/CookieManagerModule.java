/*
 * Lets JavaScript set, read and clear cookies in the React Native cookie store through
 * ForwardingCookieHandler, and read the Set-Cookie headers of a URL fetched with OkHttp. set turns
 * cookie maps into Set-Cookie header strings grouped by origin URI. get parses the Cookie header
 * that the handler builds for a URI into a name-to-value map. Success resolves with "succ" or the
 * data; failures reject with "1001", "1002" or the HTTP status code.
 */
package com.obdetro.react.modules.cookiemanager;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CookieManagerModule extends ReactContextBaseJavaModule {
    /**
     * One handler per module instance, shared by every method.
     */
    private ForwardingCookieHandler cookieHandler;

    public CookieManagerModule(ReactApplicationContext context) {
        super(context);
        cookieHandler = new ForwardingCookieHandler(context);
    }

    @Override
    public String getName() {
        return "RNXCookieManagerAndroid";
    }

    @ReactMethod
    public void set(ReadableArray cookies, Promise promise) throws Exception {
        // Maps each origin to a header map holding one "Set-Cookie" list, the shape
        // cookieHandler.put takes.
        Map<String, Map<String, List<String>>> domainMap = new HashMap<>();
        for (int i = 0; i < cookies.size(); i++) {
            ReadableMap cookieMap = cookies.getMap(i);
            ReadableMapKeySetIterator iterator = cookieMap.keySetIterator();
            // build cookie string
            StringBuilder stringBuilder = new StringBuilder();
            String value = "";
            String name = null;
            String domain = null;
            String origin = null;
            String path = null;
            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                String valueString;
                // Numbers arrive as doubles and are written as whole numbers, with any fraction
                // truncated. For example, 1700000000.9 becomes "1.7000000009E9", is parsed back
                // and cast to long, and ends up as "1700000000".
                if (cookieMap.getType(key) == ReadableType.Number) {
                    valueString = cookieMap.getDouble(key) + "";
                    valueString = (long) Double.parseDouble(valueString) + "";
                } else {
                    valueString = cookieMap.getString(key);
                }
                // name and value form the leading pair, so they skip the attribute string. domain,
                // origin and path are remembered and are also appended as attributes.
                if ("name".equalsIgnoreCase(key)) {
                    name = valueString;
                    continue;
                }
                if ("value".equalsIgnoreCase(key)) {
                    value = valueString;
                    continue;
                }
                if ("domain".equalsIgnoreCase(key)) {
                    domain = valueString;
                }
                if ("origin".equalsIgnoreCase(key)) {
                    origin = valueString;
                }
                if ("path".equalsIgnoreCase(key)) {
                    path = valueString;
                }
                stringBuilder.append(";").append(key).append("=").append(valueString);
            }
            // The first invalid cookie rejects the whole call. No earlier cookie is stored,
            // because storing happens only after the loop.
            if ((domain == null && origin == null) || name == null) {
                promise.reject("1001", "domain and origin or name not set");
                return;
            }
            if (path == null) {
                path = "/";
            }
            if (origin == null) {
                origin = "https://" + domain + path;
            }
            // For example, {name:"a", value:"1", domain:"x.com"} gives "a=1;domain=x.com".
            // Attributes follow the order in which the key iterator returns them.
            String cookie = name + "=" + value + stringBuilder.toString();
            Map<String, List<String>> cookieGroup = domainMap.get(origin);
            if (cookieGroup == null) {
                cookieGroup = new HashMap<>();
                domainMap.put(origin, cookieGroup);
                cookieGroup.put("Set-Cookie", new ArrayList<String>());
            }
            List<String> cookieList = cookieGroup.get("Set-Cookie");
            cookieList.add(cookie);
        }

        // URI.create throws IllegalArgumentException for an origin that is not a valid URI.
        for (Map.Entry<String, Map<String, List<String>>> cookiesGroup : domainMap.entrySet()) {
            cookieHandler.put(URI.create(cookiesGroup.getKey()), cookiesGroup.getValue());
        }
        promise.resolve("succ");

    }

    @ReactMethod
    public void setFromResponse(String urlString, String cookie, Promise promise)
            throws URISyntaxException, IOException {
        Map<String, List<String>> mapCookie = new HashMap<>();
        // The string is split at every comma, and each piece is stored as its own Set-Cookie
        // entry.
        List<String> cookies = Arrays.asList(cookie.split(","));
        mapCookie.put("Set-Cookie", cookies);
        // A malformed URL throws URISyntaxException out of the method. Only an IOException from
        // put becomes a rejection.
        URI uri = new URI(urlString);
        try {
            cookieHandler.put(uri, mapCookie);
            promise.resolve("succ");
        } catch (IOException e) {
            promise.reject("1001", ThrowableStringifier.stringify(e));
        }
    }

    @ReactMethod
    public void getFromResponse(final String url, final Promise promise)
            throws URISyntaxException, IOException {
        OkHttpClient client = OkHttpClientProvider.getClient();
        Request request;
        try {
            // OkHttp rejects malformed or non-HTTP URLs here, which becomes rejection "1001".
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            promise.reject("1001", ThrowableStringifier.stringify(e));
            return;
        }
        // The request runs asynchronously, and the promise is settled from OkHttp's callback
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject("1001", ThrowableStringifier.stringify(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only status and headers are read, so the body can be released up front.
                response.close();
                // A non-2xx response rejects with its status code as the error code and its
                // message as the reason.
                if (!response.isSuccessful()) {
                    promise.reject(response.code() + "", response.message());
                    return;
                }
                List<String> cookies = response.headers("Set-Cookie");
                if (cookies == null || cookies.isEmpty()) {
                    promise.reject("1002", "no cookies");
                } else {
                    WritableArray array = Arguments.createArray();
                    for (String cookie : cookies) {
                        if (!TextUtils.isEmpty(cookie)) {
                            WritableMap map = Arguments.createMap();
                            // Each Set-Cookie header becomes its own map. Segments without "=",
                            // such as HttpOnly, are dropped, and keys are trimmed but values are
                            // not. For example, "a=1; Path=/; HttpOnly" gives {a:"1", Path:"/"}.
                            String[] segments = cookie.split(";");
                            for (String segment : segments) {
                                String[] kv = segment.split("=", 2);
                                if (kv.length == 2) {
                                    map.putString(kv[0].trim(), kv[1]);
                                }
                            }
                            array.pushMap(map);
                        }
                    }
                    promise.resolve(array);
                }
            }
        });
    }

    @ReactMethod
    public void getAll(Promise promise) throws Exception {
        // Always throws, since this method offers no way to list every cookie.
        throw new Exception("Cannot get all cookies on android, try getCookieHeader(url)");
    }

    @ReactMethod
    public void get(String urlString, Promise promise) throws URISyntaxException, IOException {
        URI uri = new URI(urlString);
        // Passes an empty request header map; the handler returns the headers it would send to
        // that URI.
        Map<String, List<String>> cookieHeader = cookieHandler.get(uri, new HashMap<String, List<String>>());
        List<String> cookie = cookieHeader.get("Cookie");
        WritableMap cookies = Arguments.createMap();
        if (cookie != null) {
            // Only the first "Cookie" header value is parsed. A URI with no cookies resolves an
            // empty map.
            String[] strings = cookie.get(0).split(";");
            for (int i = 0; i < strings.length; i++) {
                String[] keyValue = strings[i].split("=", 2);
                if (keyValue.length > 1) {
                    cookies.putString(keyValue[0].trim(), keyValue[1]);
                }
            }
        }
        promise.resolve(cookies);
    }

    @ReactMethod
    public void clearAll(final Promise promise) {
        // Resolves once the handler reports completion, whatever arguments the callback receives.
        cookieHandler.clearCookies(new com.facebook.react.bridge.Callback() {
            @Override
            public void invoke(Object... args) {
                promise.resolve("succ");
            }
        });
    }
}
