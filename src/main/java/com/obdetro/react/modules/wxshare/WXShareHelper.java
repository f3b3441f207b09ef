/*
 * Builds and sends WeChat share requests for image, text, link and mini_program content, reporting
 * through a React Promise. share() checks that WeChat is installed and new enough, fills a
 * WXMediaMessage for the type, then sets scene and transaction. Image and http-thumb loading runs
 * on new threads, while the other cases post the callback to the background handler. A one-shot
 * CountDownLatch makes each such callback wait until share() has finished building the request
 * before it calls sendReq. The send and the promise outcome therefore happen on that other thread.
 * Images are cached under a share folder in the external cache dir, which clearShareCache removes.
 */
package com.obdetro.react.modules.wxshare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.wxapi.WXApiHolder;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileDirUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 微信分享辅助类
 */

public class WXShareHelper {

    /**
     * Shared instance; each share() call builds its own request, message and latch.
     */
    public static final WXShareHelper INSTANCE = new WXShareHelper();

    /**
     * Returning true means the request is built and the send is scheduled; the outcome arrives on
     * the promise. Rejection codes are: 0 not installed, 1 supported API below the threshold, 2
     * unsupported type, 3 unknown scene, 4 missing or bad param, 5 sendReq returned false, 6 media
     * loading failed.
     */
    public boolean share(String scene, String type, ReadableMap params, final Promise promise) {
        IWXAPI api = WXApiHolder.getWXAPI();

        boolean wxInstalled = api.isWXAppInstalled();
        if (!wxInstalled) {
            promise.reject("0", "Unsupported share type " + scene);
            return false;
        }
        // Same threshold as supportsShareApi.
        boolean wxSupportApi = api.getWXAppSupportAPI() >= 620823552;
        if (!wxSupportApi) {
            promise.reject("1", "Unsupported share type " + scene);
            return false;
        }

        WXMediaMessage message = new WXMediaMessage();
        final SendMessageToWX.Req req = new SendMessageToWX.Req();

        // Counted down only at the end of share(), after scene, transaction and message are set.
        final CountDownLatch latch = new CountDownLatch(1);

        // Each accepted type runs this callback once, off the calling thread, with 0 on success or
        // 1 on a load failure. It blocks on the latch, then either sends (resolve, or reject 5
        // when sendReq returns false) or rejects with 6.
        final Callback callback = new Callback() {
            @Override
            public void invoke(Object... args) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Logger.error(TAG, e.toString());
                }

                // args[0] is the Integer 0 or 1 passed by the invocations in this class.
                int result = (int) args[0];
                if (result == 0) {
                    if (!WXApiHolder.getWXAPI().sendReq(req)) {
                        promise.reject("5", "Send share fail ");
                    } else {
                        promise.resolve("success");
                    }
                } else {
                    promise.reject("6", "Send share fail ");
                }
            }
        };

        switch (type) {
            case "image":
                if (!params.hasKey("imageUrl")) {
                    promise.reject("4", "Missing necessary param imageUrl");
                    return false;
                }

                String imageUrl = params.getString("imageUrl");

                String thumbUrl;
                if (params.hasKey("thumb")) {
                    thumbUrl = params.getString("thumb");
                } else {
                    thumbUrl = null;
                }

                WXImageObject imageObject = new WXImageObject();
                message.mediaObject = imageObject;

                // The worker's send waits for the latch, so the description set just below still
                // reaches the message in time.
                loadImage(thumbUrl, imageUrl, callback, message, imageObject);

                if (params.hasKey("text")) {
                    message.description = params.getString("text");
                }
                break;
            case "text":
                if (!params.hasKey("text")) {
                    promise.reject("4", "Missing necessary param text");
                    return false;
                }
                WXTextObject textObject = new WXTextObject();
                textObject.text = params.getString("text");
                message.mediaObject = textObject;
                message.description = textObject.text;

                // The call is posted rather than made directly. The callback waits on the latch,
                // which this thread releases only at the end of share(), so a direct call would
                // block forever.
                MainThreadHandler.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.invoke(0);
                    }
                });
                break;
            case "video":
            case "music":
                promise.reject("2", "type " + type + " not supported yet");
                return false;
            case "link":
                if (!params.hasKey("linkUrl")) {
                    promise.reject("4", "Missing necessary param linkUrl");
                    return false;
                }

                String link = params.getString("linkUrl");
                WXWebpageObject webpageObject = new WXWebpageObject();
                message.mediaObject = webpageObject;
                webpageObject.webpageUrl = link;

                // The thumb is optional for links; without one, success is posted straight away.
                if (params.hasKey("thumb")) {
                    String thumbStr = params.getString("thumb");
                    loadThumb(thumbStr, callback, message);
                } else {
                    MainThreadHandler.getBackgroundHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke(0);
                        }
                    });
                }

                if (params.hasKey("title")) {
                    message.title = params.getString("title");
                }
                if (params.hasKey("description")) {
                    message.description = params.getString("description");
                }
                break;
            case "mini_program":
                if (!params.hasKey("webpageUrl")) {
                    promise.reject("4", "Missing necessary param miniProgrameWebPageUrl");
                    return false;
                }
                if (!params.hasKey("username")) {
                    promise.reject("4", "Missing necessary param userName");
                    return false;
                }
                if (!params.hasKey("thumb")) {
                    promise.reject("4", "Missing necessary param thumb");
                    return false;
                }
                WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
                message.mediaObject = miniProgramObject;
                miniProgramObject.webpageUrl = params.getString("webpageUrl");

                String thumb = params.getString("thumb");
                // An http thumb is downloaded and compressed like a link thumb. Any other value
                // must be an absolute file URI; anything else rejects with "4".
                if (thumb.startsWith("http")) {
                    loadThumb(thumb, callback, message);
                } else {
                    File thumbFile;
                    try {
                        thumbFile = new File(URI.create(thumb));
                    } catch (IllegalArgumentException e) {
                        promise.reject("4", "Illegal thumb param: " + thumb);
                        return false;
                    }
                    if (thumbFile.isFile()) {
                        // Decoded synchronously on the calling thread, unlike http thumbs, and
                        // handed to setThumbImage.
                        Bitmap bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                        message.setThumbImage(bitmap);
                        MainThreadHandler.getBackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.invoke(0);
                            }
                        });
                    } else {
                        promise.reject("4", "Illegal thumb param: " + thumbFile.getAbsolutePath());
                        return false;
                    }
                }

                miniProgramObject.userName = params.getString("username");

                if (params.hasKey("title")) {
                    message.title = params.getString("title");
                }
                if (params.hasKey("description")) {
                    message.description = params.getString("description");
                }
                if (params.hasKey("path")) {
                    miniProgramObject.path = params.getString("path");
                }
                if (params.hasKey("miniprogramType")) {
                    miniProgramObject.miniprogramType = params.getInt("miniprogramType");
                }
                break;
            default:
                promise.reject("2", "type " + type + " not supported yet");
                return false;
        }

        switch (scene) {
            case "weixin":
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            case "weixin_circle":
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case "weixin_favorite":
                req.scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                promise.reject("3", "Unsupported share type " + scene);
        }

        // Transaction id is the type followed by the current millis, so "link" with 1234 becomes
        // "link1234".
        req.transaction = withTimestamp(type);
        req.message = message;

        // Releases the waiting callback; every field of req must already be set here.
        latch.countDown();

        return true;
    }

    /**
     * Reads the thumb on a new thread and stores it as JPEG bytes of at most 32 KB. A thumb that
     * fails to load is simply left out (callback 0); one that cannot be compressed under the limit
     * gives callback 1.
     */
    private void loadThumb(final String thumbStr, final Callback callback, final WXMediaMessage message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap thumb = loadBitmap(thumbStr);
                if (thumb != null) {
                    byte[] bytes = compressThumb(thumb, true, 32);
                    if (bytes == null) {
                        callback.invoke(1);
                        return;
                    } else {
                        message.thumbData = bytes;
                    }
                }
                callback.invoke(0);
            }
        }).start();
    }

    /**
     * Returns null for a null or empty source, an unreadable file or any exception. Sources
     * starting with "http" (which includes https) are fetched with a 5000 ms connect timeout;
     * anything else is read as a plain file path.
     */
    private Bitmap loadBitmap(String source) {
        if (source == null || source.equals("")) {
            return null;
        }

        Bitmap bitmap = null;
        InputStream inputStream = null;

        try {
            if (source.startsWith("http")) {
                URL url = new URL(source);
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(5000);

                inputStream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } else {
                File file = new File(source);
                if (file.isFile()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
        } finally {
            FileDirUtils.closeQuietly(inputStream);
        }

        return bitmap;
    }

    /**
     * Loads the optional thumb, then copies the main image into the cache; only a failed cache
     * gives callback 1. A thumb that cannot be compressed under 32 KB leaves thumbData null but
     * still succeeds.
     */
    private void loadImage(final String thumbStr, final String imageUrl, final Callback callback, final WXMediaMessage message, final WXImageObject imageObject) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "imageUri:" + imageUrl);

                Bitmap thumb = loadBitmap(thumbStr);

                String cachedPath = cacheImage(imageUrl);
                if (cachedPath == null) {
                    callback.invoke(1);
                    return;
                }

                if (imageObject != null) {
                    imageObject.setImagePath(cachedPath);
                }

                if (thumb != null) {
                    message.thumbData = compressThumb(thumb, true, 32);
                }
                callback.invoke(0);
            }
        }).start();
    }

    /**
     * Returns the absolute path of the copy in the share cache folder. It returns null for an
     * empty source, a missing source file, a failed copy or any exception. http sources are
     * streamed to the file with Okio.
     */
    private String cacheImage(String source) {
        if (source == null || source.equals("")) {
            return null;
        }

        String result = null;

        File shareFolder = new File(ApplicationUtil.getApplication().getExternalCacheDir(), "share");
        if (!shareFolder.exists()) {
            shareFolder.mkdir();
        }

        // The millisecond prefix from buildFileName keeps repeated shares of the same URL from
        // reusing one file name.
        File destFile = new File(shareFolder, buildFileName(source));

        BufferedSink sink = null;
        Source inputSource = null;

        try {
            if (source.startsWith("http")) {
                URL url = new URL(source);
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(5000);

                sink = Okio.buffer(Okio.sink(destFile));
                inputSource = Okio.source(connection.getInputStream());
                sink.writeAll(inputSource);

                result = destFile.getAbsolutePath();
            } else {
                File sourceFile = new File(source);
                if (sourceFile.isFile()) {
                    if (FileDirUtils.copyFile(sourceFile, destFile)) {
                        result = destFile.getAbsolutePath();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            FileDirUtils.closeQuietly(inputSource);
            FileDirUtils.closeQuietly(sink);
        }

        return result;
    }

    private String buildFileName(String url) {
        long time = System.currentTimeMillis();
        int slash = url.lastIndexOf("/");
        int end;
        if (slash < 0) {
            return time + "";
        } else {
            end = url.indexOf("?");
            if (end < 0) {
                end = url.length();
            }
        }
        // Covers a trailing slash and a '?' that comes before the last slash; both give the bare
        // millis.
        if (end <= slash + 1) {
            return time + "";
        } else {
            return time + "_" + url.substring(slash + 1, end);
        }
    }

    /**
     * 压缩缩略图
     *
     * @param bitmap 要压缩的bitmap
     */
    private byte[] compressThumb(Bitmap bitmap, boolean needRecycle, int maxBytesLimitKB) {
        // Re-encodes as JPEG, lowering quality by 10 per pass while the size in whole KB is over
        // the limit and quality is above 0. Integer division lets up to 1023 extra bytes pass:
        // 33,700 bytes counts as 32 KB and meets a limit of 32.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        while (os.toByteArray().length / 1024 > maxBytesLimitKB && quality > 0) {
            os.reset(); // 清空输出流
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            quality = quality - 10;
        }
        // With needRecycle true the caller must not use the bitmap again.
        if (needRecycle) {
            bitmap.recycle(); // bitmap使用完之后归还空间
        }

        byte[] result = os.toByteArray();
        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null tells callers that even the lowest quality stayed over the limit.
        if (result.length / 1024 > maxBytesLimitKB) {
            return null;
        } else {
            return result;
        }
    }


    public static String withTimestamp(String prefix) {
        // A null prefix gives the bare millis.
        return prefix == null ? String.valueOf(System.currentTimeMillis()) : prefix + System.currentTimeMillis();
    }

    /**
     * Deletes the whole share folder filled by cacheImage; does nothing when getExternalCacheDir
     * returns null.
     */
    public static void clearShareCache() {
        File externalCacheDir = ApplicationUtil.getApplication().getExternalCacheDir();
        if (externalCacheDir != null) {
            File shareCacheDir = new File(externalCacheDir, "share");
            if (shareCacheDir.exists()) {
                FileDirUtils.deleteRecursively(shareCacheDir);
            }
        }
    }

    public boolean isWeChatInstalled() {
        // Same installed check that share() makes first.
        return WXApiHolder.getWXAPI().isWXAppInstalled();
    }

    public boolean supportsShareApi() {
        // Same version threshold that share() checks.
        return WXApiHolder.getWXAPI().getWXAppSupportAPI() >= 620823552;
    }

    /**
     * Log tag used by Logger in share and loadImage.
     */
    private static final String TAG = "WXShare";
}
