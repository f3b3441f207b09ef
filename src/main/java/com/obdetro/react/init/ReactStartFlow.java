/*
 * Runs one React page launch as a chain of event-bus stages, each bound to one event and usually
 * limited to its first match with take(1). The default chain goes START_FLOW, then
 * RES_UPDATE_DONE, then onActivate plus FETCH_DEBUG_CONFIG or CONFIG_READY, then LAUNCH_REQUEST;
 * LAUNCH_READY for this flow's initer then posts INIT_VIEW or LAUNCH_END, and LAUNCH_FAILED
 * becomes LAUNCH_END. Only one flow runs at a time: the static currentFlow and pendingFlows hold
 * others back until finishFlow, triggered by LAUNCH_END, disposes every subscription and starts
 * the next queued flow. Subclasses supply the initer through createIniter and react through the
 * empty hooks.
 */
package com.obdetro.react.init;

import com.obdetro.kit.KitConstants;
import com.obdetro.react.activityfork.ActivityHolder;
import com.obdetro.reswizard.event.ResEvents;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.standardwormpex.thread.PerfTrace;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ReactStartFlow {

    /**
     * Flows whose start came while another was running; finishFlow starts them in arrival order.
     */
    private static Queue<ReactStartFlow> pendingFlows = new LinkedList<>();

    /**
     * Set by start, cleared by finishFlow; while it is non-null every new start is queued.
     */
    private static ReactStartFlow currentFlow = null;

    protected ReactIniter initer;
    /**
     * Every subscription this flow makes; finishFlow disposes them all, including the progress
     * stream, which has no take(1).
     */
    protected List<Disposable> disposables = new ArrayList<>();

    /**
     * Binds every stage before posting START_FLOW, so each stage is listening before the events
     * that feed it are posted.
     */
    public final void start() {
        if (currentFlow != null) {
            // A queued flow binds nothing now; its start runs again from finishFlow, and it takes
            // the current slot then.
            pendingFlows.add(this);
        } else {
            currentFlow = this;
            PerfTrace.beginTrace("startFlow");
            bindStartEvent();
            bindResourceEvents();
            bindSetupEvents();
            bindLaunchRequest();
            bindViewLaunch();
            bindActivityLaunch();
            bindProgressEvents();
            bindFailureHandler();
            bindCleanupEvents();
            notifyStartDone();
            PerfTrace.endTrace();
        }
    }

    protected void notifyStartDone() {
        RxBus.getInstance().post(new BusEvent(KitConstants.START_FLOW));
    }


    /**
     * START_FLOW is not filtered by initer, which works because only the current flow's
     * subscriptions exist. By default this answers with RES_UPDATE_DONE at once, so the resource
     * stage does not gate activation unless a subclass overrides it.
     */
    protected void bindStartEvent() {
        // 监听Start事件，准备进入加载资源流程
        addDisposable(
            RxBus.getInstance().observeEvents().filter(new Predicate() {
                @Override
                public boolean test(@NonNull Object o) throws Exception {
                    return ((BusEvent) o).code == KitConstants.START_FLOW;
                }
            }).take(1).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    RxBus.getInstance().post(new BusEvent(KitConstants.RES_UPDATE_DONE));
                }
            })
        );
    }

    protected void bindResourceEvents() {

        Disposable resourceDisposable = RxBus.getInstance().observeEvents().filter(new Predicate() {
                @Override
                public boolean test(@NonNull Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    // && binds tighter than ||, so this fires on UPDATE_FINISHED, on UPDATE_STATUS
                    // whose first data item exceeds 4000, or on UPDATE_PROGRESS whose second item
                    // is true; data must be a List of those types or the cast throws.
                    return  event.code == ResEvents.UPDATE_FINISHED
                            || event.code == ResEvents.UPDATE_STATUS && (int) ((List) event.data).get(0) > 4000
                            || event.code == ResEvents.UPDATE_PROGRESS && (boolean) ((List) event.data).get(1);
                }
            }).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                BusEvent event = (BusEvent) o;
                onResourcesReady();
            }
        });

        // Keeps running until the flow ends and reports every progress event, counting
        // BUNDLE_DOWNLOADED as 85 and BUNDLE_LOADED as 100. The mapped events exist only in this
        // stream and are not posted to the bus.
        Disposable progressDisposable = RxBus.getInstance().observeEvents().map(new Function() {
            @Override
            public Object apply(@NonNull Object o) throws Exception {
                BusEvent event = (BusEvent) o;
                // 将包加载事件转换为进度事件
                if (event.code == KitConstants.BUNDLE_DOWNLOADED) {
                    event = new BusEvent(ResEvents.UPDATE_PROGRESS, Arrays.asList(85, false));
                } else if (event.code == KitConstants.BUNDLE_LOADED) {
                    event = new BusEvent(ResEvents.UPDATE_PROGRESS, Arrays.asList(100, false));
                }
                return event;
            }
        }).filter(new Predicate() {
            @Override
            public boolean test(@NonNull Object o) throws Exception {
                BusEvent event = (BusEvent) o;
                return event.code == ResEvents.UPDATE_PROGRESS;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                BusEvent event = (BusEvent) o;
                onProgressChanged((int) ((List) event.data).get(0));
            }
        });

        addDisposable(resourceDisposable);
        addDisposable(progressDisposable);

    }

    protected void onResourcesReady() {

    }

    protected void onProgressChanged(int progress) {

    }


    protected void bindSetupEvents() {
        // 资源更新流程完成，激活Flow
        addDisposable(
            RxBus.getInstance().observeEvents().filter(new Predicate() {
                @Override
                public boolean test(@NonNull Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    return KitConstants.RES_UPDATE_DONE == event.code
                        || KitConstants.RES_UPDATE_SKIPPED == event.code;
                }
            }).take(1).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    // onActivate runs before either config event is posted. Outside product,
                    // DebugConfigBinder answers FETCH_DEBUG_CONFIG with CONFIG_READY once the
                    // config loads; in product CONFIG_READY is posted directly. Both carry the
                    // project id.
                    onActivate();
                    if (!GlobalEnv.isProduct()) {
                        RxBus.getInstance().post(new BusEvent(KitConstants.FETCH_DEBUG_CONFIG, getIniter().projectID));
                    } else {
                        RxBus.getInstance().post(new BusEvent(KitConstants.CONFIG_READY, getIniter().projectID));
                    }
                }
            })
        );
    }

    /**
     * Creates the initer on first use and keeps it; synchronized because predicates may call it
     * from whatever thread posts an event. Subclasses must override createIniter: with the default
     * null, the predicates that read projectID or uuid throw.
     */
    protected final synchronized ReactIniter getIniter() {
        if (initer == null) {
            initer = createIniter();
        }
        return initer;
    }

    protected ReactIniter createIniter() {
        return null;
    }

    protected void onActivate() {

    }

    protected void bindLaunchRequest() {
        // 当前项目配置就绪后发起启动请求
        addDisposable(
            RxBus.getInstance().observeEvents().filter(new Predicate() {
                @Override
                public boolean test(@NonNull Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    return KitConstants.CONFIG_READY == event.code
                         && getIniter().projectID.equals(event.data);
                }
            }).take(1).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    // From here on, events carry the initer itself, and the later stages compare
                    // it with ==. So whoever handles LAUNCH_REQUEST must post LAUNCH_READY,
                    // START_ACTIVITY or LAUNCH_FAILED with this same object.
                    RxBus.getInstance().post(new BusEvent(KitConstants.LAUNCH_REQUEST, getIniter()));
                }
            })
        );
    }

    protected void bindViewLaunch() {
        addDisposable(
            RxBus.getInstance().observeEvents().filter(new Predicate() {
                @Override
                public boolean test(@NonNull Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    return event.code == KitConstants.LAUNCH_READY
                        && event.data == getIniter();
                }
            }).take(1).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    // With shouldInitView false the flow ends at once with LAUNCH_END; otherwise
                    // INIT_VIEW is posted and this flow keeps waiting for LAUNCH_END.
                    if (getIniter().shouldInitView) {
                        RxBus.getInstance().post(new BusEvent(KitConstants.INIT_VIEW, event.data));
                    } else {
                        RxBus.getInstance().post(new BusEvent(KitConstants.LAUNCH_END, event.data));
                    }
                }
            })
        );
    }

    protected void bindActivityLaunch() {
        addDisposable(
            RxBus.getInstance().observeEvents().filter(new Predicate() {
                @Override
                public boolean test(@NonNull Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    return KitConstants.START_ACTIVITY == event.code
                        && event.data == getIniter();
                }
            }).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    ReactIniter initer = (ReactIniter) event.data;
                    startReactActivity(initer);
                }

                private void startReactActivity(ReactIniter initer) {

                    InitTimeMonitor.JsPrepareMonitor.startReactActivity(initer.projectID);

                    Class clazz;
                    // A transparent container selects the project's transparent activity class,
                    // otherwise the plain one; the chosen class is published as [initer, class]
                    // before the hook runs.
                    if (initer.transparentContainer) {
                        clazz = ActivityHolder.getInstance().getTransparentActivityClass2(initer.projectID);
                    } else {
                        clazz = ActivityHolder.getInstance().getEmptyActivityClass2(initer.projectID);
                    }
                    RxBus.getInstance().post(new BusEvent(KitConstants.ACTIVITY_CLASS_RESOLVED, Arrays.asList(initer, clazz)));

                    onActivityLaunched(initer, clazz);
                }

            })
        );
    }

    protected void onActivityLaunched(ReactIniter initer, Class clazz) {

    }

    /**
     * Shows the progress UI once on this flow's LAUNCH_REQUEST and hides it once on the first of
     * LAUNCH_READY, LAUNCH_FAILED or LAUNCH_END, both on the main thread, passing
     * emptyProgressDialog to each hook.
     */
    protected void bindProgressEvents() {
        // 监听到需要显示ReactActivity，启用进度对话框

        addDisposable(RxBus.getInstance().observeEvents().filter(new Predicate() {
                    @Override
                    public boolean test(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return event.code == KitConstants.LAUNCH_REQUEST
                            && event.data == getIniter();
                    }
                }).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        ReactIniter initer = (ReactIniter) event.data;
                        onProgressDialog(initer.emptyProgressDialog);
                    }
                }));

        //监听到需要展开Activity，或者上一环节失败，隐藏进度对话框
        addDisposable(RxBus.getInstance().observeEvents().filter(new Predicate() {
                    public boolean test(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        return (event.code == KitConstants.LAUNCH_READY
                            || event.code == KitConstants.LAUNCH_FAILED
                            || event.code == KitConstants.LAUNCH_END )
                            && event.data == getIniter();
                    }
                }).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        BusEvent event = (BusEvent) o;
                        ReactIniter initer = (ReactIniter) event.data;
                        onProgressDismiss(initer.emptyProgressDialog);
                    }
                }));


    }


    /**
     * Turns failure into the normal end: marking initSuccess false before posting LAUNCH_END lets
     * the LAUNCH_END handler pick onFlowFailed.
     */
    private void bindCleanupEvents() {
        // 上一环节失败，标记初始化失败并结束流程
        addDisposable(RxBus.getInstance().observeEvents().filter(new Predicate() {
                @Override
                public boolean test(@NonNull Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    return event.code == KitConstants.LAUNCH_FAILED
                            && event.data == getIniter();
                }
            }).take(1).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    getIniter().initSuccess = false;
                    RxBus.getInstance().post(new BusEvent(KitConstants.LAUNCH_END, event.data));
                }
            }));
    }


    protected void onProgressDialog(boolean emptyProgress) {
    }

    protected void onProgressDismiss(boolean emptyProgress) {

    }

    /**
     * Ends the flow on LAUNCH_END, matched by uuid rather than by identity; event.data must be a
     * ReactIniter or the cast throws.
     */
    protected void bindFailureHandler() {
        addDisposable(RxBus.getInstance().observeEvents().filter(new Predicate() {
                @Override
                public boolean test(@NonNull Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    return KitConstants.LAUNCH_END == event.code
                            && getIniter().uuid.equals(((ReactIniter) event.data).uuid);
                }
            }).take(1).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    BusEvent event = (BusEvent) o;
                    PerfTrace.beginTrace("cleanFlow");
                    // Flow is torn down whether or not it succeeded; onFlowFinished runs only on
                    // success, onFlowFailed otherwise.
                    finishFlow();
                    // finishFlow has already started the next queued flow synchronously, so that
                    // flow's START_FLOW and early stages run before this flow's onFlowFinished or
                    // onFlowFailed.
                    if (((ReactIniter)event.data).initSuccess) {
                        onFlowFinished();
                    } else {
                        onFlowFailed();
                    }
                    PerfTrace.endTrace();
                }
            }));
    }

    // 初始化流程全部完成
    protected void onFlowFinished() {
    }

    // 初始化流程失败结束
    protected void onFlowFailed() {
    }

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Does nothing when the list is empty, so a second call neither clears currentFlow again nor
     * starts a second queued flow. The LAUNCH_END handler calls it from inside one of this flow's
     * own subscribers.
     */
    public void finishFlow() {
        if (!disposables.isEmpty()) {
            for (Disposable disposable: disposables) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
            disposables.clear();
            currentFlow = null;
            if (!pendingFlows.isEmpty()) {
                // The polled flow finds currentFlow null and becomes the running flow.
                pendingFlows.poll().start();
            }
        }
    }

}
