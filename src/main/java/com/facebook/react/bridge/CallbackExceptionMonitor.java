/*
 * Watches callbacks passed from JavaScript to native methods and reports two cases to
 * MonitorUtils: callbacks never called within a timeout, and callbacks (or a promise's
 * resolve/reject pair) called more than once. analyseAndRegist records the trailing callbacks of a
 * call with a timestamp, invoke removes them when one fires, and a self-rescheduling runnable
 * sweeps the pending set every TIMEOUT. All three post their work to the same handler, so the
 * shared set and the callbacks' monitor fields are touched from that handler's thread.
 */
package com.facebook.react.bridge;

import android.os.Handler;

import com.evsafen.sdk.uelog.MonitorUtils;
import com.evsafen.sdk.utils.MainThreadHandler;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CallbackExceptionMonitor {
    public static final String TAG = "CallbackExceptionMonitor";
    /**
     * Serves as both the age limit and the sweep interval, so a callback is reported 30 to 60
     * seconds after registration; one registered 0.1 s after a sweep is 29.9 s old at the next
     * sweep and is reported at the one after.
     */
    public static final long TIMEOUT = 30 * 1000L; // 30s
    private static final CallbackExceptionMonitor inst = new CallbackExceptionMonitor();

    /**
     * Callbacks still waiting for their first call; entries leave on invoke or when reported as
     * timed out.
     */
    private Set<CallbackImpl> callbackSet = new HashSet<>();
    private Handler mHandler = MainThreadHandler.getHandler();
    private SimpleDateFormat formater = new SimpleDateFormat("HH:mm:ss.SSS");
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduling before the check keeps the periodic sweep going even if the check
            // throws.
            mHandler.postDelayed(this, TIMEOUT);
            checkAllCallback();
        }
    };

    private CallbackExceptionMonitor() {
        // The first sweep is queued when the singleton is created on class load, and from then on
        // the runnable keeps itself going.
        mHandler.postDelayed(checkRunnable, TIMEOUT);
    }

    public static CallbackExceptionMonitor inst() {
        return inst;
    }

    /**
     * 检查列表中是否有超过一定时间仍未调用的Callback
     */
    private void checkAllCallback() {
        long now = System.currentTimeMillis();
        Set<CallbackImpl> exceptionSet = new HashSet<>();
        // Iterates over a copy because entries are removed from the set inside the loop.
        CallbackImpl[] callbackImpls = callbackSet.toArray(new CallbackImpl[callbackSet.size()]);
        for (CallbackImpl callback : callbackImpls) {
            if (now - callback.invokeMethodTime >= TIMEOUT) {
                callbackSet.remove(callback); // 超过一定时间未调用的callback当做是未被调用（or回收了）
                // 由于promise对与callback成对出现，因此需保证每个promise只被记录一条日志
                if (!exceptionSet.contains(callback.twins)) {
                    exceptionSet.add(callback);
                }
            }
        }
        // 批量记录
        logException(exceptionSet, now);
    }

    private void logException(Set<CallbackImpl> exceptionSet, long now) {
        if (!exceptionSet.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // One report per sweep: the sweep time and count, then each callback's registration
            // time and method, separated by semicolons.
            sb.append("now:").append(formater.format(new Date(now))).append(" length:").append(exceptionSet.size()).append(";");
            for (Callback callback : exceptionSet) {
                CallbackImpl cb = (CallbackImpl) callback;
                sb.append(formater.format(new Date(cb.invokeMethodTime))).append(" ").append(cb.method).append(";");
            }
            MonitorUtils.exception("rnx_bridge",
                    "callback_not_invoke", sb.toString());
        }
    }

    /**
     * 解析并注册callback
     *
     * @param m      执行的方法
     * @param values 参数数组
     */
    public void analyseAndRegist(final Method m, final Object[] values) {
        // A call without arguments cannot carry a callback.
        if (values == null || values.length == 0) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CallbackImpl resolve = null;
                CallbackImpl reject = null;
                // Only the last two arguments are inspected. Walking backwards, a second callback
                // shifts the first one found into reject, so for arguments (..., a, b) the result
                // is resolve = a and reject = b.
                for (int i = values.length - 1; i >= 0 && i >= values.length - 2; i--) {
                    Object o = values[i];
                    // A promise argument supplies both halves directly.
                    if (o instanceof PromiseImpl) {
                        PromiseImpl promise = (PromiseImpl) o;
                        resolve = (CallbackImpl) promise.mResolve;
                        reject = (CallbackImpl) promise.mReject;
                    } else if (o instanceof CallbackImpl) {
                        if (resolve == null) {
                            resolve = (CallbackImpl) o;
                        } else {
                            reject = resolve;
                            resolve = (CallbackImpl) o;
                        }
                    }
                }
                // A lone callback is registered without a twin; a reject is only registered
                // alongside a resolve and copies its method and time, so the sweep and invoke
                // treat the pair as one.
                if (resolve != null) {
                    resolve.method = m;
                    resolve.invokeMethodTime = System.currentTimeMillis();
                    callbackSet.add(resolve);
                    if (reject != null) {
                        // 对reject和resolve添加对方
                        resolve.twins = reject;
                        reject.twins = resolve;
                        reject.method = resolve.method;
                        reject.invokeMethodTime = resolve.invokeMethodTime;
                        callbackSet.add(reject);
                    }
                }
            }
        });
    }

    public void invoke(Callback callback) {
        // Posted to the same handler as registration, so it runs after the registration posted
        // earlier for this callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CallbackImpl cb = (CallbackImpl) callback;
                CallbackImpl cbTwins = cb.twins;
                // Removing both halves stops the sweep from reporting a pair once either half has
                // been called.
                callbackSet.remove(cb);
                if (cbTwins != null) {
                    callbackSet.remove(cbTwins);
                }
                // Only the callback that fired is marked, but both flags are checked, so calling
                // resolve and then reject, or either one twice, is logged as a repeat call.
                if (!cb.invoked && (cbTwins == null || !cbTwins.invoked)) {
                    cb.invoked = true;

                } else {
                    logException(cb);
                }
            }
        });
    }

    public void logException(CallbackImpl callback) {
        StringBuilder sb = new StringBuilder();
        sb.append(formater.format(new Date(callback.invokeMethodTime))).append(" ").append(callback.method); // 不需要twins的
        // 记录
        MonitorUtils.exception("rnx_bridge",
                "callback_more_than_once", sb.toString());
    }

}
