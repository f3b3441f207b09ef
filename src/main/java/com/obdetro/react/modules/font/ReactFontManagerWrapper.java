/*
 * Keeps one process-wide cache of typefaces by font name and resolves a name from that cache, then
 * from app assets through ReactFontManager, optionally falling back to a system typeface. loadFont
 * downloads a font through NetworkUtils, writes it to a file under the app's files directory,
 * builds a Typeface from that file, deletes the file, caches the result and then runs every
 * callback queued for that name. getTypeface queues these callbacks when a name is not found yet.
 * They are dropped uncalled if the download or decoding fails.
 */
package com.obdetro.react.modules.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.facebook.react.views.text.ReactFontManager;
import com.obdetro.react.devsupport.log.Lg;
import com.obdetro.react.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactFontManagerWrapper {
    private static final String TAG = "ReactFontManagerWrapper";

    /**
     * Concurrent map, so the fast path may read it without the lock; it is keyed by font name
     * only, so one cached typeface serves every requested style.
     */
    private Map<String, Typeface> mTypefaceCache;
    // 字体加载成功后回调
    private List<FontNameCallbackPair> mFontNameCallbackPairs;
    /**
     * Guards the callback list and makes getTypeface's recheck-then-register atomic with
     * loadFont's put-then-dispatch, so a callback cannot be registered after its font has already
     * been dispatched.
     */
    private final Object mFontNameCallbackPairsLock = new Object();
    /**
     * Serializes creation of the font directory across concurrent downloads.
     */
    private final Object mInitDirLock = new Object();

    /**
     * Created lazily by getInstance; the second null check inside the class lock stops two threads
     * that both saw null from each constructing an instance.
     */
    private static ReactFontManagerWrapper sReactFontManagerWrapper;

    private ReactFontManagerWrapper() {
        mTypefaceCache = new ConcurrentHashMap<>();
        mFontNameCallbackPairs = new ArrayList<>();
    }

    public static ReactFontManagerWrapper getInstance() {
        if (sReactFontManagerWrapper == null) {
            synchronized (ReactFontManagerWrapper.class) {
                if (sReactFontManagerWrapper == null) {
                    sReactFontManagerWrapper = new ReactFontManagerWrapper();
                }
            }
        }
        return sReactFontManagerWrapper;
    }

    /**
     * Shorthand for NORMAL style, no callback and no system-font fallback.
     */
    public Typeface getTypeface(Context context, @NonNull String fontName) {
        return getTypeface(context, fontName, Typeface.NORMAL, null, false);
    }

    public Typeface getTypeface(@NonNull Context context, @NonNull String fontName, int style, FontLoaderCallback fontLoaderCallback,
                                boolean tryToLoad) {
        return getTypeface(context.getAssets(), fontName, style, fontLoaderCallback, tryToLoad);
    }

    public Typeface getTypeface(AssetManager assets, @NonNull String fontName) {
        return getTypeface(assets, fontName, Typeface.NORMAL, null, false);
    }

    public Typeface getTypeface(AssetManager assets, @NonNull String fontName, int style, FontLoaderCallback fontLoaderCallback,
                                boolean tryToLoad) {
        // The cache is read once without locking, then checked again under the lock because a
        // download may have stored the font in between.
        Typeface typeface = mTypefaceCache.get(fontName);

        if (typeface == null) {
            synchronized (mFontNameCallbackPairsLock) {
                typeface = mTypefaceCache.get(fontName);

                if (typeface != null) {
                    return typeface;
                }

                // Assets are tried before registering, so a name found there returns at once and
                // never queues the callback; asset results are not put into mTypefaceCache.
                if (assets != null) {
                    typeface = getTypefaceFromAssets(assets, fontName, style);
                    if (typeface != null) {
                        return typeface;
                    }
                }

                // The callback fires only when a later loadFont for this name succeeds;
                // getTypeface never starts a download itself.
                if (fontLoaderCallback != null) {
                    registerFontLoaderCallback(fontName, fontLoaderCallback);
                }
            }

            // Typeface.create gives a default face when no family has this name, so with tryToLoad
            // the caller gets a usable typeface while any registered callback still waits.
            typeface = tryToLoad ? Typeface.create(fontName, style) : null;
        }

        return typeface;
    }

    private Typeface getTypefaceFromAssets(AssetManager assets, String fontName, int style) {
        Typeface typeface = null;

        // Only the four standard style constants are tried; any other value yields null. For
        // example, a BOLD request with no bold face in assets retries with NORMAL and may return
        // the regular face.
        if (style == Typeface.NORMAL
                || style == Typeface.BOLD
                || style == Typeface.BOLD_ITALIC
                || style == Typeface.ITALIC) {
            typeface = ReactFontManager.getInstance().getTypeface(fontName, style, assets);

            if (typeface == null
                    && style != Typeface.NORMAL) {
                typeface = ReactFontManager.getInstance().getTypeface(fontName, Typeface.NORMAL, assets);
            }
        }

        return typeface;
    }

    /**
     * 异步加载字体文件
     *
     * @param context
     * @param fontName
     * @param fontUrl
     */
    public void loadFont(@NonNull final Context context, @NonNull final String fontName, final String fontUrl) {
        // The existing-font check uses NORMAL style and no fallback, so it succeeds only from the
        // cache or assets.
        if (getTypeface(context, fontName) != null
                || TextUtils.isEmpty(fontUrl)) {
            return;
        }

        // Captured now so the network callback needs no Context.
        final String dirName = context.getFilesDir().getAbsolutePath();
        NetworkUtils.request(fontUrl, new NetworkUtils.NetworkCallback() {
            @Override
            public void onSuccess(InputStream inputStream) {
                Typeface typeface = createTypefaceFromStream(dirName, fontName, inputStream);
                if (typeface != null) {
                    // Cache put and dispatch share the lock that getTypeface uses, so every
                    // callback registered before this point is run and removed, and later
                    // getTypeface calls find the cached entry.
                    synchronized (mFontNameCallbackPairsLock) {
                        mTypefaceCache.put(fontName, typeface);
                        dispatchFontLoaded(fontName, typeface);
                    }
                } else {
                    // On a failed write or decode, queued callbacks for the name are discarded
                    // without being called.
                    removeFontLoaderCallbacks(fontName);
                }
            }

            @Override
            public void onFailure() {
                removeFontLoaderCallbacks(fontName);
            }
        });
    }

    public void clearCache() {
        mTypefaceCache.clear();
    }

    /**
     * Typeface.createFromFile needs a file, so the stream is written to react_fonts/fontName and
     * the file is deleted once the typeface is built.
     */
    private Typeface createTypefaceFromStream(String dirName, String fontName, InputStream inputStream) {
        File dir = new File(dirName, "react_fonts");

        // Checked again under the lock; if mkdirs fails the download is abandoned and null
        // returned.
        if (!dir.exists()) {
            synchronized (mInitDirLock) {
                if (!dir.exists()
                        && !dir.mkdirs()) {
                    return null;
                }
            }
        }

        File targetPath = new File(dir, fontName);
        InputStream is = null;
        OutputStream os = null;

        byte[] buffer = new byte[4096];
        int len;

        try {
            is = new BufferedInputStream(inputStream);
            os = new BufferedOutputStream(new FileOutputStream(targetPath));
            // Copies in chunks of up to 4096 bytes until the stream reports its end.
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            os.flush();
        } catch (IOException e) {
            Lg.e(TAG, "IOException", e);
            // The partly written file is deleted so it is never decoded.
            targetPath.delete();
            return null;
        } finally {
            // Closing the buffered wrapper also closes the network stream it wraps.
            closeIgnoreException(is, os);
        }

        Typeface typeface = null;
        if (targetPath.exists()) {
            typeface = Typeface.createFromFile(targetPath);
            targetPath.delete();
        }

        return typeface;
    }

    /**
     * Closes each non-null argument and swallows any exception so one failing close does not stop
     * the rest.
     */
    private void closeIgnoreException(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * getTypeface calls this while already holding the same lock; Java monitors are reentrant, so
     * the nested block does not wait.
     */
    private void registerFontLoaderCallback(@NonNull String fontName, FontLoaderCallback fontLoaderCallback) {
        synchronized (mFontNameCallbackPairsLock) {
            mFontNameCallbackPairs.add(new FontNameCallbackPair(fontName, fontLoaderCallback));
        }
    }

    /**
     * Runs each callback registered for this name in registration order and removes it, so each
     * registration fires at most once. The callbacks run on the thread that delivered the
     * download, with the lock still held.
     */
    private void dispatchFontLoaded(@NonNull String fontName, Typeface typeface) {
        synchronized (mFontNameCallbackPairsLock) {
            Iterator<FontNameCallbackPair> iterator = mFontNameCallbackPairs.iterator();
            FontNameCallbackPair fontNameCallbackPair;
            while (iterator.hasNext()) {
                fontNameCallbackPair = iterator.next();

                if (fontName.equals(fontNameCallbackPair.fontName)) {
                    if (fontNameCallbackPair.fontLoaderCallback != null) {
                        fontNameCallbackPair.fontLoaderCallback.onLoaded(typeface);
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Drops every pending entry for the name without calling it.
     */
    private void removeFontLoaderCallbacks(@NonNull String fontName) {
        synchronized (mFontNameCallbackPairsLock) {
            Iterator<FontNameCallbackPair> iterator = mFontNameCallbackPairs.iterator();
            FontNameCallbackPair fontNameCallbackPair;
            while (iterator.hasNext()) {
                fontNameCallbackPair = iterator.next();

                if (fontName.equals(fontNameCallbackPair.fontName)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * One pending request: a font name and the callback to run when it loads; duplicates are kept,
     * so a callback registered twice is called twice.
     */
    private static class FontNameCallbackPair {
        private String fontName;
        private FontLoaderCallback fontLoaderCallback;

        public FontNameCallbackPair(String fontName, FontLoaderCallback fontLoaderCallback) {
            this.fontName = fontName;
            this.fontLoaderCallback = fontLoaderCallback;
        }
    }
}
