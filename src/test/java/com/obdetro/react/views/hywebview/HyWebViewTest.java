/*
 * Drives HyWebView by playing the engine's part itself. setUp starts a local HTTP server serving
 * /page, launches an activity and takes the RNXWebView manager from the package. It then creates
 * the view with tag 5 through a NativeViewHierarchyManager and keeps the container and its inner
 * web view. The tests call the view's WebViewClient, its WebChromeClient and its page bridge
 * object directly. They check the resulting view events, JS events, loaded URLs, dialogs and
 * started activities. tearDown stops the server after each test.
 */
package com.obdetro.react.views.hywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.R;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.facebook.react.uimanager.events.Event;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.packages.RNXReactPackageTest;
import com.obdetro.react.views.TestReactHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The web view JS opens through RNXWebView. Robolectric's WebView loads no page and runs no JS, so
 * the test does the engine's part: it calls the clients and the page's bridge object as the
 * engine would.
 */
@RunWith(RobolectricTestRunner.class)
public class HyWebViewTest {
    private HttpServer server;
    private Activity activity;
    private TestReactHost host;
    private HyWebViewManager manager;
    private ViewGroup container;
    private HyWebView web;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back once the server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = "<html><title>P</title></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A fixed length, so the client reads exactly the body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // launched in the app's task, so that it is the top of the app's activity stack
        activity = TestHost.launch(Activity.class, new Intent());
        host = new TestReactHost(activity);
        // The manager as the package registers it under its JS name.
        manager = (HyWebViewManager) RNXReactPackageTest.manager(host, "RNXWebView");
        NativeViewHierarchyManager views = new NativeViewHierarchyManager(
                new ViewManagerRegistry(Collections.<ViewManager>singletonList(manager)));
        // Tag 5 is the view tag every event here is checked against; the prop registers getUser as
        // a handler name before any page call.
        views.createView(host.themed, 5, "RNXWebView", new ReactStylesDiffMap(JavaOnlyMap.of(
                "source", JavaOnlyMap.of("uri", url()),
                "registerHandlerNames", JavaOnlyArray.of("getUser"))));
        // The resolved view is a container whose first child is the web view.
        container = (ViewGroup) views.resolveView(5);
        web = (HyWebView) container.getChildAt(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
    }

    @Test
    public void loadsThePageAndSendsItsLoadingEvents() throws Exception {
        // Creating the view with a source loads its uri.
        assertEquals(url(), shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        client.onPageStarted(web, url(), null);
        // The intercepted request comes back with the local server's body and the mime type
        // text/html, without the charset.
        WebResourceResponse page = client.shouldInterceptRequest(web, get(Uri.parse(url())));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next().contains("<title>P</title>"));
        // a reply with no reason phrase (as every HTTP/2 reply) still reaches the page
        server.createContext("/bare", exchange -> {
            // Status 299 with length -1 sends no body.
            exchange.sendResponseHeaders(299, -1);
            exchange.close();
        });
        // The response still carries the 299 status.
        WebResourceResponse bare = client.shouldInterceptRequest(web, get(Uri.parse(url().replace("/page", "/bare"))));
        assertEquals(299, bare.getStatusCode());
        chrome.onProgressChanged(web, 60);
        client.onPageFinished(web, url());
        // -2 is passed as the error code and must come back in the error event.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url());

        List<String> names = new ArrayList<>();
        for (Event event : host.events) {
            names.add(event.getEventName() + "@" + event.getViewTag());
        }
        // Every event is sent in exactly this order, including two topLoadingFinish events before
        // the error, and each one carries tag 5.
        assertEquals("[topLoadingStart@5, topProgressChange@5, topLoadingFinish@5, topLoadingFinish@5, topLoadingError@5]",
                names.toString());
        // Index 2 of the payload holds the event's map.
        ReadableMap started = (ReadableMap) host.payload(host.events.get(0))[2];
        assertEquals(url(), started.getString("url"));
        ReadableMap error = (ReadableMap) host.payload(host.events.get(4))[2];
        assertEquals(-2, error.getDouble("code"), 0);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", error.getString("description"));
        // The error event reports loading as false.
        assertFalse(error.getBoolean("loading"));
    }

