/*
 * When initSdk runs, it wires device identifiers into the SDK's outgoing data. A UE log collector
 * adds a device_id field to the common JSON it is given, and an OkHttp customizer adds an
 * interceptor that stamps each request sent through the built client with a ws_cell header
 * describing the current cell. Both values are read each time they are used, not once at init.
 */
package com.evsafen.sdk.utils;

import android.app.Application;

import com.evsafen.sdk.bean.CellInfo;
import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.standardwormpex.application.SyncInit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInitializer {
  @SyncInit
  public static void initSdk(Application application) {
    UELogHelper.addCollector(new UELogHelper.LogCollector() {
      @Override
      public void collect(JSONObject commonJson) {
        try {
          // A JSONException is swallowed, so the log simply goes out without device_id.
          commonJson.put("device_id", DeviceIdUtils.getDeviceId2());
        } catch (JSONException ignored) {

        }
      }
    });

    OkHttpClientProvider.setCustomizer(new OkHttpClientCustomizer() {
      @Override
      public OkHttpClient replace(OkHttpClient.Builder builder) {
        return builder.addInterceptor(new Interceptor() {
          @Override
          public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // addHeader appends rather than replaces, so a request that already has ws_cell
            // carries two values.
            Request newRequest = request.newBuilder()
                .addHeader("ws_cell", buildCellHeader(DeviceIdUtils.getCellInfo()))
                .build();
            return chain.proceed(newRequest);
          }
        }).build();
      }
    });
  }

  /**
   * Produces mcc:1,mnc:2,cid:3,lac:4 when those are the field values. With no cell info, an empty
   * string is returned and the header is still sent, with an empty value.
   */
  private static String buildCellHeader(CellInfo cellInfo) {
    if (cellInfo == null) {
      return "";
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append("mcc:").append(cellInfo.mcc)
        .append(",mnc:").append(cellInfo.mnc)
        .append(",cid:").append(cellInfo.cid)
        .append(",lac:").append(cellInfo.lac);
      return sb.toString();
    }
  }

}
