/*
 * Exposes HyWebView to React Native as RNXWebView. Each view is a FrameLayout whose only child is
 * the HyWebView, and every prop, command and method reaches that child through getChildAt(0).
 * Props configure WebView settings and load content. Commands handle navigation and opening a URL
 * in an external app. Bridge methods register named handlers, run JavaScript and complete pending
 * callbacks by id. A small static cache is shared by all instances, and lifecycle listening starts
 * in createViewInstance and stops in onDropViewInstance.
 */
package com.obdetro.react.views.hywebview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.LruCache;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.views.webview.WebViewConfig;
import com.obdetro.react.utils.Callback;
import com.obdetro.react.views.hywebview.plugin.DuplicatedHandlerNameException;
import com.obdetro.react.views.hywebview.plugin.WebViewCallbackPlugin;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Manages {@link HyWebView} instances, each wrapped in a {@link FrameLayout}.
 */
public class HyWebViewManager extends SimpleViewManager<ViewGroup> {

  private static final String TAG = "HyWebViewManager";
  static final String WMONITOR_TAG = "hywebview";
  public static final String REACT_CLASS = "RNXWebView";

  private WebViewConfig mWebViewConfig;
  private ReactApplicationContext mReactContext;

  /**
   * Casts the WebView to HyWebView to reach its React context, so it fails with ClassCastException
   * for any other WebView.
   */
  public static void dispatchEvent(WebView webView, Event event) {
    ((HyWebView) webView).getReactContext().getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(event);
  }

  public static final int COMMAND_GO_BACK = 1;
  public static final int COMMAND_GO_FORWARD = 2;
  public static final int COMMAND_RELOAD = 3;
  public static final int COMMAND_STOP_LOADING = 4;
  public static final int COMMAND_OPEN_IN_SYSTEM_BROWSER = 5;

  private static final String BLANK_URL = "about:blank";
  private static final String HTML_ENCODING = "UTF-8";
  private static final String HTML_MIME_TYPE = "text/html; charset=utf-8";
  private static final String HTTP_METHOD_POST = "POST";

  public HyWebViewManager(ReactApplicationContext reactContext) {
    // This default config's configWebView does nothing, so views get no extra setup beyond the
    // props.
    this(reactContext, new WebViewConfig() {
      public void configWebView(WebView webView) {
      }
    });
  }

  public HyWebViewManager(ReactApplicationContext reactContext, WebViewConfig webViewConfig) {
    mReactContext = reactContext;
    mWebViewConfig = webViewConfig;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected ViewGroup createViewInstance(final ThemedReactContext reactContext) {
    final HyWebView webView = new HyWebView(reactContext, mReactContext);
    // setId is overridden so that the React tag assigned to the container is also set on the
    // HyWebView, which keeps the two ids identical.
    FrameLayout frameLayout = new FrameLayout(reactContext) {
      @Override
      public void setId(int id) {
        super.setId(id);
        webView.setId(id);
      }
    };
    // On API 21 and above, this process-wide switch lets a WebView draw its whole document rather
    // than only the visible part.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      WebView.enableSlowWholeDocumentDraw();
    }
    // Registers the HyWebView for host lifecycle events. onDropViewInstance removes it again.
    reactContext.addLifecycleEventListener(webView);
    mWebViewConfig.configWebView(webView);
    // Index 0 is the only child ever added, which is why every setter and command reads
    // getChildAt(0) as the WebView.
    frameLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return frameLayout;
  }

  @ReactProp(name = "saveOffset")
  public void saveOffset(ViewGroup root, boolean saveOffset) {
    WebView webView = (WebView) root.getChildAt(0);
    ((HyWebView) webView).setSaveOffset(saveOffset);
  }

  @ReactProp(name = "javaScriptEnabled")
  public void setJavaScriptEnabled(ViewGroup root, boolean enabled) {
    WebView webView = (WebView) root.getChildAt(0);
    webView.getSettings().setJavaScriptEnabled(enabled);
  }

  @ReactProp(name = "scalesPageToFit")
  public void setScalesPageToFit(ViewGroup root, boolean enabled) {
    WebView webView = (WebView) root.getChildAt(0);
    // The flag is inverted: scalesPageToFit true turns the wide viewport off, and false turns it
    // on.
    webView.getSettings().setUseWideViewPort(!enabled);
  }

