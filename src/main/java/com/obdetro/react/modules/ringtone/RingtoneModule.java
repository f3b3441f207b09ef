/*
 * Plays a sound from a URL for JavaScript, downloading it once and keeping it on disk so later
 * calls play the stored copy. playRingWithURL names the file with Md5Util.md5Hex of the URL and
 * plays it at once when that file already exists in the private media directory. Otherwise it
 * fetches the URL with OkHttp, writes the body to the cache directory, renames the file into the
 * media directory and then plays it. playDefaultRingtone plays the device's default notification
 * sound and returns no promise.
 */
package com.obdetro.react.modules.ringtone;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.sdk.utils.Md5Util;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class RingtoneModule extends ReactContextBaseJavaModule {

    private static final String MEDIA_DIR = "media";

    private File mDir;
    private File mTempDir;

    public RingtoneModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // getDir creates the private "media" directory if it is absent; the cache directory only
        // holds downloads that are still being written.
        mDir = reactContext.getDir(MEDIA_DIR, Context.MODE_PRIVATE);
        mTempDir = reactContext.getCacheDir();
    }

    @ReactMethod
    public void playRingWithURL(final String url, final Promise promise) {
        // The same URL always maps to the same file name, which is what lets a second call find
        // the stored copy.
        final String fileName = Md5Util.md5Hex(url);

        final File to = new File(mDir, fileName);

        // On a cache hit no network call is made, and the promise resolves "succ" even if no
        // Ringtone could be built for the file.
        if (to.isFile()) {
            playRingtone(to);
            promise.resolve("succ");
            return;
        }

        OkHttpClient client = OkHttpClientProvider.getClient();
        Request request;
        try {
            // A malformed URL throws here and rejects the promise before any request is sent.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            promise.reject(e);
            return;
        }
        // Both callbacks run on an OkHttp thread, after playRingWithURL has already returned.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    promise.reject("Error code", "Wrong response code " + response.code());
                    return;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    promise.reject("Body no content", "Response do not have a body");
                    return;
                }
                try {
                    // The body is written to a temp file first and then renamed, so a download
                    // that fails partway leaves nothing at the path the isFile check looks at.
                    File tmp = new File(mTempDir, fileName);
                    BufferedSource source = body.source();
                    BufferedSink sink = Okio.buffer(Okio.sink(tmp));
                    sink.writeAll(source);
                    // The sink is closed before the rename so that all buffered data reaches the
                    // temp file first.
                    sink.close();
                    if (!tmp.renameTo(to)) {
                        promise.reject("Cannot copy file", "Cannot copy file from tempDir to mediaedir");
                        return;
                    }

                    playRingtone(to);
                    promise.resolve("succ");
                } catch (Exception e) {
                    promise.reject(e);
                } finally {
                    // The body is closed whether saving succeeded or failed; an error while
                    // closing is ignored.
                    try {
                        body.close();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    private void playRingtone(File file) {
        Uri uri = Uri.fromFile(file);
        // getRingtone can return null for a file it cannot handle; then nothing plays and the
        // caller is not told.
        Ringtone rt = RingtoneManager.getRingtone(getReactApplicationContext(), uri);

        if (rt != null)
            rt.play();
    }

    @ReactMethod
    public void playDefaultRingtone() {
        Ringtone rt = RingtoneManager.getRingtone(getReactApplicationContext(),
                RingtoneManager.getActualDefaultRingtoneUri(getReactApplicationContext(), RingtoneManager.TYPE_NOTIFICATION));

        if (rt != null)
            rt.play();
    }

    @Override
    public String getName() {
        return "RNXRingManager";
    }
}
