/*
 * Watches the private package root directory for modifications, moves and deletions, and hands
 * each event whose file name splits into a package id and md5 to the shared work thread. There, if
 * the registered package with that id has passed its MD5 check and its md5 matches the name, a
 * report and a toast are posted to the main thread, and the app quits two seconds later. No events
 * arrive until start() is called on the observer this class holds.
 */
package com.obdetro.reswizard.core;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.uelog.MonitorUtils;
import com.evsafen.sdk.utils.AppLifecycleUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.standardwormpex.safe.ToastUtils;

class PackageSecurityWatcher {

    public static final String TAG = "PkgSecurityManager";

    /**
     * The observer watches ROOT_DIR itself, so the path given to onEvent is relative to it, which
     * is the bare file name that splitName expects.
     */
    private FileObserver observer = new FileObserver(QPIOUtils.ROOT_DIR.getAbsolutePath(), FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVE_SELF | FileObserver.DELETE | FileObserver.DELETE_SELF) {
        @Override
        public void onEvent(final int event, String path) {
            QpLogger.logDebug(TAG, "event: " + event + " path: " + path);
            // Self events such as DELETE_SELF can arrive with a null path, and names that do not
            // hold exactly one separator also give null, so those events are dropped.
            final String[] names = QPIOUtils.splitName(path);
            if (names != null) {
                final String fileName = path;
                QPIOUtils.post2(new Runnable() {
                    @Override
                    public void run() {
                        handleFileEvent(event, fileName, names[0], names[1]);
                    }
                });
            }
        }
    };

    void start() {
        observer.startWatching();
    }

    private void handleFileEvent(final int event, final String path, String packageId, String md5) {
        Package p = ResWizard.getInstance().packages.get(packageId);
        // Only a package whose MD5 has been checked and passed, and whose file-name md5 matches
        // the registered one, counts; events on unchecked packages or on stale files of older
        // versions are ignored.
        if (p != null && p.isSecurity == QPIOUtils.STATE_PASSED && p.md5.equals(md5)) {
            String eventName = null;
            // eventName stays null for any other event value and is used only in the log line
            // below.
            switch (event) {
                case FileObserver.DELETE_SELF:
                    eventName = "DELETE_SELF";
                    break;
                case FileObserver.MOVE_SELF:
                    eventName = "MOVE_SELF";
                    break;
                case FileObserver.MODIFY:
                    eventName = "MODIFY";
                    break;
                case FileObserver.DELETE:
                    eventName = "DELETE";
                    break;
                case FileObserver.MOVED_FROM:
                    eventName = "MOVED_FROM";
                    break;
                default:
                    break;
            }
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    String s = String.format("", path, event);
                    MonitorUtils.error("localpackage", "localpackage_runningfile_modified", s);
                    ToastUtils.show(Toast.makeText(MonitorCore.getContext(), "", Toast.LENGTH_LONG));
                }
            });

            QpLogger.logInfo(TAG, String.format("FileObserver.onEvent: event=%s fileName=%s", eventName, path));
            // The quit goes through the same main-thread handler 2000 ms after the report
            // runnable, so the report and toast are posted before the app is shut down.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLifecycleUtils.quitApp(ApplicationUtil.getApplication());
                }
            }, 2000);
        }
    }
}