    @Test
    public void aPageMessageReachesItsHandlerAndTheAnswerGoesBack() throws Exception {
        // The object the view exposes to pages under this name; the test calls its _js2android as
        // page script would.
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJavascriptBridge");
        Method js2android = bridge.getClass().getMethod("_js2android", String.class);
        js2android.setAccessible(true);
        // The page's message names the handler, a callback id to answer and the data.
        js2android.invoke(bridge, "{\"handlerName\":\"getUser\",\"callbackId\":\"cb1\",\"data\":{\"id\":7}}");
        // Idle runs the work posted to the main looper before the JS event is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The last JS event sent, with the event name at index 1 and its map at index 2.
        Object[] sent = host.jsEvents.get(host.jsEvents.size() - 1);
        assertEquals("RNXWebViewCallback", sent[1]);
        ReadableMap event = (ReadableMap) sent[2];
        assertEquals(5, event.getInt("reactTag"));
        assertEquals("getUser", event.getString("handlerName"));
        // the page's data goes on as a native map, which only the JS side reads
        assertTrue(event.hasKey("parameter"));

        // JS answers with a native map, which knows its value types (React Native 0.30's JavaOnlyMap doesn't)
        JavaOnlyMap reply = new JavaOnlyMap() {
            @Override
            public ReadableType getType(String name) {
                return ReadableType.String;
            }
        };
        reply.putString("name", "Li");
        // The callbackId from the event ties the answer to the page's cb1 request.
        manager.callback(container, event.getString("callbackId"), reply);
        shadowOf(Looper.getMainLooper()).idle();
        // The answer reaches the page as a javascript: URL calling _android2js with responseId,
        // ret and the reply's fields.
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:WebViewJavascriptBridge._android2js('{"));
        assertTrue(answer, answer.contains("\"responseId\":\"cb1\"") && answer.contains("\"ret\":true")
                && answer.contains("\"name\":\"Li\""));

        // the name is registered already (from the prop): JS's second registration is refused
        final Object[] outcome = new Object[1];
        manager.registerHandlerName(container, "getUser", promise(outcome));
        // promise records a rejection as "reject", the code and the message.
        assertEquals("reject 1 重复注册", outcome[0]);
    }

    @Test
    public void theFileChooserAsksForAPhotoAndGivesThePageWhatWasChosen() {
        // The camera and storage permissions are granted first, so the chooser's picks are not
        // held up by permission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> page = chosen::add;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ShadowActivity shadowActivity = shadowOf(activity);

        // onShowFileChooser takes the callback, returns true and shows a dialog with gallery and
        // camera choices.
        assertTrue(chrome.onShowFileChooser(web, page, null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ablum).performClick();
        ShadowActivity.IntentForResult gallery = shadowActivity.getNextStartedActivityForResult();
        // The gallery choice starts an activity whose wrapped intent is a GET_CONTENT for images.
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri photo = Uri.parse("content://media/external/images/media/3");
        // The result goes through the host context with the same request code, so the chosen uri
        // reaches the page's callback.
        host.context.onActivityResult(gallery.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen.get(0)[0]);

        chrome.onShowFileChooser(web, page, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult camera = shadowActivity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to this output uri, and that uri is what the page gets, even though
        // the result intent is null.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.garronix.customer.android.provider", output.getAuthority());
        host.context.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(output, chosen.get(1)[0]);

        // with no camera app to start, the page is answered with no file
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        chrome.onShowFileChooser(web, page, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        // Turned off again right after the click.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals(3, chosen.size());
        // The third request is answered with null.
        assertNull(chosen.get(2));
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(origin + " " + allow);
        // The page has no answer until a dialog button is pressed.
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1", page);
        assertTrue(answers.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1", page);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle runs any posted work before the two answers, false then true, are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[http://127.0.0.1 false, http://127.0.0.1 true]", answers.toString());
    }

    /**
     * A minimal main-frame GET with no headers, as shouldInterceptRequest receives it.
     */
    private static WebResourceRequest get(final Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Only the resolve and the two-string reject record an outcome; the other rejects leave it
     * unchanged.
     */
    private static Promise promise(final Object[] outcome) {
        return new Promise() {
            public void resolve(Object value) { outcome[0] = "resolve " + value; }
            public void reject(String code, String message) { outcome[0] = "reject " + code + " " + message; }
            public void reject(String code, Throwable e) { }
            public void reject(String code, String message, Throwable e) { }
            public void reject(String message) { }
            public void reject(Throwable reason) { }
        };
    }
}