  @ReactProp(name = "domStorageEnabled")
  public void setDomStorageEnabled(ViewGroup root, boolean enabled) {
    WebView webView = (WebView) root.getChildAt(0);
    webView.getSettings().setDomStorageEnabled(enabled);
  }

  @ReactProp(name = "userAgent")
  public void setUserAgent(ViewGroup root, @Nullable String userAgent) {
    WebView webView = (WebView) root.getChildAt(0);
    // A null userAgent leaves the current user agent string unchanged instead of clearing it.
    if (userAgent != null) {
      webView.getSettings().setUserAgentString(userAgent);
    }
  }

  @ReactProp(name = "mediaPlaybackRequiresUserAction")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public void setMediaPlaybackRequiresUserAction(ViewGroup root, boolean requires) {
    WebView webView = (WebView) root.getChildAt(0);
    webView.getSettings().setMediaPlaybackRequiresUserGesture(requires);
  }

  @ReactProp(name = "injectedJavaScript")
  public void setInjectedJavaScript(ViewGroup root, @Nullable String injectedJavaScript) {
    WebView webView = (WebView) root.getChildAt(0);
    ((HyWebView) webView).setInjectedJavaScript(injectedJavaScript);
  }

  @ReactProp(name = "source")
  public void setSource(ViewGroup root, @Nullable ReadableMap source) {
    WebView webView = (WebView) root.getChildAt(0);
    if (source != null) {
      // html takes priority over uri. With a baseUrl, relative links resolve against it and the
      // history URL is null.
      if (source.hasKey("html")) {
        String html = source.getString("html");
        if (source.hasKey("baseUrl")) {
          webView.loadDataWithBaseURL(
                  source.getString("baseUrl"), html, HTML_MIME_TYPE, HTML_ENCODING, null);
        } else {
          webView.loadData(html, HTML_MIME_TYPE, HTML_ENCODING);
        }
        return;
      }
      if (source.hasKey("uri")) {
        String url = source.getString("uri");
        // Only the exact string "POST" selects a POST request, because the comparison is
        // case-sensitive. A method of "post" or "PUT" falls through to the GET branch, and that
        // branch sends the headers.
        if (source.hasKey("method") && source.getString("method").equals(HTTP_METHOD_POST)) {
          byte[] postData = null;
          if (source.hasKey("body")) {
            String body = source.getString("body");
            try {
              postData = body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
              // If UTF-8 is reported as unsupported, the body is encoded with the platform's
              // default charset instead.
              postData = body.getBytes();
            }
          }
          // A POST with no body sends an empty byte array rather than null.
          if (postData == null) {
            postData = new byte[0];
          }
          webView.postUrl(url, postData);
        } else { // GET
          HashMap<String, String> headerMap = new HashMap<>();
          if (source.hasKey("headers")) {
            ReadableMap headers = source.getMap("headers");
            ReadableMapKeySetIterator iter = headers.keySetIterator();
            while(iter.hasNextKey()) {
              String key = iter.nextKey();
              headerMap.put(key, headers.getString(key));
            }
          }
          webView.loadUrl(url, headerMap);
        }
        return;
      }
    }
    // This is reached when source is null or has neither html nor uri, and it clears the view to a
    // blank page.
    webView.loadUrl(BLANK_URL);
  }

  @ReactProp(name = "registerHandlerNames")
  public void setRegisterHandlerNames(ViewGroup container, ReadableArray registerHandlerNames) {
    WebView webView = (WebView) container.getChildAt(0);
    // Each name is registered on its own. A duplicate is logged and skipped, and the names after
    // it are still registered.
    for (int i = 0; i < registerHandlerNames.size(); i++) {
      String handlerName = registerHandlerNames.getString(i);
      try {
        ((HyWebView) webView).registerHandler(handlerName, WebViewCallbackPlugin.class);
      } catch (DuplicatedHandlerNameException e) {
        Logger.error(TAG, e.getMessage(), e);
      }
    }
  }

  @Override
  protected void addEventEmitters(ThemedReactContext reactContext, ViewGroup container) {
  }

  @Override
  @Nullable
  public Map<String, Integer> getCommandsMap() {
    // These names are what JavaScript uses to send commands. The ids they map to are the cases
    // handled in receiveCommand.
    return MapBuilder.of(
      "goBack", COMMAND_GO_BACK,
      "goForward", COMMAND_GO_FORWARD,
      "reload", COMMAND_RELOAD,
      "stopLoading", COMMAND_STOP_LOADING,
      "openUrlInSystemBrowser", COMMAND_OPEN_IN_SYSTEM_BROWSER
    );
  }

