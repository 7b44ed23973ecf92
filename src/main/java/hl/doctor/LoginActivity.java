/*
 * Drives the login screen, which offers an account-and-password mode, a phone-and-SMS-code mode
 * and a WeChat authorization path, and opens MainActivity when a login succeeds. On creation it
 * restores the stored login details and binds the network and map services, whose binders land in
 * the static netserv and amapserv fields. It also listens for network-service broadcasts to keep
 * the server status text current. Each server request runs on a worker thread and reports back
 * through a Handler: handler routes messages by their opt tag for SMS, server-status and
 * membership-check results and treats untagged messages as the final login outcome, while
 * wxHandler routes by result_code. An account login first checks membership, then login() verifies
 * permissions and the connection and, after a short delay, starts LoginThread, which fills the
 * shared Config state.
 */
package hl.doctor;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.amap.api.maps.model.LatLng;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.ErrorCache;
import hl.doctor.lib.Lib;
import hl.doctor.lib.MyClickListener;
import hl.doctor.lib.StatusDialog;
import hl.doctor.lib.services.AmapServ;
import hl.doctor.lib.services.NetServ;
import hl.doctor.manager.ForgetPasswordActivity;
import hl.doctor.manager.NetConfigActivity;
import hl.doctor.manager.RegisterUserActivity;
import hl.doctor.me.RenewActivity;
import hl.doctor.utils.SharedPreferenceUtil;

import java.util.Date;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Relies on members inherited from BaseActivity that are not declared here: the permission flags
 * HAS_STORAGE, HAS_PHONE_STATE and HAS_LOCATION, PERMISSIONS_REQUEST, checkPermissions,
 * dealPermissions and getHandlerMessage, which builds the Bundle-carrying messages that both
 * handlers read.
 */
public class LoginActivity extends BaseActivity {
    private static Logger logger = Logger.getLogger(LoginActivity.class.getName());

    private CheckBox checkBoxAutoLogin;
    private EditText editUserName;
    private EditText editSMSCode;

    /**
     * Progress dialog shown while a request is in flight; each result branch in handler and
     * wxHandler dismisses it, and wxLogin swaps in a fresh instance before the WeChat request.
     */
    DoingDialog doingdialog = null;

    /**
     * Set by conn_net once the bind completes and cleared when the service disconnects, so it is
     * null for a while after onCreate; checkNetServ polls it for that reason, and every request
     * path checks it before use.
     */
    public static NetServ netserv = null;
    public static AmapServ amapserv = null;
    private Intent amapIntent;
    private Intent netIntent;

    private int isUpdate = 0;
    /**
     * Loaded from the stored login info; it seeds the auto-login checkbox and decides whether
     * initAutoLoginInfo prefills the saved password.
     */
    private boolean isAutoLogin = false;

    /**
     * True means the account-and-password panel is active and false means the phone-and-SMS panel
     * is. It selects the validation in btn_login, the fields LoginThread sends and the identity
     * value stored in Config.LoginInfo.
     */
    private boolean isShowVIP;
    private LinearLayout linearVIP;
    private LinearLayout linearVisitor;

    private TextView buttonGetSMSCode;
    private TextView textSwitchVIPAndVisitor;

    /**
     * Start out as the stored credentials; btn_login overwrites username and password with the
     * typed values so the membership-check callback in handler can log in with them later.
     */
    private String username;
    private String password;
    private String token;

    /**
     * Last login request built by LoginThread or wxLoginRunnable. It is written from worker
     * threads, and volatile makes the newest reference visible to other threads.
     */
    public static volatile JSONObject login_json = null;

    private IWXAPI iwxapi;

    private ImageView config;
    private SMSCodeCountDownTimer smsCodeCountDownTimer;
    /**
     * True when the launching intent passes isLogined, and set after a successful password login
     * just before the activity finishes.
     */
    private boolean isLogined = false;

    /**
     * Request code for the app-settings screen opened from the permission warning;
     * onActivityResult matches it to recheck permissions when the user returns.
     */
    private final int REQUEST_LOGIN_PERMISSION = 0X1101;

    private long start_page_milliseconds = 0;
    private long lastOnBack = 0;

    private TextView textServerState;

    private LoginBroadcastReceiver loginBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isLogined = getIntent().getBooleanExtra("isLogined", false);

