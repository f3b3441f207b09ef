/*
 * Watches the React Native JS queue and native-modules queue for stalled or slow-to-start tasks,
 * and logs a JSON report of each stall. The constructor attaches a ThreadMonitor to each queue's
 * handler and starts a ping whose timeout also reports a stall. Tasks get descriptions in two
 * ways. A message set through setCurrentTask is attached to the next JS task posted on the same
 * thread. A native task carries the list filled by recordTask. Every path ends in reportBlock,
 * which reports at most once per instance and may then crash the app.
 */
package com.obdetro.react.monitor;

import android.os.Debug;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.modules.ping.PingModule;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.MonitorUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.threadmonitor.MonitorHandler;
import com.evsafen.threadmonitor.MonitorListenerAdapter;
import com.evsafen.threadmonitor.MonitorTask;
import com.evsafen.threadmonitor.ThreadMonitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Js或者Native线程阻塞监控
 */
public class BlockMonitor {

    /**
     * Report type used for ping timeouts, which pass no current task.
     */
    public static final String PING_TYPE = "PING";
    private static final String LOG_TAG = "RnxBlockMonitor";
    /**
     * Per-thread slot read by onTaskPosted on the JS queue. setCurrentTask must therefore run on
     * the same thread, before the post it describes.
     */
    private ThreadLocal<MessageNode> currentTask = new ThreadLocal<>();
    /**
     * Records added by recordTask since the last native task finished. A started native task holds
     * a reference to this list as its description, so records added while it runs still show in
     * its report.
     */
    private List<MessageNode> taskHistory = new ArrayList<>();

    /**
     * Expects both queue threads to be MessageQueueThreadImpl and a PingModule to be registered;
     * otherwise the casts or the pingModule calls fail here.
     */
    public BlockMonitor(CatalystInstance mCatalystInstance) {
        ReactQueueConfiguration queueConfig = mCatalystInstance.getReactQueueConfiguration();
        // Both monitors are installed before this instance is handed to the JS queue thread and
        // before pinging starts, so any report that comes back finds them in place.
        installQueueMonitors(
                ((MessageQueueThreadImpl) queueConfig.getJSQueueThread()).getHandler(),
                ((MessageQueueThreadImpl) queueConfig.getNativeModulesQueueThread()).getHandler());
        ((MessageQueueThreadImpl) queueConfig.getJSQueueThread()).setBlockMonitor(this);

        PingModule pingModule = mCatalystInstance.getNativeModule(PingModule.class);
        pingModule.setPingTimeoutListener(new PingModule.PingTimeoutListener() {
            @Override
            public void onTimeout(int timeout) {
                // Passing a null current task skips the "no description" check, so every ping
                // timeout reaches the once-only gate.
                reportBlock(PING_TYPE, null, timeout, null, null);
            }
        });

        pingModule.startPing();
    }

    /**
     * Both queues share the same limits: 5000 ms for a running task and 5500 ms for a posted task
     * to start. Errors are thrown only outside product builds.
     */
    private void installQueueMonitors(MonitorHandler jsHandler, MonitorHandler nativeHandler) {
        ThreadMonitor.install(jsHandler, new ThreadMonitor.MonitorConfig()
                .setThrowOnError(!GlobalEnv.isProduct())
                .setLoopTimeout(5000L)
                .setPostTimeout(5500L)
                .setListener(new MonitorListenerAdapter() {
                    @Override
                    public void onTaskPosted(MonitorTask task) {
                        super.onTaskPosted(task);

                        /*将MessageNode描述存入*/
                        task.setDescription(currentTask.get());
                        // Clearing the slot keeps one message from being attached to a later post
                        // that set none.
                        currentTask.remove();
                    }

                    @Override
                    public void onPostTimeout(List<MonitorTask> preTasks, MonitorTask curTask,
                                              String blockMessage, long timeout) {
                        // A JS task posted without a description is dropped by reportBlock's
                        // null-description check.
                        reportBlock("NATIVE->JS_POST_BLOCK", curTask, timeout, null, preTasks);
                    }

                    @Override
                    public void onBlocked(MonitorTask curTask, Thread monitorThread, long timeout,
                                          String blockMessage, String stackTrace) {
                        reportBlock("NATIVE->JS_LOOP_BLOCK", curTask, timeout, stackTrace, null);
                    }
                }));

        // Unlike the JS queue, native tasks are described at start time, from the shared history
        // list.
        ThreadMonitor.install(nativeHandler, new ThreadMonitor.MonitorConfig()
                .setThrowOnError(!GlobalEnv.isProduct())
                .setLoopTimeout(5000L)
                .setPostTimeout(5500L)
                .setListener(new MonitorListenerAdapter() {
                    @Override
                    public void onTaskStarted(MonitorTask task) {
                        super.onTaskStarted(task);

                        // Passes the list itself, not a copy, so later recordTask calls are
                        // included.
                        task.setDescription(taskHistory);
                    }

                    @Override
                    public void onTaskFinished(MonitorTask task) {
                        super.onTaskFinished(task);
                        // Replacing the list leaves the finished task with its own records; the
                        // next task starts from an empty list.
                        taskHistory = new ArrayList<>();
                    }

                    @Override
                    public void onPostTimeout(List<MonitorTask> preTasks, MonitorTask curTask,
                                              String blockMessage, long timeout) {
                        // A task still waiting has no description yet and would be skipped by
                        // reportBlock; this marks it so the post timeout is still reported.
                        curTask.setDescription("not execute");
                        reportBlock("JS->NATIVE_POST_BLOCK", curTask, timeout, null, preTasks);
                    }

                    @Override
                    public void onBlocked(MonitorTask curTask, Thread monitorThread, long timeout,
                                          String blockMessage, String stackTrace) {
                        reportBlock("JS->NATIVE_LOOP_BLOCK", curTask, timeout, stackTrace, null);
                    }
                }));
    }

