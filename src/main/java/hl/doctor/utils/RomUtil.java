/*
 * Each check compares fixed vendor names, ignoring case, against the manufacturer and brand
 * fields, and any single match is enough.
 */
package hl.doctor.utils;

import android.os.Build;

/**
 * 判断手机厂商系统, from Build.MANUFACTURER and Build.BRAND.
 */
public class RomUtil {

    public static boolean isEmui() {
        return check("huawei", "honor");
    }

    public static boolean isMiui() {
        return check("xiaomi", "redmi");
    }

    public static boolean isOppo() {
        return check("oppo");
    }

    public static boolean isVivo() {
        return check("vivo");
    }

    public static boolean isFlyme() {
        // Also matches when the display build string contains "flyme" in any case.
        return check("meizu") || (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme"));
    }

    private static boolean check(String... names) {
        for (String name : names) {
            // equalsIgnoreCase is called on the literal, so a null Build field just gives false.
            if (name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND)) {
                return true;
            }
        }
        return false;
    }
}
