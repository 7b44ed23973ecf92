/*
 * Base activity whose onCreate styles the status bar, opens the system location settings when GPS
 * is off, checks runtime permissions and hands the activity to ActivityUtils. Permission outcomes
 * go into static flags (HAS_LOCATION, HAS_STORAGE, HAS_PHONE_STATE) that every subclass shares for
 * the life of the process. A storage grant leads to initLoggerAndConfig, which sets up the Config
 * storage directory, log4j and the configuration, and a phone-state grant leads to getSomeInfo,
 * which fills the Config device fields. onRequestPermissionsResult routes each request code to its
 * handler. Further helpers show dialogs that lead to battery, auto-start, notification and overlay
 * settings, and build handler Messages.
 */
package hl.doctor.lib;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.transition.Fade;
import android.transition.Slide;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import hl.doctor.R;
import hl.doctor.utils.AutoStartUtils;
import hl.doctor.utils.RomUtil;
import hl.doctor.utils.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 注意： 进入此类及子类, 都应获取权限, 未获权限会引发不可控问题
 */

public class BaseActivity extends AppCompatActivity  {
    private static Logger logger = Logger.getLogger(BaseActivity.class);

    /**
     * Base request code; the derived codes are 2001 to 2005 and 2007 (for example CAMERA is 2000 +
     * 4 = 2004), and onRequestPermissionsResult dispatches on them, with CAMERA and AUDIO reaching
     * its default branch.
     */
    protected static final int PERMISSIONS_REQUEST = 2000;
    protected static final int REQUEST_PERMISSION_LOCATION = PERMISSIONS_REQUEST + 1;
    protected static final int REQUEST_PERMISSION_STORAGE = PERMISSIONS_REQUEST + 2;
    protected static final int REQUEST_PERMISSION_PHONE = PERMISSIONS_REQUEST + 3;
    protected static final int REQUEST_PERMISSION_CAMERA = PERMISSIONS_REQUEST + 4;
    protected static final int REQUEST_PERMISSION_AUDIO = PERMISSIONS_REQUEST + 5;

    /**
     * Static, so a grant seen by one activity holds for all later ones; once true, a flag is reset
     * to false only by a denied result for its own request code.
     */
    protected static boolean HAS_STORAGE = false;
    protected static boolean HAS_LOCATION = false;

    protected static final int REQUEST_PERMISSION_ALERT_WINDOW = PERMISSIONS_REQUEST + 7;

