/*
 * Builds handler-name tables by reflection for PluginManager. Only the class name is recorded, so
 * an annotated method serves as a name declaration, and the call itself reaches the class through
 * Plugin.execute.
 */
package com.obdetro.react.views.hywebview.plugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 插件扫描器，用于查找插件（使用注解）
 */
public class PluginScanner {

    /**
     * Looks only at methods declared by the class itself, not inherited ones. Names are split on
     * "|" and trimmed, so "doAction| doAction2" yields keys doAction and doAction2, both mapped to
     * className. Repeated names collapse into one entry. An unknown class makes Class.forName
     * throw.
     */
    public static Map<String, String> scanClass(String className) throws Exception {
        Class<?> clazz = Class.forName(className);
        Map<String, String> plugins = new HashMap<>();
        Method[] methods = clazz.getDeclaredMethods();
        for (Method m : methods) {
            if (m.isAnnotationPresent(PluginMethod.class)) {
                PluginMethod pm = m.getAnnotation(PluginMethod.class);
                String[] names = pm.names().split("\\|");
                for (int i = 0; i < names.length; i++) {
                    plugins.put(names[i].trim(), className);
                }
            }
        }
        return plugins;
    }

    /**
     * Uses putAll in list order, so when two classes declare the same name the later class wins,
     * with no error.
     */
    public static Map<String, String> scanClasses(List<String> classNames) throws Exception {
        Map<String, String> plugins = new HashMap<>();
        for (String name : classNames) {
            plugins.putAll(scanClass(name));
        }
        return plugins;
    }
}