        // Created before any listener can fire, because the SMS button and btn_login show this
        // dialog.
        doingdialog = new DoingDialog(this);
        //更换标题栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds, so this flag is set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            try {
                window.setStatusBarColor(ContextCompat.getColor(LoginActivity.this, R.color.background));
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
        // Lets the layout extend under the status bar and asks for dark status-bar icons against
        // the light background colour.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        try {
            TextView versionText = findViewById(R.id.app_version);
            versionText.setText("0.2.1");
        } catch (Exception e) {
        }
        // init_switch_btn must run first, because it assigns linearVIP, linearVisitor,
        // editUserName, editSMSCode and checkBoxAutoLogin, which updateLoginLinear and
        // initAutoLoginInfo dereference below.
        init_switch_btn();
        init_register_btn();
        // Creates the hidden server-config button before initHideTest, called inside it, wires the
        // header taps that reveal it.
        init_config_btn();
        init_login_btn();

        textServerState = findViewById(R.id.text_server_status);

        // The receiver is registered before binding so that connect, disconnect and timeout
        // broadcasts sent while the service starts still reach the status text; checkNetServ
        // covers a service that is already connected and sends no broadcast.
        registerBroadcast();
        checkNetServ();
        bind_net_gps_server();
        // Must run before updateLoginLinear and initAutoLoginInfo, which read the isShowVIP,
        // isAutoLogin, username and password values it loads.
        checkLoginInfo();
        updateLoginLinear();
        initAutoLoginInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WeChat flow: once an auth code is present and no openid has been obtained
        // yet, the code is exchanged with the server. wxLoginRunnable clears the code after the
        // server replies, so later resumes do not send it again.
        if (!TextUtils.isEmpty(Config.WX_Auth_CODE) && TextUtils.isEmpty(Config.WX_OPENID)) {
            wxLogin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each unbind and unregister pairs with the bind and register done in onCreate.
        unbindService(conn_amap);
        unbindService(conn_net);
        unregisterBroadcast();
    }

    /**
     * Back simply closes the login screen without calling the superclass handler.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * Restores the saved login state. With no identity key the screen defaults to account mode.
     * With identity true the username, password, auto-login flag and token are read when present.
     * With identity false the visitor panel is chosen and the credential fields are left
     * untouched. A JSON error is logged and whatever was read so far is kept.
     */
    private void checkLoginInfo() {
        JSONObject jsonObject = SharedPreferenceUtil.getInstance().getLoginInfo(LoginActivity.this);
        try {
            if (jsonObject.has("identity")) {
                isShowVIP = jsonObject.getBoolean("identity");
                if (isShowVIP) {
                    username = "";
                    if (jsonObject.has("username")) {
                        username = jsonObject.getString("username");
                    }
                    password = "";
                    if (jsonObject.has("password")) {
                        password = jsonObject.getString("password");
                    }
                    if (jsonObject.has("isAutoLogin")) {
                        isAutoLogin = jsonObject.getBoolean("isAutoLogin");
                    }
                    if (jsonObject.has("token")) {
                        token = jsonObject.getString("token");
                    }
                }
            } else {
                // No saved identity, for example on a first launch, so the account-and-password
                // panel is shown.
                isShowVIP = true;
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Publishes the NetServ instance through the static netserv field as soon as the bind
     * completes, and drops it when the service connection is lost.
     */
    private ServiceConnection conn_net = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            netserv = ((NetServ.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            netserv = null;
        }
    };

    /**
     * Same pattern for the map service, exposed through amapserv.
     */
    private ServiceConnection conn_amap = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            amapserv = ((AmapServ.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            amapserv = null;
        }
    };

    /**
     * Starts both services explicitly on a background thread so they keep running independently of
     * any binding, and binds only when all three permission flags are set.
     */
    private void start_net_gps_server() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                netIntent = new Intent(getApplicationContext(), NetServ.class);
                amapIntent = new Intent(getApplicationContext(), AmapServ.class);
                startService(netIntent);
                startService(amapIntent);
                if (LoginActivity.HAS_LOCATION && LoginActivity.HAS_STORAGE &&
                        LoginActivity.HAS_PHONE_STATE) {
                    bind_net_gps_server();
                }
            }
        }).start();
    }

    /**
     * BIND_AUTO_CREATE creates each service if it is not running. The binder arrives later on the
     * connection callbacks, so netserv and amapserv may still be null when this returns.
     */
    private void bind_net_gps_server() {
        Intent amapIntent = new Intent(this, AmapServ.class);
        bindService(amapIntent, conn_amap, Service.BIND_AUTO_CREATE);
        Intent netIntent = new Intent(this, NetServ.class);
        bindService(netIntent, conn_net, Service.BIND_AUTO_CREATE);
    }

    private int hideCount = 0;

    private void initTinkerTest() {
        logger.warn("this is a bug class -> Bug has been repaired");
        DialogBuild.build(this, "this is a bug class -> Bug has been repaired");
    }

    /**
     * A tap counter on the header image: the first two taps only count, and the third makes the
     * config button visible and resets the counter to zero.
     */
    private void initHideTest() {
        ImageView imageView = findViewById(R.id.image_login_header);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hideCount == 0) {
                    hideCount++;
                } else if (hideCount == 1) {
                    hideCount++;
                } else if (hideCount == 2) {
                    config.setVisibility(View.VISIBLE);
                    hideCount = 0;
                }
            }
        });
    }

    /**
     * Both links use touch listeners: ACTION_DOWN tints the text with the pressed colour, and
     * ACTION_UP restores the grey text colour and opens the target screen.
     */
    private void init_register_btn() {
        final TextView login_forget = findViewById(R.id.login_forget);
        login_forget.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    login_forget.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.pressed_color_true));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    login_forget.setTextColor(0XFF7C7F89);
                    //切换到密码找回页面
                    Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                    startActivity(intent);
                }
                // Returning false leaves the event unconsumed, so the view's own handling still
                // runs after the colour change.
                return false;
            }
        });
        final TextView login_register = findViewById(R.id.login_register);
        login_register.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    login_register.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.pressed_color_true));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    login_register.setTextColor(0XFF7C7F89);
                    //切换到注册页面
                    Intent intent = new Intent(LoginActivity.this, RegisterUserActivity.class);
                    startActivity(intent);
                }
                return false;
            }
        });
    }

    /*
    用于修改服务器地址
     */
    private void init_config_btn()
    {
        config = findViewById(R.id.login_config);
        // Opens NetConfigActivity, where the server address is edited; the button stays hidden
        // until revealed by initHideTest.
        config.setOnClickListener(new MyClickListener(
                new MyClickListener.AntiClickListener() {
                    @Override
                    public void onAntiClick(View view) {
                        Intent intent = new Intent(LoginActivity.this, NetConfigActivity.class);
                        startActivity(intent);
                    }
                }
        ));
        // INVISIBLE rather than GONE keeps the button's space in the layout, so revealing it does
        // not shift the other views.
        config.setVisibility(View.INVISIBLE);

        //增加隐藏测试按钮
        initHideTest();
    }

    /**
     * Swaps the button image on press and release and triggers btn_login on ACTION_UP; the boolean
     * result is always true.
     */
    public boolean init_login_btn() {
        // 登陆一下
        final ImageView btnlogin = findViewById(R.id.login_login);
        btnlogin.setOnTouchListener(new ImageView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnlogin.setImageResource(R.drawable.login_true);
                } //end of inner if
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnlogin.setImageResource(R.drawable.login_false);
                    btn_login();
                } //end of inner else if
                // Consuming ACTION_DOWN is what makes Android deliver the matching ACTION_UP to
                // this listener, which is where the login starts.
                return true;
            }//end of onTouch
        });
        // 返回值
        return true;
    }//end of init_login_btn

    /**
     * Clears every input, refills the account username, and restores the saved password only when
     * auto-login was on. It then focuses the active panel's username field and hides the soft
     * keyboard that focus would raise. Any failure, such as a missing view, is logged and leaves
     * the fields partly filled.
     */
    private void initAutoLoginInfo() {
        try {
            EditText login_username = findViewById(R.id.login_username);
            TextView login_password = findViewById(R.id.login_password);

            login_password.setText("");
            editUserName.setText("");
            editSMSCode.setText("");
            login_username.setText(username);
            if (isAutoLogin) {
                login_password.setText(password);
            }

            if (isShowVIP) {
                login_username.requestFocus();
                View view = getCurrentFocus();
                if (view != null) {            //若当前页面有获得焦点的View
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } else {
                editUserName.requestFocus();
                View view = getCurrentFocus();
                if (view != null) {            //若当前页面有获得焦点的View
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Wires the visitor panel: the SMS-code button and its enablement rule, the WeChat button, and
     * the link that toggles between the two login panels.
     */
    private void init_switch_btn() {
        linearVIP = findViewById(R.id.linear_vip_login);
        linearVisitor = findViewById(R.id.linear_visitor);
        buttonGetSMSCode = findViewById(R.id.button_get_sms_code);
        buttonGetSMSCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is known to be non-empty here, so substring(0, 1) cannot fail. Numbers
                // whose first digit is not 1 are rejected with a dialog before any request is
                // made.
                if (!TextUtils.isEmpty(editUserName.getText())) {
                    if (!editUserName.getText().toString().substring(0, 1).equals("1")) {
                        DialogBuild.build(LoginActivity.this, "暂时仅支持中国大陆的手机号！");
                    } else {
                        doingdialog.setMessage("请求验证码中...");
                        doingdialog.show();
                        sendGetLoginSMSCode();
                    }
                } else {
                    DialogBuild.build(LoginActivity.this, "手机号不能为空！");
                }
            }
        });
        editUserName = findViewById(R.id.visitor_login_username);
        editSMSCode = findViewById(R.id.visitor_login_sms_code);
        editUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables the SMS button only for a number of 11 or more characters starting with
                // 1 while the button shows its default label. For example, 13800000000 enables it,
                // but typing during the countdown leaves it disabled because the label then holds
                // the seconds text. The length test comes first, so substring never runs on an
                // empty field.
                if (editUserName.getText().toString().length() >= 11 &&
                        editUserName.getText().toString().substring(0, 1).equals("1") &&
                        buttonGetSMSCode.getText().toString().equals("获取验证码")) {
                    buttonGetSMSCode.setEnabled(true);
                    buttonGetSMSCode.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.pressed_color_true));
                } else {
                    buttonGetSMSCode.setEnabled(false);
                    buttonGetSMSCode.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.colorGray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        textSwitchVIPAndVisitor = findViewById(R.id.text_switch_vip_visitor);
        // Registers this app with the WeChat SDK under its app id; the returned IWXAPI sends the
        // authorization request below.
        iwxapi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
        LinearLayout textWeChatLogin = findViewById(R.id.text_wechat_login);
        textWeChatLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the WeChat client installed no request can be sent, so only a toast is
                // shown.
                if (!iwxapi.isWXAppInstalled()) {
                    Toast.makeText(LoginActivity.this, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                } else {
                    // Asks WeChat for user-info authorization; WeChat echoes the state value back
                    // with the result.
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    iwxapi.sendReq(req);
                    // Clearing both values after the request means onResume waits until a new auth
                    // code has been stored for this attempt.
                    Config.WX_OPENID = "";
                    Config.WX_Auth_CODE = "";
                }
            }
        });
        checkBoxAutoLogin = findViewById(R.id.checkbox_auto_login);
        textSwitchVIPAndVisitor.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                // Toggles the panel and the isShowVIP flag together. The link text always names
                // the other mode, and the auto-login checkbox is visible only in account mode.
                if (isShowVIP) {
                    linearVIP.setVisibility(View.GONE);
                    linearVisitor.setVisibility(View.VISIBLE);
                    checkBoxAutoLogin.setVisibility(View.INVISIBLE);
                    isShowVIP = false;
                    textSwitchVIPAndVisitor.setText(getString(R.string.text_vip_login));
                } else {
                    linearVisitor.setVisibility(View.GONE);
                    linearVIP.setVisibility(View.VISIBLE);
                    checkBoxAutoLogin.setVisibility(View.VISIBLE);
                    isShowVIP = true;
                    textSwitchVIPAndVisitor.setText(getString(R.string.text_visitor_login));
                }
            }
        });
    }

    /**
     * Applies the restored isShowVIP and isAutoLogin to the views, with the same visibility rules
     * the toggle link uses.
     */
    private void updateLoginLinear() {
        checkBoxAutoLogin.setChecked(isAutoLogin);
        if (isShowVIP) {
            linearVIP.setVisibility(View.VISIBLE);
            linearVisitor.setVisibility(View.GONE);
            checkBoxAutoLogin.setVisibility(View.VISIBLE);
            textSwitchVIPAndVisitor.setText(getString(R.string.text_visitor_login));
        } else {
            linearVisitor.setVisibility(View.VISIBLE);
            linearVIP.setVisibility(View.GONE);
            checkBoxAutoLogin.setVisibility(View.INVISIBLE);
            textSwitchVIPAndVisitor.setText(getString(R.string.text_vip_login));
        }
    }

    /**
     * Validates the active panel's inputs and stores the username, plus the password in account
     * mode, into Config. It then shows the progress dialog and starts either the membership check
     * or the SMS login. Every validation failure returns before the dialog is shown.
     */
    public void btn_login() {
        ////////////////
        // 隐藏软件盘 //
        ////////////////
        Lib.hide_input(this);
//username password
        TextView tv_username = findViewById(R.id.login_username);
        TextView tv_password = findViewById(R.id.login_password);
        String username = tv_username.getText().toString().trim();
        String password = tv_password.getText().toString().trim();

        // Account mode: an empty username or password opens a warning dialog whose OK button moves
        // focus to the offending field.
        if (isShowVIP) {
            //////////
            // 用户名 //
            //////////
            if (username.trim().length() == 0) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("status", "warn");
                    params.put("content", "用户名不能为空");
                    StatusDialog dialog = DialogBuild.build(LoginActivity.this, params);
                    dialog.SetInterface(new DialogBuildInterface() {
                        @Override
                        public void exec_ok(JSONObject params) {
                            TextView username = findViewById(R.id.login_username);
                            username.requestFocus();
                        }

                        @Override
                        public void exec_cancel(JSONObject params) {
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    DialogBuild.build(LoginActivity.this, Lib.getTrace(e));
                }
                return;
            }
            //////////
            // 用户密码 //
            //////////
            if (password.trim().length() == 0) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("status", "warn");
                    params.put("content", "密码不能为空");
                    final StatusDialog dialog = DialogBuild.build(LoginActivity.this, params);
                    dialog.SetInterface(new DialogBuildInterface() {
                        @Override
                        public void exec_ok(JSONObject params) {
                            TextView login_password = findViewById(R.id.login_password);
                            login_password.requestFocus();
                            dialog.dismiss();
                        }

                        @Override
                        public void exec_cancel(JSONObject params) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    DialogBuild.build(LoginActivity.this, Lib.getTrace(e));
                }
                return;
            }
            ////////////////
            // 设置用户名 //
            ////////////////
            try {
                // Persists the entered credentials through Config only when its configuration
                // object has been loaded; a failure is logged and the login still proceeds.
                if (Config.Conf != null) {
                    Config.Conf.put(this.getString(R.string.app_username), username);
                    Config.Conf.put(this.getString(R.string.app_userpass), password);
                    Config.setConfig(LoginActivity.this);
                } //end of if
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            } //end of trycatch
        } else {
//判断逻辑
            if (TextUtils.isEmpty(editUserName.getText())) {
                // Visitor checks run in order: empty phone, empty code, a phone shorter than 11
                // characters, then a code shorter than 4. For example, 1380013 has 7 characters,
                // so the field is cleared and the user must retype it.
                DialogBuild.build(LoginActivity.this, "手机号不能为空！");
                return;
            }

            if (TextUtils.isEmpty(editSMSCode.getText())) {
                DialogBuild.build(LoginActivity.this, "验证码不能为空！");
                return;
            }

            if (editUserName.getText().toString().trim().length() < 11) {
                DialogBuild.build(LoginActivity.this, "手机号格式不正确，请重新填写！");
                editUserName.setText("");
                return;
            }

            if (editSMSCode.getText().toString().trim().length() < 4) {
                DialogBuild.build(LoginActivity.this, "验证码长度不正确，请重新填写！");
                editSMSCode.setText("");
                return;
            }

            try {
                if (Config.Conf != null) {
                    Config.Conf.put(this.getString(R.string.app_username), editUserName.getText().toString().trim());
                    Config.setConfig(LoginActivity.this);
                } //end of if
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            } //end of trycatch
        }

        // The progress dialog stays up until handler reports a result or login() fails its
        // environment check.
        doingdialog.setMessage("登陆中...");
        doingdialog.show();

        // Saved on the activity because the VIPcheck branch of handler calls login with these
        // fields after the membership reply arrives.
        this.username = username;
        this.password = password;
        // Account logins go through the membership check, which then calls login with a 50 ms
        // delay; SMS logins call login directly with a 300 ms delay.
        if(isShowVIP)
            sendVIPCheckJSON(username);
        else
            login(username, password, 300);
    }

    /**
     * Waits up to 3 seconds on a background thread for netserv to be bound and open, checking
     * every 100 ms, which is about 30 checks. It reports success to handler once; if the deadline
     * passes, nothing is sent and the status changes only when a broadcast arrives.
     */
    private void checkNetServ() {
        new Thread(new Runnable() {
            @Override
            public void run() {
//默认网络服务器连接超时为3秒
                try {
                    long nowtime = (new Date()).getTime() + 3000;
                    while ((new Date()).getTime() < nowtime) {
                        if (netserv != null && !netserv.isClose()) {
                            handler.sendMessage(getHandlerMessage("netServ", "ok"));
                            break;
                        }
                        Lib.msleep(100);
                    }
                } catch (Exception e) {
                    logger.error(Lib.getTrace(e));
                }
            }
        }).start();
    }

    /**
     * Checks storage, phone-state and location permission in that order, then the server
     * connection, and stops at the first failure. A missing permission shows a dialog with a
     * settings shortcut; a missing connection shows a plain message.
     */
    public boolean check_env() {
        String errStr = "";
        if (!HAS_STORAGE) {
            errStr = "没有对手机存储卡的读或写权限。配置后，请重启。";
            showWarningDialog(errStr);
            return false;
        } //end of if
        if (!HAS_PHONE_STATE) {
            errStr = "没有获取状态，请检查是否含有获取手机状态权限。配置后，请重启。";
            showWarningDialog(errStr);
            return false;
        } //end of if
        if (!HAS_LOCATION) {
            errStr = "没有获取定位权限。配置后，请重启。";
            showWarningDialog(errStr);
            return false;
        } //end of if
        if (netserv != null && !netserv.isClose()) {
//empty do
        } //end of if
        else {
            errStr = "没有连接到服务器，请检查网络。";
            DialogBuild.build(LoginActivity.this, errStr);
            return false;
        } //end of else
        return true;
    }

    /**
     * Builds a warning dialog with a cancel button whose confirm button is labelled to open
     * settings; a dialog-building failure is shown as a stack-trace dialog instead.
     */
    private void showWarningDialog(String content) {
        try {
            JSONObject params = new JSONObject();
            params.put("status", "warn");
            params.put("content", content);
            params.put("hascancel", true);
            StatusDialog dialog = DialogBuild.build(LoginActivity.this, params);
            dialog.SetInterface(new PermissionWarningDialog(dialog));
            dialog.SetCancleName("取消");
            dialog.SetConfirmName("去设置");
            dialog.show();
        } catch (Exception e) {
            DialogBuild.build(LoginActivity.this, Lib.getTrace(e));
        }
    }

    /**
     * Callbacks for the permission warning: confirm opens this app's system settings page with
     * REQUEST_LOGIN_PERMISSION so the permissions are rechecked on return, and cancel just closes
     * the warning.
     */
    private class PermissionWarningDialog implements DialogBuildInterface {
        private StatusDialog dialog;

        PermissionWarningDialog(StatusDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void exec_ok(JSONObject params) {
            // A package: URI makes the details-settings intent open this app's own page.
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivityForResult(intent, REQUEST_LOGIN_PERMISSION);
            doingdialog.dismiss();
        }

        @Override
        public void exec_cancel(JSONObject params) {
            dialog.dismiss();
        }
    }

    /**
     * Requests an SMS code with a 10-second timeout. A reply carrying error is forwarded with that
     * text. Any other reply, a null one included, is reported as ok, which starts the countdown.
     * An unbound service or an exception is reported as an error string under the same sms_code
     * tag.
     */
    private void sendGetLoginSMSCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "sms_code");
                    jsonObject.put("username", editUserName.getText().toString());
                    if (netserv != null) {
                        JSONObject retJson = netserv.sendjson(jsonObject, 10 * 1000);
                        if (retJson != null && retJson.has("error")) {
                            handler.sendMessage(getHandlerMessage("sms_code", retJson.getString("error")));
                        } else {
                            handler.sendMessage(getHandlerMessage("sms_code", "ok"));
                        }
                    }else{
                        handler.sendMessage(getHandlerMessage("sms_code", "未连接到服务器！"));
                    }// end of if ...
                } catch (Exception e) {
                    handler.sendMessage(getHandlerMessage("sms_code", Lib.getTrace(e)));
                } // end of try ...
            }// end of run
        }// end of Runnable
        ).start();
    }// end of sendGetLoginSMSCode

    /**
     * Entry point for both login modes. It fails fast with the progress dialog dismissed when
     * check_env finds a missing permission or connection, and otherwise waits delayMillis before
     * starting LoginThread.
     */
    public void login(String username, String userpass, long delayMillis) {
        if (!check_env()) {
            doingdialog.dismiss();
            return;
        }// end of if
        // The request itself runs on its own thread, as the SMS code and membership checks do.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new LoginThread(username, userpass, handler)).start();
            }
        }, delayMillis);
    }

    /**
     * Sends the login request on a worker thread and turns the reply into Config state plus one
     * message to the handler given to it: an error text, a stack trace, or ok.
     */
    public class LoginThread implements Runnable {

        private String username;
        private String password;
        private Handler handler;

        public LoginThread(String username, String password, Handler handler) {
            this.username = username;
            this.password = password;
            this.handler = handler;
        }

        public void run() {
            try {
                // Device identifiers from Config go into every request, alongside the stored uuid.
                login_json = new JSONObject();
                login_json.put("opt", "login");
                login_json.put("uuid", Config.Conf.getString("uuid"));
                login_json.put("phone_id", Config.AndroidID);
                login_json.put("imei", Config.AndroidImei);
                login_json.put("name", Config.AndroidName);
                login_json.put("model", Config.AndroidModel);
                login_json.put("brand", Config.AndroidBrand);
                login_json.put("version", Config.AndroidVersion);
                login_json.put("mac", Config.AndroidMAC);
                // Account mode sends the typed username and password. SMS mode sends an empty
                // password and reads the phone and code straight from the visitor fields.
                if (isShowVIP) {
                    login_json.put("username", username);
                    login_json.put("password", password);
                } else {
                    login_json.put("password", "");
                    login_json.put("username", editUserName.getText().toString().trim());
                    login_json.put("sms_code", editSMSCode.getText().toString().trim());
                }
                login_json.put("isAutoLogin", checkBoxAutoLogin.isChecked());

                // Config.login_json and the static login_json refer to the same object.
                Config.login_json = login_json;
                // This call passes no timeout, unlike the SMS and WeChat requests.
                JSONObject retjson = netserv.sendjson(login_json);
                Config.isOnline = true;

                // An error reply is posted with only an error key, so handler treats it as a final
                // result and shows the text in a dialog.
                if (retjson.has("error")) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("error", retjson.getString("error"));
                    msg.setData(data);
                    this.handler.sendMessage(msg);
                } //end of if
                else {
                    boolean haschange = false;
                    try {
                        // A server-supplied position is adopted only while the stored coordinate
                        // is negative. For example, latest_lat of -1 and a reply lat of 30.5 set
                        // latest_lat to 30.5 and rebuild latest_latlon with accuracy 200.
                        if (retjson.has("lat") && AmapServ.latest_lat < 0) {
                            AmapServ.latest_lat = retjson.getDouble("lat");
                            haschange = true;
                        } //end of inner if
                        if (retjson.has("lon") && AmapServ.latest_lon < 0) {
                            AmapServ.latest_lon = retjson.getDouble("lon");
                            haschange = true;
                        } //end of inner if
                        if (haschange) {
                            AmapServ.latest_latlon = new LatLng(AmapServ.latest_lat, AmapServ.latest_lon);
                            AmapServ.latest_accuracy = 200;
                        } //end of if
                        // LoginInfo is rebuilt from scratch on each successful login, so fields
                        // from an earlier session do not carry over.
                        Config.LoginInfo = new JSONObject();
                        Config.isLogin = isShowVIP;
                        Config.LoginInfo.put("identity", isShowVIP);
                        Config.LoginInfo.put("isAutoLogin", checkBoxAutoLogin.isChecked());
                        if (isShowVIP) {
                            if (retjson.has("invitecode")) {
                                Config.LoginInfo.put("invitecode", retjson.getString("invitecode"));
                            } //end of if
                            if (retjson.has("persontype")) {
                                // persontype arrives as a string and is stored as an Integer, so
                                // "3" becomes 3; a non-numeric value throws and the trace is shown
                                // to the user.
                                Config.LoginInfo.put("persontype", Integer.valueOf(retjson.getString("persontype")));
                            } //end of if
                            // The user field is required: getString throws when it is missing, and
                            // the catch below reports the failure instead of logging in.
                            Config.LoginInfo.put("user", retjson.getString("user"));
                            Config.LoginInfo.put("username", username);
                            Config.LoginInfo.put("password", password);
                            if (retjson.has("closetime")) {
                                Config.LoginInfo.put("closetime", retjson.getString("closetime"));
                            } //end of if
                            if (retjson.has("token")) {
                                Config.LoginInfo.put("token", retjson.getString("token"));
                            } //end of if
                            if (retjson.has("braceletid")) {
                                Config.LoginInfo.put("braceletid", retjson.getString("braceletid"));
                            } //end of if
                            if (retjson.has("openid")) {
                                Config.LoginInfo.put("openid", retjson.getString("openid"));
                            }
                        }else {
                            Config.LoginInfo.put("username", editUserName.getText().toString().trim());
                        }
                        // Tags crash reports with the username used for this login.
                        CrashReport.setUserId(username);
                        Config.user_status = 1;
                        // The ok message reaches handler's final branch, which opens MainActivity
                        // and saves the login info.
                        this.handler.sendMessage(getHandlerMessage("ok"));
                    } catch (Exception ex) {
                        this.handler.sendMessage(getHandlerMessage(Lib.getTrace(ex)));
                    } //end of trycatch
                } //end of else
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
                this.handler.sendMessage(getHandlerMessage(Lib.getTrace(e)));
            } //end of trycatch
        } //end of run
    }//end of inner class LoginThread

    /**
     * Created while the activity is constructed on the main thread, so messages from the worker
     * threads are handled there and can touch views. Messages tagged with opt are intermediate
     * results; untagged ones end a login attempt.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();

                if (data.containsKey("login")) {
                } else if (data.containsKey("opt")) {
                    String opt = data.getString("opt", "");
                    // SMS request finished: re-enable the phone field, then either confirm and
                    // start a 60-second countdown with 1-second ticks, or show the error.
                    if (opt.equals("sms_code")) {
                        doingdialog.dismiss();
                        editUserName.setEnabled(true);
                        if (data.containsKey("error")) {
                            String error = data.getString("error", "");
                            if (error.equals("ok")) {
                                Toast.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                                buttonGetSMSCode.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.colorGray));
                                buttonGetSMSCode.setEnabled(false);
                                smsCodeCountDownTimer = new SMSCodeCountDownTimer(60 * 1000, 1000);
                                smsCodeCountDownTimer.start();
                            } else {
                                DialogBuild.build(LoginActivity.this, error);
                            }
                        }
                    } else if (opt.equals("netServ")) {
                        if (data.containsKey("error")) {
                            String error = data.getString("error", "");
                            if (error.equals("ok")) {
                                textServerState.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.colorGreen));
                                textServerState.setText(getString(R.string.net_serv_status_ok));
                                if (doingdialog.isShowing()) {
                                    if (isAutoLogin && !isLogined) {
//自动登录功能取消，暂时改为让用户点登息
                                    }
                                }
                            } else if (error.equals("hl.doctor.netserv.time.out")) {
                                textServerState.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.pressed_color_true));
                                textServerState.setText(getString(R.string.net_serv_status_bad));
                            } else {
                                textServerState.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.colorRed));
                                textServerState.setText(getString(R.string.net_serv_status_fail));
                            }
                        }
                    } else if (opt.equals("VIPcheck")) {
                        if (data.containsKey("error")) {
                            String error = data.getString("error", "");
                            if (error.equals("ok")) {
                                if (data.getBoolean("result", false)) {
                                    login(username, password, 50);
                                } else {
                                    if (doingdialog.isShowing()) {
                                        doingdialog.dismiss();
                                    }
                                    DialogBuild.build(LoginActivity.this, "您的会员已过期，续费后才可以正常登录！是否前往续费？", true, new DialogBuildInterface() {
                                        @Override
                                        public void exec_ok(JSONObject params) {
//进入续费页面
                                            Intent intent = new Intent(LoginActivity.this, RenewActivity.class);
                                            intent.putExtra("username", username);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void exec_cancel(JSONObject params) {
                                        }
                                    });
                                }
                            } else {
                                if(doingdialog.isShowing())
                                    doingdialog.dismiss();
                                DialogBuild.build(LoginActivity.this, error);
                            }
                        }
                    }
                } else {
                    // Untagged messages come from LoginThread and end the attempt. On ok the error
                    // cache is cleared, MainActivity is started, the login info is saved and this
                    // screen finishes.
                    doingdialog.dismiss();
                    String error = data.getString("error", "");
                    if (error.equalsIgnoreCase("ok")) {
                        ErrorCache.clr();
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        SharedPreferenceUtil.getInstance().saveLoginInfo(getApplicationContext());
                        isLogined = true;
                        LoginActivity.this.finish();
                    } else {
                        DialogBuild.build(LoginActivity.this, error);
                    } //end of if
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            } //end of inner catch
        }//end of handleMessage
    };

    /**
     * Returning from the settings page opened by the permission warning runs the permission check
     * again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN_PERMISSION) {
            checkPermissions();
        }
    }

    /**
     * After the user answers the runtime permission prompt, the results are processed and the
     * services are bound again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            dealPermissions(requestCode, permissions, grantResults);
            bind_net_gps_server();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Drives the SMS resend countdown on the button. Its final label must match the TextWatcher's
     * comparison string, or typing would never re-enable the button.
     */
    public class SMSCodeCountDownTimer extends CountDownTimer {
        public SMSCodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            buttonGetSMSCode.setEnabled(false);
            // Shows whole seconds left by integer division; for example, 45500 ms remaining
            // displays 45.
            buttonGetSMSCode.setText((millisUntilFinished / 1000) + "秒后可重新发送");
        }

        @Override
        public void onFinish() {
            buttonGetSMSCode.setEnabled(true);
            buttonGetSMSCode.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.pressed_color_true));
            buttonGetSMSCode.setText("获取验证码");
        }
    }

    /**
     * Starts the WeChat code exchange behind a new progress dialog; wxHandler dismisses it when
     * the reply arrives.
     */
    public void wxLogin() {
        doingdialog = new DoingDialog(LoginActivity.this);
        doingdialog.setMessage("正在登录中...");
        doingdialog.show();
        sendWXLoginInfo();
    }

    /**
     * Asks the server whether the account's membership is active. A reply with error forwards that
     * text, a reply with result forwards the boolean in the message bundle with ok, and a reply
     * with neither, an unbound service or an exception is reported as an error.
     */
    private void sendVIPCheckJSON(final String username) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "VIPcheck");
                    jsonObject.put("username", username);

                    if(netserv != null){
                        JSONObject retJSON = netserv.sendjson(jsonObject);
                        Bundle data = new Bundle();
                        if(retJSON.has("error")){
                            handler.sendMessage(getHandlerMessage(data,"VIPcheck", retJSON.getString("error")));
                        }else if(retJSON.has("result")){
                            data.putBoolean("result", retJSON.getBoolean("result"));
                            handler.sendMessage(getHandlerMessage(data, "VIPcheck", "ok"));
                        }else{
                            handler.sendMessage(getHandlerMessage("VIPcheck", "未获取到用户注册信息，请联系平台"));
                        }
                    }else{
                        handler.sendMessage(getHandlerMessage("VIPcheck", "未连接到服务器！"));
                    }
                }catch (Exception e){
                    logger.warn(Lib.getTrace(e));
                    handler.sendMessage(getHandlerMessage("VIPcheck", Lib.getTrace(e)));
                }
            }
        }).start();
    }

    /**
     * Handles WeChat login outcomes by result_code: -1 is a failure with a reason, 1 means the
     * WeChat account needs registration, and 0 is success.
     */
    private Handler wxHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();
                // The dialog is dismissed before any branching, so even the exception path, whose
                // message carries no result_code, still closes the progress dialog.
                doingdialog.dismiss();

                if (data.containsKey("result_code")) {
                    int result_code = data.getInt("result_code", -1);
                    if (result_code == -1) {
                        DialogBuild.build(LoginActivity.this, "微信一键登录失败！<br />失败原因：" + data.getString("error"));
                    } else if (result_code == 1) {
                        // No account is linked to this WeChat identity yet, so the user is asked
                        // to bind it from an existing account or register a new one.
                        StatusDialog statusDialog = new StatusDialog(LoginActivity.this, "tips", "如果您已有账号，请使用账号密码登录后在“我的”页面进行绑定；如果没有账号，请点击“注册”按钮进行注册");
                        statusDialog.SetCancle(true);
                        statusDialog.SetConfirmName("注册");
                        statusDialog.SetCancleName("取消");
                        statusDialog.SetInterface(new DialogBuildInterface() {
                            @Override
                            public void exec_ok(JSONObject params) {
//微信用户进行注册
                                Intent intent = new Intent(LoginActivity.this, RegisterUserActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void exec_cancel(JSONObject params) {

                            }
                        });
                        statusDialog.show();
                    } else if(result_code == 0) {
                        // Success starts MainActivity and saves the login info that
                        // wxLoginRunnable placed in Config.
                        Toast.makeText(getApplicationContext(), "微信登录成功！", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        SharedPreferenceUtil.getInstance().saveLoginInfo(getApplicationContext());
                    }
                }
            } catch (Exception e) {
                logger.error(Lib.getTrace(e));
            }
        }
    };

    /**
     * Exchanges the stored WeChat auth code with the server for an account login, sending the same
     * device identifiers as a password login. A registered account fills Config.LoginInfo and
     * login_json much as LoginThread does; an unregistered one asks for registration.
     */
    private Runnable wxLoginRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("opt", "wechat_get_access_token");
                jsonObject.put("code", Config.WX_Auth_CODE);
                jsonObject.put("uuid", Config.Conf.getString("uuid"));
                jsonObject.put("phone_id", Config.AndroidID);
                jsonObject.put("imei", Config.AndroidImei);
                jsonObject.put("name", Config.AndroidName);
                jsonObject.put("model", Config.AndroidModel);
                jsonObject.put("brand", Config.AndroidBrand);
                jsonObject.put("version", Config.AndroidVersion);
                jsonObject.put("mac", Config.AndroidMAC);
                JSONObject retJSON;
                // Only a bound, open service is used; otherwise failure is reported at once with
                // result_code -1.
                if (netserv != null && !netserv.isClose()) {
//获取服务器推送的access_token
                    retJSON = netserv.sendjson(jsonObject, 15000);
                    // 日志中不记录token
                    JSONObject logJSON = new JSONObject(retJSON.toString());
                    logJSON.remove("token");
                    logger.warn(logJSON.toString());
                    // The auth code is cleared once the server has answered, which stops onResume
                    // from sending it again.
                    Config.WX_Auth_CODE = "";
                    // opt and code are removed so the same object can be reused as the stored
                    // login request, with opt set to login below.
                    jsonObject.remove("opt");
                    jsonObject.remove("code");
                } else {
                    Bundle data = new Bundle();
                    data.putInt("result_code", -1);
                    wxHandler.sendMessage(getHandlerMessage(data, "wxlogin", "没有连接到服务器，请检查网络。"));
                    return;
                }

                Bundle data = new Bundle();
                if (retJSON.has("error")) {
                    data.putInt("result_code", -1);
                    wxHandler.sendMessage(getHandlerMessage(data, "wxlogin", retJSON.getString("error")));
                } else {
                    // Once an openid is stored, the onResume condition is false and the exchange
                    // is not triggered again.
                    if (retJSON.has("openid")) {
                        Config.WX_OPENID = retJSON.getString("openid");
                    }
//若没有注册，提醒进行注册
                    if (retJSON.has("state") && retJSON.getString("state").equals("register")) {
                        data.putInt("result_code", 1);
                        wxHandler.sendMessage(getHandlerMessage(data, "wxlogin", "register"));
                    } else {
                        boolean haschange = false;
                        // Same rule as LoginThread: a server position replaces the stored one only
                        // while the coordinate is negative.
                        if (retJSON.has("lat") && AmapServ.latest_lat < 0.0) {
                            AmapServ.latest_lat = retJSON.getDouble("lat");
                            haschange = true;
                        }
                        if (retJSON.has("lon") && AmapServ.latest_lon < 0.0) {
                            AmapServ.latest_lon = retJSON.getDouble("lon");
                            haschange = true;
                        }
                        if (haschange) {
                            AmapServ.latest_latlon = new LatLng(AmapServ.latest_lat, AmapServ.latest_lon);
                            AmapServ.latest_accuracy = 200;
                        }
                        // A WeChat login is recorded as an account-mode login with auto-login on,
                        // whatever the checkbox shows.
                        Config.isLogin = true;
                        Config.LoginInfo = new JSONObject();
                        Config.LoginInfo.put("identity", true);
                        Config.LoginInfo.put("isAutoLogin", true);
                        if (retJSON.has("invitecode")) {
                            Config.LoginInfo.put("invitecode", retJSON.getString("invitecode"));
                        }
                        if (retJSON.has("persontype")) {
                            Config.LoginInfo.put("persontype",
                                    Integer.valueOf(retJSON.getString("persontype")));
                        }
                        Config.LoginInfo.put("user", retJSON.getString("user"));
                        Config.LoginInfo.put("username", retJSON.getString("username"));
                        // The account username and openid from the reply are added to the request
                        // object, which becomes login_json.
                        jsonObject.put("username", retJSON.getString("username"));
                        if (retJSON.has("closetime")) {
                            Config.LoginInfo.put("closetime", retJSON.getString("closetime"));
                        }
                        if (retJSON.has("token")) {
                            Config.LoginInfo.put("token", retJSON.getString("token"));
                        }
                        if (retJSON.has("braceletid")) {
                            Config.LoginInfo.put("braceletid", retJSON.getString("braceletid"));
                        }
                        if (retJSON.has("openid")) {
                            Config.LoginInfo.put("openid", retJSON.getString("openid"));
                            jsonObject.put("openid", retJSON.getString("openid"));
                        }
                        jsonObject.put("opt", "login");
                        login_json = jsonObject;
                        CrashReport.setUserId(username);
                        Config.user_status = 1;
                        data.putInt("result_code", 0);
                        wxHandler.sendMessage(getHandlerMessage(data, "wxlogin", "ok"));
                    }
                }
            } catch (Exception e) {
                // This message carries no result_code, so wxHandler only dismisses the progress
                // dialog and the user sees no reason.
                wxHandler.sendMessage(getHandlerMessage("wxlogin", "登录失败！"));
                logger.error(Lib.getTrace(e));
            }
        }
    };

    /**
     * Runs the WeChat exchange off the UI thread because netserv.sendjson blocks until the reply
     * or the 15-second timeout.
     */
    private void sendWXLoginInfo() {
        new Thread(wxLoginRunnable).start();
    }

    /**
     * Subscribes to the network service's timeout, connected and disconnect actions; onDestroy
     * removes the receiver.
     */
    private void registerBroadcast() {
        loginBroadcastReceiver = new LoginBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hl.doctor.netserv.time.out");
        intentFilter.addAction("hl.doctor.netserv.connected");
        intentFilter.addAction("hl.doctor.netserv.disconnect");
        registerReceiver(loginBroadcastReceiver, intentFilter);
    }

    /**
     * 解绑广播接收者
     */
    private void unregisterBroadcast() {
        unregisterReceiver(loginBroadcastReceiver);
    }

    /**
     * Converts each network-service broadcast into a netServ message for handler. The timeout and
     * disconnect action strings are passed on as the error text, so only the timeout gets its own
     * status colour. requireNonNull throws if an intent arrives with no action.
     */
    class LoginBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase("hl.doctor.netserv.time.out")) {
                handler.sendMessage(getHandlerMessage("netServ", "hl.doctor.netserv.time.out"));
            } else if (intent.getAction().equalsIgnoreCase("hl.doctor.netserv.connected")) {
                handler.sendMessage(getHandlerMessage("netServ", "ok"));
            } else if (intent.getAction().equalsIgnoreCase("hl.doctor.netserv.disconnect")) {
                handler.sendMessage(getHandlerMessage("netServ", "hl.doctor.netserv.disconnect"));
            }
        }
    }
}
