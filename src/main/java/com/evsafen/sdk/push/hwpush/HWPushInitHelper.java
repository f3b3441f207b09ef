/*
 * Starts the vendor push channel for the app and reports whether it is available through a shared
 * AliasSession. init creates the session synchronously, then on a background thread checks that a
 * specific package is installed and, if it is, runs the vendor agent calls with nested callbacks.
 * Each failing step reports a null alias to mark the channel unusable. A fully successful chain
 * reports no alias here; the token arrives later through HWPushReceiver.onToken, which uses the
 * same notifier field.
 */
package com.evsafen.sdk.push.hwpush;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.garronix.push.AliasSession;
import com.garronix.push.MessageCenter;
import com.huawei.android.hms.agent.a_2;
import com.huawei.android.hms.agent.a.a.c_2;
import com.huawei.android.hms.agent.a.a.d_2;
import com.huawei.android.hms.agent.a.a.e_2;
import com.huawei.android.hms.agent.common.a.b_2;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.thread.PerfTrace;
import com.evsafen.standardwormpex.application.SyncInit;

import java.util.Locale;

public class HWPushInitHelper {
    public final static String TAG = "HWPushInitHelper";
    public final static String TYPE = "HW_PUSH";
    /**
     * Static so HWPushReceiver can reach it; it is null until init runs, and the receiver
     * callbacks use it without checking.
     */
    public static AliasSession notifier;

    @SyncInit
    public static void init(final Application application) {
        // Created before the background task is posted, so the field is already set when the task
        // or a receiver callback reads it.
        notifier = MessageCenter.getInstance().createAliasSession(TYPE);
        PerfTrace.postToBackground(new Runnable() {
            @Override
            public void run() {
                // 检测华为服务是否打开
                int version = 0;
                // Any exception, such as the package not being installed, leaves version at 0 and
                // takes the unavailable path below.
                try {
                    PackageInfo packageInfo = application.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
                    version = packageInfo != null ? packageInfo.versionCode : 0;
                } catch (Exception e) {
                }

                // Device model and manufacturer are appended to each warning logged below.
                final String device =
                        String.format(Locale.CHINA, " Model: %s Manufact: %s", android.os.Build.MODEL, android.os.Build.MANUFACTURER);
                if (version == 0) {
                    // 华为推送不能使用
                    Logger.warn(TAG, "pushservice not running" + device);
                    notifier.onAliasResult(null);
                    return;
                }

                a_2.a(application);

                a_2.a(null, new b_2() {
                    @Override
                    public void onConnect(int rst) {
                        // A non-zero rst in onConnect reports a null alias and stops; only 0 moves
                        // on to the next callback.
                        if (rst != 0) {
                            Logger.warn(TAG, "connect result: " + rst + device);
                            notifier.onAliasResult(null);
                            return;
                        }
                        com.huawei.android.hms.agent.a_2.b_2.a(new e_2() {
                            @Override
                            public void onResult(int tokenResult) {
                                // A non-zero tokenResult ends the chain with a null alias. On 0,
                                // the three calls below only log their results and never touch
                                // notifier.
                                if (tokenResult != 0) {
                                    // 给服务端传递null，标志不可用
                                    Logger.warn(TAG, "token result: " + tokenResult + device);
                                    notifier.onAliasResult(null);
                                } else {

                                    a_2.b_2.a(new d_2() {
                                        @Override
                                        public void onResult(int rst) {
                                            Logger.info(TAG, ">>getPushState result<<" + rst);
                                        }
                                    });
                                    a_2.b_2.a(true, new com.huawei.android.hms.agent.a.a.b_2() {
                                        @Override
                                        public void onResult(int rst) {
                                            Logger.info(TAG, ">>NormalMsg result<<" + rst);
                                        }
                                    });
                                    a_2.b_2.a(true, new c_2() {
                                        @Override
                                        public void onResult(int rst) {
                                            Logger.info(TAG, ">>NotifyMsg result<<" + rst);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }, false);
            }
        }, TAG);
    }
}