    /**
     * Only ever incremented, so after the first report passes the gate, every later report for
     * this instance stops there.
     */
    private int nestingDepth;
    private final Object depthLock = new Object();
    /**
     * Guards taskHistory additions against serialising tasks whose description is that list.
     */
    private final Object historyLock = new Object();

    /**
     * The blockMessage parameter carries the stack trace from onBlocked and is null for post
     * timeouts and pings.
     */
    private void reportBlock(String type, MonitorTask curTask, long timeout,
                             String blockMessage, List<MonitorTask> preTasks) {

        // Skips reports while a debugger is attached, since pausing at a breakpoint stalls the
        // queues.
        if (Debug.isDebuggerConnected()) {
            return;
        }

        if (curTask != null && curTask.getDescription() == null) {
            return; //没设置Description，表示没有执行
        }

        // The first caller raises the depth to 1 and goes on; concurrent or later callers see 2 or
        // more and return.
        synchronized (depthLock) {
            nestingDepth++;
            if (nestingDepth > 1) {
                return; //只上报一次
            }
        }

        String logMessage;

        try {
            JSONObject message = new JSONObject();
            message.put("type", type);
            message.put("timeout", timeout);
            if (blockMessage != null) {
                message.put("blockMessage", blockMessage);
            }

            // Holds historyLock so recordTask cannot add to a task's description list while the
            // tasks are turned into JSON.
            synchronized (historyLock) {
                if (curTask != null) {
                    message.put("curTask", curTask.toJson());
                }

                if (preTasks != null) {
                    message.put("preTaskSize", preTasks.size());
                    JSONArray tasks = new JSONArray();
                    for (MonitorTask preTask : preTasks) {
                        tasks.put(preTask.toJson());
                    }

                    message.put("preTasks", tasks);
                }
            }


            logMessage = message.toString();

        } catch (JSONException e) {
            e.printStackTrace();

            // Fallback when building the JSON fails: a plain string built from the same fields.
            logMessage = "BlockMessage{" +
                    "type='" + type + '\'' +
                    ", blockMessage='" + blockMessage + '\'' +
                    ", timeout=" + timeout +
                    ", curTask=" + curTask +
                    ", preTasks=" + preTasks +
                    '}';
        }

        /*打印错误信息*/
        if (blockMessage != null) {
            Logger.error(LOG_TAG, blockMessage);
        }
        // The JSON or fallback text is logged every time the gate is passed; the stack trace is
        // also logged separately above when present.
        MonitorUtils.error(LOG_TAG, type, logMessage);

        // An interrupt only cuts the one-second wait short; the exception is thrown either way, on
        // whatever thread called reportBlock.
        if (AppInitializer.blockCrashEnable) {
            /*等待1s后再crash*/
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            throw new RnxBlockException("js/native线程出现了堵塞！");
        }
    }


    /**
     * 记录一个任务
     */
    public void recordTask(MessageNode node) {
        // A null node is ignored.
        if (node != null) {
            final long timestamp = System.currentTimeMillis();

            // The wrapper's text is the record time followed by a space, then the node's text, for
            // example "<time> " plus "render". The timestamp is taken now, but it is only
            // formatted when the text is first built.
            MessageNode message = new MessageNode(new Object() {
                @Override
                public String toString() {
                    return MonitorTask.formatTime(timestamp) + " ";
                }
            });
            message.append(node);

            synchronized (historyLock) {
                taskHistory.add(message);
            }
        }
    }

    /**
     * Only affects the calling thread; see currentTask.
     */
    public void setCurrentTask(MessageNode message) {
        currentTask.set(message);
    }

}
