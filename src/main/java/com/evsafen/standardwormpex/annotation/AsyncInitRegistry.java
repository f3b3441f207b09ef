/*
 * Collects the field entries for both annotations from AnnotationFinder and writes each value into
 * its static field by reflection, converting the text to the field's primitive type when needed.
 * The whole pass runs under the class lock, and the injected flag turns later calls into no-ops.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 把构建属性写入{@link AcceptProp}和{@link AcceptAutoProp}标记的静态字段
 * <p>
 * 字段和属性值由{@link AnnotationFinder#getProvidedFields(Class)}提供, 每项为{类, 字段名, 值};
 * 多次调用只写入一次
 */
public class AsyncInitRegistry {
    private static boolean injected;

    public static synchronized void init() {
        if (injected) {
            return;
        }
        List<Object[]> entries = new ArrayList<>();
        List<Object[]> props = AnnotationFinder.getProvidedFields(AcceptProp.class);
        List<Object[]> autoProps = AnnotationFinder.getProvidedFields(AcceptAutoProp.class);
        if (props != null) {
            entries.addAll(props);
        }
        // AcceptAutoProp entries come after the AcceptProp ones, so if both name the same field,
        // the auto value is written last.
        if (autoProps != null) {
            entries.addAll(autoProps);
        }
        for (Object[] entry : entries) {
            inject((Class<?>) entry[0], (String) entry[1], (String) entry[2]);
        }
        // Set only after every entry succeeds; if one throws, the next init call writes all
        // entries again.
        injected = true;
    }

    private static void inject(Class<?> owner, String fieldName, String value) {
        try {
            // getDeclaredField looks only at owner itself, not its superclasses, and the name must
            // match exactly.
            Field field = owner.getDeclaredField(fieldName);
            field.setAccessible(true);
            Class<?> type = field.getType();
            // Only primitive boolean, int and long are converted: "TRUE" gives true and any other
            // text false, and "10000" gives 10000; fields of other types receive the String
            // itself.
            if (type == boolean.class) {
                field.setBoolean(null, Boolean.parseBoolean(value));
            } else if (type == int.class) {
                // Non-numeric text throws NumberFormatException, which is not caught here and
                // leaves init unfinished.
                field.setInt(null, Integer.parseInt(value));
            } else if (type == long.class) {
                field.setLong(null, Long.parseLong(value));
            } else {
                // The null receiver means only static fields can be written.
                field.set(null, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法写入构建属性: " + owner.getName() + "." + fieldName, e);
        }
    }
}
