/*
 * Detects screenshots by watching the media store for changes to external images and checking the
 * newest image's path. The singleton must get a context from init before startListen registers its
 * observer. Each change then re-queries the newest image. When its path contains "screenshot" in
 * any case and differs from the last one reported, the path goes to every listener on the main
 * thread.
 */
package com.obdetro.react.modules.screenshot;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听系统截屏：媒体库新增的图片路径含 "screenshot" 时通知各监听者。
 */
public class ScreenShotListenerManager {

    public interface ScreenShotListener {
        void onShot(String imagePath);
    }

    private static final ScreenShotListenerManager INSTANCE = new ScreenShotListenerManager();

    /**
     * Copy-on-write so listeners can be added or removed while a notification is iterating.
     */
    private final List<ScreenShotListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private ContentObserver observer;
    /**
     * onChange can fire more than once for one image, and comparing with this path reports it only
     * once in a row.
     */
    private String lastPath;

    public static ScreenShotListenerManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startListen() {
        // A no-op before init and when already listening, so repeated calls never register twice.
        if (context == null || observer != null) {
            return;
        }
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkLatestImage();
            }
        };
        try {
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        } catch (SecurityException e) {
            // Clearing the observer after a refused registration lets a later startListen try
            // again.
            observer = null;
        }
    }

    private void checkLatestImage() {
        Cursor cursor = null;
        try {
            // Newest first by DATE_ADDED, fetching only the file path column.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && path.toLowerCase().contains("screenshot") && !path.equals(lastPath)) {
                    lastPath = path;
                    for (ScreenShotListener listener : listeners) {
                        listener.onShot(path);
                    }
                }
            }
        } catch (SecurityException e) {
            // 没有读取媒体库的权限
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void addListener(ScreenShotListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ScreenShotListener listener) {
        listeners.remove(listener);
    }
}
