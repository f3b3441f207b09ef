/*
 * Runtime-retained method marker. PluginScanner reads it by reflection to map each listed name to
 * the method's declaring class.
 */
package com.obdetro.react.views.hywebview.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
    /**
     * 在这里声明插件的方法名称
     * 对于同一个插件的多个方法，以"|"分隔
     * <p>
     * e.g. "doAction|doAction2"
     */
    String names() default "";
}
