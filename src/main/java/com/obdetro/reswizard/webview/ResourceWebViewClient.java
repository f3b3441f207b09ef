/*
 * WebViewClient that answers page resource loads in two ways depending on API level. Below 21, the
 * URL-only callback serves a resource from ResWizard's local packages when one is found. From 21
 * on, the request callback fetches GET http and https requests itself through a shared OkHttp
 * client with a disk cache. Whenever a path cannot answer, it falls back to the default
 * WebViewClient behaviour so the WebView loads the resource itself.
 */
package com.obdetro.reswizard.webview;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ResourceWebViewClient extends WebViewClient {

    private static final String TAG = "ReswizardWebViewClient";
    /**
     * Created on the first fetch and then shared by every instance of this client.
     */
    private static OkHttpClient httpClient;
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes of disk cache for the OkHttp client.
     */
    public static final int CACHE_SIZE = 50 * 1024 * 1024;

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse rsp;
        // From API 21 on, the WebResourceRequest overload does the work, so this overload defers
        // to the default.
        if (Build.VERSION.SDK_INT >= 21) {
            rsp = super.shouldInterceptRequest(view, url);
        }else if (Uri.parse(url) == null) {
            Logger.error(TAG, "Cannot parse url " + url);
            rsp = super.shouldInterceptRequest(view, url);
        } else {
            InputStream ins = ResWizard.getInstance().openResource(url);
            if (ins == null) {
                rsp = super.shouldInterceptRequest(view, url);
            } else {
                Logger.info(TAG, "Get resource from qp pacakge: " + url);
                // The MIME type is guessed from the URL's file extension and can be null for
                // unknown extensions, while the encoding is always reported as utf-8.
                rsp = new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)), "utf-8", ins);
            }
        }
        return rsp;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        final WebResourceResponse response;
        if (Build.VERSION.SDK_INT < 21) {
            response = super.shouldInterceptRequest(view, request);

        } else if ("GET".equalsIgnoreCase(request.getMethod())) {
            Uri url = request.getUrl();
            String scheme = url.getScheme();
            // Other schemes such as file or data are left to the WebView.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                response = fetchResponse(url.toString(), request.getRequestHeaders());
            } else {
                response = super.shouldInterceptRequest(view, request);
            }

        } else {
            // non-GET request
            response = super.shouldInterceptRequest(view, request);

        }
        return response;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse fetchResponse(String url, Map<String, String> requestHeaders) {
        WebResourceResponse ret = null;
        Request.Builder builder = new Request.Builder().get().url(url);
        if (requestHeaders != null) {
            builder.headers(Headers.of(requestHeaders));
        }
        // newBuilder derives from the provider's client, so the settings it already has carry
        // over, with redirects following and a cache added on top.
        if(httpClient == null){
            OkHttpClient.Builder clientBuilder = OkHttpClientProvider.getClient().newBuilder();
            clientBuilder.followRedirects(true);
            clientBuilder.followSslRedirects(true);
            Cache cache = new Cache(new File(ApplicationUtil.getContext().getExternalCacheDir(), ""), CACHE_SIZE);
            clientBuilder.cache(cache);
            httpClient = clientBuilder.build();

        }
        try {
            Response response = httpClient.newCall(builder.build()).execute();
            int status = response.code();

            // OkHttp follows redirects itself here, so a 3xx reaches this point only when it was
            // not followed; WebResourceResponse also rejects status codes from 300 to 399.
            if (status >= 300 && status <= 399) {
                // Redirect, ignore: returning null lets the WebView load it itself.
            } else {
                // not a redirect
                Headers responseHeaders = response.headers();
                // Headers are flattened into a map, so a header name that repeats, such as two
                // Set-Cookie lines, keeps only its last value.
                Map<String, String> map = new HashMap<>();
                for (int i = 0; i < responseHeaders.size(); i++) {
                    map.put(responseHeaders.name(i), responseHeaders.value(i));
                }
                ResponseBody responseBody = response.body();
                String type = null;
                String charset = null;
                InputStream ins = null;
                // With no body, type, charset and stream all stay null.
                if(responseBody != null){
                    MediaType mediaType = responseBody.contentType();
                    if (mediaType != null) {
                        // Parameters are split off: "text/html; charset=utf-8" yields type
                        // "text/html" and charset "UTF-8" passed separately.
                        type = mediaType.type() + "/" + mediaType.subtype();
                        Charset c = mediaType.charset();
                        charset = c != null ? c.name() : null;
                    }
                    ins = responseBody.byteStream();
                }

                // WebResourceResponse rejects an empty reason phrase, which HTTP/2 responses
                // carry, so "OK" is substituted; an IOException below leaves ret null and the
                // WebView loads the request itself.
                ret = new WebResourceResponse(type, charset, status, TextUtils.isEmpty(response.message()) ? "OK" : response.message(), map, ins);
            }

        } catch (IOException ex) {
        }
        return ret;
    }
}
