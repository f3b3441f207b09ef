/*
 * Holds stored settings in static fields and fills them by field name from a key-value map using
 * reflection.
 */
package com.evsafen.sdk.cutandroll;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class CRSPBean {
    //key-> dirName value ->dirSize
    public static Map<String, String> dirLimit;
    public static Set<String> dirs;
    public static String baseDir;
    public static Map<String, Long> fileIds;

    public static Map<String, Integer> dirTypes;

    public static Set<String> errorCleanFiles;

    public static Map<String, Set<String>> allDirFiles;


    /**
     * Sets each declared field from the map entry whose key is that field's name, or to null when
     * there is no such entry. The fields are static, so this changes class-wide state.
     */
    public void initByMap(Map<String, ?> map) {
        Field[] fields = CRSPBean.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.set(this, map.get(field.getName()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeAllToSP(Map<String, ?> map) {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
        }
    }

}
