/*
 * Serves OkHttp requests from ResWizard when it has a resource for the request URL, wrapping that
 * stream in a local 200 response; otherwise the request goes on down the chain unchanged.
 */
package com.obdetro.reswizard.okhttp;

import android.util.Log;

import com.obdetro.reswizard.core.ResWizard;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;

public class ResourceWizardInterceptor implements Interceptor {

    public static final String TAG = "ResWizardInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        InputStream stream = ResWizard.getInstance().openResource(request.url().toString());
        Response response;

        if (stream != null) {
            // A content length of -1 marks the size as unknown. The body reads straight from the
            // stream, so closing the body also closes the stream.
            ResponseBody body = ResponseBody.create(MediaType.parse("application/octet-stream"), -1, Okio.buffer(Okio.source(stream)));
            response = new Response.Builder()
                    .code(200)
                    .message("OK")
                    .protocol(Protocol.HTTP_1_1)
                    .body(body)
                    .request(request)
                    .build();

            Log.e("QP>ResWizardInterceptor", "Okhttp getResource resource from reswizard: " + request.url());
        } else {
            response = chain.proceed(request);
        }
        return response;
    }
}