    private long lastClickTime=System.currentTimeMillis();
    /**
     * Besides recording the grant, this flag keeps checkPermissions and prepare_permiss from
     * calling getSomeInfo more than once per process.
     */
    protected static boolean HAS_PHONE_STATE = false;
    protected static boolean SetBattery=false;
    /**
     * Request code for the location settings screen; onActivityResult matches on it, and 1315 lies
     * outside the 2000-based permission codes.
     */
    public int PRIVATE_GPS_CODE=1315;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.warn("Life:"+this.getLocalClassName()+" on Create");
        Window window = this.getWindow();
        getWindow().setEnterTransition(new Fade()); // 进入效果
        getWindow().setExitTransition(new Slide()); // 退出效果
        //设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor takes effect only when the window draws the system bar
            // backgrounds, so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            try{
                // The colour lookup is wrapped so that a failure is logged and leaves the default
                // bar colour instead of aborting onCreate.
                window.setStatusBarColor(ContextCompat.getColor(this,R.color.background));
            }catch (Exception e){
                logger.error(Lib.getTrace(e));
            }

        }
        // 设置状态栏所有view为白底黑字,布局延伸到状态栏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // 检测GPS状态
        LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // This runs in every subclass's onCreate; when GPS is off the user is sent to the location
        // settings and onActivityResult checks the provider again on return.
        boolean ok = alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!ok) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, PRIVATE_GPS_CODE); //此为设置完成后返回到获取界面
        }

        //检测安全权限
        this.checkPermissions();

        // Paired with ActivityUtils.removeActivity in onDestroy, which runs after super.onDestroy.
        ActivityUtils.addActivity(this);

    }

    @Override
    protected void onStart() {
        logger.warn("Life:"+this.getLocalClassName()+" on Start");
        super.onStart();
    }

    @Override
    protected void onResume() {
        logger.warn("Life:"+this.getLocalClassName()+" on Resume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        logger.warn("Life:"+this.getLocalClassName()+" on Pause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        logger.warn("Life:"+this.getLocalClassName()+" on Stop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        logger.warn("Life:"+this.getLocalClassName()+" on Destroy");
        super.onDestroy();
        ActivityUtils.removeActivity(this);
    }

    /**
     * 检测必要权限规则:
     * 若未获得手机状态权限,则不进行手机信息获取
     * 若未获得存储权限,不载入配置,不进行日志输出
     */
    protected void checkPermissions() {
        // Collects every missing permission so that a single system request covers them all. Fine
        // and coarse location are added together when fine is missing, and read and write storage
        // are added together when either is missing.
        List<String> permissionList = new ArrayList<>();
        //位置信息权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }else
            HAS_LOCATION = true;
        //读入,写入权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        //手机信息权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }

        //Wifi检测权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_WIFI_STATE);
        }


        // READ is absent from the list only when both read and write are granted, because the two
        // are added as a pair; initLoggerAndConfig then runs on every call in which storage is
        // already granted.
        if(!permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            HAS_STORAGE = true;
            initLoggerAndConfig();
        }

        // Device info is gathered at most once per process along this path; HAS_PHONE_STATE is set
        // first, so a later call skips it.
        if(!permissionList.contains(Manifest.permission.READ_PHONE_STATE) && (!HAS_PHONE_STATE)) {
            HAS_PHONE_STATE = true;
            getSomeInfo();
        }
        //申请权限集
        if (!permissionList.isEmpty()) {  //存在未授权的权限
            String[] permissions = permissionList.toArray(new String[permissionList.size()]);
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
        }
    }

    //检查获取存储权限
    protected void checkStoragePermission() {
        // HAS_STORAGE is set only when both write and read are granted. With write granted and
        // read missing, the request passes the storage permission-group string under
        // REQUEST_PERMISSION_STORAGE; otherwise it asks for write and read together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                HAS_STORAGE = true;
                initLoggerAndConfig();
            }else
                requestSinglePermission(Manifest.permission_group.STORAGE, REQUEST_PERMISSION_STORAGE);
        }else{
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_STORAGE);
        }
    }

    //检查获取定位权限
    protected void checkLocationPermission() {
        // HAS_LOCATION becomes true only when both fine and coarse are granted. The combined
        // request lists coarse first, so grantResults[0] in the REQUEST_PERMISSION_LOCATION
        // handler is the coarse result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                HAS_LOCATION = true;
            }else
                requestSinglePermission(Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_PERMISSION_LOCATION);
        }else{
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSION_LOCATION);
        }
    }

    //检查手机卡权限
    protected void checkPhoneStatePermission() {
        // Unlike checkPermissions, this calls getSomeInfo on every call in which the permission is
        // already held, without checking HAS_PHONE_STATE.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            HAS_PHONE_STATE = true;
            getSomeInfo();
        }else{
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_PHONE);
        }
    }

    // 检测必要权限
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void prepare_permiss() {
        // A variant of checkPermissions that checks read and write separately and also asks for
        // CALL_PHONE. Its request code is 1, which matches no named constant, so the answer
        // reaches the default branch of onRequestPermissionsResult.
        List<String> permissionList = new ArrayList<>();
        //位置信息权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }else
            HAS_LOCATION = true;
        //读取权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        //写入权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        //手机信息权限
        if (ActivityCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        //呼叫权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CALL_PHONE);
        }

        //音频权限(仅检测, 不申请)
        ActivityCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.RECORD_AUDIO);

        //摄像头权限(仅检测, 不申请)
        ActivityCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.CAMERA);

        //Wifi检测权限
        if (ActivityCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.ACCESS_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_WIFI_STATE);
        }


        if(!permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            HAS_STORAGE = true;  //允许读写操作
            // Builds the same storage path as initLoggerAndConfig, creates it if absent and shows
            // a dialog when it still does not exist; the config is loaded only while Config.Conf
            // is null.
            Config.storage = Environment.getExternalStorageDirectory() + "/" + Config.default_storage + "/";

            if(!new File(Config.storage).exists())
                new File(Config.storage).mkdir();

            if(!new File(Config.storage).exists())
                DialogBuild.build(getApplication(), "\u521b\u5efa\u5de5\u4f5c\u76ee\u5f55\u5931\u8d25");

            if(Config.Conf == null)
                Config.getConfig(this);
        }

        if(!permissionList.contains(Manifest.permission.READ_PHONE_STATE) && (!HAS_PHONE_STATE)) {
            HAS_PHONE_STATE = true;
            getSomeInfo();
        }
        //申请权限集
        if (!permissionList.isEmpty()) {  //存在未授权的权限
            String[] permissions = permissionList
                    .toArray(new String[permissionList.size()]);
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    //检测一组权限是否全部授予
    protected boolean checkSinglePermissions(Context context, String[] permissions) {
        // Returns false at the first permission that is not granted; an empty array returns true.
        for(int i=0; i<permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test as checkSinglePermissions for one permission, checked through ActivityCompat
     * against the given activity.
     */
    protected boolean checkSinglePermission(Activity activity, String permission) {
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }


    /**
     * Wraps one permission in an array; the answer arrives later in onRequestPermissionsResult
     * under requestCode.
     */
    protected void requestSinglePermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(BaseActivity.this, new String[] {permission}, requestCode);
    }

    protected void requestSinglePermission(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
    }


    //检査某一个权限
    public boolean checkAndRequestPermission(Context context, String permission){
        // Returns false right after starting the request with code 1, so the caller must wait for
        // onRequestPermissionsResult, where code 1 reaches the default branch.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{permission},1);
            return false;
        }
        else
            return true;
    }
    //检查多个权限
    public boolean checkAndRequestPermission(Context context, String[] permissions, int requestCode){

        // Only the permissions not yet granted are requested. It returns true when none are
        // missing, which includes an empty array; otherwise it returns false and the answer comes
        // under requestCode.
        List<String> mPermissionList = new ArrayList<>();
        for (int i=0;i<permissions.length;i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size()>0) {
            String[] requetPermissions = mPermissionList.toArray(new String[mPermissionList.size()]);
            ActivityCompat.requestPermissions(this,requetPermissions, requestCode);
            return false;
        }
        else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The alert-window code skips the switch and goes straight to super. PERMISSIONS_REQUEST
        // and default break and then also reach super, while the three single-purpose cases return
        // before it.
        if (requestCode != REQUEST_PERMISSION_ALERT_WINDOW) {
            switch (requestCode) {
                case PERMISSIONS_REQUEST:
                    this.dealPermissions(requestCode, permissions, grantResults);
                    break;
                case REQUEST_PERMISSION_LOCATION:
                    // Only the first result is read. An empty grantResults, possible when the
                    // request is interrupted, counts as denied and clears the flag.
                    if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                        HAS_LOCATION = true;
                    }
                    else{
                        HAS_LOCATION = false;
                    }
                    return;
                case REQUEST_PERMISSION_STORAGE:
                    if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                        HAS_STORAGE = true;
                        initLoggerAndConfig();
                    }
                    else {
                        HAS_STORAGE = false;
                    }
                    return;
                case REQUEST_PERMISSION_PHONE:
                    if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                        HAS_PHONE_STATE = true;
                        getSomeInfo();
                    }
                    else {
                        HAS_PHONE_STATE = false;
                    }
                    return;
                default:
                    // verifyPermissions needs every result granted; an empty array has no failing
                    // element, so it counts as success here.
                    if (verifyPermissions(grantResults)) {
                        this.permissionSuccess(requestCode);
                    } else {
                        this.permissionFail(requestCode);
                    }
                    break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void dealPermissions(int requestCode, String[] permissions, int[] grantResults) {
        // The work runs on a new thread, so the static flags and Config fields are written off the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop makes a single pass; the break in the catch ends it after the exception
                // is logged.
                for(int i=0; i<1; i++) {

                    try {
                        // Read and write start true, so a request that did not include them still
                        // counts as storage granted. Phone starts false, so it must be present and
                        // granted. Example: FINE, COARSE, READ, WRITE with read denied gives
                        // readflag false, so storage setup is skipped, while a granted FINE still
                        // sets HAS_LOCATION.
                        boolean writeflag = true;
                        boolean readflag = true;
                        boolean readphone = false;
                        // permissions and grantResults are parallel arrays, so index ii pairs each
                        // name with its result; location is only ever set true here, never
                        // cleared.
                        for (int ii = 0; ii < permissions.length; ii++) {
                            if (permissions[ii].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                if (grantResults[ii] != PackageManager.PERMISSION_GRANTED)
                                    writeflag = false;
                            if (permissions[ii].equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                                if (grantResults[ii] != PackageManager.PERMISSION_GRANTED)
                                    readflag = false;
                            if (permissions[ii].equals(Manifest.permission.READ_PHONE_STATE))
                                if (grantResults[ii] == PackageManager.PERMISSION_GRANTED)
                                    readphone = true;
                            if(permissions[ii].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                if (grantResults[ii] == PackageManager.PERMISSION_GRANTED) {
                                    HAS_LOCATION = true;
                                }
                            }
                        }
                        if(readflag && writeflag) {
                            HAS_STORAGE = true;

                            // Repeats the steps of initLoggerAndConfig in the same order, with the
                            // activity passed as BaseActivity.this because this is the Runnable
                            // inside the thread.
                            Config.storage = Environment.getExternalStorageDirectory() + "/" + Config.default_storage + "/";
                            Config.setLog4j();

                            if(!new File(Config.storage).exists())
                                new File(Config.storage).mkdir();

                            if(!new File(Config.storage).exists())
                                DialogBuild.build(getApplication(), "\u521b\u5efa\u5de5\u4f5c\u76ee\u5f55\u5931\u8d25");

                            if(Config.Conf == null)
                                Config.getConfig(BaseActivity.this);
                        }
                        // Here getSomeInfo is not guarded by HAS_PHONE_STATE, so a granted result
                        // gathers the device info again.
                        if (readphone) {
                            HAS_PHONE_STATE = true;
                            getSomeInfo();
                        }
                    }catch (Exception e){
                        logger.warn(Lib.getTrace(e));
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Returns true only if every entry is PERMISSION_GRANTED, and true for an empty array.
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Public, so subclasses can override it to act on codes that reach the default branch; here it
     * only logs the code under the tag TAG.
     */
    public void permissionSuccess(int requestCode) {
        Log.e("TAG","\u83b7\u53d6\u6743\u9650\u6210\u529f="+requestCode);
    }

    /**
     * Counterpart of permissionSuccess for a default-branch request with any result that is not
     * granted.
     */
    public void permissionFail(int requestCode) {
        Log.e("TAG","\u83b7\u53d6\u6743\u9650\u5931\u8d25="+requestCode);
    }

    private void initLoggerAndConfig() {
        // The path is the external storage root, a slash, Config.default_storage and a trailing
        // slash; log4j is set up before the directory check.
        Config.storage = Environment.getExternalStorageDirectory() + "/" + Config.default_storage + "/";
        Config.setLog4j();

        // mkdir creates only the last path level, so the second exists check catches a failure and
        // shows a dialog instead of throwing.
        if(!new File(Config.storage).exists())
            new File(Config.storage).mkdir();

        if(!new File(Config.storage).exists())
            DialogBuild.build(getApplication(), "\u521b\u5efa\u5de5\u4f5c\u76ee\u5f55\u5931\u8d25");

        // Skipped once Config.Conf is set, so the configuration is read once per process while it
        // stays loaded.
        if(Config.Conf == null)
            Config.getConfig(this);
    }

    /**
     * Despite the name it returns nothing. It shows a prompt only when the app is not exempt from
     * battery optimization, and a null PowerManager leaves isIgnoring false, so the prompt is
     * shown in that case too.
     */
    public void isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }

        if (!isIgnoring) {
            try {
                // The keys status, content and hascancel are passed to DialogBuild.build; any
                // exception from building or showing the dialog is caught and logged.
                JSONObject params = new JSONObject();
                params.put("status", "tips");
                params.put("content", "\u5f3a\u70c8\u5efa\u8bae\u60a8\u5141\u8bb8\u672c\u8f6f\u4ef6\u540e\u53f0\u8fd0\u884c, \u540c\u65f6\u5efa\u8bae\u8bbe\u7f6e\u4e3a\u81ea\u542f\u52a8, \u4ee5\u65b9\u4fbf\u60a8\u4e0d\u4f1a\u9519\u8fc7\u6c42\u6551\u4fe1\u53f7.(\u82e5\u5df2\u8bbe\u7f6e\uff0c\u53ef\u5ffd\u7565\u6b64\u63d0\u793a)");
                params.put("hascancel", true);
                StatusDialog dialog = DialogBuild.build(this, params);
                dialog.SetInterface(new DialogBuildInterface() {
                    @Override
                    public void exec_ok(JSONObject params) {
                        // Confirm leads to the vendor or auto-start settings; cancel does nothing.
                        requestIgnoreBatteryOptimizations();
                    }

                    @Override
                    public void exec_cancel(JSONObject params) {
                    }
                });
                dialog.SetCancleName("\u53d6\u6d88");
                dialog.SetConfirmName("\u53bb\u8bbe\u7f6e");
                dialog.show();

            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    }

    //打开各厂商的后台运行/自启动设置界面
    public void requestIgnoreBatteryOptimizations() {
        // Picks a settings screen by the RomUtil checks. Each vendor branch builds an explicit
        // intent to a fixed component and starts it only if queryIntentActivities finds a match;
        // otherwise, and on any other system, it falls back to
        // AutoStartUtils.startToAutoStartSetting.
        try {
            if (RomUtil.isMiui()) {
                // The action is set to the package name, but the explicit component set next is
                // what selects the target; the extras pass the package and its label to that
                // screen.
                Intent intent = new Intent(getPackageName());
                ComponentName componentName = ComponentName.unflattenFromString("com.miui.powerkeeper/.ui.HiddenAppsConfigActivity");
                intent.setComponent(componentName);
                intent.putExtra("package_name", getPackageName());
                intent.putExtra("package_label", getResources().getString(R.string.app_name));
                List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfos.size() > 0) {
                    startActivity(intent);
                } else {
                    AutoStartUtils.startToAutoStartSetting(this);
                }
            }
            else if (RomUtil.isEmui()) {
                Intent intent = new Intent(getPackageName());
                // NEW_TASK is set on this branch only; startActivity from an activity does not
                // require it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                intent.setComponent(comp);
                List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfos.size() > 0) {
                    startActivity(intent);
                } else {
                    AutoStartUtils.startToAutoStartSetting(this);
                }
            } else {
                AutoStartUtils.startToAutoStartSetting(this);
            }
        } catch (Exception e) {
            // Any failure, such as a component that cannot be started, is printed and the method
            // returns without opening anything.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen gives no useful resultCode, so the provider state is read again; if
        // GPS is still off, a dialog is shown.
        if(requestCode  == PRIVATE_GPS_CODE){
            LocationManager alm = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );
            boolean ok = alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!ok) {
                DialogBuild.build(this, "\u60a8\u6ca1\u6709\u5f00\u542fGPS\uff0c\u4f4d\u7f6e\u4fe1\u606f\u65e0\u6cd5\u83b7\u53d6");
            }
        }
    }

    public void checkNotifySetting() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // The prompt appears only when notifications are off for the app; confirm opens the
        // notification settings and cancel does nothing.
        boolean isOpened = manager.areNotificationsEnabled();
        if(!isOpened) {
            try {
                JSONObject params = new JSONObject();
                params.put("status", "warn");
                params.put("content", "\u5efa\u8bae\u60a8\u6253\u5f00\u9501\u5c4f\u901a\u77e5,\u4ee5\u65b9\u4fbf\u968f\u65f6\u63a5\u6536\u9644\u8fd1\u7684\u6c42\u6551\u4fe1\u606f");
                params.put("hascancel", true);
                StatusDialog dialog = DialogBuild.build(this, params);
                dialog.SetInterface(new DialogBuildInterface() {
                    @Override
                    public void exec_ok(JSONObject params) {
                        openNotifySetting();
                    }

                    @Override
                    public void exec_cancel(JSONObject params) {

                    }
                });
                dialog.SetCancleName("\u53d6\u6d88");
                dialog.SetConfirmName("\u53bb\u8bbe\u7f6e");
                dialog.show();

            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    }

    private void openNotifySetting() {
        try {
            // The action string is the system's app notification settings action. Both the
            // standard provider extras and the app_package and app_uid keys are set, so the screen
            // can read whichever keys it expects.
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            intent.putExtra("android.provider.extra.CHANNEL_ID", getApplicationInfo().uid);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
            startActivity(intent);
        } catch (Exception e) { //抛出异常就直接打开设置页面
            e.printStackTrace();
            // Fallback when the notification screen cannot be started: it opens this app's details
            // page through a package: URI built with Uri.fromParts.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    public void checkAlertWindow() {
        // Overlay permission is checked only on API 23 and above, where Settings.canDrawOverlays
        // exists; below that no prompt is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            try {
                JSONObject params = new JSONObject();
                params.put("status", "warn");
                params.put("content", "\u4e3a\u4e86\u65b9\u4fbf\u60a8\u80fd\u968f\u65f6\u6536\u5230\u6c42\u6551\u4fe1\u606f\uff0c\u5efa\u8bae\u60a8\u5141\u8bb8\u672c\u8f6f\u4ef6\u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u5c42\u663e\u793a");
                params.put("hascancel", true);
                StatusDialog dialog = DialogBuild.build(this, params);
                dialog.SetInterface(new DialogBuildInterface() {
                    @Override
                    public void exec_ok(JSONObject params) {
                        openAlertWindow();
                    }

                    @Override
                    public void exec_cancel(JSONObject params) {
                    }
                });
                dialog.SetCancleName("\u53d6\u6d88");
                dialog.SetConfirmName("\u53bb\u8bbe\u7f6e");
                dialog.show();

            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    }

    @RequiresApi(api=Build.VERSION_CODES.M)
    private void openAlertWindow() {
        // Opens the overlay settings for this package. REQUEST_PERMISSION_ALERT_WINDOW is the code
        // onRequestPermissionsResult skips, and this result goes to onActivityResult.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        this.startActivityForResult(intent, REQUEST_PERMISSION_ALERT_WINDOW);
    }

    private void getSomeInfo() {
        String imei = "";
        try {
            // Calls getImei(int) by reflection for slots 0 to 3, stops at the first null and joins
            // the values with semicolons. Example: slots 0 and 1 return A and B and slot 2 returns
            // null, giving A;B. Any exception is logged, and the IMEIs gathered before it are
            // kept.
            TelephonyManager telephonyManager = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            Method method = telephonyManager.getClass().getMethod("getImei", int.class);
            for (int i = 0; i < 4; i++) {
                String _imei = (String) method.invoke(telephonyManager, i);
                if (_imei == null) break;
                else {
                    if (imei.length() != 0) imei += ";";
                    imei += _imei;
                }
            }
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
        }

        // The IMEI and the Android ID are stored even when the reflection above failed, so
        // AndroidImei may be empty.
        Config.AndroidImei = imei;
        Config.AndroidID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            // The finally block leaves AndroidName non-null even when there is no adapter or
            // getName throws; an exception still leaves the method after the finally, and the
            // fields below are not set.
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter(); //获取手机蓝牙信息
            if (myDevice != null) {
                String deviceName = myDevice.getName();
                if (deviceName != null)
                    Config.AndroidName = deviceName;
            }
        } finally {
            if (Config.AndroidName == null)
                Config.AndroidName = "";
        }
        Config.AndroidModel = android.os.Build.MODEL;
        Config.AndroidBrand = android.os.Build.BRAND;
        // The version is a fixed string written here rather than read from the package info.
        Config.AndroidVersion = "0.2.1";
        Config.AndroidMAC = Utils.getMacFromHardware();
    }

    protected Message getHandlerMessage(String error) {
        // Message.obtain takes a Message from the shared pool; the error text is stored in the
        // data bundle under the key error.
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putString("error", error);
        message.setData(data);
        return message;
    }

    protected Message getHandlerMessage(String opt, String error) {
        // Same as the single-argument form, plus the operation under the key opt.
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putString("opt", opt);
        data.putString("error", error);
        message.setData(data);
        return message;
    }


    /**
     * Writes opt and error into the caller's bundle, replacing any existing values under those
     * keys, and attaches that same bundle to the message.
     */
    protected Message getHandlerMessage(Bundle data, String opt, String error) {
        Message message = Message.obtain();
        data.putString("opt", opt);
        data.putString("error", error);
        message.setData(data);
        return message;
    }


}
