/*
 * Exposes an audio queue to React Native JavaScript. Each request names a URL and a priority level
 * from 1 to 9. The file is downloaded once into a cache keyed by the URL's MD5 hash, and clips
 * play one at a time in level order. Downloads complete on OkHttp callback threads, while queue
 * changes and the starting, pausing and releasing of players are posted to a single HandlerThread
 * so they run one after another. Each queued player carries its request's promise, which resolves
 * when that clip completes. A level 9 request cuts off the current clip, and a delayed runnable
 * and a wall-clock check report clips that overrun or finish early as events to JavaScript.
 */
package com.obdetro.react.modules.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.Md5Util;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class MediaPlayerModule extends ReactContextBaseJavaModule {
    public static final String TAG = "MediaPlayerModule";

    private static final String MEDIA_DIR = "media";
    /**
     * Static, so it is shared by every instance of the module; ordered by
     * PrioritizedMediaPlayer.compareTo so poll returns the highest level first.
     */
    private static Queue<PrioritizedMediaPlayer> mMediaQueue = new PriorityQueue<>();
    private File mDir;
    private Handler mHandler;
    /**
     * The player currently started or paused; null when nothing is playing, which is what lets
     * handleMusic and resumeMedia start the next queued clip.
     */
    private PrioritizedMediaPlayer mCurrentMediaPlayer;
    /**
     * Created lazily by releaseMusic, only for one device model.
     */
    private static ExecutorService sExecutorService;
    /**
     * Counts playback timeouts since the last completion; reset on completion and after the
     * AudioTimeOut event at a count of two.
     */
    private AtomicInteger timeoutCount = new AtomicInteger();
    /**
     * Wall-clock start of the current clip in milliseconds, or 0 after a completion or timeout,
     * which disables the early-finish check.
     */
    private AtomicLong playDuration = new AtomicLong();
    /**
     * Set by stopMedia and cleared by resumeMedia; while true, playNextMusic starts nothing, so
     * queued clips wait.
     */
    private boolean isPause = false;

    public MediaPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // getDir returns the private directory, creating it if needed; downloads without an
        // explicit path end up here.
        mDir = reactContext.getDir(MEDIA_DIR, Context.MODE_PRIVATE);
        // One background thread serializes all queue and player work posted through mHandler.
        HandlerThread handlerThread = new HandlerThread("MediaPlayer");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }


    /**
     * Same as playAudioWithPath with no directory, so the file is cached in the private media
     * directory.
     */
    @ReactMethod
    public void playAudio(final String url, final int level, final Promise promise) {
        playAudioWithPath(url, level, null, promise);
    }

    /**
     * The promise resolves only after the clip has played to completion; it rejects on a bad
     * level, a failed download or a failed prepare.
     */
    @ReactMethod
    public void playAudioWithPath(final String url, final int level, final String path, final Promise promise) {
        if (level > 9 || level < 1) {
            promise.reject("ERROR_LEVEL", "Level should between 1 ~ 9");
            return;
        }
        Logger.info(TAG, String.format("playAudio: url=%s level=%s", url, level));
        // The hex MD5 of the URL names the cached file, so a repeated URL reuses the file from the
        // first download instead of fetching it again.
        final String tempFileName = Md5Util.md5Hex(url);

        final File tempDir;
        final File file;

        // Without a path the download lands in the cache dir and is then renamed into the private
        // media dir; with a path both the temp and final file share that directory, and the temp
        // file carries its own suffix until the rename.
        if (TextUtils.isEmpty(path)) {
            tempDir = getReactApplicationContext().getCacheDir();
            file = new File(mDir, tempFileName);
        } else {
            file = new File(path, tempFileName);
            tempDir = file.getParentFile();
        }

        // A cached hit goes straight to the queue; otherwise enqueue downloads asynchronously and
        // this method returns before playback begins.
        if (file.isFile()) {
            handleMusic(file, level, promise, url);
        } else {
            OkHttpClient client = OkHttpClientProvider.getClient();
            Request request = new Request.Builder().
                    url(url)
                    .build();
            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.error(TAG, String.format("Download %s fail", url), e);
                            promise.reject(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-success status rejects without writing any file.
                            if(!response.isSuccessful()) {
                                Logger.error(TAG, String.format("Download %s fail, code=%s", url,
                                        response.code()));
                                promise.reject("Error code", "Wrong response code " + response.code());
                            }
                            else {
                                ResponseBody body = response.body();
                                if (body == null) {
                                    promise.reject("Body no content", "Response do not have a body");
                                    return;
                                }
                                try {
                                    // Writing to a .tmp name first and renaming afterwards means
                                    // file.isFile() only succeeds for complete downloads; an
                                    // interrupted download leaves just the temp file.
                                    File tempFile = new File(tempDir, tempFileName + ".tmp");
                                    BufferedSource source = body.source();
                                    BufferedSink sink = Okio.buffer(Okio.sink(tempFile));
                                    sink.writeAll(source);
                                    sink.close();
                                    // renameTo reports failure by returning false rather than
                                    // throwing, hence the explicit check.
                                    boolean isSuccess = tempFile.renameTo(file);
                                    if(!isSuccess){
                                        promise.reject("Cannot copy file", "Cannot copy file from tempDir to mediaedir");
                                        return ;
                                    }

                                    Logger.error(TAG, String.format("Download %s success", url));
                                    // Runs on an OkHttp callback thread; handleMusic hands the
                                    // work to the handler thread.
                                    handleMusic(file, level, promise, url);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    promise.reject(e);
                                }
                                finally {
                                    // Closes the body whether writing succeeded or threw.
                                    if(body != null) try {body.close();}catch (Exception e){}
                                }
                            }
                        }

                    });
        }
    }

    /**
     * Lists URLs still waiting in the queue; the playing clip was already polled out and is not
     * included. PriorityQueue's iterator gives no particular order, so the array need not match
     * play order.
     */
    @ReactMethod
    public void getAudioList(Promise promise) {
        WritableArray array = Arguments.createArray();
        if (null == mMediaQueue || mMediaQueue.isEmpty()) {
            promise.reject("NO_AUDIO", "Cannot find any element");
            return;
        }
        Iterator<PrioritizedMediaPlayer> playerIterator = mMediaQueue.iterator();
        while (playerIterator.hasNext()) {
            PrioritizedMediaPlayer player = playerIterator.next();
            array.pushString(player.url);
        }
        promise.resolve(array);
    }

    /**
     * Duration and position come from MediaPlayer in milliseconds; putDouble widens the int
     * values.
     */
    @ReactMethod
    public void getCurrentAudioInfo(Promise promise) {
        if (null == mCurrentMediaPlayer) {
            promise.reject("NO_CURRENT_AUDIO", "No playing audio");
            return;
        }

        WritableMap map = Arguments.createMap();
        map.putString("url", mCurrentMediaPlayer.url);
        map.putDouble("duration", mCurrentMediaPlayer.getDuration());
        map.putDouble("currentPosition", mCurrentMediaPlayer.getCurrentPosition());
        promise.resolve(map);
    }

    /**
     * Builds a player for the file, queues it with its promise, and starts it at once when nothing
     * is current; all of this runs on the handler thread.
     */
    private void handleMusic(final File file, final int level, final Promise promise, final String url) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final PrioritizedMediaPlayer mediaPlayer = new PrioritizedMediaPlayer(level, file, url);
                LogDog.info(TAG, "handleMusic play");
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        LogDog.recordUeLog(TAG, "play error, what:" + what + ",extra:" + extra);
                        ReactEventSender.sendEvent(getReactApplicationContext(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "MediaPlayerError", what);
                        return false;
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer player) {
                        // Ignores completions from any player other than the one this listener was
                        // created for.
                        if (player != mediaPlayer) {
                            return;
                        }
                        LogDog.info(TAG, "remove playTimeOutRunnable");
                        // Cancels the pending timeout and resets the count, since this clip
                        // finished normally.
                        mHandler.removeCallbacks(playTimeOutRunnable);
                        timeoutCount.set(0);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LogDog.info(TAG, String.format("Play %s complete", ((PrioritizedMediaPlayer) player).url) + ",startTime:" + playDuration.get());
                                    // A start time of 0 means a timeout already fired, so the
                                    // early-finish comparison is skipped.
                                    if (playDuration.get() > 0) {
                                        try {
                                            // Elapsed time from start to completion: for a 5000 ms
                                            // clip started at t and completing at t+3200, 3200 <
                                            // 5000, so PlayDurationError is sent with 3200.
                                            int playDurationTime = (int) (System.currentTimeMillis() - playDuration.get());
                                            LogDog.info(TAG, "playDurationTime:" + playDurationTime + ",audio Duration:" + mediaPlayer.getDuration());
                                            if (playDurationTime < mediaPlayer.getDuration()) {
                                                LogDog.recordUeLog(TAG, "playDurationTime error");
                                                ReactEventSender.sendEvent(getReactApplicationContext(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "PlayDurationError", playDurationTime);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Resolves this clip's promise, then frees its native player
                                    // and clears the current slot so playNextMusic can start the
                                    // next one.
                                    playDuration.set(0);
                                    ((PrioritizedMediaPlayer) player).promise.resolve(null);
                                    releaseMusic(mediaPlayer);

                                    mCurrentMediaPlayer = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    promise.reject(e);
                                }
                                // Runs even if the steps above threw, so a failure on one clip
                                // does not stall the queue.
                                playNextMusic();
                            }
                        });




                    }
                });

                mediaPlayer.promise = promise;
                // Queued first, so a level 9 request is already in the queue when dropCurrentMedia
                // plays the next item.
                mMediaQueue.add(mediaPlayer);
                if (mCurrentMediaPlayer == null) {
                    playNextMusic();
                } else if (level == 9) {
                    dropCurrentMedia(null);
                }
            }
        });
    }

    /**
     * Posted with a delay of the clip's duration plus one second, and removed on completion or
     * before the next clip starts, so it fires only when a clip has not completed in that time.
     */
    Runnable playTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            LogDog.recordUeLog(TAG,"audio play timeout!");
            timeoutCount.getAndAdd(1);
            playDuration.set(0);
            // Two timeouts without an intervening completion raise AudioTimeOut with the count 2,
            // after which the count starts again from zero.
            if (timeoutCount.get() == 2) {
                ReactEventSender.sendEvent(getReactApplicationContext(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "AudioTimeOut", timeoutCount.get());
                timeoutCount.set(0);
                LogDog.recordUeLog(TAG, "send event to js: AudioTimeOut");
            }
        }
    };

    /**
     * Releases the current clip without playing it to the end and moves on to the next queued one;
     * promise is null when called from handleMusic.
     */
    @ReactMethod
    public void dropCurrentMedia(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "dropCurrentMedia");
                if (mCurrentMediaPlayer != null) {
                    releaseMusic(mCurrentMediaPlayer);
                    mCurrentMediaPlayer = null;
                }
                playNextMusic();
                if (promise != null) {
                    promise.resolve("succ");
                }
            }
        });
    }

    /**
     * Pauses the current clip and blocks playNextMusic until resumeMedia; pause keeps the playback
     * position for a later start.
     */
    @ReactMethod
    public void stopMedia(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "stopMedia");
                isPause = true;
                if (mCurrentMediaPlayer != null) {
                    mCurrentMediaPlayer.pause();
                }
                promise.resolve("succ");
            }
        });
    }

    /**
     * Continues the paused clip, or, if nothing is current, starts the highest queued one.
     */
    @ReactMethod
    public void resumeMedia(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "resumeMedia");
                isPause = false;
                if (mCurrentMediaPlayer != null) {
                    mCurrentMediaPlayer.start();
                } else {
                    playNextMusic();
                }
                promise.resolve("succ");
            }
        });
    }

    /**
     * Releases the current clip and empties the shared queue so nothing further plays until a new
     * request arrives.
     */
    @ReactMethod
    public void stopAndDropAllMedia(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "stopAndDropAllMedia()");
                if (mCurrentMediaPlayer != null) {
                    releaseMusic(mCurrentMediaPlayer);
                    mCurrentMediaPlayer = null;
                }
                mMediaQueue.clear();
                promise.resolve("succ");
            }
        });
    }

    /**
     * Takes the highest-level item from the queue, prepares it synchronously from its local file,
     * arms the timeout and starts it; does nothing when paused or when the queue is empty.
     */
    private void playNextMusic() {
        if (isPause) {//暂停时，不响应消息
            return;
        }
        final PrioritizedMediaPlayer nextMediaPlayer = mMediaQueue.poll();

        if (nextMediaPlayer != null) {
            LogDog.info(TAG, "playNextMusic play");
            // Replaces the listener set in handleMusic, so from here on an error is logged but not
            // sent to JavaScript.
            nextMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    LogDog.recordUeLog(TAG, "play error, what:" + what + ",extra:" + extra);
                    return false;
                }
            });

            // Start time for the early-finish check in the completion listener.
            playDuration.set(System.currentTimeMillis());
            LogDog.info(TAG, "Play " + nextMediaPlayer.url);

            LogDog.info(TAG, "remove playTimeOutRunnable");
            // Clears any timeout left from the previous clip so only one is pending at a time.
            mHandler.removeCallbacks(playTimeOutRunnable);

            try {
                nextMediaPlayer.setDataSource(getReactApplicationContext(), Uri.fromFile(nextMediaPlayer.file));
                nextMediaPlayer.prepare();
                LogDog.info(TAG, "nextMediaPlayer.getDuration():" + nextMediaPlayer.getDuration());
                // getDuration returns -1 when the length is unknown, and then no timeout is armed.
                // A 4200 ms clip gets a delay of 5200 ms.
                if (nextMediaPlayer.getDuration() > 0) {
                    int delayTime = 1000 + nextMediaPlayer.getDuration(); //预估播放某一段音频需要花费的时间
                    LogDog.info(TAG, "add playTimeOutRunnable,delay:" + delayTime);
                    mHandler.postDelayed(playTimeOutRunnable, delayTime);
                }
            } catch (IOException e) {
                // On failure the clip's promise rejects and nothing starts; mCurrentMediaPlayer
                // stays unset, so the next request or resume polls the queue again.
                nextMediaPlayer.promise.reject(e);
                return;
            }

            // Set before start so the completion listener and later calls see this clip as
            // current.
            mCurrentMediaPlayer = nextMediaPlayer;
            nextMediaPlayer.start();
        }
    }

    /**
     * Stop, then release, frees the native player; on the model matched below, release runs on a
     * pooled thread instead of the handler thread.
     */
    private void releaseMusic(final MediaPlayer player) {
        if (null != player) {
            player.stop();
            if ("MiBOX3_PRO".equals(Build.MODEL)) {
                if (null == sExecutorService) {
                    sExecutorService = Executors.newCachedThreadPool();
                }
                sExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        player.release();
                    }
                });
            } else {
                player.release();
            }
        }
    }

    @Override
    public String getName() {
        return TAG;
    }


    /**
     * MediaPlayer that also carries its queue level, source URL, local file and the promise to
     * settle when it finishes.
     */
    private static class PrioritizedMediaPlayer extends MediaPlayer implements Comparable {
        int level;
        public String url;
        public File file;
        Promise promise;

        @Override
        public int compareTo(Object another) {
            return compareLevel((PrioritizedMediaPlayer) another);
        }

        public PrioritizedMediaPlayer(int level, File file, String url) {
            this.level = level;
            this.url = url;
            this.file = file;
        }

        /**
         * Reversed subtraction sorts higher levels first: for this.level 9 and another.level 3, 3
         * - 9 = -6, so the level 9 player leaves the queue first. Equal levels compare as 0, and
         * PriorityQueue does not keep their arrival order.
         */
        public int compareLevel(PrioritizedMediaPlayer another) {
            return another.level - this.level;
        }
    }
}
