/*
 * Hosts web pages inside a React Native view with a JavaScript bridge, file picking, native
 * dialogs and SSL checks. The constructor configures cookies and WebSettings, installs
 * HyWebViewClient and HyWebChromeClient, then builds the bridge through initBridge. Page lifecycle
 * callbacks in HyWebViewClient emit React loading events through HyWebViewManager and drive
 * JsBridgeInjector, a state machine that injects the bridge script and confirms it is live. Pages
 * call into native code either through the WebViewJavascriptBridge interface or through prompt
 * messages routed by onJsPrompt. release must run last, because it ends with destroy.
 */
package com.obdetro.react.views.hywebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.webview.events.TopLoadingErrorEvent;
import com.facebook.react.views.webview.events.TopLoadingFinishEvent;
import com.facebook.react.views.webview.events.TopLoadingStartEvent;
import com.facebook.react.views.webview.events.TopProgressChangeEvent;
import com.obdetro.react.modules.scheme.SchemeManager;
import com.obdetro.react.utils.Callback;
import com.obdetro.react.views.hywebview.bridge.JsBridge;
import com.obdetro.react.views.hywebview.bridge.WebViewBridge;
import com.obdetro.react.views.hywebview.chooser.ImageChooserHelper;
import com.obdetro.react.views.hywebview.plugin.DuplicatedHandlerNameException;
import com.obdetro.react.views.hywebview.plugin.PluginManager;
import com.obdetro.reswizard.webview.ResourceWebViewClient;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.certificate.CertificatePinner2;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.network.SslHelper;
import com.evsafen.sdk.uelog.MonitorUtils;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * extended WebView
 */
public class HyWebView extends WebView implements LifecycleEventListener {

  private static final String TAG = "HyWebView";
  private static final String blankString = "";
  /**
   * 8 * 1024 * 1024 = 8,388,608 bytes, passed to setAppCacheMaxSize.
   */
  private static final int APP_CACHE_SIZE = 8 * 1024 * 1024; // 8 MB

  private static final String[] placeholders = {blankString, blankString, blankString, blankString};

  /**
   * Captured by the setWebChromeClient override so release can reach confirmPending; setting the
   * client to null clears it too.
   */
  private WebChromeClient chromeClient;

  @Nullable
  private String injectedJavaScript;

  /**
   * When true, the vertical scroll position is saved in onDetachedFromWindow and restored in
   * onPageFinished, keyed by URL host plus path.
   */
  private boolean saveOffset = false;

  private ImageChooserHelper fileChooser;

  private ThemedReactContext reactContext;

  private JsBridge bridge;

  private PluginManager handlerRegistry;

  /**
   * Concurrent map because putCallback and removeCallback may be reached from the JavaScript
   * interface thread as well as the UI thread.
   */
  private Map<String, Callback<ReadableMap>> pendingCallbacks;

  private JsBridgeInjector jsInjector;

  /**
   * Holds the first http or https URL passed to loadUrl or postUrl and is never reset afterwards.
   */
  private String lastHttpUrl;

