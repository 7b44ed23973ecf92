/*
 * Shows an animated splash screen, then sends the user either to the login screen or straight to
 * the main screen. On resume, or on a network-service broadcast, sendLoginInfo reads the saved
 * login record on a worker thread. It and dealLoginJSON rebuild Config.login_json and
 * Config.LoginInfo and post a result string to handler on the main thread. The handler routes "ok"
 * to startActivityToMain and anything else to startActivityToLogin. The shared isStartWay flag
 * lets only the first of these navigations happen, and an agreement dialog comes before the login
 * screen until the user has accepted it once.
 */
package hl.doctor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.bumptech.glide.Glide;
import com.tencent.bugly.crashreport.CrashReport;

import hl.doctor.lib.ActivityUtils;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.Lib;
import hl.doctor.lib.StatusDialog;
import hl.doctor.lib.services.AmapServ;
import hl.doctor.lib.services.NetServ;
import hl.doctor.utils.SharedPreferenceUtil;
import hl.doctor.utils.Utils;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class StartPageActivity extends BaseActivity {
    private static Logger logger = Logger.getLogger(StartPageActivity.class);

    /**
     * Static, so a service bound by one instance of this activity stays visible to later
     * instances; the ServiceConnection callbacks below set and clear these fields.
     */
    private static AmapServ amapServ;
    private static NetServ netServ;

    private ImageView imageView;

    /**
     * Saved login record, read once in onCreate and afterwards only read by the worker thread and
     * dealLoginJSON.
     */
    private JSONObject jsonObject;

    /**
     * Set by the first call to startActivityToLogin or startActivityToMain; later calls return at
     * once, so repeated broadcasts or results cannot start a second screen.
     */
    private boolean isStartWay;

    /**
     * The same list is passed to checkSinglePermissions both in onResume and in the broadcast
     * receiver.
     */
    private String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        imageView = findViewById(R.id.image_start_page);

        jsonObject = SharedPreferenceUtil.getInstance().getLoginInfo(getApplicationContext());
        isStartWay = false;

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity lifetime; moving either call breaks that pairing.
        serverBroadcastReceiver = new ServerBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hl.doctor.netserv.connected");
        intentFilter.addAction("hl.doctor.netserv.disconnect");
        registerReceiver(serverBroadcastReceiver,intentFilter);
    }

    @Override
    protected void onStart() {
        // Reloads the splash animation each time the activity becomes visible.
        Glide.with(this)
                .asGif()
                .load(R.drawable.start_anime28)
                .fitCenter()
                .into(imageView);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the check fails, the login attempt is retried after ten seconds, but only if
        // netServ is still null at that moment; a service connected by then suppresses the retry.
        if(checkSinglePermissions(this, permissions)){
            sendLoginInfo();
        }else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(netServ == null)
                        sendLoginInfo();
                }
            },10000);
        }
    }

    /*  Defines callbacks for service binding, passed to bindService()  */

    private ServiceConnection conn_net = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to NetServ.ServiceBinder, so binding this connection to any other
            // service would throw ClassCastException here.
            netServ = ((NetServ.ServiceBinder) service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            netServ = null;
        }
    };

    private ServiceConnection conn_amap = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            amapServ= ((AmapServ.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            amapServ = null;
        }
    };

    /**
     * Both services are bound with BIND_AUTO_CREATE, which creates each service if it is not
     * running; the bound instances arrive later through conn_amap and conn_net.
     */
    private void bind_net_gps_server() {
        Intent it_amap = new Intent(this, AmapServ.class);
        bindService(it_amap, conn_amap, Context.BIND_AUTO_CREATE);

        Intent it_net = new Intent(this, NetServ.class);
        bindService(it_net, conn_net, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(serverBroadcastReceiver);
    }

    private ServerBroadcastReceiver serverBroadcastReceiver;
    class ServerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions trigger the same reload of saved login data, and nothing happens while
            // the permission check fails.
            if(intent == null || TextUtils.isEmpty(intent.getAction()))
                return;
            if(!checkSinglePermissions(StartPageActivity.this, permissions))
                return;
            if(intent.getAction().equals("hl.doctor.netserv.connected")){
                sendLoginInfo();
            }else if(intent.getAction().equals("hl.doctor.netserv.disconnect")){
                sendLoginInfo();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Takes the login path whatever the grant results are, with a 1500 ms delay instead of the
        // 500 ms used after a failed login.
        startActivityToLogin(1500);
    }

    /**
     * Runs on a new thread and reports its outcome only through handler. Auto login goes ahead
     * only when login_json is non-empty and both identity and isAutoLogin are true. A missing
     * boolean key makes getBoolean throw, which lands in the catch below and yields "login json
     * error", sending the user to login.
     */
    private void sendLoginInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(jsonObject.has("login_json")){
                        String savedLoginJson = jsonObject.getString("login_json");
                        // Only the keys are logged; the values hold credentials
                        logger.warn(String.valueOf(jsonObject.names()));

                        if(!TextUtils.isEmpty(savedLoginJson) && jsonObject.getBoolean("identity") && jsonObject.getBoolean("isAutoLogin")) {
                            Config.login_json = new JSONObject(savedLoginJson);

                            // The saved LoginInfoJson string is parsed as the reply that
                            // dealLoginJSON checks; without it the result is "disconnected
                            // server", which the handler treats as a failure.
                            if(jsonObject.has("LoginInfoJson") && !TextUtils.isEmpty(jsonObject.getString("LoginInfoJson"))){
                                JSONObject retJSON = new JSONObject(jsonObject.getString("LoginInfoJson"));
                                dealLoginJSON(jsonObject, retJSON);
                            }else{
                                handler.sendMessage(getHandlerMessage("login", "disconnected server"));
                            }
                        }else{
                            logger.warn("No Login JSON info");
                            handler.sendMessage(getHandlerMessage("login", "no Login json info"));
                        }
                    }else{
                        handler.sendMessage(getHandlerMessage("login", "no login json"));
                    }
                }catch (Exception e){
                    handler.sendMessage(getHandlerMessage("login", "login json error"));
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }

    /**
     * Turns the stored reply into Config.LoginInfo. An "error" key ends processing with that text
     * as the result. A missing "user" key, a non-numeric persontype or any other JSON failure
     * throws back to the catch in sendLoginInfo.
     */
    private void dealLoginJSON(JSONObject jsonObject, JSONObject retJSON) throws  Exception{
        if(retJSON.has("error")){
            handler.sendMessage(getHandlerMessage("login", retJSON.getString("error")));
        }else {
            JSONObject loginInfo = new JSONObject();
            if (retJSON.has("closetime")) {
                long distance = Utils.getTimeDistance(Utils.getNowDate(), retJSON.getString("closetime"));
                // Adding one lets a distance of zero count as valid. For example, 0 + 1 > 0
                // passes, while -1 + 1 = 0 fails and posts the expiry message. Processing still
                // continues and later posts "ok", but the earlier failure message is handled first
                // and sets isStartWay, so the later "ok" is ignored.
                if(distance + 1 > 0) {
                    loginInfo.put("closetime", retJSON.getString("closetime"));
                }else{
                    handler.sendMessage(getHandlerMessage("login", "会员已过期"));
                }
            }
            boolean haschange = false;
            // Cached coordinates are overwritten only while they are negative. If only lat
            // qualifies, latest_latlon pairs the new latitude with the existing longitude, and the
            // accuracy is fixed at 200 either way.
            if (retJSON.has("lat") && AmapServ.latest_lat < 0) {
                AmapServ.latest_lat = retJSON.getDouble("lat");
                haschange = true;
            }
            if (retJSON.has("lon") && AmapServ.latest_lon < 0) {
                AmapServ.latest_lon = retJSON.getDouble("lon");
                haschange = true;
            }
            if (haschange) {
                AmapServ.latest_latlon = new LatLng(AmapServ.latest_lat, AmapServ.latest_lon);
                AmapServ.latest_accuracy = 200;
            }
            Config.isLogin = jsonObject.getBoolean("identity");
            loginInfo.put("identity", jsonObject.getBoolean("identity"));
            loginInfo.put("isAutoLogin", jsonObject.getBoolean("isAutoLogin"));
            if (retJSON.has("invitecode"))
                loginInfo.put("invitecode", retJSON.getString("invitecode"));
            if (retJSON.has("persontype"))
                loginInfo.put("persontype", Integer.valueOf(retJSON.getString("persontype")));
            loginInfo.put("user", retJSON.getString("user"));
            loginInfo.put("username", jsonObject.getString("username"));
            // The password value comes from the saved record, not from the reply, but is copied
            // only when the reply has a password key.
            if (retJSON.has("password"))
                loginInfo.put("password", jsonObject.getString("password"));
            if (retJSON.has("token"))
                loginInfo.put("token", retJSON.getString("token"));
            if (retJSON.has("braceletid"))
                loginInfo.put("braceletid", retJSON.getString("braceletid"));
            if (retJSON.has("openid"))
                loginInfo.put("openid", retJSON.getString("openid"));

            // Tags crash reports with the saved username.
            CrashReport.setUserId(jsonObject.getString("username"));
            Config.LoginInfo = loginInfo;
            handler.sendMessage(getHandlerMessage("login", "ok"));
        }
    }

    private Runnable runnableToLogin = new Runnable() {
        @Override
        public void run() {
            Intent it = new Intent(StartPageActivity.this, LoginActivity.class);
            startActivity(it);
            finish();
        }
    };

    private Runnable runnableToMain = new Runnable() {
        @Override
        public void run() {
            Intent it = new Intent(StartPageActivity.this, MainActivity.class);
            startActivity(it);
            // Login info is persisted through SharedPreferenceUtil after MainActivity is started
            // and before this screen finishes.
            SharedPreferenceUtil.getInstance().saveLoginInfo(getApplicationContext());
            finish();
        }
    };

    private void startActivityToLogin(long delayMillis){
        if(isStartWay)
            return;
        isStartWay = true;
        // Once the agreement has been saved, later launches skip the dialog and only post the
        // delayed login runnable.
        if(SharedPreferenceUtil.getInstance().getAgreement(this))
            handler.postDelayed(runnableToLogin,delayMillis);
        else {
            StatusDialog statusDialog = new StatusDialog(this,"服务协议和隐私政策",
                    "请你务必审慎阅读、充分理解“隐私政策和用户协议”各条款，包括但不限于：" +
                            "为了想你提供紧急救援、内容分析等服务，我们需要收集你的设备信息、操作日志等个人信息。" +
                            "你可以在“系统设置”中查看、变更、删除个人信息并管理你的授权。" +
                            "<br /><br />" +
                            "你可以阅读<a href=\""+ Config.agreementPath + "\">《隐私政策和用户协议》</a>（《软件使用协议》）了解详细信息。" +
                            "如你同意，请点击“同意”开始接受我们的服务。");
            statusDialog.SetInterface(new DialogBuildInterface() {
                @Override
                public void exec_ok(JSONObject jsonObject) {
                    // The login runnable is posted only on agreement, and the agreement is stored
                    // so the dialog does not appear again.
                    handler.postDelayed(runnableToLogin,delayMillis);
                    SharedPreferenceUtil.getInstance().saveAgreement(StartPageActivity.this);
                }

                @Override
                public void exec_cancel(JSONObject jsonObject) {
                    // Declining closes every activity through ActivityUtils instead of continuing
                    // to login.
                    ActivityUtils.finishAllActivity(true);
                }
            });
            statusDialog.SetCancle(true);
            statusDialog.SetCancleName("暂不使用");
            statusDialog.SetConfirmName("同意");
            statusDialog.show();
        }
    }

    private void startActivityToMain(){
        if(isStartWay)
            return;
        isStartWay = true;
        handler.postDelayed(runnableToMain,500);
    }

    /* Deal with background thread results */
    private Handler handler = new Handler() {
        // The handler field is created with the activity on the main thread, so messages sent from
        // the worker thread are handled there. Only bundles with an "error" entry matter: "ok"
        // with opt "login" goes to main, "ok" with another opt does nothing, and any other text
        // goes to login after 500 ms.
        @Override
        public void handleMessage(android.os.Message msg){
            super.handleMessage(msg);
            try{
                Bundle data = msg.getData();
                if (data.containsKey("error")) {
                    if(data.getString("error","").equals("ok")){
                        if(data.containsKey("opt") && data.getString("opt","").equals("login"))
                            startActivityToMain();
                    }else{
                        startActivityToLogin(500);
                    }
                }
            }catch (Exception e){
                logger.warn(Lib.getTrace(e));
            }
        };
    };
}
