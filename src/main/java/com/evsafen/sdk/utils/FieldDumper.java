/*
 * Renders an object's fields as one "name=value, name=value" string using reflection. dumpFields
 * walks the fields declared directly on the given class, not inherited ones, and makes each
 * accessible. It hands each field to formatField, which joins the field name to the text from
 * formatFieldValue. Array values are expanded element by element through toObjectArray, which also
 * boxes primitive arrays.
 */
package com.evsafen.sdk.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class FieldDumper {
    public static String dumpFields(Class clazz, Object instance) {
        StringBuilder sb = new StringBuilder();
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // setAccessible lets private fields be read; without it field.get would throw and the
            // field would print with an empty or "[]" value.
            if (!field.isAccessible()){
                field.setAccessible(true);
            }

            String fieldStr = formatField(field, instance);
            sb.append(fieldStr);

            // The separator is skipped after the last field, so fields a and b give "a=1, b=2"
            // with no trailing comma, and a class with no fields yields "".
            if (i != fields.length - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    public static String formatField(Field field, Object target) {
        return field.getName() + "=" + formatFieldValue(field, target);
    }

    private static String formatFieldValue(Field field, Object target) {
        String value = "";
        try {
            Object fieldVal = null;
            try {
                // Any read failure leaves fieldVal null, so the field prints as "[]" if it has an
                // array type and as an empty string otherwise.
                fieldVal = field.get(target);
            } catch (Exception e) {

            }
            if (field.getType().isArray()) {
                StringBuilder sb = new StringBuilder("[");
                if (fieldVal != null) {
                    Object[] objs = toObjectArray(fieldVal);
                    for (int i = 0; i < objs.length; i++) {
                        sb.append(objs[i]);
                        if (i != objs.length - 1) {
                            sb.append(", ");
                        }
                    }
                }
                sb.append(']');
                value = sb.toString();
            } else {
                // A null value throws NullPointerException here, which is caught below and leaves
                // value as "", so a null String field prints as "name=".
                value = fieldVal.toString();
            }
        } catch (NullPointerException npe) {

        }
        return value;
    }

    public static Object[] toObjectArray(Object src) {
        final Object[] out;
        // A reference array is returned as the same array, not a copy.
        if (src instanceof Object[]) {
            out = (Object[]) src;
        } else if (src == null) {
            out = new Object[0];
        } else if (src.getClass().isArray()) {
            int length = Array.getLength(src);
            if (length == 0) {
                out = new Object[0];
            } else {
                // For primitive arrays the result's element type is the class of the first boxed
                // element, so int[]{1, 2} becomes Integer[]{1, 2}.
                out = (Object[]) Array.newInstance(Array.get(src, 0).getClass(), length);
                for (int i = 0; i < length; i++) {
                    out[i] = Array.get(src, i);
                }
            }
        } else {
            throw new IllegalArgumentException("Source is not an array: " + src);
        }
        return out;
    }
}
