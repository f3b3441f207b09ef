/*
 * Changes the status bar background colour and switches the status bar icons between dark and
 * light. setLightStatusBar chooses one of three routes by probing system properties. If isMiui()
 * finds a UI version name, it uses setMiuiDarkIcon. Otherwise, if the build display id contains
 * "flyme", it uses setMeizuDarkIcon. Otherwise it sets the standard
 * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on the decor view. The two device-specific routes reach hidden
 * fields and methods by reflection. Every call to setLightStatusBar runs at least one getprop
 * child process through isMiui, so it is not free to call per frame.
 */
package com.obdetro.react.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * StatusBarUtil  更改状态栏背景色及状态栏图标深浅
 */
public class StatusBarUtil {

    /**
     * color is a colour resource id, not an ARGB value: it is resolved through
     * getResources().getColor before being applied, and Window.setStatusBarColor exists only from
     * API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor2(int color, @NonNull Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(activity.getResources().getColor(color));
    }

    /**
     * The checks run in a fixed order: the UI version property first, then the display id, then
     * the standard flag. The booleans returned by the two device-specific helpers are not used
     * here.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void setLightStatusBar(Window dWindow, boolean dark) {
        if (isMiui()) {
            setMiuiDarkIcon(dWindow, dark);
        } else if (isFlyme()) {
            setMeizuDarkIcon(dWindow, dark);
        } else {
            setSystemUiDarkIcon(dWindow, dark);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static void setSystemUiDarkIcon(Window window, boolean dark) {
        // Reads the current flags and flips only the light-status-bar bit, so other system UI
        // flags already on the decor view are kept.
        int oldVis = window.getDecorView().getSystemUiVisibility();
        int newVis = oldVis;
        if (dark) {
            //设置浅色状态栏时的界面显示
            newVis = oldVis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            // Clears the bit with the inverted mask: with the flag value 0x2000, an oldVis of
            // 0x2400 becomes 0x0400.
            newVis = oldVis & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(newVis);
    }

    /**
     * Sets or clears a flag bit in a hidden int field of the window's LayoutParams, with both the
     * mask and the field found by reflection. Returns true only when both fields exist and the
     * changed params were applied. Returns false for a null window or any reflective exception.
     */
    private static boolean setMeizuDarkIcon(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The mask comes from a static field, hence the null receiver; the current flags
                // come from this window's own params instance.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // Editing lp alone does not reach the window, so the params are pushed back with
                // setAttributes after the bit change.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * When isMiuiVersionAtLeast7 holds, this uses the standard visibility flag and returns true.
     * Otherwise it calls a hidden setExtraFlags method on the window by reflection, and returns
     * false for a null window or any reflective exception.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static boolean setMiuiDarkIcon(Window window, boolean dark) {
        boolean result = true;
        if (isMiuiVersionAtLeast7()) {
            // The light-status-bar flag only takes effect when the window draws its own system bar
            // background and is not translucent, so these flags are set before calling
            // setSystemUiDarkIcon.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            setSystemUiDarkIcon(window, dark);
        } else if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the Class object passed as receiver is ignored.
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    // The first argument carries the new flag value and the second the flag being
                    // changed. Passing the flag twice turns dark text on, and passing 0 with the
                    // flag turns it off.
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
            } catch (Exception e) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    private static boolean isMiui() {
        // Any non-empty version name counts as a match; a null from a failed getprop call also
        // counts as absent, because TextUtils.isEmpty treats null as empty.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    private static boolean isFlyme() {
        String displayId = getSystemProperty("ro.build.display.id");
        // The lowercase check makes the match case-insensitive, e.g. a display id of "Flyme X"
        // passes.
        return !TextUtils.isEmpty(displayId)
                && (displayId.contains("flyme") || displayId.toLowerCase().contains("flyme"));
    }

    private static boolean isMiuiVersionAtLeast7() {
        boolean result = false;
        // Above API 25 the version code is read through the hidden SystemProperties.get. A missing
        // property yields "0", which parses and returns false at once. Only a non-numeric value
        // falls through to the build.prop read.
        if (android.os.Build.VERSION.SDK_INT > 25) {
            String s = getSystemPropertyOrDefault("ro.miui.ui.version.code", "0");
            try {
                result = Integer.parseInt(s) >= 7;
                return result;
            } catch (final Exception e) {
            }
        }

        try {
            Properties properties = new Properties();
            // Older API levels, or an unparsable code from above, fall back to build.prop under
            // the system root directory. A missing key, an unreadable file or a non-numeric value
            // gives false.
            properties.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
            String verName = properties.getProperty("ro.miui.ui.version.code", null);
            if (verName == null) {
                return false;
            }
            result = Integer.parseInt(verName) >= 7;
        } catch (Exception e) {
            return false;
        }

        return result;
    }

    /**
     * 读取系统属性
     *
     * @param propName 需要读取的属性名称
     * @return 属性的值
     */
    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Runs getprop as a child process and returns the first line of its output. It returns
            // null when starting the process or reading fails with IOException, or when there is
            // no output at all.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            // The finally block also covers the path where readLine throws before the explicit
            // close above.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    private static String getSystemPropertyOrDefault(String key, String defValue) {
        String value = defValue;
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get",
                    new Class[]{String.class, String.class});
            // Invokes the static SystemProperties.get(key, default), so the Class passed as
            // receiver is ignored; any reflective failure leaves defValue as the result.
            value = (String) get.invoke(clazz, new Object[]{key, defValue});
        } catch (Exception e) {
        }
        return value;
    }
}
