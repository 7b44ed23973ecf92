/*
 * Lets the user request a withdrawal from a balance passed in through the launching Intent.
 * initViews reads the balance and prefills the account fields from SharedPreferenceUtil, and
 * initListener wires navigation, an amount cap and the apply button. Applying runs checkBalance
 * and asks for confirmation, then sendWithDrawApply posts the request on a worker thread and
 * returns the outcome through handler with opt "withdraw". dealHandlerWithdraw uses
 * dealBundleError to decide the outcome: on success it saves the account details and the new
 * balance, and on failure it shows the error text.
 */
package hl.doctor.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.Lib;
import hl.doctor.utils.SharedPreferenceUtil;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class WithDrawActivity extends BaseActivity{
    public static Logger logger = Logger.getLogger(WithDrawActivity.class);
    private EditText editWithDrawAmount,editWithDrawRemark,editWithDrawAccountName,editWithDrawAccount;
    private TextView textWithDrawBalance;
    private Spinner spinnerWithDrawType;
    /**
     * Whole-unit amount available to withdraw. It starts as the Intent extra "withdraw" (0 if
     * absent), caps the amount field, and is replaced by the server's diff after a successful
     * request; -1 there marks an unknown balance.
     */
    private int balance;

    /**
     * Bound to the main thread because it is created with the activity, so dealHandlerWithdraw can
     * update views and show dialogs. Exceptions are only logged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();
                if (data.containsKey("opt") && data.getString("opt", "").equals("withdraw")) {
                    dealHandlerWithdraw(data);
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        // initViews must run first, since initListener uses the found views and formats the
        // balance that initViews reads.
        initViews();
        initListener();
    }


    private void initViews(){
        balance = getIntent().getIntExtra("withdraw",0);
        textWithDrawBalance = findViewById(R.id.text_withdraw_balance);
        editWithDrawAmount = findViewById(R.id.edit_withdraw_amount);
        editWithDrawAccountName = findViewById(R.id.edit_withdraw_account_name);
        editWithDrawAccount = findViewById(R.id.edit_withdraw_account);
        editWithDrawRemark = findViewById(R.id.edit_withdraw_remark);
        spinnerWithDrawType =  findViewById(R.id.spinner_ship_withdraw_type);
        loadSharedPreferenceData();
    }

    // Prefills the collection account fields from the last saved withdrawal
    private void loadSharedPreferenceData(){
        // A null result leaves the account fields empty.
        JSONObject jsonObject = SharedPreferenceUtil.getInstance().getWithDrawInfo(this);
        if(jsonObject!=null){
            try{
                if(jsonObject.has("collection_account")) {
                    editWithDrawAccount.setText(jsonObject.getString("collection_account"));
                }

                if(jsonObject.has("collection_name")) {
                    editWithDrawAccountName.setText(jsonObject.getString("collection_name"));
                }

                if(jsonObject.has("collection_type")) {
                    // collection_type is stored as the 0-based spinner position, so it is used
                    // directly as the selection index.
                    spinnerWithDrawType.setSelection(jsonObject.getInt("collection_type"));
                }
            }catch (Exception e){
                logger.warn(Lib.getTrace(e));
            }
        }
    }


    private void initListener(){
        textWithDrawBalance.setText(getString(R.string.withdraw_balance,balance));
        LinearLayout linearBack = findViewById(R.id.activity_withdraw_return);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView withdrawHistory = findViewById(R.id.text_withdraw_history);
        withdrawHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WithDrawActivity.this,WithDrawHistoryActivity.class);
                startActivity(intent);
            }
        });

        editWithDrawAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Caps the entered amount at the available balance; the listener is detached while editing to avoid recursion
            @Override
            public void afterTextChanged(Editable s) {
                editWithDrawAmount.removeTextChangedListener(this);
                if(!TextUtils.isEmpty(editWithDrawAmount.getText())) {
                    // With balance 120, typing "150" replaces the text with "120" and puts the
                    // cursor at index 3, the end. Amounts at or below the balance are left as
                    // typed.
                    if (Integer.parseInt(editWithDrawAmount.getText().toString().trim()) > balance) {
                        editWithDrawAmount.setText(String.valueOf(balance));
                        editWithDrawAmount.setSelection(String.valueOf(balance).length());
                    }
                }
                editWithDrawAmount.addTextChangedListener(this);
            }
        });

        TextView withdrawApply = findViewById(R.id.button_withdraw_apply);
        withdrawApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.warn("click");
                if(checkBalance()){
                    String content = "是否确认申请提现<strong><font color='#FF0000'>"+editWithDrawAmount.getText().toString().trim()+"元</font></strong>？"
                            +"(<strong><font color='#FF0000'>注意：申请提现不可撤回！</font></strong>)";
                    logger.warn(content);
                    // The request is sent only from the dialog's OK callback; cancelling sends
                    // nothing.
                    DialogBuild.build(WithDrawActivity.this, content, true, new DialogBuildInterface() {
                        @Override
                        public void exec_ok(JSONObject params) {
                            sendWithDrawApply();
                        }
                        @Override
                        public void exec_cancel(JSONObject params) {

                        }
                    });
                }

            }
        });


    }

    /**
     * Checks run in order and stop at the first failure, which is shown in a dialog. They require
     * a non-empty balance label, an amount, an account of at least 2 characters after trimming, a
     * name, and an amount of at least 50. Combined with the cap in afterTextChanged, an accepted
     * amount lies between 50 and balance. For example, with balance 120 an amount of 30 is
     * rejected here, while 200 was already cut to 120.
     */
    private boolean checkBalance(){
        if(TextUtils.isEmpty(textWithDrawBalance.getText())){
            DialogBuild.build(this,"未获取到可提现金额，请稍后再试！");
            return false;
        }
        else if(TextUtils.isEmpty(editWithDrawAmount.getText())){
            DialogBuild.build(this,"请输入要提现的金额！");
            return false;
        }
        else if(TextUtils.isEmpty(editWithDrawAccount.getText())){
            DialogBuild.build(this,"请输入收款人账号！");
            return false;
        }
        else if(editWithDrawAccount.getText().toString().trim().length()<2){
            DialogBuild.build(this,"收款账号长度非法，请重新确认收款账号！");
            return false;
        }
        else if(TextUtils.isEmpty(editWithDrawAccountName.getText())){
            DialogBuild.build(this,"请输入收款人姓名！");
            return false;
        }
        else if(Integer.parseInt(editWithDrawAmount.getText().toString().trim())<50){
            DialogBuild.build(this,"暂不支持低于50元的提现！");
            return false;
        }
        else {
            return true;
        }
    }

    private void sendWithDrawApply(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt","withdraw");
                    jsonObject.put("username", Config.getLoginInfo("username",String.class,""));
                    jsonObject.put("withdraw",Integer.parseInt(editWithDrawAmount.getText().toString().trim()));
                    jsonObject.put("collection_account",editWithDrawAccount.getText().toString().trim());
                    jsonObject.put("collection_name",editWithDrawAccountName.getText().toString().trim());
                    // The server gets a 1-based type, so spinner position 0 is sent as 1, while
                    // the preference store keeps the 0-based position.
                    jsonObject.put("collection_type",spinnerWithDrawType.getSelectedItemPosition()+1);
                    jsonObject.put("remark",editWithDrawRemark.getText().toString().trim());
                    if(MainActivity.netserv!=null){
                        JSONObject retJSON = MainActivity.netserv.sendjson(jsonObject);
                        if(retJSON.has("error")){
                            handler.sendMessage(getHandlerMessage("withdraw",retJSON.getString("error")));
                        }
                        else{
                            Bundle data = new Bundle();
                            // diff is passed on as the balance remaining after the request.
                            if(retJSON.has("diff")) data.putInt("diff",retJSON.getInt("diff"));
                            handler.sendMessage(getHandlerMessage(data,"withdraw","ok"));
                        }
                    }
                    else{
                        // A missing connection goes through the same error path, so the user still
                        // sees a dialog.
                        handler.sendMessage(getHandlerMessage("withdraw","未连接到服务器！"));
                    }
                }
                catch (Exception e){
                    logger.warn(Lib.getTrace(e));
                    // The stack trace text itself becomes the error message shown to the user.
                    handler.sendMessage(getHandlerMessage("withdraw",Lib.getTrace(e)));
                }
            }
        }).start();
    }

    private void dealHandlerWithdraw(Bundle data){
        if(dealBundleError(data)){
            // Account details are saved only after a successful request, so the next visit
            // prefills them.
            SharedPreferenceUtil.getInstance().saveWithdrawInfo(this,editWithDrawAccountName.getText().toString().trim(),editWithDrawAccount.getText().toString().trim()
                    ,spinnerWithDrawType.getSelectedItemPosition());
            // Without diff the old balance stays. A diff of -1 makes the label show the failure
            // text instead of an amount.
            if(data.containsKey("diff")) {
                balance = data.getInt("diff",-1);
            }
            DialogBuild.build(WithDrawActivity.this,"tips","申请提现成功！（PS:申请通过后，提现金额会在N个工作日内到达您的账户！）", new DialogBuildInterface() {
                @Override
                public void exec_ok(JSONObject params) {
                    // The form resets only after the success dialog is confirmed. Amount and
                    // remark are cleared, while the account fields are kept for the next request.
                    editWithDrawAmount.setText("");
                    if(balance!=-1) textWithDrawBalance.setText(getString(R.string.withdraw_balance,balance));
                    else textWithDrawBalance.setText("获取可提金额失败！");
                    editWithDrawRemark.setText("");
                }

                @Override
                public void exec_cancel(JSONObject params) {

                }
            });
        }
    }

    // Returns true when the result is "ok", otherwise shows the error message
    private boolean dealBundleError(Bundle data){
        // A bundle with no error key counts as failure but shows nothing.
        if(data.containsKey("error")){
            if(data.getString("error","").equals("ok")){
                return true;
            }
            else{
                DialogBuild.build(WithDrawActivity.this,data.getString("error",""));
                return false;
            }
        }
        return false;
    }

}
