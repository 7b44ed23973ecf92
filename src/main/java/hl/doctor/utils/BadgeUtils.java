/*
 * Sets the unread count on the launcher icon in three vendor ways. Two pass the count in a Bundle
 * through ContentResolver.call, and one sends it as broadcast extras. The Huawei and vivo calls
 * also send the launcher activity's class name, which getLauncherClassName looks up.
 */
package hl.doctor.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import hl.doctor.lib.Lib;

import org.apache.log4j.Logger;

/**
 * 桌面图标角标. Each call uses the launcher interface its vendor publishes and swallows every
 * error, since it runs just before a notification is posted.
 */
public class BadgeUtils {

    private static Logger logger = Logger.getLogger(BadgeUtils.class);

    public static void setHuaweiBadge(Context context, int count) {
        try {
            Bundle extra = new Bundle();
            extra.putString("package", context.getPackageName());
            extra.putString("class", getLauncherClassName(context));
            extra.putInt("badgenumber", count);
            // ContentResolver.call throws when no provider answers this Uri, as on another
            // vendor's launcher; the catch then only logs it.
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    public static void setOPPOBadgeNumber(Context context, int count) {
        try {
            Bundle extra = new Bundle();
            extra.putInt("app_badge_count", count);
            context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extra);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    public static void setVIVOBadgeNumber(Context context, int count) {
        try {
            Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("packageName", context.getPackageName());
            intent.putExtra("className", getLauncherClassName(context));
            // A broadcast that no receiver listens for is simply not delivered, so on other
            // launchers this call fails silently rather than throwing.
            intent.putExtra("notificationNum", count);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Reads the class of this package's launch activity. It gives "" when there is no launch
     * intent or it has no component, so callers still send their request.
     */
    private static String getLauncherClassName(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent == null ? null : intent.getComponent();
        return componentName == null ? "" : componentName.getClassName();
    }
}
