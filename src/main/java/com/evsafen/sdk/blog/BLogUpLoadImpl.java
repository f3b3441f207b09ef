/*
 * Uploads one log file to a logging endpoint as a multipart form part named file, and returns
 * whether the server answered with a success status. The production or beta endpoint is chosen
 * once, at class load, from GlobalEnv.isProduct. upload enqueues the call on the shared OkHttp
 * client but then blocks the calling thread on a latch until a callback fires.
 */
package com.evsafen.sdk.blog;

import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Keep
public class BLogUpLoadImpl implements UpLoad {

  private static final String TAG = "BLogUpLoadImpl";

  /**
   * Fixed when the class loads, so a later change of environment does not change the URL.
   */
  public static final String URL = GlobalEnv.isProduct() ?
       "https://ms.logs.example/uelog/logging/upload"
      : "http://uelog.beta.logs.example/logging/upload";
  private static HttpUrl httpUrl;

  static {
    // HttpUrl.get throws for a malformed URL, and that would make class initialization fail.
    httpUrl = HttpUrl.get(URL);
  }

  private final OkHttpClient mOkHttpClient;

  public BLogUpLoadImpl() {
    mOkHttpClient = OkHttpClientProvider.getClient();
  }

  @Override
  public boolean upload(String traceFileName) {
    boolean result = false;
    Logger.info(TAG, "upload 执行，" + traceFileName);
    // An empty name or a missing file is reported and yields false without any network call.
    if (!TextUtils.isEmpty(traceFileName) && new File(traceFileName).exists()) {
      try {
        // The whole file is streamed as the single form part, under the literal file name file.
        RequestBody formBody = RequestBody.create(MediaType.parse("application/octet-stream"), new File(traceFileName));
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "file", formBody).build();
        Request request = new Request.Builder()
            .url(URL)
            .post(requestBody)
            .build();
         result = uploadFromAsync(request);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      Logger.reportError(TAG, "该文件不存在!");
    }
    return result;
  }

  private boolean uploadFromSync(Request request) {
    boolean result;
    Response response = null;
    try {
      response = mOkHttpClient.newCall(request).execute();
      if (response.isSuccessful()) {
        result = true;
      } else {
        result = false;
      }
    } catch (IOException e) {
      e.printStackTrace();
      result = false;
    } finally {
      if (response != null) {
        response.close();
      }
    }
    return result;
  }

  // blocks the calling thread until the asynchronous call has finished
  private boolean uploadFromAsync(Request request) {
    final CountDownLatch countDownLatch = new CountDownLatch(1);
    // A one-element array lets the anonymous callback set the value that this method returns.
    final boolean[] result = {false};
    mOkHttpClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // Counts down without setting the result, so a failed call makes the method return false.
        countDownLatch.countDown();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // isSuccessful accepts only status codes from 200 to 299.
        if (response.isSuccessful()) {
          result[0] = true;
        }
        // result is written before countDown, so the waiting thread is guaranteed to see it.
        countDownLatch.countDown();
        response.close();
      }
    });
    try {
      // If the wait is interrupted, the method returns whatever result holds at that moment, while
      // the call may still finish later.
      countDownLatch.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return result[0];
  }

  public static HttpUrl getHttpUrl() {
    return httpUrl;
  }
}
