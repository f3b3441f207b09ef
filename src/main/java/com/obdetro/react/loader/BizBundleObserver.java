/*
 * Keeps one static queue of three listener kinds and drains it in order when a biz bundle load is
 * dispatched. Each entry is removed before it runs, so it runs only once.
 */
package com.obdetro.react.loader;

import java.util.LinkedList;

/**
 * 业务包加载完成的观察者：加入的监听在下一次业务包加载完成时按加入顺序各执行一次。
 * LoadedListener 处理完须调用 {@link #notifyFinished()}，其后的监听才继续执行。
 */
public class BizBundleObserver {

    public interface Callback {
        void run();
    }

    public interface DelayCallback {
        void run();

        String getName();
    }

    public interface LoadedListener {
        void onBizBundleLoaded();

        String getName();
    }

    private static final LinkedList<Object> listeners = new LinkedList<>();

    public static synchronized void addListener(Callback callback) {
        listeners.add(callback);
    }

    public static synchronized void addListener(DelayCallback callback) {
        listeners.add(callback);
    }

    public static synchronized void addListener(LoadedListener listener) {
        listeners.add(listener);
    }

    /**
     * 业务包加载完成时调用。
     */
    public static void dispatchBizBundleLoaded() {
        runNext();
    }

    /**
     * 当前 LoadedListener 处理完毕，继续执行后面的监听。
     */
    public static void notifyFinished() {
        runNext();
    }

    private static void runNext() {
        while (true) {
            Object o;
            synchronized (BizBundleObserver.class) {
                if (listeners.isEmpty()) {
                    return;
                }
                // The lock covers only the removal; listeners run outside it, so they can add
                // listeners or call notifyFinished.
                o = listeners.removeFirst();
            }
            if (o instanceof LoadedListener) {
                ((LoadedListener) o).onBizBundleLoaded();
                // A LoadedListener pauses the drain. Example: with A (Callback), B
                // (LoadedListener) and C queued, dispatch runs A and B, and C runs only after B
                // calls notifyFinished. An empty queue returns at once.
                return;
            } else if (o instanceof DelayCallback) {
                ((DelayCallback) o).run();
            } else {
                ((Callback) o).run();
            }
        }
    }
}
