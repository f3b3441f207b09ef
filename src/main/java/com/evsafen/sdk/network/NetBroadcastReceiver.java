/*
 * Keeps one process-wide receiver for connectivity broadcasts and fans each broadcast out to a
 * static list of listeners. register adds the listener and, on first use, creates the receiver and
 * registers it on the application context. onReceive looks up the network type once and hands the
 * same string to every listener.
 */
package com.evsafen.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.NetworkUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 网络变化广播：第一次register时在Application上注册，之后每次网络变化把当前网络类型（无网络为""）告诉各监听者。
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    public interface NetworkChangeListener {
        void onNetworkChanged(String networkType);
    }

    /**
     * Copy-on-write, so onReceive iterates a snapshot and a listener registered during dispatch is
     * first called on the next broadcast; nothing is ever removed, and adding the same listener
     * twice calls it twice.
     */
    private static final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    private static NetBroadcastReceiver receiver;

    public static synchronized void register(NetworkChangeListener listener) {
        listeners.add(listener);
        if (receiver == null) {
            receiver = new NetBroadcastReceiver();
            // A receiver registered without a handler gets its broadcasts on the main thread, so
            // listeners must not block.
            ApplicationUtil.getContext().registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * 只关心网络变化、不关心网络类型的监听者
     */
    public static void registerNetChangeListener(final Runnable listener) {
        // Each call wraps the Runnable in a new listener, so one Runnable registered twice runs
        // twice per change.
        register(new NetworkChangeListener() {
            @Override
            public void onNetworkChanged(String networkType) {
                listener.run();
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String networkType = NetworkUtils.getNetworkTypeName(context);
        for (NetworkChangeListener listener : listeners) {
            listener.onNetworkChanged(networkType);
        }
    }
}