  @Override
  public void receiveCommand(ViewGroup root, int commandId, @Nullable ReadableArray args) {
    WebView webView = (WebView) root.getChildAt(0);
    HyWebView hyWebView = (HyWebView) webView;
    // An id not in the commands map matches no case and is ignored.
    switch (commandId) {
      case COMMAND_GO_BACK:
        hyWebView.goBack();
        break;
      case COMMAND_GO_FORWARD:
        hyWebView.goForward();
        break;
      case COMMAND_RELOAD:
        hyWebView.reload();
        break;
      case COMMAND_STOP_LOADING:
        hyWebView.stopLoading();
        break;
      case COMMAND_OPEN_IN_SYSTEM_BROWSER:
        // The first argument is the URL. It is opened with the application context, which is why
        // loadURLInBuildInBrowser adds FLAG_ACTIVITY_NEW_TASK.
        loadURLInBuildInBrowser(hyWebView.getContext().getApplicationContext(), args.getString(0));
        break;
    }
  }

  private void loadURLInBuildInBrowser(final Context context,
                                       final String url) {
    // If path does not contain 'http://' or 'https://', add 'http://'
    String fixedUrl = url;
    if (!fixedUrl.startsWith("http://") && !fixedUrl.startsWith("https://")) {
      fixedUrl = "http://" + url;
    }

    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      // If no installed app handles ACTION_VIEW for the URL, the user sees a toast and the error
      // is logged instead of thrown.
      ToastUtils.show(
              Toast.makeText(context, "No application can handle this request."
                      + " Please install a web browser", Toast.LENGTH_LONG));
      Logger.error("ReactWebViewManager", ex.getMessage(), ex);
    }
  }

  /**
   * The cache holds at most 5 entries and evicts the least recently used one. It is static, so all
   * views share it.
   */
  private static LruCache<Object, Object> sLocationCache = new LruCache<>(5);
  private static final Object CACHE_LOCK = new Object();

  public static void updateLocationCache(Object userInfo, Object object) {
    // Every read and write goes through CACHE_LOCK, so callers on different threads see a
    // consistent cache.
    synchronized (CACHE_LOCK) {
      sLocationCache.put(userInfo, object);
    }
  }

  public static Object getLocationCache(Object userInfo) {
    synchronized (CACHE_LOCK) {
      return sLocationCache.get(userInfo);
    }
  }

  @Override
  public void onDropViewInstance(ViewGroup container) {
    // The listener is removed before release so that the released view receives no further
    // lifecycle calls.
    super.onDropViewInstance(container);
    HyWebView currentWebView = (HyWebView) container.getChildAt(0);
    currentWebView.getReactContext().removeLifecycleEventListener(currentWebView);
    currentWebView.release();
  }

  @ReactMethod
  public void registerHandlerName(ViewGroup container, final String handlerName, Promise promise) {
    // On success the promise resolves with true. On a duplicate name the error is logged and the
    // promise is rejected with code "1".
    try {
      final HyWebView webView = ((HyWebView) container.getChildAt(0));
      webView.registerHandler(handlerName, WebViewCallbackPlugin.class);
      promise.resolve(true);
    } catch (DuplicatedHandlerNameException e) {
      Logger.error(TAG, e.getMessage(), e);
      promise.reject("1", "重复注册");
    }
  }

  @ReactMethod
  public void evaluateJSCode(ViewGroup container, final String jsCode, Promise promise) {
    final HyWebView webView = ((HyWebView) container.getChildAt(0));
    // The script is posted to the UI queue thread to run there. The promise resolves with true
    // right away, before the script has run, and carries no script result.
    webView.getReactContext().runOnUiQueueThread(new Runnable() {
      @Override
      public void run() {
        webView.loadUrl("javascript:" + jsCode);
      }
    });
    promise.resolve(true);
  }

  @ReactMethod
  public void callback(ViewGroup container, String callbackId, ReadableMap data) {
    // Takes the callback registered under callbackId from the HyWebView. If none is found, the id
    // is logged and nothing runs.
    Callback<ReadableMap> callback = ((HyWebView) container.getChildAt(0)).removeCallback(callbackId);
    if (callback == null) {
      Logger.error(TAG, "Cannot find callback for callbackId " + callbackId);
    } else {
      callback.run(data);
    }
  }
}
