/*
 * Drives the web, time picker and map view managers through their native module side, the way JS
 * calls them with a view tag. Views are created on a TestReactHost built with the started
 * package's managers. Each call looks up a module by name and invokes its bridge method with
 * JsArgs and JsObject, which are Java-backed ReadableNativeArray and ReadableNativeMap subclasses.
 * Promise answers go to ShadowPromise's static list. The test clears that list before the calls it
 * counts, and idles the main looper so work posted by the views has run before it checks.
 */
package com.obdetro.react.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.obdetro.react.views.TestReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The web, time picker and map views' managers as the native modules JS calls with a view's tag. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewModulesTest.ShadowPromise.class)
public class ViewModulesTest {

    @Test
    public void jsCallsTheWebPickerAndMapWithTheirTags() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Tags 3, 5 and 7 below are how later calls address each view, just as JS passes them.
        TestReactHost host = new TestReactHost(activity, RNXReactPackageTest.started());
        // Registering "getUser" here is what lets the page's call at the _js2android step reach a
        // handler.
        host.views.createView(host.themed, 3, "RNXWebView", new ReactStylesDiffMap(JavaOnlyMap.of(
                "registerHandlerNames", JavaOnlyArray.of("getUser"))));
        // The array months count from zero, as in Calendar: the check below compares against
        // GregorianCalendar(2024, 4, 15, 10, 30).
        host.views.createView(host.themed, 5, "RCTTimePickerView", new ReactStylesDiffMap(JavaOnlyMap.of("mode", "datetime",
                "minimumDate", JavaOnlyArray.of(2020, 0, 1, 0, 0), "maximumDate", JavaOnlyArray.of(2030, 11, 28, 23, 59),
                "date", JavaOnlyArray.of(2024, 4, 15, 10, 30))));
        host.views.createView(host.themed, 7, "RNXMapView", null);
        // Modules are keyed by getName(); if two share a name, the later one replaces the earlier.
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (NativeModule module : RNXReactPackageTest.started().createNativeModules(host.context)) {
            modules.put(module.getName(), module);
        }

