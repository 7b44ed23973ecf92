/*
 * Keeps a static list of the activities registered through addActivity and removeActivity.
 * finishAllActivity finishes them in one pass and can spare the one whose local class name is
 * LoginActivity.
 */
package hl.doctor.lib;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ActivityUtils {
    private static Logger logger = Logger.getLogger(ActivityUtils.class);
    private static List<Activity> activitys = new ArrayList<Activity>();

    private ActivityUtils() {
    }

    public static void addActivity(Activity activity) {
        activitys.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activitys.remove(activity);
    }

    /**
     * 关闭所有Activity，isAll为false时保留LoginActivity
     *
     * @param isAll
     *            是否同时关闭LoginActivity
     */
    public static void finishAllActivity(boolean isAll) {
        for (Activity activity : activitys) {
            // When isAll is false, an activity is skipped only if its package-relative class name
            // is exactly LoginActivity.
            if(!isAll&&"LoginActivity".equals(activity.getLocalClassName())){
                continue;
            }
            logger.warn(activity.getLocalClassName());
            activity.finish();
        }

        // Only the finished ones leave the registry, so a LoginActivity kept here stays tracked.
        activitys.removeIf(Activity::isFinishing);
    }

}
