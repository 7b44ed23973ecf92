/*
 * Shows the logged-in user's invitation code, invitee count and withdrawal amounts, and lets the
 * user copy the code or open the withdrawal and withdrawal-history screens. The code is read from
 * stored login info once at creation. The counts and amounts come from an "invitelist" request,
 * sent on a background thread each time the screen resumes. The worker posts the numbers to the
 * handler field, which writes them into the text views on the main thread or shows a dialog for an
 * error reply. The withdraw button reads its amount back from the text the handler wrote.
 */
package hl.doctor.me;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class InvitationActivity extends BaseActivity {
    private static Logger logger = Logger.getLogger(InvitationActivity.class);
    /**
     * Operation name sent in the request and also matched by the handler to recognise this reply's
     * message.
     */
    private final String OPT_INVITE_LIST = "invitelist";
    TextView textInvitationCode;//显示邀请码
    TextView textInvitationCount;//显示邀请人数
    TextView textInvitationWithdraw;//显示可提现金额
    TextView textInvitationWithdrawApplying;//显示申请中的提现金额
    TextView textInvitationWithdrawHistory;//显示已处理的提现金额
    TextView buttonInvitationWithdraw;//申请提现按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //加载布局文件
        setContentView(R.layout.activity_user_invitation);
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the figures each time the screen returns
        // to the front, such as after the withdrawal screens close.
        sendInvitationListApply();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        //初始化返回按钮栏
        LinearLayout linearBack = findViewById(R.id.activity_invitation_return);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        textInvitationCode = findViewById(R.id.text_invitation_code);//显示邀请码
        textInvitationCount = findViewById(R.id.text_invitation_sum);//显示邀请人数
        textInvitationWithdraw = findViewById(R.id.text_invitation_withdraw);//显示邀请提现金额
        textInvitationWithdrawApplying = findViewById(R.id.text_invitation_withdraw_applying);//显示邀请提现申请中金额
        textInvitationWithdrawHistory = findViewById(R.id.text_invitation_withdraw_history);//显示邀请提现已处理金额
        buttonInvitationWithdraw = findViewById(R.id.button_invitation_withdraw);//邀请提现按钮

        LinearLayout linearInvitationCopy = findViewById(R.id.linear_invitation_copy);
        linearInvitationCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the code view currently shows, as set in initListener, under the
                // clip label "邀请码".
                ClipboardManager  cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("邀请码", textInvitationCode.getText());
                cm.setPrimaryClip(mClipData);
                Toast.makeText(getApplicationContext(), "已复制邀请码！", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * 初始化监听
     */
    private void initListener() {
        try {
            // A failure reading the stored "invitecode" value is only logged, leaving the view
            // with its layout text.
            textInvitationCode.setText(Config.getLoginInfo("invitecode", String.class, "未获取到邀请码"));
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        buttonInvitationWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvitationActivity.this, WithDrawActivity.class);
                // The amount passed on is parsed back from the displayed text, e.g. " 35元" is
                // trimmed and loses "元" to give 35.
                intent.putExtra("withdraw", Integer.parseInt(textInvitationWithdraw.getText().toString().trim().replace("元", "")));
                startActivity(intent);
            }
        });
        //点击后进入提现历史记录界面
        TextView textWithdrawHistory = findViewById(R.id.linear_invitation_withdraw_history);
        textWithdrawHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvitationActivity.this, WithDrawHistoryActivity.class);
                startActivity(intent);
            }
        });

    }
    /**
     * 发送请求邀请统计数据
     */
    private void sendInvitationListApply() {
        // The network call runs off the main thread; its outcome reaches the views only through
        // handler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", OPT_INVITE_LIST);
                    jsonObject.put("username", Config.LoginInfo.getString("username"));
                    JSONObject retJSON = MainActivity.netserv.sendjson(jsonObject);
                    // A reply carrying an "error" key counts as failure, and its text is passed on
                    // for the handler to show in a dialog.
                    if (retJSON.has("error")) {
                        handler.sendMessage(getHandlerMessage(OPT_INVITE_LIST, retJSON.getString("error")));
                    } else {
                        Bundle data = new Bundle();
                        if (retJSON.has("content")) {
                            // "content" is read as a number, while "amount", "apply" and "pay" are
                            // read as strings and parsed, e.g. "12" gives 12; a key absent from
                            // the reply stays out of the Bundle and is later shown as 0.
                            data.putInt("content", retJSON.getInt("content"));
                        }
                        if (retJSON.has("amount")) {
                            data.putInt("amount", Integer.parseInt(retJSON.getString("amount")));
                        }
                        if (retJSON.has("apply")) {
                            data.putInt("apply", Integer.parseInt(retJSON.getString("apply")));
                        }
                        if (retJSON.has("pay")) {
                            data.putInt("pay", Integer.parseInt(retJSON.getString("pay")));
                        }
                        // The counts travel in the same Bundle the handler checks for "opt" and
                        // "error", with "ok" marking success.
                        handler.sendMessage(getHandlerMessage(data, OPT_INVITE_LIST, "ok"));
                    }

                } catch (Exception e) {
                    // Any failure here is only logged and no message is sent, so the views keep
                    // their previous values.
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }
    /**
     * Created on the activity's thread, so its messages are handled there and view updates happen
     * off the worker.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();
                if (data.containsKey("error")) {
                    String error = data.getString("error");
                    // Any error text other than "ok" is shown in a dialog, whatever the operation.
                    if (error.equals("ok")) {
                        if (data.containsKey("opt") && data.getString("opt").equals(OPT_INVITE_LIST)) {
                            textInvitationCount.setText(data.getInt("content", 0) + "人");
                            textInvitationWithdraw.setText(data.getInt("amount", 0) + "元");
                            textInvitationWithdrawApplying.setText(data.getInt("apply", 0) + "元");
                            textInvitationWithdrawHistory.setText(data.getInt("pay", 0) + "元");
                        }
                    } else {
                        DialogBuild.build(InvitationActivity.this, error);
                    }
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };
}
