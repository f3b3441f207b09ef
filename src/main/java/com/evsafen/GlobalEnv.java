/*
 * Exposes the build identity and environment from BuildEnvConfig, and keeps a process-wide string
 * map of named environment values. Writes go through setEnvironment, which refuses existing keys,
 * or overrideEnvironment, which replaces them. Both then call every registered listener with the
 * key and new value on the writing thread.
 */
package com.evsafen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalEnv {

    final static int PRODUCT = 0;
    final static int BETA = 1;
    final static int DEV = 2;

    final static Map<String, String> sEnvironmentMap = new HashMap<>();

    public static String getPid() {
        return BuildEnvConfig.pid;
    }

    public static String getVid() {
        return BuildEnvConfig.vid;
    }

    public static boolean isDev() {
        return BuildEnvConfig.buildEnv == DEV;
    }

    public static boolean isBeta() {
        return BuildEnvConfig.buildEnv == BETA;
    }

    public static boolean isProduct() {
        return BuildEnvConfig.buildEnv == PRODUCT;
    }

    public static void setEnvironment(String key, String value) {
        // containsKey counts a key mapped to null as present, so such a key can only be changed
        // through overrideEnvironment.
        if (sEnvironmentMap.containsKey(key)) throw new IllegalStateException("Cannot override an exist environment " + key);
        sEnvironmentMap.put(key, value);
        notifyMapChanged(key, value);
    }

    public static void overrideEnvironment(String key, String value) {
        sEnvironmentMap.put(key, value);
        notifyMapChanged(key, value);
    }

    public static String getEnvironment(String key) {
        return sEnvironmentMap.get(key);
    }

    public static String getEnvironment(String key, String defVal) {
        // Returns the default only when the key is absent; a key stored with a null value yields
        // null.
        return sEnvironmentMap.containsKey(key) ? sEnvironmentMap.get(key) : defVal;
    }

    public static Map<String, String> getEnvironments() {
        // Read-only view: later writes show through it, but callers cannot modify the map.
        return Collections.unmodifiableMap(sEnvironmentMap);
    }

    private static List<EnvironmentListener> sEnvironmentListeners = new ArrayList<>();
    private static final Object sLock = new Object();

    public static void addEnvironmentListener(EnvironmentListener l) {
        synchronized (sLock) {
            if (!sEnvironmentListeners.contains(l)) {
                sEnvironmentListeners.add(l);
            }
        }
    }

    public static void removeEnvironmentListener(EnvironmentListener l) {
        synchronized (sLock) {
            sEnvironmentListeners.remove(l);
        }
    }

    private static void notifyMapChanged(String key, String value) {
        synchronized (sLock) {
            // Listeners run over a copy of the list while sLock is held. A callback that adds or
            // removes listeners on the same thread reenters the lock and does not disturb this
            // loop.
            for (EnvironmentListener l : new ArrayList<>(sEnvironmentListeners)) l.onEnvironmentChanged(key, value);
        }
    }

    public interface EnvironmentListener {
        void onEnvironmentChanged(String key, String value);
    }
}
