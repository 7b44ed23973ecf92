/*
 * Application that initialises Bugly on creation and answers getApplicationContext with this same
 * instance, cached on the first call.
 */
package hl.doctor.lib.application;

import android.app.Application;
import android.content.Context;

import com.tencent.bugly.Bugly;

public class BaseApplication extends Application {
    private Context mContext;
    @Override
    public void onCreate() {
        super.onCreate();
        Bugly.init(this, "YOUR_BUGLY_APP_ID", false);
    }
    @Override
    public Context getApplicationContext() {
        if (mContext == null) {
            mContext = this;
        }
        return mContext;
    }
}
