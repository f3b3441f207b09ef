/*
 * Keeps a cache of network details (IP, DNS, subnet mask, gateway, network type, Wi-Fi SSID, BSSID
 * and RSSI) that one Timer refreshes. The constructor registers a Supplier per key, each wrapped
 * in a TimedProvider with its delay and period. It then schedules one TimerTask per provider, and
 * each task stores its supplier's result in cachedValues. The getters read that cache and fall
 * back to calling the supplier directly, while getValue and refresh call the supplier and store
 * its result. Providers added or removed later take effect only on restart, which cancels the
 * timer, clears the cache and schedules again.
 */
package com.evsafen.sdk.network;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.evsafen.sdk.bean.Supplier;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.NetworkUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkInfoManager {
    private static final String TAG = NetworkInfoManager.class.getName();
    private static volatile NetworkInfoManager INSTANCE;
    /**
     * Last value each supplier produced. ConcurrentHashMap rejects null values, so a supplier that
     * returns null makes put throw NullPointerException. Inside a TimerTask, that exception ends
     * the Timer's thread.
     */
    private ConcurrentHashMap<NetworkEnum, Object> cachedValues;
    /**
     * Registered suppliers; they are what scheduleAll schedules and what getValue, refresh and
     * getCachedValue call.
     */
    private ConcurrentHashMap<NetworkEnum, TimedProvider> providers;
    /**
     * A single background thread runs every task in turn, so one slow supplier delays the others.
     * A cancelled Timer cannot schedule again, which is why restart builds a new one.
     */
    private Timer timer;

    private NetworkInfoManager() {
        cachedValues = new ConcurrentHashMap<>(10);
        providers = new ConcurrentHashMap<>(10);
        timer = new Timer("NetworkManager");
        // Registration must come first, because scheduleAll schedules only what providers holds at
        // that moment.
        registerProviders(ApplicationUtil.getApplication());
        scheduleAll();
    }

    /**
     * 所有网络字段内容的定时任务都在这里注册
     */
    private void registerProviders(final Context context) {
        // Every provider starts 1 ms after scheduling and repeats every 10000 ms, that is, every
        // 10 seconds.
        register(NetworkEnum.IP, new Supplier() {
            @Override
            public Object get() {
                return NetworkUtils.getLocalIpAddress(true);
            }
        }, 1L, 10000L);

        // The DNS, subnet mask and gateway providers exist only on API 21 and above. Below that,
        // their getters return null, because no provider or cached value exists for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //dns
            register(NetworkEnum.DNS, new Supplier() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public Object get() {
                    List<String> dnsServers = NetworkUtils.getDnsServers(context);
                    return NetworkUtils.joinWithSpaces(dnsServers);
                }
            }, 1L, 10000L);

            //子网掩码
            register(NetworkEnum.SubnetMask, new Supplier() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public Object get() {
                    return NetworkUtils.getSubnetMask(context);
                }
            }, 1L, 10000L);


            //网关
            register(NetworkEnum.GateWay, new Supplier() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                public Object get() {
                    List<String> gateways = NetworkUtils.getGateways(context);
                    return NetworkUtils.joinWithSpaces(gateways);
                }
            }, 1L, 10000L);
        }

        register(NetworkEnum.NetType, new Supplier() {
            @Override
            public Object get() {
                return NetworkUtils.getNetworkTypeName(context);
            }
        }, 1L, 10000L);

        /*
        WIFI相关
         */
        //wifi名称
        register(NetworkEnum.SSID, new Supplier() {
            @Override
            public Object get() {
                return NetworkUtils.getWifiSsid(context);
            }
        }, 1L, 10000L);

        //wifi Mac地址
        register(NetworkEnum.BSSID, new Supplier() {
            @Override
            public Object get() {
                return NetworkUtils.getWifiMacAddress(context);
            }
        }, 1L, 10000L);

        //wifi信号
        register(NetworkEnum.RSSI, new Supplier() {
            @Override
            public Object get() {
                return NetworkUtils.getWifiRssi(context);
            }
        }, 1L, 10000L);
    }

    public static NetworkInfoManager getInstance() {
        if (INSTANCE == null) {
            synchronized (NetworkInfoManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NetworkInfoManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Calls the supplier on the caller's thread, stores the result and returns it as read back
     * from the cache. A key with no provider returns null, even if an older cached value exists.
     */
    public Object getValue(NetworkEnum enumm) {
        if (providers.containsKey(enumm)) {
            TimedProvider timedProvider = providers.get(enumm);
            cachedValues.put(enumm, timedProvider.getProvider().get());
            return cachedValues.get(enumm);
        }
        return null;
    }

    /**
     * Prefers the cached value, even one left by a provider that has since been unregistered. On a
     * cache miss, such as before the first timer run or after restart, it calls the supplier
     * without storing the result.
     */
    public Object getCachedValue(NetworkEnum enumm) {
        if (cachedValues.containsKey(enumm)) {
            return cachedValues.get(enumm);
        } else if (providers.containsKey(enumm)) {
            return providers.get(enumm).getProvider().get();
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String getDns() {
        return (String) getCachedValue(NetworkEnum.DNS);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String getSubnetMask() {
        return (String) getCachedValue(NetworkEnum.SubnetMask);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String getGateWay() {
        return (String) getCachedValue(NetworkEnum.GateWay);
    }

    public String getNetType() {
        return (String) getCachedValue(NetworkEnum.NetType);
    }

    public String getSsid() {
        return (String) getCachedValue(NetworkEnum.SSID);
    }

    public String getBssid() {
        return (String) getCachedValue(NetworkEnum.BSSID);
    }

    /**
     * Unboxes the result, so when the lookup yields null the call throws NullPointerException
     * instead of returning a number.
     */
    public int getRssi() {
        return (Integer) getCachedValue(NetworkEnum.RSSI);
    }

    /**
     * 手动刷新一个字段的内容，得到实时的数据。
     *
     * @param enumm 要刷新的字段
     */
    public void refresh(NetworkEnum enumm) {
        // Same as getValue but returns nothing; a key with no provider is ignored.
        if (providers.containsKey(enumm)) {
            TimedProvider timedProvider = providers.get(enumm);
            cachedValues.put(enumm, timedProvider.getProvider().get());
        }
    }

    /**
     * 增加一个需要定时刷新的任务
     *
     * @param enumm    网络字段
     * @param provider 定时赋值的方法
     * @param delay    启动任务之后延迟的时间
     * @param period   定时任务的执行周期
     */
    public void register(@NonNull NetworkEnum enumm, @NonNull Supplier provider, @NonNull Long delay, @NonNull Long period) {
        // Replaces any provider for the same key but only stores it. Nothing is scheduled until
        // restart calls scheduleAll, and a task already scheduled for the key keeps its old
        // supplier.
        providers.put(enumm, TimedProvider.create(delay, period, provider));
    }

    /**
     * The supplier is captured when the task is created, so later register or unregister calls do
     * not change a scheduled task.
     */
    private TimerTask timerTaskFor(final NetworkEnum type, final Supplier supplier) {
        return new TimerTask() {
            @Override
            public void run() {
                if (supplier != null) {
                    Object v = supplier.get();
                    cachedValues.put(type, v);
                    Logger.debug(TAG, type.getName() + " ---> " + v);
                }
            }
        };
    }

    /**
     * 关闭定时器
     */
    public void stopTimer() {
        // Cancels all scheduled tasks, while cached values stay and the getters keep returning
        // them. Only restart schedules the tasks again.
        timer.cancel();
    }

    /**
     * 重新初始化
     */
    public void restart() {
        // The old timer is cancelled first, the cache is then cleared, and every provider
        // registered at that point is scheduled on the new timer.
        stopTimer();
        timer = new Timer("NetworkManager");
        cachedValues.clear();
        scheduleAll();
    }

    private void scheduleAll() {
        // Iterates a live view of the concurrent map, so a provider registered during the loop may
        // or may not be scheduled.
        final Set<Map.Entry<NetworkEnum, TimedProvider>> entries = providers.entrySet();
        for (Map.Entry<NetworkEnum, TimedProvider> timedProvider : entries) {
            NetworkEnum key = timedProvider.getKey();
            TimedProvider value = timedProvider.getValue();
            createTask(key, value);
        }
    }

    private void createTask(NetworkEnum key, TimedProvider value) {
        timer.schedule(timerTaskFor(key, value.getProvider())
                , value.getDelay(), value.getPeriod());
    }

    /**
     * 解除一个需要定时刷新的任务，只是移除不启动。
     *
     * @param enumm 网络字段
     */
    public void unregister(NetworkEnum enumm) {
        // Stops only future scheduling. The task already scheduled and the cached value stay until
        // restart.
        if (providers.containsKey(enumm)) {
            providers.remove(enumm);
        }
    }

    /**
     * Bundles a supplier with its initial delay and repeat period in milliseconds, as passed to
     * Timer.schedule. The setters change only this object; a task already scheduled keeps the
     * values it was created with.
     */
    static class TimedProvider<T> {
        Long delay;
        // 周期
        Long period;
        // 取值的方法
        Supplier<T> provider;

        public TimedProvider(Long delay, Long period, Supplier<T> provider) {
            this.delay = delay;
            this.period = period;
            this.provider = provider;
        }

        public Long getDelay() {
            return delay;
        }

        public void setDelay(Long delay) {
            this.delay = delay;
        }

        public Long getPeriod() {
            return period;
        }

        public void setPeriod(Long period) {
            this.period = period;
        }

        public Supplier<T> getProvider() {
            return provider;
        }

        public void setProvider(Supplier<T> provider) {
            this.provider = provider;
        }

        public static <T> TimedProvider<T> create(Long delay, Long period, Supplier<T> provider) {
            return new TimedProvider<>(delay, period, provider);
        }
    }
}
