/*
 * One static concurrent queue is shared by all callers. Each CommandCall carries a project id and
 * the command to send, and guards against sending it twice.
 */
package com.obdetro.react.modules.push;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 小米推送指令队列: 指令依次执行, 头部指令的结果由 MiPushMessageReceiver.onCommandResult 收到后出队
 */
public class CommandQueue {
    private static final Queue<CommandCall> QUEUE = new ConcurrentLinkedQueue<>();

    public static Queue<CommandCall> getQueue() {
        return QUEUE;
    }

    public static class CommandCall {
        public final String projectId;
        private final Runnable runnable;
        private boolean executed;

        public CommandCall(String projectId, Runnable runnable) {
            this.projectId = projectId;
            this.runnable = runnable;
        }

        /**
         * 只执行一次: 已在等待结果的头部指令再次被 execute 时不重复发出
         */
        public void execute() {
            synchronized (this) {
                if (executed) {
                    return;
                }
                executed = true;
            }
            // The flag is set under the lock, and the runnable runs after the lock is released.
            runnable.run();
        }
    }
}
