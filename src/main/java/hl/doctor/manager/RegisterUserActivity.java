/*
 * Runs a user registration flow on up to three pages: account details, a membership payment page
 * reached only when the first spinner entry is selected, and a certificate-photo page for the
 * other entries. Text watchers filter the phone, ID and invitation-code fields as they are typed.
 * When the phone field loses focus, a worker thread sends a uniqueness check over
 * LoginActivity.netserv, and the shared handler turns each reply into label changes, payment state
 * or the registration outcome. Camera captures are scaled, rotated and saved under Config.storage
 * with generated names, which RegisterThread later reads to upload the work-certificate photo.
 * Navigation depends on selected_page, the spinner position and isPayed agreeing with each other.
 */
package hl.doctor.manager;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import hl.doctor.LoginActivity;
import hl.doctor.R;
import hl.doctor.getaddr.GetAddrActivity;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.lib.MyClickListener;
import hl.doctor.lib.MyClickListener.AntiClickListener;
import hl.doctor.lib.StatusDialog;
import hl.doctor.lib.services.AmapServ;
import hl.doctor.utils.JsonPackUtils;
import hl.doctor.utils.Utils;
import hl.doctor.wxapi.WXPayEntryActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterUserActivity extends BaseActivity {
    private final static Logger logger = Logger.getLogger(RegisterUserActivity.class);

    /**
     * Type codes sent as "type" in a check request; showCheckResult uses them to pick which label
     * and uniqueness flag to update. In this class only the phone field sends a check, with
     * CHECK_USRE_NAME.
     */
    private final static int CHECK_LOGIN_NAME = 0x01;
    private final static int CHECK_USRE_NAME = 0x02;

    /**
     * Shared view slots that the phone watcher and showCheckResult reassign, so each update hits
     * whichever views were fetched last. They stay null until first assigned, which is why
     * showCheckResult null-checks them.
     */
    private LinearLayout linearCheckResult;
    private TextView textCheckResult;
    private ImageView imageCheckResult;

    private Spinner spinnerUserType;

    /**
     * -1 means no registration address has been picked yet. The 0x1234 result overwrites both
     * values, and submission falls back to AmapServ's latest fix while both are still negative.
     */
    private double lat = -1;
    private double lon = -1;

    /**
     * Each flag turns true in onActivityResult once a capture of at least 500 px height has been
     * saved. Only has_pic_work gates navigation, in the next button.
     */
    private boolean has_pic_id = false;
    private boolean has_pic_work = false;
    private boolean has_pic_self = false;

    /**
     * Generated by savebitmap on each capture. pictureWorkName is then read by the next button's
     * file checks and by RegisterThread for the upload.
     */
    private String pictureIDName; // 身份证文件名
    private String pictureWorkName; // 工作证文件名
    private String pictureSelfName; // 自拍文件名

    /**
     * Shown on submission; the handler dismisses it first thing on any message, including check
     * and payment replies.
     */
    DoingDialog doingdialog = null;

    /**
     * isUserNameChanged becomes true on the first non-empty edit and is never reset here, so after
     * that every focus loss with 11 or more characters sends a check.
     */
    private boolean isLoginNameChanged = false;
    private boolean isUserNameChanged = false;
    /**
     * Tri-state NOT_CHECK / CHECK_UNIQUE / CHECK_REPEAT. The next button lets the user through
     * only on CHECK_UNIQUE.
     */
    private int isLoginNameUnique;
    private int isUserNameUnique;

    /**
     * Holds FIRST_PAGE, PAY_PAGE or SECOND_PAGE and must match the visible page, because
     * goBackCheck uses it to decide where "back" leads.
     */
    private int selected_page; // 1 注册账号信息；2 支付页；3 证件上传页
    /**
     * Set only through dealHandlerBuyVIP. It gates the pay page's next button and is sent to the
     * server as "isPay".
     */
    private boolean isPayed; // 是否已经支付

    /**
     * Request code for WXPayEntryActivity; its result is turned into a payment bundle in
     * onActivityResult.
     */
    private final int REQUEST_REGISTER_PAY = 0x1601; // 支付

    private final int FIRST_PAGE = 1; // 第一页 注册账号信息
    private final int PAY_PAGE = 2; // 支付页
    private final int SECOND_PAGE = 3; // 证件上传页

    private final int NOT_CHECK = 0; // 未检查
    private final int CHECK_UNIQUE = 1; // 唯一
    private final int CHECK_REPEAT = 2; // 重复

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);
        checkPhoneStatePermission();
        doingdialog = new DoingDialog(this);
        // Removes capture files left from an earlier session, so a stale register.jpg cannot be
        // decoded as a new photo.
        String _path = Config.storage + File.separator;
        File _file = new File(_path, "register.jpg");
        if (_file.exists()) {
            _file.delete();
        }
        _file = new File(_path, "register_o.jpg");
        if (_file.exists()) {
            _file.delete();
        }
        // Must run after setContentView, because initView looks up all its views in that layout.
        initView();
    }

    @Override
    public void onBackPressed() {
        // The hardware back key goes through goBackCheck, so it steps back one page instead of
        // leaving the activity directly.
        goBackCheck();
    }

    /**
     * Reverses the forward navigation. The first page asks for confirmation and then finishes. The
     * pay page returns to the first page. The certificate page returns to the pay page when
     * spinner position 0 is selected, because only that position passed through payment; otherwise
     * it returns to the first page.
     */
    private void goBackCheck() {
        LinearLayout first_page = findViewById(R.id.first_page);
        LinearLayout pay_page = findViewById(R.id.pay_page);
        LinearLayout second_page = findViewById(R.id.second_page);
        RadioButton button = findViewById(R.id.user_type_common);
        Spinner spinner = findViewById(R.id.spinner_register_type);
        switch (selected_page) {
            case FIRST_PAGE:
                DialogBuild.build(RegisterUserActivity.this, "是否确认退出注册界面？", true, new DialogBuildInterface() {
                    @Override
                    public void exec_ok(JSONObject params) {
                        finish();
                    }

                    @Override
                    public void exec_cancel(JSONObject params) {

                    }
                });
                break;
            case PAY_PAGE: // “上一步”
                pay_page.setVisibility(View.GONE);
                first_page.setVisibility(View.VISIBLE);
                second_page.setVisibility(View.GONE);
                selected_page = FIRST_PAGE;
                break;
            case SECOND_PAGE: // “上一步”
                second_page.setVisibility(View.GONE);
                // Example: at position 0 the route was first → pay → certificate, so back lands on
                // the pay page; at position 2 it was first → certificate, so back lands on the
                // first page.
                if (spinnerUserType.getSelectedItemPosition() == 0) {
                    first_page.setVisibility(View.GONE);
                    pay_page.setVisibility(View.VISIBLE);
                    selected_page = PAY_PAGE;
                } else {
                    first_page.setVisibility(View.VISIBLE);
                    pay_page.setVisibility(View.GONE);
                    selected_page = FIRST_PAGE;
                }
                break;
        }
    }

    private void initView() {
        // Sets the starting page; the visibility block at the end of this method shows the page
        // that matches it.
        selected_page = FIRST_PAGE;

        WebView mWebView = findViewById(R.id.register_webview);
        // Shows the agreement bundled in the app's assets on the registration page.
        mWebView.loadUrl("file:///android_asset/agreement.html");

        // 1. 返回
        LinearLayout activity_return = findViewById(R.id.activity_return);
        activity_return.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackCheck();
            }
        });

        // 2. 照相按钮
        ImageView add_picture_id = findViewById(R.id.add_picture_id);
        add_picture_id.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If camera or storage permission is missing, tapping only sends the request; the
                // user must tap again after granting, because onRequestPermissionsResult does not
                // start the camera.
                if (!checkPermission()) {
                    requestPermissions();
                } else {
                    // The request codes 0x1213, 0x1214 and 0x1215 tell onActivityResult which
                    // thumbnail to fill and savebitmap which file prefix to use.
                    takePhoto("id", 0x1213);
                }
            }
        });
        ImageView add_picture_work = findViewById(R.id.add_picture_work);
        add_picture_work.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPermission()) {
                    requestPermissions();
                } else {
                    takePhoto("work", 0x1214);
                }
            }
        });

        ImageView add_picture_self = findViewById(R.id.add_picture_self);
        add_picture_self.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkPermission()) {
                    requestPermissions();
                } else {
                    takePhoto("self", 0x1215);
                }
            }
        });

        spinnerUserType = findViewById(R.id.spinner_register_type);
        // Position 0 hides the certificate-photo area and any other position shows it. The same
        // position test elsewhere chooses the page route and the submitted "type".
        spinnerUserType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                logger.warn("Type:" + position);
                LinearLayout linearRegisterImage = findViewById(R.id.linear_register_image);
                linearRegisterImage.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final EditText register_loginName = findViewById(R.id.register_loginname);
        final EditText register_username = findViewById(R.id.register_username);
        final EditText register_password = findViewById(R.id.register_password);
        final EditText register_repassword = findViewById(R.id.register_repassword);
        final EditText register_user = findViewById(R.id.register_user);
        final EditText register_idnum = findViewById(R.id.register_idnum);
        final EditText register_emergency_user = findViewById(R.id.register_emergency_user);
        final EditText register_emergency_tel = findViewById(R.id.register_emergency_tel);
        final TextView register_address = findViewById(R.id.register_address);
        final RadioButton button = findViewById(R.id.user_type_common);
        final RadioButton button1 = findViewById(R.id.user_type_volunteer);
        final RadioButton button2 = findViewById(R.id.user_type_docter);
        final EditText register_invitation_code = findViewById(R.id.register_invitation_code);

        final EditText vip_ship_name = findViewById(R.id.vip_ship_name);
        final EditText vip_ship_tel = findViewById(R.id.vip_ship_tel);
        final CheckBox vip_ship_info_check = findViewById(R.id.checkbox_shipping_info);
        final TextView vip_ship_address = findViewById(R.id.vip_ship_address);

        final CheckBox register_agree = findViewById(R.id.register_agree);

        register_username.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A check is sent only when the field loses focus, holds at least 11 characters
                // and has been edited at least once.
                if (!hasFocus) {
                    if (!TextUtils.isEmpty(register_username.getText())) {
                        if (register_username.getText().toString().length() >= 11) {
                            if (isUserNameChanged) {
                                sendNameCheck(CHECK_USRE_NAME, register_username.getText().toString());
                            }
                        }
                    }
                }
            }
        });

        register_username.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit invalidates the previous result: the state drops to NOT_CHECK and the
                // result row and tick are hidden, so a fresh check is needed before the next
                // button accepts the number.
                isUserNameUnique = NOT_CHECK;
                linearCheckResult = findViewById(R.id.linear_check_user_name);
                imageCheckResult = findViewById(R.id.image_register_username_ok);
                imageCheckResult.setVisibility(View.GONE);
                linearCheckResult.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changing the Editable inside afterTextChanged calls this watcher again; the
                // nested call sees an empty or shorter text and ends early.
                String str = s.toString();
                if (str.length() == 0)
                    return;
                // Typing a first character other than '1' empties the field, so a mobile number
                // must start with 1.
                if (str.charAt(0) != '1') {
                    s.clear();
                    s.append("");
                }
                // Example: pasting "138001380001" (12 digits) leaves "13800138000".
                if (str.length() > 11) {
                    s.clear();
                    s.append(str.substring(0, 11));
                }
                // Marks the number as changed, which is what lets the focus listener send a check.
                isUserNameChanged = true;
            }
        });
        register_idnum.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps only digits, except at raw position 17 where X or x is also kept (x
                // becomes X), then cuts the result to 18 characters. Example: "11010519491231002x"
                // becomes "11010519491231002X", and "12a" becomes "12". The text is rewritten only
                // when it differs, so the nested watcher call sees equal strings and stops.
                String str = s.toString();
                if (str.length() == 0)
                    return;
                char _char;
                String newstr = "";
                for (int i = 0; i < str.length(); i++) {
                    _char = str.charAt(i);
                    // The index is the position in the typed string, not in the filtered result,
                    // so a removed character earlier in the text shifts which character gets the X
                    // allowance.
                    if (i == 17) {
                        if ((_char <= '9' && _char >= '0') || _char == 'X' || _char == 'x') {
                            if (_char == 'x') {
                                newstr += "X";
                            } else {
                                newstr += _char;
                            }
                        }
                    } else {
                        if (_char <= '9' && _char >= '0') {
                            newstr += _char;
                        }
                    }
                }
                if (newstr.length() > 18) {
                    newstr = newstr.substring(0, 18);
                }
                if (!str.equals(newstr)) {
                    s.clear();
                    s.append(newstr);
                }
            }
        });

        register_emergency_tel.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same leading-1 and 11-character rules as the registration phone field, without
                // starting a uniqueness check.
                String str = s.toString();
                if (str.length() == 0)
                    return;
                if (str.charAt(0) != '1') {
                    s.clear();
                    s.append("");
                }
                if (str.length() > 11) {
                    s.clear();
                    s.append(str.substring(0, 11));
                }
            }
        });

        // 邀请码验证
        register_invitation_code.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                logger.warn(s.toString() + start + " to " + before + "\t" + count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Detaches itself so the setText below does not re-enter this watcher; it is
                // re-attached at the end.
                register_invitation_code.removeTextChangedListener(this);
                // Rules, applied after upper-casing: a single character must be a letter or it is
                // removed; for lengths 2 to 5 the last character must parse as an integer or it is
                // dropped. Examples: "a" gives "A", "7" gives "", "AB" gives "A", "A1B" gives
                // "A1", "A12" stays. Longer text passes unchanged.
                String str = s.toString().toUpperCase();
                if (str.length() > 1) {
                    try {
                        if (str.length() == 2) {
                            Integer.parseInt(str.substring(1));
                        } else if (str.length() == 3) {
                            Integer.parseInt(str.substring(2));
                        } else if (str.length() == 4) {
                            Integer.parseInt(str.substring(3));
                        } else if (str.length() == 5) {
                            Integer.parseInt(str.substring(4));
                        }
                    } catch (Exception ex) {
                        if (str.length() == 2) {
                            str = str.substring(0, 1);
                        } else if (str.length() == 3) {
                            str = str.substring(0, 2);
                        } else if (str.length() == 4) {
                            str = str.substring(0, 3);
                        } else if (str.length() == 5) {
                            str = str.substring(0, 4);
                        }
                    }
                } else {
                    Pattern p = Pattern.compile("[a-zA-Z]");
                    Matcher m = p.matcher(str);
                    if (!m.matches()) {
                        str = "";
                    }
                }
                // Rewrites the text even when unchanged, then moves the cursor to the end so
                // typing continues after the last character.
                register_invitation_code.setText(str);
                register_invitation_code.setSelection(str.length());
                register_invitation_code.addTextChangedListener(this);
            }
        });

        // Only checking the box opens the confirmation dialog; unchecking, including the uncheck
        // done by AgreeInterface, returns at once.
        register_agree.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    return;
                }
                exec_agree();
            }
        });
        TextView button_next = findViewById(R.id.button_next);
        button_next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validations run in this order, and the first failure shows a dialog and stops:
                // phone exactly 11 characters, password 1–20 characters and equal to the repeat,
                // name 1–12 characters, phone confirmed unique, address present, and for non-zero
                // spinner positions a usable work photo.
                String username = register_username.getText().toString().trim();
                final String password = register_password.getText().toString().trim();
                String repassword = register_repassword.getText().toString().trim();
                final String user = register_user.getText().toString().trim();
                if (username.length() != 11) {
                    DialogBuild.build(RegisterUserActivity.this, "请输入正确的手机号！");
                    register_username.requestFocus();
                    return;
                }
                if (password.length() == 0) {
                    DialogBuild.build(RegisterUserActivity.this, "密码不能为空！");
                    register_password.requestFocus();
                    return;
                }
                if (password.length() > 20) {
                    DialogBuild.build(RegisterUserActivity.this, "密码太长！");
                    register_password.requestFocus();
                    return;
                }
                if (!password.equals(repassword)) {
                    DialogBuild.build(RegisterUserActivity.this, "两次密码输入不一致！");
                    register_password.setFocusable(true);
                    return;
                }
                if (user.length() == 0) {
                    DialogBuild.build(RegisterUserActivity.this, "姓名不能为空！");
                    register_user.requestFocus();
                    return;
                }
                if (user.length() > 12) {
                    DialogBuild.build(RegisterUserActivity.this, "姓名太长！");
                    register_user.requestFocus();
                    return;
                }
                // NOT_CHECK remains when no reply ever arrived: sendNameCheck posts nothing when
                // there is no server connection or no response.
                if (isUserNameUnique == NOT_CHECK) {
                    DialogBuild.build(RegisterUserActivity.this, "未检查手机号是否重复，请检查网络连接");
                    return;
                }
                if (isUserNameUnique == CHECK_REPEAT) {
                    DialogBuild.build(RegisterUserActivity.this, "手机号已被注册！");
                    return;
                }

                // 地址查询
                TextView register_address = findViewById(R.id.register_address);
                // The address view is filled only from the 0x1234 GetAddrActivity result, so fewer
                // than 2 characters means no address was picked.
                if (register_address.getText().toString().length() < 2) {
                    DialogBuild.build(RegisterUserActivity.this, "请获取注册地址");
                    return;
                }
                // 工作证
                String _path = Config.storage + File.separator;
                if (spinnerUserType.getSelectedItemPosition() != 0) {
                    if (!has_pic_work) {
                        DialogBuild.build(RegisterUserActivity.this, "没有工作证照片，请点击拍摄");
                        return;
                    }
                    File picFile = new File(_path, pictureWorkName);
                    if (!picFile.exists()) {
                        DialogBuild.build(RegisterUserActivity.this, "工作证照片有错误，请点击重新拍摄");
                        return;
                    }
                    // A file under 50 bytes is treated as a failed capture; this also catches a
                    // zero-length file when compress or the write failed.
                    if (picFile.length() < 50) {
                        DialogBuild.build(RegisterUserActivity.this, "工作证照片太小，请点击重新拍摄");
                        return;
                    }
                }
                LinearLayout first_page = findViewById(R.id.first_page);
                LinearLayout pay_page = findViewById(R.id.pay_page);
                LinearLayout second_page = findViewById(R.id.second_page);
                first_page.setVisibility(View.GONE);
                // Position 0 goes to the pay page and pre-fills shipping details from the
                // registration name, phone and address. Other positions skip payment and go
                // straight to the certificate page.
                if (spinnerUserType.getSelectedItemPosition() == 0) {
                    pay_page.setVisibility(View.VISIBLE);
                    second_page.setVisibility(View.GONE);
                    selected_page = PAY_PAGE;
                    // setChecked only notifies the listener when the state actually changes, so
                    // the same copying is repeated here for the case where the box was already
                    // checked.
                    vip_ship_info_check.setChecked(true);
                    vip_ship_name.setEnabled(false);
                    vip_ship_tel.setEnabled(false);
                    vip_ship_name.setText(register_user.getText().toString().trim());
                    vip_ship_tel.setText(register_username.getText().toString().trim());
                    vip_ship_address.setText(register_address.getText().toString().trim());
                    LinearLayout vip_get_address = findViewById(R.id.vip_get_address);
                    // While the registration address is reused, the shipping-address picker is
                    // disabled.
                    vip_get_address.setOnClickListener(null);
                } else {
                    pay_page.setVisibility(View.GONE);
                    second_page.setVisibility(View.VISIBLE);
                    selected_page = SECOND_PAGE;
                }
            }
        });

        TextView button_pay_prev = findViewById(R.id.button_pay_prev);
        button_pay_prev.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LinearLayout first_page = findViewById(R.id.first_page);
                LinearLayout pay_page = findViewById(R.id.pay_page);
                LinearLayout second_page = findViewById(R.id.second_page);
                first_page.setVisibility(View.VISIBLE);
                pay_page.setVisibility(View.GONE);
                second_page.setVisibility(View.GONE);
                selected_page = FIRST_PAGE;
            }
        });

        LinearLayout linear_pay = findViewById(R.id.linear_pay);
        // Passes the phone number to the payment screen; the outcome comes back under
        // REQUEST_REGISTER_PAY in onActivityResult.
        linear_pay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterUserActivity.this, WXPayEntryActivity.class);
                intent.putExtra("username", register_username.getText().toString().trim());
                startActivityForResult(intent, REQUEST_REGISTER_PAY);
            }
        });
        // Checked means "same as registration": the name and phone fields are locked and copied.
        // Unchecked lets the user edit them and pick a separate address, which returns as request
        // 0x1235.
        vip_ship_info_check.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    vip_ship_name.setEnabled(false);
                    vip_ship_tel.setEnabled(false);
                    vip_ship_name.setText(register_user.getText().toString().trim());
                    vip_ship_tel.setText(register_username.getText().toString().trim());
                    vip_ship_address.setText(register_address.getText().toString().trim());
                    LinearLayout vip_get_address = findViewById(R.id.vip_get_address);
                    vip_get_address.setOnClickListener(null);
                } else {
                    vip_ship_name.setEnabled(true);
                    vip_ship_tel.setEnabled(true);
                    LinearLayout vip_get_address = findViewById(R.id.vip_get_address);
                    vip_get_address.setOnClickListener(new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(RegisterUserActivity.this, GetAddrActivity.class);
                            startActivityForResult(intent, 0x1235);
                        }
                    });
                }
            }
        });
        TextView button_pay_next = findViewById(R.id.button_next_second);
        button_pay_next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pay page continues only after payment, with a non-empty recipient, an
                // 11-character phone and a picked shipping address of at least 2 characters.
                if (!isPayed) {
                    DialogBuild.build(RegisterUserActivity.this, "您还没有支付会费！请支付会费后继续注册");
                    return;
                }
                EditText vip_ship_name = findViewById(R.id.vip_ship_name);
                String vip_name = vip_ship_name.getText().toString().trim();
                if (vip_name.length() == 0) {
                    DialogBuild.build(RegisterUserActivity.this, "收货人不能为空");
                    vip_ship_name.requestFocus();
                    return;
                }
                EditText vip_ship_tel = findViewById(R.id.vip_ship_tel);
                String vip_tel = vip_ship_tel.getText().toString().trim();
                if (vip_tel.length() != 11) {
                    DialogBuild.build(RegisterUserActivity.this, "联系方式只能为11位手机号码");
                    vip_ship_tel.requestFocus();
                    return;
                }
                TextView register_address = findViewById(R.id.vip_ship_address);
                if (register_address.getText().toString().length() < 2) {
                    DialogBuild.build(RegisterUserActivity.this, "请获取收货地址");
                    return;
                }
                LinearLayout first_page = findViewById(R.id.first_page);
                LinearLayout pay_page = findViewById(R.id.pay_page);
                LinearLayout second_page = findViewById(R.id.second_page);
                first_page.setVisibility(View.GONE);
                pay_page.setVisibility(View.GONE);
                second_page.setVisibility(View.VISIBLE);
                selected_page = SECOND_PAGE;
            }
        });

        // Same routing as goBackCheck's certificate-page case, based on the spinner position.
        TextView button_prev = findViewById(R.id.button_prev);
        button_prev.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LinearLayout first_page = findViewById(R.id.first_page);
                LinearLayout pay_page = findViewById(R.id.pay_page);
                LinearLayout second_page = findViewById(R.id.second_page);
                if (spinnerUserType.getSelectedItemPosition() == 0) {
                    first_page.setVisibility(View.GONE);
                    pay_page.setVisibility(View.VISIBLE);
                    selected_page = PAY_PAGE;
                } else {
                    first_page.setVisibility(View.VISIBLE);
                    pay_page.setVisibility(View.GONE);
                    selected_page = FIRST_PAGE;
                }

                second_page.setVisibility(View.GONE);
            }
        });

        TextView button_submission = findViewById(R.id.button_submission);
        button_submission.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // 检查是否同意免责条款
                    CheckBox register_agree = findViewById(R.id.register_agree);
                    // Submission requires the agreement box, which stays checked only after the
                    // user confirmed the exec_agree dialog.
                    if (!register_agree.isChecked()) {
                        DialogBuild.build(RegisterUserActivity.this, "您还没有同意免责条款，不能提交");
                        return;
                    }
                    // A negative AmapServ coordinate is read as "no location fix yet".
                    if (AmapServ.latest_lat < 0 || AmapServ.latest_lon < 0) {
                        DialogBuild.build(RegisterUserActivity.this, "没有获取到您的定位，请稍后再试");
                        return;
                    }

                    String loginname = register_loginName.getText().toString().trim();
                    String username = register_username.getText().toString().trim();
                    String password = register_password.getText().toString().trim();
                    String user = register_user.getText().toString().trim();
                    String idnum = register_idnum.getText().toString().trim();
                    String emergency_user = register_emergency_user.getText().toString().trim();
                    String emergency_tel = register_emergency_tel.getText().toString().trim();
                    String address = register_address.getText().toString().trim();
                    String invitation_code = register_invitation_code.getText().toString().trim();
                    // 发送注册请求
                    String shipname = vip_ship_name.getText().toString().trim();
                    String shiptele = vip_ship_tel.getText().toString().trim();
                    String shipaddress = vip_ship_address.getText().toString().trim();

                    JSONObject reginfo = new JSONObject();
                    reginfo.put("username", username);
                    reginfo.put("password", password);
                    reginfo.put("user", user);
                    reginfo.put("idnum", idnum);
                    reginfo.put("invitePerson", invitation_code); // 邀请人
                    logger.warn("lat - " + lat + ";lon -" + lon);
                    // The picked address coordinates win unless both are still negative. Example:
                    // with lat = -1 and lon = -1 (nothing picked), AmapServ's latest values are
                    // sent instead.
                    if (lat < 0 && lon < 0) {
                        reginfo.put("lat", AmapServ.latest_lat);
                        reginfo.put("lon", AmapServ.latest_lon);
                    } else {
                        reginfo.put("lat", lat);
                        reginfo.put("lon", lon);
                    }
                    reginfo.put("address", address);
                    // Maps spinner positions 0, 1 and 2 to "common", "volunteer" and "docter";
                    // RegisterThread branches on this value to decide whether to upload a photo.
                    if (spinnerUserType.getSelectedItemPosition() == 0) {
                        reginfo.put("type", "common");
                    } else if (spinnerUserType.getSelectedItemPosition() == 1) {
                        reginfo.put("type", "volunteer");
                    } else if (spinnerUserType.getSelectedItemPosition() == 2) {
                        reginfo.put("type", "docter");
                    }
                    reginfo.put("shipname", shipname);
                    reginfo.put("shiptele", shiptele);
                    reginfo.put("shipaddress", shipaddress);
                    // For non-zero positions the pay page is skipped, so this is false unless a
                    // check reply carrying ispay=true set it.
                    reginfo.put("isPay", isPayed);

                    doingdialog.setMessage("注册中...");
                    // The dialog is shown before the worker starts; the handler dismisses it when
                    // the "register" reply is posted.
                    doingdialog.show();
                    (new Thread(new RegisterThread(reginfo, handler))).start();
                } catch (Exception ex) {
                    // Any failure while building the request, such as a JSONException, is shown to
                    // the user as a stack trace.
                    DialogBuild.build(RegisterUserActivity.this, Lib.getTrace(ex));
                }
            }
        });

        // 获取注册地址
        LinearLayout get_address = findViewById(R.id.get_address);
        get_address.setOnClickListener(new MyClickListener(new AntiClickListener() {

            @Override
            public void onAntiClick(View view) {
                Intent intent = new Intent(RegisterUserActivity.this, GetAddrActivity.class);
                // The registration address returns under 0x1234 together with "lat" and "lon"
                // extras.
                startActivityForResult(intent, 0x1234);
            }
        }));

        // Makes the initial visibility match selected_page = FIRST_PAGE.
        LinearLayout first_page = findViewById(R.id.first_page);
        LinearLayout pay_page = findViewById(R.id.pay_page);
        LinearLayout second_page = findViewById(R.id.second_page);
        first_page.setVisibility(View.VISIBLE);
        pay_page.setVisibility(View.GONE);
        second_page.setVisibility(View.GONE);
    }

    private boolean isMatch(String regex, CharSequence input) {
        // Returns false for null or empty input; otherwise the whole sequence must match the
        // pattern, not just part of it.
        return (input != null && input.length() > 0 && Pattern.matches(regex, input));
    }

    /**
     * Created with the no-argument constructor while the activity is set up, so it is bound to the
     * main looper, and worker threads use it to update the UI. Each message is dispatched on its
     * "opt" value: "check", "register" or "buyVIP".
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle mydata = msg.getData();
                // A message without an "error" string fails at the equals calls below and ends in
                // the catch, which only logs it.
                String error = mydata.getString("error");
                // Dismissed for every message, so a check reply arriving during submission also
                // hides the "registering" dialog.
                doingdialog.dismiss();
                if (mydata.containsKey("opt")) {
                    String opt = mydata.getString("opt");
                    if (opt.equals("check")) {
                        int type = mydata.getInt("type");
                        if (error.equals("ok")) {
                            showCheckResult(type, getString(R.string.user_name_ok), true);
                            // A check reply may report that this number has already paid.
                            // ispay=true builds an "ok" bundle that marks payment done;
                            // ispay=false builds a bundle without "error", which dealHandlerBuyVIP
                            // ignores.
                            if (mydata.containsKey("ispay")) {
                                Bundle bundle = new Bundle();
                                if (mydata.getBoolean("ispay", false)) {
                                    // 已经支付了
                                    bundle.putString("error", "ok");
                                }
                                dealHandlerBuyVIP(bundle);
                            }
                        } else {
                            showCheckResult(type, error, false);
                        }
                    } else if (opt.equals("register")) {
                        // On success the user is told the account awaits review; confirming closes
                        // the registration screen, while cancelling only closes the dialog.
                        if (error.equals("ok")) {
                            final JSONObject params = new JSONObject();
                            params.put("status", "info");
                            params.put("content", "注册成功，审核后即可登陆");
                            final StatusDialog dialog = DialogBuild.build(RegisterUserActivity.this, params);
                            dialog.SetInterface(new DialogBuildInterface() {

                                @Override
                                public void exec_ok(JSONObject params) {
                                    dialog.dismiss();
                                    finish();
                                }

                                @Override
                                public void exec_cancel(JSONObject params) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } else {
                            DialogBuild.build(RegisterUserActivity.this, error);
                        }
                    } else if (opt.equals("buyVIP")) {
                        dealHandlerBuyVIP(mydata);
                    }
                }
            } catch (Exception ex) {
                logger.warn(Lib.getTrace(ex));
            }
        }
    };

    /**
     * Sends a "buyVIP" request on a worker thread and posts the server's error text, "ok", or a
     * not-connected message to the handler under opt "buyVIP".
     */
    private void sendBuyVIPJSON(final String username) {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "buyVIP");
                    jsonObject.put("username", username);
                    if (LoginActivity.netserv != null) {
                        JSONObject retJSON = LoginActivity.netserv.sendjson(jsonObject);
                        if (retJSON.has("error")) {
                            handler.sendMessage(getHandlerMessage("buyVIP", retJSON.getString("error")));
                        } else {
                            handler.sendMessage(getHandlerMessage("buyVIP", "ok"));
                        }
                    } else {
                        handler.sendMessage(getHandlerMessage("buyVIP", "未连接到服务器！"));
                    }
                } catch (Exception ex) {
                    logger.warn(Lib.getTrace(ex));
                }
            }
        })).start();
    }

    /**
     * Runs the uniqueness check off the main thread, because sendjson does network I/O. If there
     * is no connection or no response, nothing is posted, so the state stays NOT_CHECK. An "error"
     * reply is forwarded as the failure text; otherwise "ok" is posted along with ispay when the
     * server includes it.
     */
    private void sendNameCheck(final int type, final String name) {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "check");
                    jsonObject.put("type", type);
                    jsonObject.put("name", name);
                    JSONObject retJson = null;
                    if (LoginActivity.netserv != null) {
                        retJson = LoginActivity.netserv.sendjson(jsonObject);
                    }
                    if (retJson != null) {
                        if (retJson.has("error")) {
                            Bundle mydata = new Bundle();
                            mydata.putInt("type", type);
                            mydata.putString("name", name);
                            handler.sendMessage(getHandlerMessage(mydata, "check", retJson.getString("error")));
                        } else {
                            Bundle mydata = new Bundle();
                            mydata.putString("opt", "check");
                            mydata.putInt("type", type);
                            mydata.putString("name", name);
                            if (retJson.has("ispay")) {
                                mydata.putBoolean("ispay", retJson.getBoolean("ispay"));
                            }
                            handler.sendMessage(getHandlerMessage(mydata, "check", "ok"));
                        }
                    }
                } catch (Exception ex) {
                    logger.warn(Lib.getTrace(ex));
                }
            }
        })).start();
    }

    /**
     * The type selects the views to update and sets the matching uniqueness flag, where color true
     * means unique. Success hides the message row and shows the tick; failure shows the row with
     * the server's text in red. For CHECK_LOGIN_NAME, imageCheckResult is not reassigned, so
     * whichever image was fetched last is toggled.
     */
    private void showCheckResult(int type, String result, boolean color) {
        if (type == CHECK_LOGIN_NAME) {
            linearCheckResult = findViewById(R.id.linear_check_login_name);
            textCheckResult = findViewById(R.id.register_check_login_name_result);
            isLoginNameUnique = color ? CHECK_UNIQUE : CHECK_REPEAT;
        } else if (type == CHECK_USRE_NAME) {
            linearCheckResult = findViewById(R.id.linear_check_user_name);
            textCheckResult = findViewById(R.id.register_check_user_name_result);
            imageCheckResult = findViewById(R.id.image_register_username_ok);
            isUserNameUnique = color ? CHECK_UNIQUE : CHECK_REPEAT;
        }
        if (linearCheckResult != null) {
            linearCheckResult.setVisibility(color ? View.GONE : View.VISIBLE);
        }
        if (imageCheckResult != null) {
            imageCheckResult.setVisibility(color ? View.VISIBLE : View.GONE);
        }
        if (textCheckResult != null) {
            textCheckResult.setTextColor(ContextCompat.getColor(this, color ? R.color.colorGreen : R.color.colorRed));
            textCheckResult.setText(result);
        }
    }

    /**
     * Asks the user to confirm they have read and accept all disclaimer terms, with "agree" and
     * "disagree" buttons. Choosing disagree unchecks the box through AgreeInterface.
     */
    public void exec_agree() {
        try {
            JSONObject params = new JSONObject();
            params.put("status", "warn");
            params.put("content", "确定已经查看所有的免责条款，并同意所有条款");
            params.put("hascancel", true);
            StatusDialog dialog = DialogBuild.build(this, params);
            dialog.SetInterface(new AgreeInterface(dialog));
            dialog.SetCancleName("不同意");
            dialog.SetConfirmName("同　意");
            dialog.show();
        } catch (Exception ex) {
            DialogBuild.build(this, Lib.getTrace(ex));
        }
    }

    /**
     * Confirming leaves the agreement box checked; cancelling unchecks it, and the box's listener
     * ignores the uncheck.
     */
    public class AgreeInterface implements DialogBuildInterface {
        public StatusDialog dialog;

        public AgreeInterface(StatusDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void exec_ok(JSONObject params) {
        }

        @Override
        public void exec_cancel(JSONObject params) {
            CheckBox register_agree = findViewById(R.id.register_agree);
            register_agree.setChecked(false);
        }
    }

    /**
     * A bundle without "error" changes nothing. "ok" hides the progress bar and pay text, shows
     * success and sets isPayed. Any other text shows failure, clears isPayed, and after 1500 ms
     * restores the pay text as "pay again" so the user can retry.
     */
    private void dealHandlerBuyVIP(Bundle data) {
        TextView text_vip_pay = findViewById(R.id.text_vip_pay);
        TextView text_vip_pay_result = findViewById(R.id.text_vip_pay_result);
        ProgressBar progressBar = findViewById(R.id.progress_vip_pay);
        if (data.containsKey("error")) {
            if (data.getString("error", "").equals("ok")) {
                progressBar.setVisibility(View.GONE);
                text_vip_pay.setVisibility(View.GONE);
                text_vip_pay_result.setText("支付成功");
                text_vip_pay_result.setVisibility(View.VISIBLE);
                isPayed = true;
            } else {
                progressBar.setVisibility(View.GONE);
                text_vip_pay.setVisibility(View.GONE);
                text_vip_pay_result.setText("支付失败");
                text_vip_pay_result.setVisibility(View.VISIBLE);
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        TextView text_vip_pay = findViewById(R.id.text_vip_pay);
                        TextView text_vip_pay_result = findViewById(R.id.text_vip_pay_result);
                        text_vip_pay.setVisibility(View.VISIBLE);
                        text_vip_pay_result.setVisibility(View.GONE);
                        text_vip_pay.setText("再次支付");
                    }
                }, 1500);
                isPayed = false;
            }
        }
    }

    /**
     * Returns true only when both camera and external-storage write permission are granted.
     */
    private boolean checkPermission() {
        boolean permission1 = true;
        boolean permission2 = true;
        if (ContextCompat.checkSelfPermission(RegisterUserActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permission1 = true;
        } else {
            permission1 = false;
        }
        if (ContextCompat.checkSelfPermission(RegisterUserActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permission2 = true;
        } else {
            permission2 = false;
        }
        if (permission1 && permission2) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermissions() {
        // 0x1212 is the code matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(RegisterUserActivity.this, new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0x1212);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0x1212) {
            // Ends true only if every result is granted. An empty grantResults array, as when the
            // request is interrupted, leaves it false, so the toast is shown.
            boolean allowAllPermission = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allowAllPermission = true;
                } else {
                    allowAllPermission = false;
                    break;
                }
            }
            if (!allowAllPermission) {
                Toast.makeText(this, "该功能需要授权方可使用", Toast.LENGTH_SHORT).show();
            }
        } else {
            return;
        }
    }

    /**
     * Every capture writes into the same temporary register.jpg, which is deleted first so a
     * leftover file is not decoded if the camera writes nothing.
     */
    private void takePhoto(String type, int requestcode) {
        String _path = Config.storage + File.separator;
        File file = new File(_path, "register.jpg");
        if (file.exists()) {
            file.delete();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(RegisterUserActivity.this, "hl.doctor.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, requestcode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three photo requests share register.jpg; the request code only chooses which
        // thumbnail view receives the result.
        if (requestCode == 0x1213 || requestCode == 0x1214 || requestCode == 0x1215) {
            String _path = Config.storage + File.separator;
            File picFile = new File(_path, "register.jpg");
            ImageView add_register_pic;
            if (requestCode == 0x1213) {
                add_register_pic = findViewById(R.id.add_picture_id);
            } else if (requestCode == 0x1214) {
                add_register_pic = findViewById(R.id.add_picture_work);
            } else {
                add_register_pic = findViewById(R.id.add_picture_self);
            }
            // 调用相机拍照
            if (resultCode == RESULT_OK) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A full decode, which also fills outWidth and outHeight for the size check and
                // scaling below.
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(picFile.getAbsolutePath(), options);
                // 先缩放图片高度为0x800后保存
                if (options.outHeight < 500) {
                    Toast.makeText(getApplicationContext(), "图片清晰的过低，请重新拍照", Toast.LENGTH_LONG).show();
                    return;
                }
                int w = options.outWidth;
                int h = options.outHeight;
                Matrix matrix = new Matrix();
                // Scales to a height of 0x800 = 2048 px, keeping the aspect ratio. Example: a
                // 3000×4000 capture gives scal = 0.512 and a 1536×2048 bitmap. A 400 px-high
                // thumbnail is made the same way: scal = 0.1, giving 300×400.
                int max = 0x800;
                float scal = (max * 1.0f) / h;
                matrix.postScale(scal, scal);
                Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

                // The rotation must be read before savebitmap runs, because savebitmap deletes
                // register.jpg; both bitmaps are already decoded into memory, so they are not
                // affected by the deletion.
                int degree = Utils.getBitmapDegree(picFile.getAbsolutePath());
                this.savebitmap(Utils.rotateBitmap(newbitmap, degree), requestCode);
                // 缩略图显示
                Matrix matrix1 = new Matrix();
                max = 400;
                scal = (max * 1.0f) / h;
                matrix1.postScale(scal, scal);
                Bitmap newbitmap1 = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix1, true);
                Glide.with(RegisterUserActivity.this).load(Utils.rotateBitmap(newbitmap1, degree)).into(add_register_pic);
                // The flag is set only after a successful capture has passed the height check.
                if (requestCode == 0x1213) {
                    has_pic_id = true;
                } else if (requestCode == 0x1214) {
                    has_pic_work = true;
                } else {
                    has_pic_self = true;
                }
            }
        } else if (requestCode == 0x1234) {
            // The registration address result; missing coordinates default to -1, which makes
            // submission use AmapServ's fix.
            if (data != null && data.hasExtra("getaddr")) {
                String getaddr = data.getStringExtra("getaddr");
                lat = data.getDoubleExtra("lat", -1);
                lon = data.getDoubleExtra("lon", -1);
                logger.warn("lat - " + lat + ";lon -" + lon);
                TextView register_address = findViewById(R.id.register_address);
                register_address.setText(getaddr);
            }
        } else if (requestCode == 0x1235) {
            // The shipping address result updates only the text; no coordinates are kept.
            if (data != null && data.hasExtra("getaddr")) {
                String getaddr = data.getStringExtra("getaddr");
                TextView vip_ship_address = findViewById(R.id.vip_ship_address);
                vip_ship_address.setText(getaddr);
            }
        } else if (requestCode == REQUEST_REGISTER_PAY) {
            // Turns the payment activity's result code into the same bundle shape the handler
            // uses: RESULT_OK means "ok", anything else means a "payment failed" message.
            Bundle bundle = new Bundle();
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("username")) {
                        logger.warn(data.getStringExtra("username"));
                    }
                }
                bundle.putString("error", "ok");
            } else {
                if (data != null) {
                    if (data.hasExtra("username")) {
                        logger.warn(data.getStringExtra("username"));
                    }
                }
                bundle.putString("error", "支付失败！");
            }
            dealHandlerBuyVIP(bundle);
        }
    }

    /**
     * Each capture gets a fresh name from Utils.getRandomName with a per-slot prefix, and the
     * field keeps only the latest name; a file from an earlier retake is not removed here. The
     * bitmap is written as JPEG at quality 50, a write failure is only logged, and the temporary
     * register.jpg is always deleted at the end.
     */
    public void savebitmap(Bitmap bm, int requestCode) {
        String _path = Config.storage + File.separator;
        File file = null;
        if (requestCode == 0x1213) {
            pictureIDName = Utils.getRandomName("pic_id.jpg");
            file = new File(_path, pictureIDName);
        } else if (requestCode == 0x1214) {
            pictureWorkName = Utils.getRandomName("pic_work.jpg");
            file = new File(_path, pictureWorkName);
        } else if (requestCode == 0x1215) {
            pictureSelfName = Utils.getRandomName("pic_self.jpg");
            file = new File(_path, pictureSelfName);
        } else {
            return;
        }
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            if (bm.compress(Bitmap.CompressFormat.JPEG, 50, out)) {
                out.flush();
            }
            out.close();
        } catch (Exception ex) {
            logger.error(Lib.getTrace(ex));
        }
        File old_file = new File(_path, "register.jpg");
        if (old_file.exists()) {
            old_file.delete();
        }
    }

    /**
     * Builds a list of key/value objects for opt=register, reg and username. If a put fails, the
     * list holds only the pairs added before the failure.
     */
    private JSONArray getRegisterImageJSON(String reg, String username) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "opt");
            jsonObject.put("value", "register");
            jsonArray.put(jsonObject);
            jsonObject = new JSONObject();
            jsonObject.put("key", "reg");
            jsonObject.put("value", reg);
            jsonArray.put(jsonObject);
            jsonObject = new JSONObject();
            jsonObject.put("key", "username");
            jsonObject.put("value", username);
            jsonArray.put(jsonObject);
        } catch (Exception ex) {
            logger.warn(Lib.getTrace(ex));
        }
        return jsonArray;
    }

    /**
     * Runs registration off the main thread and reports the outcome only through the handler,
     * under opt "register".
     */
    public class RegisterThread implements Runnable {
        private JSONObject reginfo;
        private Handler handler;

        public RegisterThread(JSONObject reginfo, Handler handler) {
            this.reginfo = reginfo;
            this.handler = handler;
        }

        @Override
        public void run() {
            FileInputStream filefis_work = null;
            BufferedReader br = null;
            BufferedWriter bw = null;
            FileOutputStream fos = null;
            Socket sock = new Socket();
            try {
                // Marks the request as registration data and adds the WeChat openid when one is
                // set.
                reginfo.put("opt", "register");
                reginfo.put("reg", "data");
                if (!TextUtils.isEmpty(Config.WX_OPENID)) {
                    reginfo.put("openid", Config.WX_OPENID);
                }
                // For non-common types the work-photo stream is opened before the request, so a
                // missing file aborts through the catch before anything is sent.
                if (!reginfo.getString("type").equals("common")) {
                    String _path = Config.storage + File.separator;
                    File file_work = new File(_path, pictureWorkName);
                    filefis_work = new FileInputStream(file_work);
                    reginfo.put("picture_work", pictureWorkName);
                }
                // If LoginActivity.netserv is null, this call throws and the catch posts the stack
                // trace as the registration error.
                JSONObject retJSON = LoginActivity.netserv.sendjson(reginfo);
                if (retJSON != null && retJSON.has("error")) {
                    handler.sendMessage(getHandlerMessage("register", retJSON.getString("error")));
                } else {
                    // 非普通用户再单独上传工作证图片
                    if (reginfo.getString("type").equals("common")) {
                        handler.sendMessage(getHandlerMessage("register", "ok"));
                    } else {
                        // The buffer is sized from available() so it can hold the whole file,
                        // which JsonPackUtils then packs with its file name for sendJsonList.
                        byte[] buff = new byte[filefis_work.available()];
                        filefis_work.read(buff);
                        JSONObject jsonObject = LoginActivity.netserv.sendJsonList(JsonPackUtils.getJsonList(buff, pictureWorkName), 10000, true);
                        if (jsonObject.has("error")) {
                            handler.sendMessage(getHandlerMessage("register", jsonObject.getString("error")));
                            return;
                        } else {
                            handler.sendMessage(getHandlerMessage("register", "ok"));
                        }
                    }
                }
                // Closes the resources this method created; br, bw and fos are never assigned
                // here, so they stay null and their checks skip them.
                if (filefis_work != null)
                    filefis_work.close();
                if (br != null)
                    br.close();
                if (bw != null)
                    bw.close();
                if (sock != null)
                    sock.close();
                if (fos != null)
                    fos.close();
            } catch (Exception ex) {
                // Any exception is posted as a stack trace, which the handler shows to the user as
                // the registration error.
                handler.sendMessage(getHandlerMessage("register", Lib.getTrace(ex)));
            }
        }
    }
}
