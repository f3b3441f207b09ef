/*
 * Hooks device location into two outputs at startup. It registers the location fetcher for
 * activity lifecycle events and adds a UELog collector that writes the current location under
 * "gps". It also installs an OkHttp customizer whose interceptor puts the same string into a
 * ws_gps header on each request.
 */
package com.evsafen.sdk;

import android.app.Application;

import com.evsafen.sdk.uelog.LocationFetcher;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.core.StringUtils;
import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.standardwormpex.thread.PerfTrace;
import com.evsafen.standardwormpex.application.SyncInit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LocationInitHelper
 *
 */
public class LocationInitHelper {

    /**
     * Registers location collection once at startup; the work runs through PerfTrace.postToBackground, so
     * UELog records and HTTP requests made before that task runs get no gps value or ws_gps
     * header.
     */
    @SyncInit
    public static void init(final Application application) {
        PerfTrace.postToBackground(new Runnable() {
            @Override
            public void run() {
                // The fetcher singleton is built from the application and receives every activity
                // lifecycle event from this point on.
                application.registerActivityLifecycleCallbacks(LocationFetcher.getInstance(application));
                UELogHelper.addCollector(new UELogHelper.LogCollector() {
                    @Override
                    public void collect(JSONObject kv) {
                        try {
                            // getLocationString is read at collect time, so each record gets the
                            // latest value; org.json removes the key when put receives null, so a
                            // null location leaves gps out.
                            kv.put("gps", LocationFetcher.getLocationString());
                        } catch (JSONException e) {
                            // impossible
                        }
                    }
                });

                OkHttpClientProvider.setCustomizer(new OkHttpClientCustomizer() {
                    @Override
                    public OkHttpClient replace(OkHttpClient.Builder builder) {

                        return builder.addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                // nullToEmpty keeps the header present, with an empty value, when
                                // no location is known, because OkHttp rejects a null header
                                // value.
                                return chain.proceed(chain.request().newBuilder()
                                        .addHeader("ws_gps", StringUtils.nullToEmpty(LocationFetcher.getLocationString()))
                                        .build());
                            }
                        })
                                .build();
                    }
                });
            }
        }, "LocationInitHelper");
    }
}
