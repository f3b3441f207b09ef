/*
 * Drives a started Process: stdout and stderr are drained line by line on executor threads,
 * commands can be written to stdin, and execute blocks until the process exits or times out. A
 * CountDownLatch of three counts the two reader tasks plus the process wait. Lines either build up
 * in the two StringBuilders or go to an OutputListener, which receives the builder and decides
 * what to keep. stop ends the readers and destroys the process.
 */
package com.evsafen.sdk.errors.util;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShellTask {
    private static final String TAG = "ShellTask";

    private Process process;
    DataOutputStream stdin = null;
    private StringBuilder stdoutBuilder;
    private StringBuilder stderrBuilder;
    private BufferedReader stdoutReader;
    private BufferedReader stderrReader;
    private OutputListener listener;
    /**
     * Checked by both reader loops before each line. execute overwrites it, so passing false there
     * makes the readers return at once.
     */
    private boolean running = true;
    private CountDownLatch finishedLatch;
    private TimeUnit timeUnit;
    private long timeoutNanos;
    private boolean exited;

    private Runnable stdoutTask = new Runnable() {
        @Override
        public void run() {
            String line;
            try {
                while (running) {
                    line = stdoutReader.readLine();
                    // End of stream: the process closed its stdout.
                    if (line == null) {
                        break;
                    }
                    Log.d(TAG, "succ:"+line);
                    if (listener != null) {
                        // With a listener, nothing is appended here; the listener alone decides
                        // what goes into the builder.
                        listener.onStdout(stdoutBuilder, line);
                    } else {
                        stdoutBuilder.append(line).append("\n");
                    }
                }
            } catch (Exception e) {
            }
            // Runs after normal end and after any read failure, such as a stream closed by stop,
            // so execute's latch wait is not held to its full limit by a dead reader.
            finishedLatch.countDown();
        }
    };

    private Runnable stderrTask = new Runnable() {
        @Override
        public void run() {
            String line;
            try {
                while (running) {
                    line = stderrReader.readLine();
                    if (line == null) {
                        break;
                    }
                    Log.d(TAG, "error:"+line);
                    if (listener != null) {
                        listener.onStderr(stderrBuilder, line);
                    } else {
                        stderrBuilder.append(line).append("\n");
                    }
                }
            } catch (Exception e) {
            }
            finishedLatch.countDown();
        }
    };

    public ShellTask(@NonNull Process process, OutputListener listener) {
        this.process = process;
        this.listener = listener;
        stdoutBuilder = new StringBuilder();
        stderrBuilder = new StringBuilder();
        stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        stdin = new DataOutputStream(process.getOutputStream());

    }

    public ShellTask(@NonNull Process process) {
        this(process, null);
    }

    /**
     * Blocks the caller: first waiting for the process up to the timeout, then waiting up to 3000
     * ms more for both readers. Example: a 5-second timeout returns after at most about 8 seconds.
     * timeoutNanos is measured in timeUnit, not always in nanoseconds.
     */
    public void execute(ThreadPoolExecutor executor, long timeoutNanos, TimeUnit timeUnit, boolean isRunning) {
        this.running = isRunning;
        this.timeoutNanos = timeoutNanos;
        this.timeUnit = timeUnit;
        // Three counts: one for each reader task and one for awaitProcess.
        finishedLatch = new CountDownLatch(3);
        executor.submit(stderrTask);
        executor.submit(stdoutTask);
        awaitProcess();
        try {
            // The await result is ignored. Readers still running after 3000 ms keep writing into
            // the builders after execute returns.
            finishedLatch.await(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        running = false;
        // Closing stdin means writeCommands can no longer be used.
        closeQuietly(stdin,stdoutReader,stderrReader);
        if (process != null) {
            process.destroy();
        }
    }

    private void awaitProcess() {
        try {
            exited = waitForProcess(process, timeoutNanos, timeUnit);
        } catch (InterruptedException e) {
        }
        // Counted down even when the wait is interrupted, so the latch can still reach zero.
        finishedLatch.countDown();
    }

    public int getExitCode() {
        // -1 when the process did not exit within the timeout, or when execute has not run.
        return exited ? process.exitValue() : -1;
    }


    public StringBuilder getStdout() {
        // Returns the live builder, not a copy.
        return stdoutBuilder;
    }

    public StringBuilder getStderr() {
        return stderrBuilder;
    }

    private static boolean waitForProcess(final Process process, long timeoutNanos, final TimeUnit
            timeUnit) throws InterruptedException {
        long timeoutTime = System.nanoTime();
        // Turns the timeout, given in timeUnit, into nanoseconds. Example: 2 with SECONDS gives
        // 2,000,000,000.
        long timeLeftNanos = timeUnit.toNanos(timeoutNanos);

        while (true) {
            try {
                // exitValue throws IllegalThreadStateException until the process has ended, so a
                // normal return means it exited.
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException e) {
                // Not exited yet!
            }

            if (timeLeftNanos > 0) {
                // Polls at most every 100 ms and sleeps less when little time is left. Example:
                // 250 ms left sleeps 100 ms, and 30 ms left sleeps 31 ms. A zero timeout checks
                // once and returns false.
                Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(timeLeftNanos) + 1, 100));
            }
            timeLeftNanos = timeUnit.toNanos(timeoutNanos) - (System.nanoTime() - timeoutTime);
            if (timeLeftNanos <= 0) {
                return false;
            }
        }
    }

    public interface OutputListener {
        void onStdout(StringBuilder stdout, String line);

        void onStderr(StringBuilder stderr, String line);
    }

    public void writeCommands(String[] commands) throws IOException {
        for (String line : commands) {
            // Null entries are skipped and not sent.
            if (line == null) continue;

            // getBytes uses the platform default charset.
            stdin.write(line.getBytes());
            stdin.writeBytes("\n");
            stdin.flush();
        }
        // A closing "exit" line is always sent, so the command list ends the shell once the
        // commands have run.
        stdin.writeBytes("exit\n");
        stdin.flush();
    }

    public static ShellTask create(final Process process, OutputListener listener) {
        return new ShellTask(process, listener);
    }

    public static ShellTask create(final Process process) {
        return new ShellTask(process);
    }

    /**
     * Streams are closed in argument order and nulls are skipped. An IOException is printed and
     * the remaining streams are still closed.
     */
    private static void closeQuietly(Closeable... streams) {
        for (Closeable stream : streams) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
