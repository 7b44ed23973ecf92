/*
 * One static method walks a fixed table of package and activity names, reusing a single Intent and
 * swapping only its component, until the package manager can resolve one. If none resolves, it
 * builds a separate intent for the system settings page.
 */
package hl.doctor.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 打开手机厂商的自启动设置界面. The first known vendor page that resolves on this phone is
 * opened, otherwise the app's details page in the system settings.
 */
public class AutoStartUtils {

    /**
     * Each row is {package, activity}. Row order sets priority, so a vendor with two rows gets its
     * second page only when the first does not resolve.
     */
    private static final String[][] AUTO_START_PAGES = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"},
            {"com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity"},
    };

    public static void startToAutoStartSetting(Context context) {
        Intent intent = new Intent();
        // Lets the call work from a context that is not an Activity. The flag stays set while the
        // loop swaps components on the same Intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String[] page : AUTO_START_PAGES) {
            intent.setComponent(new ComponentName(page[0], page[1]));
            // resolveActivity gives null when that component is not installed, so absent vendor
            // pages are skipped rather than started.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return;
            }
        }
        // A fresh Intent, so the component left over from the loop cannot override the settings
        // action.
        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
