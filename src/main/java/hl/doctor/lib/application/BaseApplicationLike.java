/*
 * Application delegate run by Tinker. When the base context attaches, it installs MultiDex and
 * then Tinker. On creation it enables restart prompts, registers a patch listener that reports
 * each patch stage in a toast, and initialises Bugly. On termination it shuts the Beta module
 * down, while the remaining members forward to the wrapped Application.
 */
package hl.doctor.lib.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.interfaces.BetaPatchListener;
import com.tencent.tinker.entry.DefaultApplicationLike;

import java.util.Locale;

public class BaseApplicationLike extends DefaultApplicationLike {
    private Context mContext;
    public BaseApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 在这个方法里面去设置一下tinker打出来的补丁相关的参数设置
        // 设置为false的情况应用将完全不会有重启提示
        Beta.canNotifyUserRestart = true;
        // The listener is assigned before Bugly.init below, so it is already in place when Bugly
        // starts.
        Beta.betaPatchListener = new BetaPatchListener() {

            @Override
            public void onPatchReceived(String patchFile) {
                Toast.makeText(getApplication(), "补丁下载地址" + patchFile, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDownloadReceived(long savedLength, long totalLength) {
                // The percentage is savedLength*100/totalLength in long arithmetic, or 0 when
                // totalLength is 0; for example, 512 of 2048 bytes shows 25%.
                Toast.makeText(getApplication(), String.format(Locale.getDefault(), "%s %d%%",
                        Beta.strNotificationDownloading,
                        (int) (totalLength == 0 ? 0 : savedLength * 100 / totalLength)), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDownloadSuccess(String msg) {
                Toast.makeText(getApplication(), "补丁下载成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDownloadFailure(String msg) {
                Toast.makeText(getApplication(), "补丁下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApplySuccess(String msg) {
                Toast.makeText(getApplication(), "补丁应用成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApplyFailure(String msg) {
                Toast.makeText(getApplication(), "补丁应用失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPatchRollback() {

            }
        };

        Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // Runs on the base context ahead of installTinker, so secondary dex files are already
        // loaded when Tinker is set up.
        MultiDex.install(base);
        /**** 安装tinker ****/
        Beta.installTinker(this);
    }
    /**
     * Lets code holding only the delegate register lifecycle callbacks on the real Application.
     */
    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callback) {
        getApplication().registerActivityLifecycleCallbacks(callback);
    }
    @Override
    public Context getBaseContext(Context base) {
        return super.getBaseContext(base);
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Beta is shut down only after the base onTerminate has run.
        Beta.unInit();
    }

}