        // the page asks its handler; JS answers through the web view's module
        WebView web = (WebView) ((android.view.ViewGroup) host.views.resolveView(3)).getChildAt(0);
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJavascriptBridge");
        // getMethod finds only a public _js2android; setAccessible still lets it be called when
        // the bridge's class itself is not public.
        Method js2android = bridge.getClass().getMethod("_js2android", String.class);
        js2android.setAccessible(true);
        // The JSON message names the handler and callback id "cb1" that the callback call below
        // must answer.
        js2android.invoke(bridge, "{\"handlerName\":\"getUser\",\"callbackId\":\"cb1\",\"data\":{}}");
        // Runs what the bridge posted to the main looper, so the handler call is pending before JS
        // answers it.
        shadowOf(Looper.getMainLooper()).idle();
        // Arguments are tag 3, callback id "cb1" and the data object the page should get back.
        call(modules, host, "RNXWebView", "callback", 3, "cb1", new JsObject("name", "Li"));
        shadowOf(Looper.getMainLooper()).idle();
        // The answer reaches the page as a loaded URL, so the last URL must carry responseId cb1
        // and the data.
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.contains("\"responseId\":\"cb1\"") && answer.contains("\"name\":\"Li\""));

        // The list is static and outlives earlier calls, so it is cleared before counting.
        ShadowPromise.answers.clear();
        // The trailing pair of numbers is how the bridge passes a promise: two callback ids from
        // which the method's PromiseImpl is built, and ShadowPromise records its answers.
        call(modules, host, "RCTTimePickerView", "getValue", 5, 1, 2);
        call(modules, host, "RNXMapView", "drivingRouteSearch", 7, new JsObject(
                "from", new JsObject("latitude", 31.2, "longitude", 121.4),
                "to", new JsObject("latitude", 31.3, "longitude", 121.5)), 3, 4);
        // Each call uses its own id pair (1,2 / 3,4 / 5,6), and the three answers are checked
        // together after one idle.
        call(modules, host, "RNXMapView", "takeSnapshot", 7, 5, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowPromise.answers.size());
        // the picker's time to the second (its milliseconds are the clock's)
        assertEquals(new GregorianCalendar(2024, 4, 15, 10, 30).getTimeInMillis() / 1000,
                (long) Double.parseDouble(ShadowPromise.answers.get(0).substring("resolve ".length())) / 1000);
        // The route search is expected to reject with code 404 and that message, at any position
        // in the list.
        assertTrue(ShadowPromise.answers.toString(), ShadowPromise.answers.contains("reject 404 抱歉，未找到结果"));
        // The snapshot is third in the list and resolves to a .png path under a map_snap_dir
        // directory.
        assertTrue(ShadowPromise.answers.toString(), ShadowPromise.answers.get(2).matches("resolve .*/map_snap_dir/.*\\.png"));
    }

    /** A call from JS: the module found by name, its method given the arguments as the bridge hands them over. */
    private static void call(Map<String, NativeModule> modules, TestReactHost host, String module, String method,
                             Object... args) {
        // invoke takes the catalyst instance, a null executor token and the arguments as the
        // bridge's array.
        modules.get(module).getMethods().get(method).invoke(host.context.getCatalystInstance(), null, new JsArgs(args));
    }

    /** JS's arguments as the bridge's native array (kept in Java here: the bridge library isn't on this machine). */
    static class JsArgs extends ReadableNativeArray {
        /**
         * Each getter below reads from this array; only the getters overridden here use it.
         */
        private final Object[] values;

        JsArgs(Object... values) {
            // No native array backs this object: the null goes to the superclass.
            super(null);
            this.values = values;
        }

        @Override public int size() { return values.length; }
        @Override public boolean isNull(int i) { return values[i] == null; }
        /**
         * Any Number works, so ints such as the tag 3 arrive as 3.0; a value that is not a Number
         * throws ClassCastException.
         */
        @Override public double getDouble(int i) { return ((Number) values[i]).doubleValue(); }
        @Override public String getString(int i) { return (String) values[i]; }
        /**
         * Map arguments must be JsObject (or another ReadableNativeMap), or the cast throws.
         */
        @Override public ReadableNativeMap getMap(int i) { return (ReadableNativeMap) values[i]; }
    }

    /** A JS object as the bridge's native map. */
    static class JsObject extends ReadableNativeMap {
        /**
         * A LinkedHashMap keeps keys in the order given, so keySetIterator walks them that way.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        JsObject(Object... keysAndValues) {
            super(null);
            // Alternating key and value pairs; an odd count throws ArrayIndexOutOfBoundsException
            // on the last key.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                values.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }

        @Override public boolean hasKey(String name) { return values.containsKey(name); }
        @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
        @Override public String getString(String name) { return (String) values.get(name); }
        @Override public ReadableNativeMap getMap(String name) { return (ReadableNativeMap) values.get(name); }

        @Override
        public ReadableType getType(String name) {
            Object value = values.get(name);
            // Anything other than a Number or String reports Map, including a nested JsObject, a
            // null value and a missing key.
            return value instanceof Number ? ReadableType.Number : value instanceof String ? ReadableType.String : ReadableType.Map;
        }

        @Override
        public ReadableMapKeySetIterator keySetIterator() {
            // The iterator runs over the live key set, so adding keys while iterating would fail
            // it.
            final Iterator<String> keys = values.keySet().iterator();
            return new ReadableMapKeySetIterator() {
                @Override public boolean hasNextKey() { return keys.hasNext(); }
                @Override public String nextKey() { return keys.next(); }
            };
        }
    }

    /** A promise JS waits on: its answer goes to JS through the bridge, which can't run here, so it is kept. */
    @Implements(PromiseImpl.class)
    public static class ShadowPromise {
        /**
         * Shared by every promise in the run, in the order answers arrive; nothing here clears it
         * except the test itself.
         */
        static final List<String> answers = new ArrayList<>();

        @Implementation
        protected void resolve(Object value) {
            // Recorded as "resolve " plus the value's string form, which is why the test strips
            // that prefix before parsing.
            answers.add("resolve " + value);
        }

        @Implementation
        protected void reject(String code, String message, Throwable e) {
            // The throwable is dropped; only the code and message are recorded, e.g. "reject 404 "
            // followed by the message.
            answers.add("reject " + code + " " + message);
        }
    }
}
