/*
 * Runs a heartbeat between native code and JavaScript. Each ping sends an increasing id to the JS
 * PingReceiver module and arms a 10-second timeout on a background handler thread. A JS call to
 * reply cancels that timeout and schedules the next ping 5 seconds later. startPing must run
 * first: it builds the handler and the runnables, then pings at once or defers the first ping to
 * initialize. onCatalystInstanceDestroy drops pending callbacks so a later startPing can restart
 * the cycle.
 */
package com.obdetro.react.modules.ping;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PingModule extends ReactContextBaseJavaModule {
    /**
     * Static, so every instance shares one handler thread, created by the first startPing call.
     */
    private static Handler sHandler;
    public static final int PING_INTERVAL = 5000;
    public static final int PING_TIMEOUT = 10000;
    private PingReceiver pingReceiver;
    private int pingId = 0;
    private boolean waitInit;

    private Runnable timeoutRunnable;
    private Runnable pingRunable;
    private PingTimeoutListener pingTimeoutListener;

    public PingModule(ReactApplicationContext context) {
        super(context);
    }

    public void startPing() {
        // A non-null timeoutRunnable marks a running cycle, so repeated calls do nothing until
        // onCatalystInstanceDestroy clears it.
        if (timeoutRunnable != null) {
            return;
        }
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("Thread-PingModule", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }

        if (pingRunable == null) {
            pingRunable = new Runnable() {
                @Override
                public void run() {
                    ping();
                }
            };
        }

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pingTimeoutListener != null) {
                    pingTimeoutListener.onTimeout(PING_TIMEOUT);
                }
            }
        };

        // The first ping needs the JS module, so before React is initialized it is deferred to
        // initialize.
        if (getReactApplicationContext().hasActiveCatalystInstance()) {
            ping();
        } else {
            waitInit = true;
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // waitInit is set only by a startPing call made before React was active.
        if (waitInit) {
            ping();
        }
    }

    @Override
    public synchronized void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (sHandler != null && timeoutRunnable != null) {
            sHandler.removeCallbacks(timeoutRunnable);
            sHandler.removeCallbacks(pingRunable);
            timeoutRunnable = null;
            waitInit = false;
        }
    }

    public void setPingTimeoutListener(PingTimeoutListener pingTimeoutListener) {
        this.pingTimeoutListener = pingTimeoutListener;
    }

    private void ping() {
        if (pingReceiver == null) {
            pingReceiver = getReactApplicationContext().getJSModule(PingReceiver.class);
        }
        Log.i("PingModule", "ping");
        // Ids count up from 0 per instance: 0, 1, 2 and so on, one per ping.
        pingReceiver.ping(pingId++);
        // Example: a ping at 0 ms gets a reply at 2000 ms, which cancels this timeout, and the
        // next ping goes out at 7000 ms. With no reply by 10000 ms, onTimeout(10000) fires and
        // nothing schedules another ping.
        sHandler.postDelayed(timeoutRunnable, PING_TIMEOUT);
    }

    @ReactMethod
    public synchronized void reply(int num) {
        Log.i("PingModule", "reply");
        // Replies that arrive before startPing, or after destroy has cleared the cycle, change
        // nothing.
        if (timeoutRunnable != null) {
            sHandler.removeCallbacks(timeoutRunnable);
            sHandler.postDelayed(pingRunable, PING_INTERVAL);
        }
    }

    @Override
    public String getName() {
        return "RNXPing";
    }

    public interface PingTimeoutListener {
        void onTimeout(int timeOut);
    }
}
