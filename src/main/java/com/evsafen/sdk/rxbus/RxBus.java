/*
 * A process-wide event bus built on one RxJava PublishSubject: post pushes a BusEvent into it, and
 * observe filters the stream by class. The subject is serialized, so posts from several threads
 * reach subscribers one at a time. Subscribers see only events posted after they subscribe. Each
 * post is logged at debug level unless its code was added through addQuietCodes.
 */
package com.evsafen.sdk.rxbus;

import com.evsafen.sdk.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 一个简单的RxBus实现
 *
 * 建议为RxBus的每一种事件声明使用专门的常量表来描述，常量表格式如下：
 *
 * <pre>
 *     public class XXXConst {
 *        private XXXConst() {}
 *
 *        public static final int EV_XXX_FINISH = IdRegistry.register("finish");
 *        public static final int EV_XXX_UPDATE = IdRegistry.register("update");
 *        ...
 *     }
 * </pre>
 *
 * 发送事件形如：
 * <pre>
 *  rxBus.post(new BusEvent(XXXConst.EV_XXX_FINISH, ...));
 * </pre>
 */
public class RxBus {
    public static final String TAG = "RxBus";
    private volatile static RxBus instance;
    private Set<Integer> quietCodes = new HashSet<>();
    private Subject<Object> subject;

    private RxBus() {
        subject = PublishSubject.create().toSerialized();
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(BusEvent event) {
        String s = event + "\t" + Thread.currentThread();
        if (!quietCodes.contains(event.code)) {
            Logger.debug(TAG, s);
        }
        subject.onNext(event);
    }

    /**
     * @return 格式化后的当前时间
     * 示例 16:22:57.597
     */
    public static String currentTimestamp() {
        // A new formatter is made on each call and uses the device's default locale and time zone.
        return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
    }

    public <T> Observable<T> observe(Class<T> eventType) {
        // ofType passes only items that are instances of eventType, so observe(Object.class) sees
        // every post.
        return subject.ofType(eventType);
    }

    public Observable<BusEvent> observeEvents() {
        return observe(BusEvent.class);
    }

    /**
     * 不打印的事件编码白名单
     */
    public void addQuietCodes(int... ints) {
        // Null or empty input is ignored, and adding the same code twice has no extra effect
        // because codes are kept in a set.
        if (ints == null || ints.length == 0) {
            return;
        }
        for (int i : ints) {
            quietCodes.add(i);
        }
    }
}