  /**
   * getContext() is the reactContext handed to super, so the cache-dir check and the path read
   * below use the same context.
   */
  public HyWebView(final ThemedReactContext reactContext, ReactApplicationContext reactApplicationContext) {
    super(reactContext);

    this.reactContext = reactContext;

    fileChooser = new ImageChooserHelper();
    fileChooser.register(reactContext, reactApplicationContext);

    final CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    // Third-party cookie acceptance is a per-view setting that exists only from API 21.
    if (Build.VERSION.SDK_INT >= 21) {
      cookieManager.setAcceptThirdPartyCookies(this, true);
    }
    CookieManager.setAcceptFileSchemeCookies(true);

    getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

    getSettings().setUseWideViewPort(true);

    getSettings().setTextSize(WebSettings.TextSize.NORMAL);

    getSettings().setDomStorageEnabled(true);

    getSettings().setDatabaseEnabled(true);

    getSettings().setSavePassword(false);
    getSettings().setSupportZoom(true);
    getSettings().setAppCacheMaxSize(APP_CACHE_SIZE);
    getSettings().setAllowFileAccess(true);
    getSettings().setAppCacheEnabled(true);

    // An explicit database path is set only below API 19.
    if (Build.VERSION.SDK_INT < 19) {
      getSettings().setDatabasePath(getContext().getFilesDir().getPath() + "/databases/");
    }
    if (getContext().getCacheDir() != null) {
      final String appCachePath = reactContext.getCacheDir().getAbsolutePath();
      getSettings().setAppCachePath(appCachePath);
    }

    getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    getSettings().setGeolocationEnabled(true);
    getSettings().setBuiltInZoomControls(true);
    getSettings().setDisplayZoomControls(false);
    getSettings().setJavaScriptEnabled(true);

    final String userAgent = getSettings().getUserAgentString();
    // Appends the host app's pid and vid to the stock user agent so pages can detect this
    // container.
    getSettings().setUserAgentString(userAgent + " HostAppPid/" + GlobalEnv.getPid() + " HostAppVid/" + GlobalEnv.getVid());

    // Both clients null-check getJsInjector, because initBridge runs after they are installed and
    // jsInjector is still null until it finishes.
    setWebViewClient(new HyWebViewClient());
    setWebChromeClient(new HyWebChromeClient());

    initBridge();

    // Remote debugging is switched on only outside product builds; below API 19 a toast is shown
    // instead.
    if (!GlobalEnv.isProduct()) {
      // 允许在debug模式下对renderWebView进行调试。
      if (Build.VERSION.SDK_INT >= 19) {
        setWebContentsDebuggingEnabled(true);
      } else {
        ToastUtils.show(Toast.makeText(getContext(), "Lower than Android 4.4\nWebView do NOT support debug in chrome!!!", Toast.LENGTH_LONG));
      }
    }
  }

  /**
   * javascript: URLs from injectScript and JsBridgeInjector do not start with "http", so they
   * never become lastHttpUrl; only the first qualifying URL is kept.
   */
  @Override
  public void loadUrl(String url) {
    super.loadUrl(url);
    if (TextUtils.isEmpty(lastHttpUrl) && url.startsWith("http")) {
      lastHttpUrl = url;
    }
  }

  @Override
  public void postUrl(String url, byte[] postData) {
    super.postUrl(url, postData);
    if (TextUtils.isEmpty(lastHttpUrl) && url.startsWith("http")) {
      lastHttpUrl = url;
    }
  }

