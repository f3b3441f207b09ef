/*
 * Adds the current gid, session id, location string, Wi-Fi BSSID and serving cell to every OkHttp
 * request as ws_ headers, then passes the request on. Null values become empty strings, so each
 * header is always sent.
 */
package com.obdetro.react.modules.uelog;

import com.obdetro.react.bean.CellInfo;
import com.obdetro.react.utils.DeviceInfoUtils;
import com.obdetro.react.utils.StringUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UELogInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request()
                .newBuilder()
                .addHeader("ws_gid", StringUtils.nullToEmpty(GidHelper.getLocalGid()))
                .addHeader("ws_session_id", StringUtils.nullToEmpty(SessionManager.getSession()))
                .addHeader("ws_gps", StringUtils.nullToEmpty(LocationFetcher.getLocationString()))
                .addHeader("ws_bssid", StringUtils.nullToEmpty(DeviceInfoUtils.getBSSID()))
                .addHeader("ws_cell", assembleCellString(DeviceInfoUtils.getCellInfo()))
                    .build();
        return chain.proceed(request);
    }

    /**
     * For example, mcc "310", mnc "26", cid 1234 and lac 56 give "mcc:310,mnc:26,cid:1234,lac:56".
     * With no cell info the header value is an empty string.
     */
    private String assembleCellString(CellInfo cellInfo) {
        if (cellInfo == null) {
            return "";
        } else {
           StringBuilder builder = new StringBuilder();
           builder.append("mcc:").append(cellInfo.mcc)
                   .append(",mnc:").append(cellInfo.mnc)
                   .append(",cid:").append(cellInfo.cid)
                   .append(",lac:").append(cellInfo.lac);
           return builder.toString();
        }
    }
}
