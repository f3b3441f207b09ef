/*
 * Loads the debug-button config for a project when asked over the event bus, and retries until it
 * loads. A FETCH_DEBUG_CONFIG event carrying a project id is handled on the main thread by
 * registering that id with DebugButtonManager. Success posts CONFIG_READY with the id; failure
 * shows a toast and posts FETCH_DEBUG_CONFIG_RETRY. A second subscription waits three seconds on
 * each retry event and reposts it as FETCH_DEBUG_CONFIG, which closes the loop.
 */
package com.obdetro.react.init;

import android.widget.Toast;

import com.obdetro.debugbutton.DebugButtonManager;
import com.obdetro.debugbutton.config.ConfigCallback;
import com.obdetro.kit.KitConstants;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.standardwormpex.safe.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

public class DebugConfigBinder {

    public final static int NONE = 0;

    /**
     * Eager singleton that holds no state, so each call to bindDebugEvents adds another pair of
     * subscriptions and every event is then handled once per call.
     */
    private static final DebugConfigBinder INSTANCE = new DebugConfigBinder();

    public static DebugConfigBinder getInstance() {
        return INSTANCE;
    }

    public void bindDebugEvents() {

        // 获取秘密花园配置文件
        RxBus.getInstance().observeEvents().filter(new Predicate() {
            @Override
            public boolean test(@NonNull Object o) throws Exception {
                // Every bus event is cast to BusEvent; any other object makes the predicate throw,
                // which ends this subscription.
                BusEvent event = (BusEvent) o;
                return event.code == KitConstants.FETCH_DEBUG_CONFIG;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                // Final so the callback can read event.data, the project id, which both outcome
                // events pass on unchanged.
                final BusEvent event = (BusEvent) o;
                DebugButtonManager.getInstance().register((String) event.data, new ConfigCallback() {
                    @Override
                    public void onSuccess() {
                        // A loaded config posts CONFIG_READY so the launch goes on; a failed load
                        // retries.
                        RxBus.getInstance().post(new BusEvent(KitConstants.CONFIG_READY, event.data));
                    }

                    @Override
                    public void onFailure(final String err) {
                        // Posted to the main handler so the toast is shown on the main thread
                        // whichever thread calls onFailure.
                        MainThreadHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(Toast.makeText(ApplicationUtil.getApplication(), "秘密花园配置文件加载" + event.data + "失败:" + err, Toast.LENGTH_LONG));
                            }
                        });
                        // 出错，稍候重试（3秒后）
                        RxBus.getInstance().post(new BusEvent(KitConstants.FETCH_DEBUG_CONFIG_RETRY, event.data));
                    }
                }, NONE);

               
            }
        });

        RxBus.getInstance().observeEvents().filter(new Predicate() {
            @Override
            public boolean test(@NonNull Object o) throws Exception {
                return ((BusEvent) o).code == KitConstants.FETCH_DEBUG_CONFIG_RETRY;
            }
        }).delay(3, TimeUnit.SECONDS).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                BusEvent event = (BusEvent) o;
                // delay runs on RxJava's computation scheduler, so this repost happens off the
                // main thread; the first subscription's observeOn moves the next attempt back to
                // it.
                RxBus.getInstance().post(new BusEvent(KitConstants.FETCH_DEBUG_CONFIG, event.data));
            }
        });
    }
}