  /**
   * Reads an asset line by line and joins lines with "\n", which adds a trailing newline and drops
   * original line terminators; any failure is logged and an empty string is returned.
   */
  private String readAssetText(Context context, String fileName) {
    BufferedReader bufferedReader = null;
    try {
      StringBuilder stringBuilder = new StringBuilder();
      String line;
      bufferedReader = new BufferedReader(
          new InputStreamReader(context.getResources().getAssets().open(fileName)));
      while ((line = bufferedReader.readLine()) != null) {
        stringBuilder.append(line).append("\n");
      }
      return stringBuilder.toString();
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage(), e);
    } finally {
      FileUtil.closeQuietly(bufferedReader);
    }
    return "";
  }

  public void setSaveOffset(boolean saveOffset) {
    this.saveOffset = saveOffset;
  }

  public JsBridgeInjector getJsInjector() {
    return jsInjector;
  }

  /**
   * Creates the callback map, handler registry and bridge, then the injector that pushes the
   * bridge script into pages.
   */
  private void initBridge() {
    pendingCallbacks = new ConcurrentHashMap<>();
    handlerRegistry = new PluginManager();
    bridge = new WebViewBridge(handlerRegistry);
    // The object interface is added only from API 17; on older versions messages reach the bridge
    // through the prompt path in JsBridgeInjector.handleJsMessage.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      addJavascriptInterface(new JsBridgeInterface(bridge, this), "WebViewJavascriptBridge");
    }
    // If the asset cannot be read, the injector receives an empty script.
    String script = readAssetText(getContext(), "");
    jsInjector = new JsBridgeInjector(bridge, script, this);
  }

  /**
   * Exposed to page JavaScript as WebViewJavascriptBridge; it forwards each raw message to the
   * bridge together with the owning view.
   */
  private static class JsBridgeInterface {
    private JsBridge bridge;
    private WebView webView;

    public JsBridgeInterface(JsBridge bridge, WebView webView) {
      this.bridge = bridge;
      this.webView = webView;
    }

    /**
     * Invoked by the WebView on its JavaScript thread, not the UI thread.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void _js2android(String message) {
      bridge.handleMessage(webView, message);
    }
  }

  /**
   * Delegates to PluginManager and propagates its DuplicatedHandlerNameException.
   */
  public void registerHandler(String handlerName, Class handlerClass) throws DuplicatedHandlerNameException {
    handlerRegistry.registerHandler(handlerName, handlerClass);
  }

  public void putCallback(String hyCallbackId, Callback<ReadableMap> callback) {
    pendingCallbacks.put(hyCallbackId, callback);
  }

  /**
   * Returns null for an unknown id; because the entry is removed, a callback can be taken out at
   * most once.
   */
  public Callback<ReadableMap> removeCallback(String hyCallbackId) {
    return pendingCallbacks.remove(hyCallbackId);
  }

  /**
   * Shows native dialogs for geolocation, alert and confirm, routes bridge prompts to the
   * injector, and remembers the last JS dialog result so release can unblock it.
   */
  private class HyWebChromeClient extends WebChromeClient {

    /**
     * Only the most recent result of each kind is kept; a newer dialog overwrites the older
     * reference.
     */
    private JsResult pendingJsResult = null;
    private JsPromptResult pendingPromptResult = null;

    /**
     * Each path (OK, Cancel, back-press cancel, no usable activity) invokes the callback once, and
     * never asks the WebView to retain the answer.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      Activity activity = ActivityStackUtil.getTopActivity();
      if (activity == null || activity.isFinishing()) {
        callback.invoke(origin, false, false);
        return;
      }
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
      alertDialogBuilder.setMessage(origin + " 请求获取您的位置信息");
      alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          callback.invoke(origin, true, false);
        }
      });
      alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          callback.invoke(origin, false, false);
        }
      });
      alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          callback.invoke(origin, false, false);
        }
      });
      alertDialogBuilder.show();
    }

    /**
     * Each progress step both advances the bridge injector and emits a progress event to React.
     */
    @Override
    public void onProgressChanged(WebView webView, int progress) {
      super.onProgressChanged(webView, progress);
      if (((HyWebView) webView).getJsInjector() != null) {
        ((HyWebView) webView).getJsInjector().onProgress(progress);
      }
      HyWebViewManager.dispatchEvent(webView,
          new TopProgressChangeEvent(webView.getId(), SystemClock.nanoTime(), progress));
    }

    @Override
    public boolean onJsPrompt(final WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
      // The prompt's default value carries the message type and the prompt text carries the
      // payload; a handled bridge prompt is confirmed at once so no dialog appears.
      if (((HyWebView) view).getJsInjector() != null && ((HyWebView) view).getJsInjector().handleJsMessage(defaultValue, message)) {
        result.confirm();
        return true;
      } else {
        // Unhandled prompts fall to the default behavior, and the result is kept for
        // confirmPending.
        pendingPromptResult = result;
        return super.onJsPrompt(view, url, message, defaultValue, result);
      }
    }


    /**
     * Returns true so the WebView waits for the dialog; OK confirms and back-press cancels.
     * Without a live top activity the default handling is used.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
      Activity activity = ActivityStackUtil.getTopActivity();
      if (activity != null && !activity.isFinishing()) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            result.confirm();
          }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            result.cancel();
          }
        });

        pendingJsResult = result;

        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.create();
        alertDialogBuilder.show();
        return true;
      }
      return super.onJsAlert(view, url, message, result);
    }

    /**
     * Same as onJsAlert but with a Cancel button; both Cancel and back-press call result.cancel.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
      Activity activity = ActivityStackUtil.getTopActivity();
      if (activity != null && !activity.isFinishing()) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            result.confirm();
          }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            result.cancel();
          }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            result.cancel();
          }
        });

        pendingJsResult = result;

        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.create();
        alertDialogBuilder.show();
        return true;
      }
      return super.onJsConfirm(view, url, message, result);
    }

    /**
     * The result is held so release can confirm it; the default handling is then used.
     */
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
      // just hold this pendingJsResult, no ui event

      pendingJsResult = result;

      return super.onJsBeforeUnload(view, url, message, result);
    }

    /**
     * Confirms any held dialog results during release so page scripts are not left waiting on a
     * dialog.
     */
    public void confirmPending() {
      if (pendingPromptResult != null) {
        pendingPromptResult.confirm();
      }

      if (pendingJsResult != null) {
        pendingJsResult.confirm();
      }
    }


    /**
     * Each of the three variants passes the callback to the single-file chooser.
     */
    public void pickFile(ValueCallback<Uri> valueCallback) {
      fileChooser.openSingleChooser(valueCallback);
    }

    public void pickFileWithType(ValueCallback valueCallback, String acceptType) {
      fileChooser.openSingleChooser(valueCallback);
    }

    public void pickFileWithAcceptType(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
      fileChooser.openSingleChooser(valueCallback);
    }

    /**
     * Returning true tells the WebView the app owns filePathCallback; the multi-file chooser is
     * expected to deliver the result.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
      super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
      fileChooser.openMultiChooser(filePathCallback);
      return true;
    }

  }

  /**
   * Handles client certificates, SSL errors, page lifecycle events and non-network URL schemes for
   * every HyWebView.
   */
  private static class HyWebViewClient extends ResourceWebViewClient {
    /**
     * Matched against the lower-cased host in onReceivedClientCertRequest; only matching hosts get
     * the client certificate.
     */
    private static String hostPattern = "^x1.*\\.(shopone|" + "shoptwo|" + "shopthree)\\.example$";

    /**
     * Static, so the key and chain loaded once are shared by every client instance.
     */
    private static X509Certificate[] pinnedCertChain;
    private static PrivateKey clientPrivateKey;

    /**
     * Set by onReceivedError and cleared in onPageStarted; it suppresses script injection and the
     * finished event in onPageFinished and forces "loading" to false in event maps.
     */
    private boolean pageErrored = false;

    public HyWebViewClient() {
      loadClientCertificate();
    }

    /**
     * Client certificate requests need API 21; below that the request is only logged.
     */
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        Logger.error(TAG, "can't two direction certification because android sdk less then 21");
      } else {
        String host = request.getHost().toLowerCase();
        if (host.matches(hostPattern)) {
          request.proceed(clientPrivateKey, pinnedCertChain);
        }
      }
    }

    /**
     * Skips work when both values are already loaded; otherwise it walks every keystore alias, and
     * each alias with a key overwrites the key and copies its chain into an X509Certificate array.
     * On any exception the error is logged and the current values stay.
     */
    private void loadClientCertificate() {
      if (pinnedCertChain != null && clientPrivateKey != null) {
        return;
      }

      try {
        KeyStore keyStore = SslHelper.getKeyStore();
        Enumeration<String> enumeration = keyStore.aliases();
        while (enumeration.hasMoreElements()) {
          String alias = enumeration.nextElement();
          clientPrivateKey = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
          if (clientPrivateKey != null) {
            Certificate[] certificateChain = keyStore.getCertificateChain(alias);
            pinnedCertChain = new X509Certificate[certificateChain.length];
            for (int i = 0; i < pinnedCertChain.length; i++) {
              pinnedCertChain[i] = (X509Certificate) certificateChain[i];
            }
          }
        }
      } catch (Exception e) {
        Logger.error(TAG, ThrowableStringifier.stringify(e));
      }
    }

    /**
     * Proceeds past an SSL error only when the server certificate's SHA-256 matches one of the
     * pinned hashes; every error is reported to MonitorUtils with the error code, check result,
     * URL and certificate.
     */
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
      String[] expectedCertHashes = CertificatePinner2.getCertificateHashes();
      boolean selfCheck = matchesPinnedCert(error.getCertificate(), expectedCertHashes);

      if (selfCheck) {
        Logger.error(TAG, "系统判定证书错误，通过了SHA256校验");
      }


      String reason = "reason=" + error.getPrimaryError() + " selfCheck=" + selfCheck + " url=" + error.getUrl()
          + " cert=" + (error.getCertificate() == null ? "" : error.getCertificate().toString());

      MonitorUtils.exception("", "ssl_error", reason);

      if (selfCheck) {
        handler.proceed();
      } else {
        handler.cancel();
      }
    }

    /**
     * Rebuilds the X.509 certificate from the bytes stored in SslCertificate.saveState, hashes its
     * DER encoding with SHA-256 and compares it to each expected hash. Any exception, missing
     * bundle or missing bytes yields false.
     */
    private static boolean matchesPinnedCert(SslCertificate sslCertificate, String[] expectedCertHashes) {
      Bundle bundle = SslCertificate.saveState(sslCertificate);
      if (bundle != null) {
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes != null) {
          try {
            Certificate certificate = CertificateFactory.getInstance("").generateCertificate(new ByteArrayInputStream(bytes));
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(((X509Certificate) certificate).getEncoded());
            for (String expectedCertHash : expectedCertHashes) {
              // A hash string that hexToBytes rejects becomes null, and Arrays.equals with null is
              // false, so that entry never matches.
              if (Arrays.equals(hash, hexToBytes(expectedCertHash))) {
                return true;
              }
            }
          } catch (Exception ignored) {
          }
        }
      }
      return false;
    }

    /**
     * Accepts only lowercase hex digits; null, blank or non-hex input returns null. An odd length
     * drops the last character because the length is halved. Example: "a3" gives h = 10 << 4 = 160
     * and l = 3, so the byte is 163, stored as -93.
     */
    private static byte[] hexToBytes(String str) {
      if (null == str || str.trim().length() == 0) {
        return null;
      }

      byte[] bytes = new byte[str.length() / 2];
      final String hexs = "0123456789abcdef";
      for (int i = 0; i < bytes.length; i++) {
        int h = hexs.indexOf(str.charAt(2 * i)) << 4;
        int l = hexs.indexOf(str.charAt(2 * i + 1));
        // h is shifted, so an unknown high digit shows up as a negative value
        if (h < 0 || l == -1) {
          return null;
        }

        bytes[i] = (byte) (h | l);
      }

      return bytes;
    }

    /**
     * When the load errored, the finished event was already sent from onReceivedError, so it is
     * not sent again here.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      final HyWebView hyWebView = (HyWebView) view;
      if (!pageErrored) { // if had an load error, don't call inject script
        hyWebView.injectScript();
        dispatchFinishedEvent(view, url);
      }

      // The injector is notified even after an error so its state machine can settle.
      if (hyWebView.getJsInjector() != null) {
        hyWebView.getJsInjector().onPageFinished2();
      }

      boolean saveOffset = hyWebView.saveOffset;
      try {
        if (saveOffset) {
          URL urlObj = new URL(url);
          String locationKey = urlObj.getHost() + urlObj.getPath();
          Object locationCache = HyWebViewManager.getLocationCache(locationKey);
          if (locationCache != null) {
            view.scrollTo(0, (Integer) locationCache);
          }
        }
      } catch (MalformedURLException ignored) {
      }
    }

    /**
     * pageErrored is reset before the start event is built so its "loading" flag describes the new
     * page.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      pageErrored = false;
      if (((HyWebView) view).getJsInjector() != null) {
        ((HyWebView) view).getJsInjector().onPageStart(url);
      }
      HyWebViewManager.dispatchEvent(view,
          new TopLoadingStartEvent(view.getId(), SystemClock.nanoTime(), buildEventMap(view, url)));
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      // Set before dispatching so both the finished and error event maps report loading as false.
      pageErrored = true;

      dispatchFinishedEvent(view, failingUrl);
      WritableMap eventMap = buildEventMap(view, failingUrl);
      eventMap.putDouble("code", errorCode);
      eventMap.putString("description", description);
      HyWebViewManager.dispatchEvent(view,
          new TopLoadingErrorEvent(view.getId(), SystemClock.nanoTime(), eventMap));
    }

    /**
     * Every history update is reported to React as a loading start with the current URL and
     * navigation flags.
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      super.doUpdateVisitedHistory(view, url, isReload);
      HyWebViewManager.dispatchEvent(view, new TopLoadingStartEvent(view.getId(),
          SystemClock.nanoTime(), buildEventMap(view, url)));
    }

    private void dispatchFinishedEvent(WebView view, String url) {
      HyWebViewManager.dispatchEvent(view,
          new TopLoadingFinishEvent(view.getId(), SystemClock.nanoTime(), buildEventMap(view, url)));
    }

    /**
     * loading is true only when no error occurred and progress is below 100.
     */
    private WritableMap buildEventMap(WebView webView, String url) {
      WritableMap eventMap = Arguments.createMap();
      eventMap.putDouble("target", webView.getId());
      eventMap.putString("url", url);
      eventMap.putBoolean("loading", !pageErrored && webView.getProgress() != 100);
      String title = webView.getTitle();
      if (TextUtils.isEmpty(title) || url.contains(title)) {
        title = "";
      }
      eventMap.putString("title", title);
      eventMap.putBoolean("canGoBack", webView.canGoBack());
      eventMap.putBoolean("canGoForward", webView.canGoForward());
      return eventMap;
    }

    /**
     * http and https URLs load in the view; any other scheme goes first to SchemeManager, then to
     * an ACTION_VIEW intent.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (URLUtil.isNetworkUrl(url)) {
        return false;
      } else {
        if (!SchemeManager.getInstance().handleScheme(url, null)) {
          try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required because the intent is started from the Application context
            // rather than an Activity; a failure to start it is swallowed.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Application application = ApplicationUtil.getApplication();
            application.startActivity(i);
          } catch (Exception e) {
          }
        }

        // Returning true keeps the WebView from loading the non-network URL itself.
        return true;
      }
    }
  }

  /**
   * Injects the bridge script into each page and verifies it: onPageStart arms it, the first
   * progress callback triggers injection, evaluation or prompt results confirm it, and
   * onPageFinished2 either injects directly or marks injection as pending.
   */
  private static class JsBridgeInjector {

    private static final String BRIDGE_READY_VAR = "__WebViewJavascriptBridgeReady__";
    private static final String BRIDGE_READY_MSG = "__jsbridgeready__";

    private static final String HYBRID_FLAG = "RNXWebViewHybrid";

    private static final String PAGE_URL_EXPR = "decodeURI(location.href.match(/(\\S+?)(\\?|#|$)/)[1])";


    private JsBridge bridge;


    private HyWebView webView;
    private String scriptSource;
    private String pageUrl;

    /**
     * States only move forward within a page, from LOADING through INJECTING and PENDING to DONE,
     * except that onPageStart resets them; onBridgeCheck ignores everything once DONE.
     */
    private final int STATE_NONE = 0;
    private final int STATE_LOADING = 1;
    // testing page load if we can evaluate javascript.
    private final int STATE_INJECTING = 2;
    // waiting load javascript injected
    private final int STATE_PENDING = 3;
    // evaluate or prompt done.
    private final int STATE_DONE = 4;
    private int state = STATE_NONE;

    /**
     * From API 19 evaluateJavascript can return a value; older versions report the check result
     * through a prompt.
     */
    private final boolean evalJsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    public JsBridgeInjector(JsBridge bridge, String script, HyWebView webView) {
      this.bridge = bridge;
      this.scriptSource = script;
      this.webView = webView;
    }

    /**
     * Builds a javascript: URL that runs the bridge script, sets the hybrid flag and stores in the
     * ready variable whether the page URL still equals pageUrl.
     */
    private String buildPromptScript() {
      StringBuilder script = new StringBuilder();
      script.append("javascript:").append(scriptSource).append(";");
      script.append(HYBRID_FLAG).append("=true").append(";");
      script.append(BRIDGE_READY_VAR).append("=(")
          .append(PAGE_URL_EXPR).append("==='").append(pageUrl).append("')");
      return script.toString();
    }

    /**
     * Runs the same steps inside a function and returns the ready flag to onBridgeCheck; pageUrl
     * is quoted with JSONObject.quote and decoded so both sides compare decoded forms.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void evaluateBridgeScript() {
      StringBuilder script = new StringBuilder(";(function(){");
      script.append(scriptSource).append(";");
      script.append(HYBRID_FLAG).append("=true").append(";");
      script.append("return ").append(BRIDGE_READY_VAR).append("=(")
          .append(PAGE_URL_EXPR).append("===decodeURI(").append(JSONObject.quote(pageUrl)).append("))");
      script.append("})()");
      webView.evaluateJavascript(script.toString(), new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {
          onBridgeCheck(-1, value);
        }
      });
    }

    /**
     * Marks INJECTING first so later progress callbacks do not inject a second time while this
     * attempt is in flight.
     */
    private void loadBridgeScript() {
      state = STATE_INJECTING;
      if (evalJsSupported) {
        evaluateBridgeScript();
      } else {
        StringBuilder script = new StringBuilder();
        script.append(buildPromptScript());
        script.append(";void(");
        script.append("prompt(").append(BRIDGE_READY_VAR).append(",'").append(BRIDGE_READY_MSG).append("')").append(")");
        webView.loadUrl(script.toString());
      }
    }

    /**
     * Synchronized because the evaluateJavascript callback and progress callbacks may interleave;
     * progress of -1 marks an evaluation result rather than a progress step.
     */
    private synchronized void onBridgeCheck(int progress, String value) {
      if (state <= STATE_PENDING) {
        if (progress > -1) {
          if (state != STATE_INJECTING) {
            loadBridgeScript();
          }
        } else {
          if ("true".equals(value)) {
            state = STATE_DONE;
          } else {
            // A result other than "true" re-evaluates, so this repeats until the page reports the
            // bridge ready or the state moves past PENDING.
            evaluateBridgeScript();
          }
        }
      }
    }

    public void onPageStart(String url) {
      String host = Uri.parse(url).getHost();
      if (isHostAllowed(host)) {
        state = STATE_LOADING;
        pageUrl = url.replaceFirst("(?:\\?|#).+$", "");
      } else {
        state = STATE_NONE;
      }
    }

    /**
     * Always true, so every page enters STATE_LOADING.
     */
    private boolean isHostAllowed(String host) {
      return true;
    }

    public void onProgress(int progress) {
      if (state > STATE_NONE) {
        onBridgeCheck(progress, null);
      }
    }

    /**
     * msg is the prompt's default value and url is its text; "__bridge__" forwards the payload to
     * the bridge and the ready message passes the flag string to onBridgeReady.
     */
    public boolean handleJsMessage(String msg, String url) {
      if ("__bridge__".equals(msg)) {
        bridge.handleMessage(webView, url);
        return true;
      }

      if (BRIDGE_READY_MSG.equals(msg)) {
        onBridgeReady(url);
        return true;
      }

      return false;
    }

    /**
     * "true" finishes; otherwise a PENDING page gets the raw script loaded directly and is marked
     * done, and any other state starts another injection attempt.
     */
    private void onBridgeReady(String param) {
      if ((param != null) && (state > STATE_NONE)) {
        if (param.equals("true")) {
          state = STATE_DONE;
        } else {
          if (state == STATE_PENDING) {
            webView.loadUrl("javascript:" + scriptSource);
            state = STATE_DONE;
          }
        }

        if (state != STATE_DONE) {
          loadBridgeScript();
        }
      }
    }

    /**
     * A page that finished without any progress-triggered injection gets the script loaded
     * directly; an injection still in flight is marked PENDING so its result can settle it.
     */
    public void onPageFinished2() {
      if (state == STATE_LOADING) {
        // allowed but bridge not inject in.
        webView.loadUrl("javascript:" + scriptSource);
        state = STATE_DONE;
      } else if (state == STATE_INJECTING) {
        state = STATE_PENDING;
      }
    }
  }

  @Override
  public void setWebChromeClient(WebChromeClient client) {
    super.setWebChromeClient(client);
    this.chromeClient = client;
  }

  @Override
  public void onHostResume() {

  }

  @Override
  public void onHostPause() {

  }

  /**
   * Saves the scroll position on detach, which onPageFinished restores when the same host and path
   * load again.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (saveOffset) {
      try {
        URL urlObj = new URL(getUrl());
        String locationKey = urlObj.getHost() + urlObj.getPath();
        HyWebViewManager.updateLocationCache(locationKey, getScrollY());
      } catch (MalformedURLException ignored) {
      }
    }
  }

  @Override
  public void onHostDestroy() {
    release();
  }

  public void onHostStart() {
    // nothing
  }

  public void onHostStop() {

  }

  public void setInjectedJavaScript(@Nullable String js) {
    injectedJavaScript = js;
  }

  /**
   * Runs only when JavaScript is enabled and a script was set; it goes through loadUrl, so it is
   * never recorded as lastHttpUrl.
   */
  public void injectScript() {
    if (getSettings().getJavaScriptEnabled() &&
        !TextUtils.isEmpty(injectedJavaScript)) {
      StringBuilder script = new StringBuilder();
      script.append("javascript:(function() {\n");
      script.append(injectedJavaScript);
      script.append("");
      loadUrl(script.toString());
    }
  }

  /**
   * Order matters: loading about:blank stops the page, pending JS dialogs are confirmed before the
   * chrome client is detached, and destroy comes last because the view must not be used after it.
   */
  public void release() {
    // stop webview
    loadUrl("about:blank");
    // confirm pending
    if ((chromeClient != null) && ((chromeClient instanceof HyWebChromeClient))) {
      ((HyWebChromeClient) chromeClient).confirmPending();
    }
    // unbind
    setWebViewClient(null);
    // Through the override this also clears chromeClient, so a second release skips
    // confirmPending.
    setWebChromeClient(null);
    handlerRegistry.release();
    // destroy
    destroy();
  }

  public ThemedReactContext getReactContext() {
    return reactContext;
  }
}
