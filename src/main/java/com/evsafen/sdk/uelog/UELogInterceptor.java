/*
 * Adds device, location and session headers to each request that passes through this OkHttp
 * interceptor, then forwards the rebuilt request down the chain. Each value is read from static
 * helpers at the moment of the call. Null values become empty strings, and cell details are
 * flattened into one string by assembleCellString.
 */
package com.evsafen.sdk.uelog;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bean.CellInfo;
import com.evsafen.sdk.utils.DeviceInfoUtils;
import com.evsafen.sdk.core.StringUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UELogInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // The headers go onto a copy built from the original request. addHeader appends rather
        // than replaces, so a header the caller already set ends up with two values. The
        // coordinate system is always sent as "BD09".
        Request request = chain.request()
                .newBuilder()
                .addHeader("ws_gid", StringUtils.nullToEmpty(GidHelper.getCachedGid()))
                .addHeader("ws_coordinate_system", "BD09")
                .addHeader("ws_session_id", StringUtils.nullToEmpty(SessionManager.getSession()))
                .addHeader("ws_gps", StringUtils.nullToEmpty(LocationFetcher.getLocationString()))
                .addHeader("ws_bssid", StringUtils.nullToEmpty(DeviceInfoUtils.getBSSID()))
                .addHeader("ws_cell", assembleCellString(DeviceInfoUtils.getCellInfo()))
                .addHeader("ws_pid", StringUtils.nullToEmpty(GlobalEnv.getPid()))
                .addHeader("ws_vid", StringUtils.nullToEmpty(GlobalEnv.getVid()))
                .build();

        return chain.proceed(request);
    }

    /**
     * Returns "" when cellInfo is null. Otherwise it joins the four fields in a fixed order: mcc
     * 460, mnc 0, cid 1234 and lac 56 give "mcc:460,mnc:0,cid:1234,lac:56".
     */
    private String assembleCellString(CellInfo cellInfo) {
        String cellString = "";
        if (cellInfo == null) {
            return cellString;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("mcc:")
                .append(cellInfo.mcc)
                .append(",")
                .append("mnc:")
                .append(cellInfo.mnc)
                .append(",")
                .append("cid:")
                .append(cellInfo.cid)
                .append(",")
                .append("lac:")
                .append(cellInfo.lac);
        cellString = sb.toString();
        return cellString;
    }

}
