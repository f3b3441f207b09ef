/*
 * Runs the wrapped Runnable and discards any RuntimeException it throws; Errors are not caught.
 */
package com.evsafen.standardwormpex.safe;

/**
 * 实现{@link Runnable} 的类，在调用run() 的时候，能拦截Crash
 */
public class SafeRunnable implements Runnable {
    private final Runnable runnable;

    public SafeRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (RuntimeException ignore) {
        }
    }
}
