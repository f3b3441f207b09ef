/*
 * Identifies the device's vendor ROM and reads Android system properties. A static map links each
 * MobileEnum value to a BaseRom handler: getCurrentRom returns the first key whose handler reports
 * itself available, and getRomName returns a named handler's version. Properties come from running
 * the getprop command as a child process and reading its output, either one property at a time or
 * the whole listing parsed line by line with a regex. Because the map is a HashMap, when more than
 * one handler reports available, which key is returned depends on hash order.
 */
package com.obdetro.react.utils;

import android.text.TextUtils;

import com.facebook.react.common.MapBuilder;
import com.obdetro.react.utils.rom.BaseRom;
import com.obdetro.react.utils.rom.HonorRom;
import com.obdetro.react.utils.rom.HuaweiRom;
import com.obdetro.react.utils.rom.MobileEnum;
import com.obdetro.react.utils.rom.OppoRom;
import com.obdetro.react.utils.rom.VivoRom;
import com.obdetro.react.utils.rom.XiaomiRom;
import com.evsafen.sdk.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通过 getprop 读取ROM信息, 每行格式为 [key]: [value]
 */

public class RomUtil {
    private static final String TAG = "RomUtil";

    private static HashMap<MobileEnum, BaseRom> romHandlers = new HashMap<>(5);

    /**
     * Captures the text in the first bracket pair as the key and the second as the value, with
     * lazy groups stopping at the first closing bracket; "[ro.build.id]: [X]" yields ro.build.id
     * and X.
     */
    private static Pattern propPattern = Pattern.compile("\\[(.*?)]:\\s*\\[(.*?)]");

    static {
        romHandlers.put(MobileEnum.HUAWEI, new HuaweiRom());
        romHandlers.put(MobileEnum.Honor, new HonorRom());
        romHandlers.put(MobileEnum.XIAOMI, new XiaomiRom());
        romHandlers.put(MobileEnum.VIVO, new VivoRom());
        romHandlers.put(MobileEnum.OPPO, new OppoRom());
    }


    public static String getRomName(String romName) {
        if (romName == null) {
            return null;
        }
        // A name with no registered handler yields null here, as a null name does above.
        BaseRom rom = romHandlers.get(MobileEnum.getMobileEnum(romName));
        if (rom == null) {
            return null;
        }
        return rom.getVersion();
    }

    /**
     * 获取当前系统的rom
     */
    public static MobileEnum getCurrentRom() {
        for (Map.Entry<MobileEnum, BaseRom> entry : romHandlers.entrySet()) {
            BaseRom rom = entry.getValue();

            if (rom.isAvailable()) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Returns a one-entry map keyed by name, holding the property read under that same name, or
     * propName when the read fails or prints nothing.
     */
    public static Map createPropMap(String name, String propName) {
        String value = readProp(name);
        if (TextUtils.isEmpty(value)) {
            return MapBuilder.of(name, propName);
        }

        return MapBuilder.of(name, value);
    }

    /**
     * 获取所有Build配置信息
     */
    public static Map<String, String> readAllProps() {
        // Returns null if starting or reading getprop throws; lines that do not match the pattern
        // are skipped, and a repeated key keeps its last value.
        BufferedReader reader = null;
        HashMap<String, String> propHashMap = new HashMap<>();
        try {
            java.lang.Process process = Runtime.getRuntime().exec("getprop");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                String lineTrim = line.trim();
                Matcher matcher = propPattern.matcher(lineTrim);
                if (matcher.find()) {
                    propHashMap.put(matcher.group(1), matcher.group(2));
                }
            }
            reader.close();
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.reportError("com.error.rom.util", e.toString());
                }
            }
        }

        return propHashMap;
    }

    /**
     * 读取ROM指定属性设置
     */
    public static String readProp(String propName) {
        // Returns only the first output line, which is null when getprop prints nothing and on an
        // IOException; callers such as createPropMap also test for empty.
        BufferedReader reader = null;
        String line = null;

        try {
            java.lang.Process process = Runtime.getRuntime().exec("getprop " + propName);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            line = reader.readLine();
            reader.close();
        } catch (IOException e) {
            Logger.error(TAG, "Unable to read prop " + propName, e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.reportError("com.error.rom.util", e.toString());
                }
            }
        }

        return line;
    }

}
