/*
 * Stand-in for the Huawei push agent, named as its caller in the project names it
 * (HWPushInitHelper): a(Application) sets the agent up, a(Activity, handler, boolean) connects to
 * the Huawei mobile services, and the nested b_2 holds the push calls. On a phone these talk to
 * the Huawei mobile services app; here the agent connects only where that app (package
 * com.huawei.hwid) is installed, and keeps the push state in memory. Answers come a moment later
 * on the main thread; a token and the push state go to the app's PushReceiver as a broadcast (see
 * com.huawei.hms.support.api.push.PushReceiver). No network.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.a.a.c_2;
import com.huawei.android.hms.agent.a.a.d_2;
import com.huawei.android.hms.agent.a.a.e_2;

import java.util.UUID;

public final class a_2 {
    private static final String SERVICE_PACKAGE = "com.huawei.hwid";
    private static final String RECEIVER_ACTION = "com.huawei.android.push.intent.RECEIVE";
    private static final int RESULT_OK = 0;
    /** the agent was not set up with an Application */
    private static final int RESULT_NOT_INITIALIZED = -1;
    /** the Huawei mobile services app is not on this phone */
    private static final int RESULT_NO_SERVICE = -2;
    /** not connected */
    private static final int RESULT_NOT_CONNECTED = -3;

    private static Handler handler;
    private static Application application;
    private static boolean connected;
    private static String token;
    private static boolean normalMsgEnabled = true;
    private static boolean notifyMsgEnabled = true;

    private a_2() {
    }

    public static synchronized void a(Application app) {
        application = app;
    }

    public static void a(Activity activity, final com.huawei.android.hms.agent.common.a.b_2 handler, boolean b) {
        final int rst;
        synchronized (a_2.class) {
            if (application == null) {
                rst = RESULT_NOT_INITIALIZED;
            } else if (!serviceInstalled(application)) {
                rst = RESULT_NO_SERVICE;
            } else {
                connected = true;
                rst = RESULT_OK;
            }
        }
        if (handler != null) {
            answer(new Runnable() {
                @Override
                public void run() {
                    handler.onConnect(rst);
                }
            });
        }
    }

    private static boolean serviceInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static void answer(Runnable r) {
        Handler h;
        synchronized (a_2.class) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            h = handler;
        }
        h.post(r);
    }

    private static void broadcast(Intent intent) {
        Application app = application;
        intent.setAction(RECEIVER_ACTION);
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
    }

    /** The push calls. */
    public static final class b_2 {
        private b_2() {
        }

        /** Asks for the token; it comes to PushReceiver.onToken. */
        public static void a(final e_2 handler) {
            final String t;
            synchronized (a_2.class) {
                if (connected && token == null) {
                    token = UUID.randomUUID().toString().replace("-", "");
                }
                t = connected ? token : null;
            }
            answer(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onResult(t != null ? RESULT_OK : RESULT_NOT_CONNECTED);
                    }
                    if (t != null) {
                        broadcast(new Intent().putExtra("hms_kind", "token").putExtra("token", t));
                    }
                }
            });
        }

        /** Asks for the push state; it comes to PushReceiver.onPushState. */
        public static void a(final d_2 handler) {
            final boolean ok;
            final boolean state;
            synchronized (a_2.class) {
                ok = connected;
                state = connected && token != null && (normalMsgEnabled || notifyMsgEnabled);
            }
            answer(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onResult(ok ? RESULT_OK : RESULT_NOT_CONNECTED);
                    }
                    if (ok) {
                        broadcast(new Intent().putExtra("hms_kind", "state").putExtra("pushState", state));
                    }
                }
            });
        }

        /** Turns pass-through (normal) messages on or off. */
        public static void a(boolean enable, final com.huawei.android.hms.agent.a.a.b_2 handler) {
            final int rst;
            synchronized (a_2.class) {
                if (connected) {
                    normalMsgEnabled = enable;
                }
                rst = connected ? RESULT_OK : RESULT_NOT_CONNECTED;
            }
            answer(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onResult(rst);
                    }
                }
            });
        }

        /** Turns notification messages on or off. */
        public static void a(boolean enable, final c_2 handler) {
            final int rst;
            synchronized (a_2.class) {
                if (connected) {
                    notifyMsgEnabled = enable;
                }
                rst = connected ? RESULT_OK : RESULT_NOT_CONNECTED;
            }
            answer(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onResult(rst);
                    }
                }
            });
        }
    }
}
