/*
 * Renders an object's fields as text for diagnostics. dumpFields walks the fields declared
 * directly on the given class, not inherited ones, forces each one accessible and joins
 * "name=value" pairs with ", ". Array fields are boxed through toObjectArray and printed as "[a,
 * b]". Fields that can't be read print as empty.
 */
package com.evsafen.sdk.errors.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class ReflectDumper {

    public static String dumpFields(Class clazz, Object object) {
        StringBuilder buf = new StringBuilder();
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (!f.isAccessible()) {
                f.setAccessible(true);
            }
            // Example: a class with int count = 2 and int[] ids = {3, 4} gives "count=2, ids=[3,
            // 4]".
            buf.append(describeField(f, object));

            if (i != fields.length - 1) {
                buf.append(", ");
            }
        }

        return buf.toString();
    }

    public static String describeField(Field field, Object object) {
        return field.getName() + "=" + formatFieldValue(field, object);
    }

    private static String formatFieldValue(Field field, Object object) {
        String fieldValue = "";
        Object value = null;
        try {
            try {
                // A failed read leaves value null. A null array then prints "[]", and a null
                // non-array triggers the NullPointerException caught below, which gives "".
                value = field.get(object);
            } catch (Exception e) {
            }
            if (field.getType().isArray()) {
                StringBuilder sb = new StringBuilder("[");

                if (value != null) {
                    Object[] array = toObjectArray(value);
                    for (int i = 0; i < array.length; i++) {
                        // Elements print via their own toString. Nested arrays therefore print as
                        // array identity strings, not as their contents.
                        sb.append(array[i]);
                        if (i != array.length - 1) {
                            sb.append(", ");
                        }
                    }
                }

                sb.append(']');
                fieldValue = sb.toString();

            } else {
                fieldValue = value.toString();
            }
        } catch (NullPointerException ex) {
        }
        return fieldValue;
    }

    public static Object[] toObjectArray(Object source) {

        // Object arrays are returned as they are, not copied.
        if (source instanceof Object[]) {
            return (Object[]) source;
        }

        if (source == null) {
            return new Object[0];
        }

        // Cannot fire from formatFieldValue, which calls this only for array-typed fields.
        if (!source.getClass().isArray()) {
            throw new IllegalArgumentException("Source is not an array: " + source);
        }

        int length = Array.getLength(source);
        if (length == 0) {
            return new Object[0];
        }

        // default object component type for primitive arrays
        Class<?> wrapperType = Array.get(source, 0).getClass();
        Object[] newArray = (Object[]) Array.newInstance(wrapperType, length);
        for (int i = 0; i < length; i++) {
            newArray[i] = Array.get(source, i);
        }

        return newArray;
    }
}
