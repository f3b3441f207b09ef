/*
 * Stamps every request passing through this interceptor with five ws_ headers: a fixed
 * coordinate-system value, the current session id, the values of GlobalEnv.getPid and getVid, and
 * the Wi-Fi BSSID taken from the application context. Each value is read at call time, so a
 * changed session or network appears on the next request.
 */
package com.evsafen.sdk.network;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.SessionIdHolder;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.core.StringUtils;
import com.evsafen.sdk.utils.WifiUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class WsHeaderInterceptor implements Interceptor {

    private static final String COORDINATE_SYSTEM_HEADER = "ws_coordinate_system";
    private static final String SESSION_ID_HEADER = "ws_session_id";
    private static final String PID_HEADER = "ws_pid";
    private static final String VID_HEADER = "ws_vid";
    private static final String BSSID_HEADER = "ws_bssid";

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Each header is removed before it is added, so any value the caller set is replaced and
        // the request carries exactly one copy. OkHttp's addHeader rejects null values, which is
        // why each value goes through nullToEmpty and may be sent empty.
        Request original = chain.request();
        // 统一增加坐标系的问题
        // 增加session id
        // 增加pid
        // 增加vid
        Request modified = original.newBuilder()
                .removeHeader(COORDINATE_SYSTEM_HEADER)
                .addHeader(COORDINATE_SYSTEM_HEADER, "BD09")
                // maybe empty
                .removeHeader(SESSION_ID_HEADER)
                .addHeader(SESSION_ID_HEADER, StringUtils.nullToEmpty(SessionIdHolder.getInstance().getSessionId()))
                .removeHeader(PID_HEADER)
                .addHeader(PID_HEADER, StringUtils.nullToEmpty(GlobalEnv.getPid()))
                .removeHeader(VID_HEADER)
                .addHeader(VID_HEADER, StringUtils.nullToEmpty(GlobalEnv.getVid()))
                .removeHeader(BSSID_HEADER)
                .addHeader(BSSID_HEADER, StringUtils.nullToEmpty(WifiUtils.getBssid(ApplicationUtil.getContext())))
                .build();
        return chain.proceed(modified);
    }
}
