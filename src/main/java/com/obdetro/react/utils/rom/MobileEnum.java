/*
 * Known phone brands with lowercase names; getMobileEnum maps a brand string to its constant
 * ignoring case, and returns null for null or unknown input.
 */
package com.obdetro.react.utils.rom;

public enum MobileEnum {

    XIAOMI("xiaomi"), MEIZU("meizu"), HUAWEI("huawei"), Honor("honor"), SAMSUNG("samsung"), VIVO("vivo"), OPPO("oppo");

    String name;

    MobileEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static MobileEnum getMobileEnum(String name) {
        if (name != null) {
            for (MobileEnum mobileEnum : MobileEnum.values()) {
                // Only the input is lowercased, so stored names must stay lowercase for a match.
                if (mobileEnum.getName().equals(name.toLowerCase())) {
                    return mobileEnum;
                }
            }
        }
        return null;
    }

}
