/*
 * Routes named bridge calls from a web page to Plugin instances. Registration fills
 * handlerClasses, which maps each handler name to a class name, either one by one or from
 * @PluginMethod annotations found by PluginScanner. dispatch resolves the name, creates and
 * initializes the class on first use, caches it in plugins, and runs execute on the main thread.
 * release tears down the cached instances but keeps the registrations.
 */
package com.obdetro.react.views.hywebview.plugin;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evsafen.sdk.utils.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PluginManager {
    private static final String TAG = "PluginManager";
    /**
     * Cache keyed by class name, not handler name, so several handler names that map to one class
     * share a single instance.
     */
    private Map<String, Plugin> plugins = Collections.synchronizedMap(new HashMap<String, Plugin>());
    /**
     * Handler name to class name. This map decides which names dispatch accepts.
     */
    private Map<String, String> handlerClasses = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Bound to the main looper so that every Plugin.execute runs on the UI thread, whatever thread
     * dispatch was called from.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stores only the class name. The class is loaded and instantiated later, in dispatch.
     */
    public void registerHandler(String handlerName, Class cls) throws DuplicatedHandlerNameException {
        if (handlerClasses.containsKey(handlerName)) {
            throw new DuplicatedHandlerNameException();
        }
        handlerClasses.put(handlerName, cls.getName());
    }

    /**
     * A scan failure is only logged, and nothing is registered. A clash throws partway through the
     * loop, so entries from the same scan that were added before the clash stay registered.
     */
    public void registerClass(String className) throws DuplicatedHandlerNameException {
        Map<String, String> plugins = null;
        try {
            plugins = PluginScanner.scanClass(className);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        if (plugins != null) {
            for (Map.Entry<String, String> entry : plugins.entrySet()) {
                if (handlerClasses.containsKey(entry.getKey())) {
                    throw new DuplicatedHandlerNameException();
                }
                handlerClasses.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Removes only the name mappings. Instances already created stay cached in plugins until
     * release.
     */
    public void unregisterClass(String className) {
        try {
            Map<String, String> plugins = PluginScanner.scanClass(className);
            Iterator<Map.Entry<String, String>> it = plugins.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                handlerClasses.remove(entry.getKey());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * An empty handler name is dropped without any reply. An unknown name, or a class that fails
     * to load, cast or init, gets an error result sent straight back.
     */
    public void dispatch(final PluginRequest request) {
        final String handlerName = request.handlerName;
        if (TextUtils.isEmpty(handlerName)) {
            return;
        }
        String clsName = handlerClasses.get(handlerName);
        Plugin target = null;
        if (clsName != null) {
            target = plugins.get(clsName);
            if (target == null) {
                try {
                    // Needs a public no-argument constructor. init runs once per cached instance,
                    // before the first execute.
                    target = (Plugin) Class.forName(clsName).newInstance();
                    target.init();
                    plugins.put(clsName, target);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        }
        if (target == null) {
            // Code -1 here is separate from the PluginResponder codes.
            request.hybridBridge.sendResult(request.callbackId, false, -1, "api not exist!", null, request.webView);
        } else {
            final Plugin finalTarget = target;
            // The handler name itself becomes the jsonAction argument of execute.
            mainHandler.post(new Runnable() {
                public void run() {
                    finalTarget.execute(new PluginResponder(request), handlerName);
                }
            });
        }
    }

    /**
     * Because handlerClasses is kept, a later dispatch re-creates and re-initializes each plugin
     * it needs.
     */
    public void release() {
        Iterator<Plugin> it = plugins.values().iterator();
        while (it.hasNext()) {
            it.next().release();
        }
        plugins.clear();
    }
}
