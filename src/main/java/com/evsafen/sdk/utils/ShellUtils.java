/*
 * Runs one command through a fresh shell process, using a shared thread pool, and packs the
 * outcome into a CommandResult.
 */
package com.evsafen.sdk.utils;

import com.evsafen.sdk.errors.util.ShellTask;

import java.io.IOException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 在sh（或su）中执行一条命令，收集退出码、标准输出和标准错误。
 */
public class ShellUtils {

    private static final long DEFAULT_TIMEOUT_MS = 10000L;

    /**
     * No core threads and a hand-off queue: each task takes an idle thread or gets a new one, and
     * idle threads exit after 30 seconds.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    public static CommandResult exec(String command, boolean isRoot) {
        return exec(command, isRoot, DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * 超时未退出时exitCode为-1；进程无法启动时exitCode为-1，stderr为异常信息。
     */
    public static CommandResult exec(String command, boolean isRoot, long timeout, TimeUnit unit) {
        CommandResult result = new CommandResult();
        ShellTask task = null;
        try {
            // With isRoot set, the command runs under su; if the process cannot start, the
            // IOException leaves task null and output null.
            task = ShellTask.create(Runtime.getRuntime().exec(isRoot ? "su" : "sh"));
            task.writeCommands(new String[]{command});
            // The single-argument overload passes a timeout of 10000 ms here.
            task.execute(EXECUTOR, timeout, unit, true);
            result.exitCode = task.getExitCode();
            result.output = task.getStdout().toString();
            result.stderr = task.getStderr().toString();
        } catch (IOException e) {
            result.exitCode = -1;
            result.stderr = e.toString();
        } finally {
            // stop runs on every path once the process exists, including when reading the results
            // throws.
            if (task != null) {
                task.stop();
            }
        }
        return result;
    }

    /**
     * Plain mutable holder; output and stderr stay null when their step was not reached.
     */
    public static class CommandResult {
        public int exitCode;
        public String output;
        public String stderr;

        @Override
        public String toString() {
            return "CommandResult{exitCode=" + exitCode + ", output=" + output + ", stderr=" + stderr + "}";
        }
    }
}
