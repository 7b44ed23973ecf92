/*
 * Runs the app's WeChat Pay flow for buying VIP, and is also the activity the WeChat SDK calls
 * back with the payment response. On create it asks the server for a prepay order on a worker
 * thread, stores the signed fields, and shows the order number and an expiry countdown. Tapping
 * pay sends a PayReq to WeChat; the answer comes back through onNewIntent and onResp, which sets
 * isGotoPay, swaps to the result panel and asks the server for the order status. Worker threads
 * never touch views: they post messages to the handler, which dispatches on the opt and error keys
 * and drives every screen change.
 */
package hl.doctor.wxapi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import hl.doctor.LoginActivity;
import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.lib.MyClickListener;
import hl.doctor.utils.ConstantUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/***
 * 微信支付的回调处理
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private static Logger logger = Logger.getLogger(WXPayEntryActivity.class);

    private IWXAPI iwxapi; //微信支付api

    private TextView textGotoPay;
    private CheckBox checkPayWechat;
    private TextView textPayCountDown;

    /**
     * Stays false until onResp gets a pay response; it decides whether countdown ticks update the
     * order timer or the result-query timer, whether a timeout closes the screen or offers a
     * re-query, and which back prompt is shown.
     */
    private boolean isGotoPay; //是否 支付

    private Thread getPrepayID_th;
    /**
     * Filled by dealPayVIPJSON on the order worker thread and read by goWechatPay; it is null
     * until the order reply arrives, so pressing pay earlier throws inside goWechatPay and the
     * click handler only logs it.
     */
    private JSONObject jsonObject; //保存微信支付请求参数

    private String username;
    /**
     * Set only when the order reply carries it; it is echoed back in the status query and in the
     * result intent.
     */
    private String out_trade_no; //订单交易编号
    private Thread countdown_th = null;
    /**
     * Id of the one CountDown thread allowed to run; -1 means none, and any other thread sees the
     * mismatch and leaves its loop.
     */
    private long countdown_id = -1;

    /**
     * Used both as the opt of the status request and as the handler key that routes its reply.
     */
    private final String OPT_SEARCH_RESULT = "buyVIP";

    private DoingDialog doingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);

        // handleIntent runs before the views exist, so a pay response arriving in the launch
        // intent would reach onResp before initViews has wired anything.
        iwxapi = WXAPIFactory.createWXAPI(this, ConstantUtils.APP_ID);
        iwxapi.handleIntent(getIntent(), this);

        // The order matters: initListener uses textGotoPay and initData uses doingDialog, both of
        // which initViews sets.
        initViews();
        initListener();
        initData();
    }

    /***
     * 初始化 界面
     */
    private void initViews() {
        isGotoPay = false;

        textGotoPay = findViewById(R.id.text_goto_pay);
        checkPayWechat = findViewById(R.id.checkbox_pay_type);

        textPayCountDown = findViewById(R.id.text_pay_count_down);

        doingDialog = new DoingDialog(WXPayEntryActivity.this);
    }

    /***
     * 监听
     */
    private void initListener() {
        findViewById(R.id.layout_wechat_pay).setVisibility(View.VISIBLE);

        LinearLayout linearResultBack = findViewById(R.id.activity_pay_result_return);
        linearResultBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackCheck();
            }
        });

        LinearLayout linearBack = findViewById(R.id.activity_pay_return);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackCheck();
            }
        });

        textGotoPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only WeChat is offered, so the checkbox is a required confirmation; an exception
                // from goWechatPay is logged and the screen stays as it is.
                if (checkPayWechat.isChecked()) {
                    try {
                        goWechatPay();
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                } else {
                    DialogBuild.build(WXPayEntryActivity.this, "请选择支付方式！");
                }
            }
        });
    }

    /***
     * 去微信支付页面
     */
    private void goWechatPay() throws Exception {
        // Copies the seven signed fields saved by dealPayVIPJSON into the SDK request; a missing
        // key throws JSONException before anything is sent.
        PayReq req = new PayReq();
        req.appId = jsonObject.getString("appid");
        req.partnerId = jsonObject.getString("partnerid");
        req.prepayId = jsonObject.getString("prepayid");
        req.nonceStr = jsonObject.getString("noncestr");
        req.timeStamp = jsonObject.getString("timestamp");
        req.packageValue = jsonObject.getString("package");
        req.sign = jsonObject.getString("sign");
        iwxapi.sendReq(req);

    }

    /***
     * 初始化 数据
     */
    private void initData() {
        // The caller must pass a non-empty username extra; without it no order is requested and
        // the only way out is the error dialog, which finishes with RESULT_CANCELED.
        username = getIntent().getStringExtra("username");
        if (TextUtils.isEmpty(username)) {
            closePayActivityByError("获取用户数据出错，请稍后再试！");
        } else {
            TextView textPayUsername = findViewById(R.id.text_pay_order_username);
            textPayUsername.setText(username);

            // The dialog stays up until the handler gets the payVIP reply, either success or
            // error.
            doingDialog.setMessage("获取订单中...");
            doingDialog.show();
            //获取prepayID
            sendPayJSON();

        }
    }

    @Override
    public void onBackPressed() {
        goBackCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops the countdown so it no longer posts ticks to a handler whose activity is gone.
            stopCountDownThread();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /***
     * 返回检测
     */
    private void goBackCheck() {
        // Both branches ask for confirmation, so the back key and both return bars can never close
        // the screen directly; only the wording depends on whether payment was attempted.
        if (!isGotoPay) {
            closePayActivity("是否确认取消订单？", true);
        } else {
            closePayActivity("确认返回上一级？", true);
        }

    }

    /***
     * 获取 订单信息
     * 从服务器 获取订单数据
     */
    private void sendPayJSON() {
        // Network work runs off the main thread; the result reaches the UI only as a payVIP
        // message, with error "ok" and a data bundle on success.
        getPrepayID_th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "payVIP");
                    jsonObject.put("username", username);
                    // Uses whichever static connection exists, preferring LoginActivity's; with
                    // neither, the handler gets a not-connected error and closes the screen.
                    if (LoginActivity.netserv != null) {
                        JSONObject retJSON = LoginActivity.netserv.sendjson(jsonObject);
                        if (retJSON.has("error")) {
                            handler.sendMessage(getHandlerMessage("payVIP", retJSON.getString("error")));
                        } else {
                            Bundle data = dealPayVIPJSON(retJSON);
                            handler.sendMessage(getHandlerMessage(data, "payVIP", "ok"));
                        }
                    } else if (MainActivity.netserv != null) {
                        JSONObject retJSON = MainActivity.netserv.sendjson(jsonObject);
                        if (retJSON.has("error")) {
                            handler.sendMessage(getHandlerMessage("payVIP", retJSON.getString("error")));
                        } else {
                            Bundle data = dealPayVIPJSON(retJSON);
                            handler.sendMessage(getHandlerMessage(data, "payVIP", "ok"));
                        }
                    } else {
                        handler.sendMessage(getHandlerMessage("payVIP", "未连接到服务器！"));
                    }

                } catch (Exception e) {
                    // Also catches a reply missing any required field, because dealPayVIPJSON
                    // throws on it, so such a reply is reported as a server data error.
                    handler.sendMessage(getHandlerMessage("payVIP", "获取服务器数据错误！"));
                    logger.warn(Lib.getTrace(e));
                }
            }
        });

        getPrepayID_th.start();

    }

    private Bundle dealPayVIPJSON(JSONObject retJSON) throws Exception {

        // Writes the activity field, not the local request object of the same name in sendPayJSON,
        // so goWechatPay can read it later on the main thread.
        jsonObject = new JSONObject();
        jsonObject.put("appid", retJSON.getString("appid"));
        jsonObject.put("partnerid", retJSON.getString("partnerid"));
        jsonObject.put("package", retJSON.getString("package"));
        jsonObject.put("noncestr", retJSON.getString("noncestr"));
        // The timestamp is read as a number and stored as its decimal string, because
        // PayReq.timeStamp is a String.
        jsonObject.put("timestamp", String.valueOf(retJSON.getLong("timestamp")));
        jsonObject.put("prepayid", retJSON.getString("prepayid"));
        jsonObject.put("sign", retJSON.getString("sign"));

        Bundle data = new Bundle();
        // Both times must be present for either to be passed on; otherwise setTimeCountDown gets
        // empty strings and returns 0, which shows the order as timed out.
        if (retJSON.has("time_start") && retJSON.has("time_expire")) {
            data.putString("time_start", retJSON.getString("time_start"));
            data.putString("time_expire", retJSON.getString("time_expire"));
        }

        // When the reply has no trade number, the placeholder is only shown on screen and the
        // field stays unset.
        if (retJSON.has("out_trade_no")) {
            out_trade_no = retJSON.getString("out_trade_no");
            data.putString("out_trade_no", retJSON.getString("out_trade_no"));
        } else {
            data.putString("out_trade_no", "未获取到订单编号");
        }

        return data;
    }

    /***
     * 关闭 支付界面
     */
    private void closePayActivity(String content, boolean hascancel) {
        // With hascancel false the user can only confirm, so the dialog always ends the activity;
        // the cancel callback does nothing and leaves the screen open.
        DialogBuild.build(WXPayEntryActivity.this, content, hascancel, new DialogBuildInterface() {
            @Override
            public void exec_ok(JSONObject params) {
                WXPayEntryActivity.this.finish();
            }

            @Override
            public void exec_cancel(JSONObject params) {

            }
        });
    }

    /***
     * 关闭界面，返回错误码
     *
     * @param content 提示内容
     */
    private void closePayActivityByError(String content) {
        //设置 返回值
        setResult(RESULT_CANCELED);
        // The result is set before the dialog, so the caller sees RESULT_CANCELED however the
        // activity then ends.
        closePayActivity(content, false);
    }


    /**
     * Created on the main thread during construction, so handleMessage runs there and may change
     * views; messages without an opt key are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {

                Bundle data;
                String opt, error;
                data = msg.getData();
                // Any exception while handling, such as a bad expiry time, closes the screen and
                // shows the stack trace as the error text.
                if (data.containsKey("opt")) {
                    opt = data.getString("opt", "");

                    if (opt.equals("payVIP")) {
                        if (data.containsKey("error")) {
                            error = data.getString("error", "");
                            if (error.equals("ok")) {
                                doingDialog.dismiss();
                                TextView textOrderID = findViewById(R.id.text_pay_order_details);
                                textOrderID.setText(data.getString("out_trade_no", "为获取到订单信息"));
                                // Example: an expiry 15 minutes ahead of the device clock gives
                                // 900000 ms, shown as 15分00秒, and CountDown gets 900 seconds
                                // through its int constructor.
                                long time = setTimeCountDown(data.getString("time_start", ""), data.getString("time_expire", ""));

                                setHtmlCountText(time);

                                // A time of 0 still starts a thread: it posts count 0 and then the
                                // timeout error, which closes the screen because isGotoPay is
                                // false.
                                countdown_th = new Thread(new CountDown((int) (time / 1000)));
                                countdown_id = countdown_th.getId();
                                countdown_th.start();
                            } else {
                                doingDialog.dismiss();
                                closePayActivityByError("获取订单信息失败，错误原因：" + error);
                            }
                        }


                    } else if (opt.equals("countdown")) {
                        if (data.containsKey("error")) {
                            error = data.getString("error", "");
                            if (error.equals("ok")) {
                                // -1 is only the default for a missing countdown key, since the
                                // counter itself never goes below 0.
                                int count = data.getInt("countdown", -1);
                                if (count != -1) {
                                    if (!isGotoPay) { //未去支付时刷新订单倒计时
                                        setHtmlCountText(count * 1000L);
                                    } else {
                                        setPayResultCountText(count);
                                    }
                                } else {
                                    // Once payment has been attempted, a missing count is ignored
                                    // and the result panel stays as it is.
                                    if (!isGotoPay) {
                                        stopCountDownThread();
                                        closePayActivityByError("订单失效, 时间错误!");
                                    }
                                }
                            } else {
                                // The timeout error from CountDown lands here: before payment it
                                // closes the order screen; after payment it ends the 10-second
                                // wait and offers a manual re-query.
                                if (!isGotoPay) { //支付弹框
                                    closePayActivityByError(error);
                                } else {
                                    //在微信页面点击马上支付后，查询回到支付界面，重新尝试查询
                                    setReQuestResult();
                                }
                            }
                        }

                    } else if (opt.equals(OPT_SEARCH_RESULT)) {
                        if (data.containsKey("error")) {
                            error = data.getString("error", "");
                            if (error.equals("ok")) { //支付订单 已完成
                                setRespSuccess();
                            } else {
                                // The server's error codes are handled apart: "1" offers a
                                // re-query, "2" shows failure without a dialog, and any other text
                                // shows a dialog and then failure.
                                if (error.equals("1")) {
                                    setReQuestResult();
                                } else if (error.equals("2")) {
                                    setRespFailed();
                                } else {
                                    DialogBuild.build(WXPayEntryActivity.this, "支付失败，错误原因：" + error);
                                    setRespFailed();
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                closePayActivityByError(Lib.getTrace(e));
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    /***
     * 设置 支付结果的倒计时
     *
     * @param count 剩余秒数
     */
    private void setPayResultCountText(int count) throws Exception {

        // Example: count 7 fills the pay_result_searching string with "7".
        TextView textPayResult = findViewById(R.id.text_pay_result);

        textPayResult.setText(getString(R.string.pay_result_searching, String.valueOf(count)));
    }

    /***
     * 设置倒计时
     */
    private void setHtmlCountText(long time) throws Exception {
        // 0 means the server sent no start or expiry time, or the expiry has passed, and it is
        // shown as timed out.
        if (time != 0) { //设置 倒计时

            // Example: 61500 ms gives minute "01" and a 1500 ms remainder rounded to "02", so the
            // text reads 01分02秒.
            String str = "请您于<font color='#FF0000'>" + getTimeMinute(time) + "分"
                    + getTimeSecond(time) + "秒</font>之内完成支付";

            // The flag form of fromHtml is only available from API 24 (N); older devices fall back
            // to the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textPayCountDown.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY));
            } else {
                textPayCountDown.setText(Html.fromHtml(str));
            }


        } else {
            // The red colour is set here and is not reset to another colour later in this class.
            textPayCountDown.setText("订单已超时");
            textPayCountDown.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
        }

    }

    private String getTimeMinute(long time) {

        String timeStr = "";
        // Whole minutes, zero-padded to two digits below 10; for example 125000 ms gives "02".
        long minute = time / (60 * 1000);

        if (minute < 10) timeStr += 0;
        timeStr += minute;

        return timeStr;
    }

    private String getTimeSecond(long time) {
        String timeStr = "";

        // The remainder under a minute, rounded to the nearest second; a remainder from 59500 ms
        // up rounds to 60.
        long second = Math.round((time % (60 * 1000)) / 1000f);
        if (second < 10) timeStr += 0;
        timeStr += second;

        return timeStr;
    }

    /***
     * 设置 倒计时时间
     *
     * @param time_start  订单开始时间
     * @param time_expire 订单结束时间
     */
    private long setTimeCountDown(String time_start, String time_expire) throws Exception {

        // time_start is only checked for presence; the countdown is measured from the device
        // clock, not from the server's start time.
        if (!TextUtils.isEmpty(time_start) && !TextUtils.isEmpty(time_expire)) {
            long time;

            SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date start_date = new Date();
            // Parsed in the device's default time zone; text that does not match yyyyMMddHHmmss
            // throws ParseException, which the handler turns into an error close.
            Date expire_date = simpleFormatter.parse(time_expire);

            //简单点 使用 日历类
            Calendar fromCalendar = Calendar.getInstance();
            fromCalendar.setTime(start_date);

            Calendar toCalendar = Calendar.getInstance();
            toCalendar.setTime(expire_date);
            // Clamped so an expiry already in the past gives 0 rather than a negative time.
            time = Math.max(0, toCalendar.getTime().getTime() - fromCalendar.getTime().getTime());

            return time;
        } else return 0;
    }


    /***
     * 启动一个倒计时线程
     *
     * @param time 毫秒数
     */
    private void startCountDownThread(long time) throws Exception {
        // Stopping first clears countdown_id, so any older CountDown leaves its loop before the
        // new thread's id is recorded.
        stopCountDownThread();
        countdown_th = new Thread(new CountDown(time));
        countdown_id = countdown_th.getId();
        countdown_th.start();
    }

    private void stopCountDownThread() throws Exception {
        // Clearing the id stops the loop at its next check even if the interrupt is not acted on
        // during the sleep.
        countdown_id = -1;
        if (countdown_th != null) {
            countdown_th.interrupt();
            countdown_th = null;
        }

    }


    /**
     * Counts down from downnum, posting one countdown message per step with the current value, and
     * posts a timeout error after posting 0.
     */
    public class CountDown implements Runnable {

        int downnum = 10; //倒计时 秒数

        /**
         * Takes seconds; the handler passes the order time converted from milliseconds.
         */
        CountDown(int d) {
            downnum = d;
        }

        /**
         * Takes milliseconds; startCountDownThread(10 * 1000) gives a downnum of 10.
         */
        CountDown(long d) {
            downnum = (int) d / 1000;
        }

        @Override
        public void run() {
            int count = downnum;
            // countdown_id > 0 rejects the -1 "no thread" marker, and the id check makes a
            // replaced thread stop on its own.
            while (countdown_id > 0 && (Thread.currentThread().getId() == countdown_id)) {
                Bundle data = new Bundle();
                data.putInt("countdown", count);
                handler.sendMessage(getHandlerMessage(data, "countdown", "ok"));
                // At 0 the thread gives up its id before posting the timeout error, so no further
                // ticks follow.
                if (count == 0) {
                    countdown_id = -1;
                    handler.sendMessage(getHandlerMessage("countdown", "订单超时！"));
                    break;
                }
                --count;
                // Lib.sleep paces the steps, so the count drops by one between messages.
                Lib.sleep(1);
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // WeChat returns to this activity with a new intent; storing it keeps getIntent current,
        // and handleIntent passes the result to onResp.
        setIntent(intent);
        iwxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        logger.warn("go to wechat pay onReq");
    }

    /***
     * 在微信支付完成后，进行回调
     *
     * @param resp 微信支付返回的结果
     */
    @Override
    public void onResp(BaseResp resp) {
        //支付完成后的返回数据,判断
        logger.warn(resp.toString());
        // Only pay responses are handled; errCode is logged but not used, and the outcome shown
        // comes from the server status query.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            isGotoPay = true;
            try {
                logger.warn("onPayFinish, errCode = " + resp.errCode
                        + "\nERROR_STR:\t" + resp.errStr
                        + "\nOPEN_ID:\t" + resp.openId
                        + "\nTRANSACTION:\t" + resp.transaction
                );

                // Ends the order expiry countdown so its ticks no longer update the order timer
                // once the result panel is shown.
                stopCountDownThread();

                findViewById(R.id.layout_wechat_pay).setVisibility(View.GONE);
                LinearLayout linearLayout = findViewById(R.id.linear_pay_resp);
                linearLayout.setVisibility(View.VISIBLE);
                if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {//微信支付完成后的回调
                    // Shows the progress panel and starts a 10-second wait before the query is
                    // sent; if no reply arrives in time, the timeout moves the screen to re-query.
                    setRespProgress();
                    //这里直接向服务器发送查询请求
                    sendCheckPayResultJSON();
                }


            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    }


    /***
     * 在微信支付完成回调，设置 处于查询支付结果的界面， 以及启动 查询的进度条
     */
    private void setRespProgress() throws Exception {
        stopCountDownThread(); //先停止 倒计时

        ProgressBar progressPayResult = findViewById(R.id.progress_pay_search);
        ImageView imagePayResult = findViewById(R.id.image_pay_result);
        TextView textPayResult = findViewById(R.id.text_pay_result);
        TextView buttonClosePay = findViewById(R.id.button_close_pay);
        TextView buttonRePay = findViewById(R.id.button_restart_pay);

        progressPayResult.setVisibility(View.VISIBLE);
        imagePayResult.setVisibility(View.GONE);
        textPayResult.setVisibility(View.VISIBLE);
        buttonClosePay.setVisibility(View.GONE);
        buttonRePay.setVisibility(View.GONE);

        // Shows the starting value directly, because the first tick from the new countdown arrives
        // only after the thread starts.
        textPayResult.setText(getString(R.string.pay_result_searching, "10"));


        //设置 倒计时10秒， 等待查询结果
        startCountDownThread(10 * 1000);
    }

    /***
     * 查询支付结果成功后，设置支付成功界面
     *
     * @throws Exception e
     */
    private void setRespSuccess() throws Exception {
        stopCountDownThread(); //先停止 倒计时

        ProgressBar progressPayResult = findViewById(R.id.progress_pay_search);
        ImageView imagePayResult = findViewById(R.id.image_pay_result);
        TextView textPayResult = findViewById(R.id.text_pay_result);
        TextView buttonClosePay = findViewById(R.id.button_close_pay);
        TextView buttonRePay = findViewById(R.id.button_restart_pay);

        progressPayResult.setVisibility(View.GONE);
        imagePayResult.setVisibility(View.VISIBLE);
        buttonClosePay.setVisibility(View.VISIBLE);
        buttonRePay.setVisibility(View.GONE);

        imagePayResult.setImageResource(R.drawable.alarm_green);

        textPayResult.setText(getString(R.string.pay_result_ok));

        buttonClosePay.setText(getString(R.string.ok));
        buttonClosePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackCheck();
            }
        });

        // Returns the username and trade number with RESULT_OK; the activity only finishes once
        // the user confirms the back prompt.
        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("out_trade_no", out_trade_no);
        setResult(RESULT_OK, intent);
    }

    /***
     * 查询到支付失败后，设置 支付失败界面
     *
     * @throws Exception e
     */
    private void setRespFailed() throws Exception {
        stopCountDownThread(); //先停止 倒计时

        ProgressBar progressPayResult = findViewById(R.id.progress_pay_search);
        ImageView imagePayResult = findViewById(R.id.image_pay_result);
        TextView textPayResult = findViewById(R.id.text_pay_result);
        TextView buttonClosePay = findViewById(R.id.button_close_pay);
        TextView buttonRePay = findViewById(R.id.button_restart_pay);

        progressPayResult.setVisibility(View.GONE);
        imagePayResult.setVisibility(View.VISIBLE);
        imagePayResult.setImageResource(R.drawable.error);

        textPayResult.setText(getString(R.string.pay_result_failed));
        buttonClosePay.setVisibility(View.VISIBLE);
        buttonRePay.setVisibility(View.VISIBLE);

        buttonClosePay.setText(getString(R.string.close_pay));
        buttonClosePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackCheck();
            }
        });

        buttonRePay.setText(getString(R.string.repay));
        // Retrying sends the same stored prepay fields again; no new order is requested from the
        // server.
        buttonRePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    goWechatPay();
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });

        // The failure result carries the same extras as success, but with RESULT_CANCELED.
        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("out_trade_no", out_trade_no);
        setResult(RESULT_CANCELED, intent);
    }

    /***
     * 发送 支付结果查询，向服务器再次发送 订单查询 命令，看订单是否成功
     */
    private void sendCheckPayResultJSON() {
        // A reply with no error key counts as paid. An exception here is only logged and posts
        // nothing, so the 10-second countdown's timeout is what moves the screen on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", OPT_SEARCH_RESULT);
                    jsonObject.put("username", username);
                    jsonObject.put("out_trade_no", out_trade_no);

                    JSONObject retJson = null;
                    if (LoginActivity.netserv != null) {
                        retJson = LoginActivity.netserv.sendjson(jsonObject);
                    } else if (MainActivity.netserv != null) {
                        retJson = MainActivity.netserv.sendjson(jsonObject);
                    }
                    // A null reply means neither connection existed, and it is reported like a
                    // failed payment with the not-connected text.
                    if (retJson != null) {
                        if (retJson.has("error")) {
                            handler.sendMessage(getHandlerMessage(OPT_SEARCH_RESULT, retJson.getString("error")));
                        } else {
                            handler.sendMessage(getHandlerMessage(OPT_SEARCH_RESULT, "ok"));
                        }
                    } else {
                        handler.sendMessage(getHandlerMessage(OPT_SEARCH_RESULT, "未连接到服务器！"));
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }

    /***
     * 未查询到支付结果时，设置 重新查询的界面
     *
     * @throws Exception e
     */
    private void setReQuestResult() throws Exception {
        // Stops the query countdown so a late tick does not rewrite the re-query text.
        stopCountDownThread();

        ProgressBar progressPayResult = findViewById(R.id.progress_pay_search);
        ImageView imagePayResult = findViewById(R.id.image_pay_result);
        TextView textPayResult = findViewById(R.id.text_pay_result);
        TextView buttonClosePay = findViewById(R.id.button_close_pay);
        TextView buttonRePay = findViewById(R.id.button_restart_pay);

        progressPayResult.setVisibility(View.GONE);
        imagePayResult.setVisibility(View.VISIBLE);
        imagePayResult.setImageResource(R.drawable.error);
        buttonClosePay.setVisibility(View.GONE);
        buttonRePay.setText(getString(R.string.re_pay_result_check));
        buttonRePay.setVisibility(View.VISIBLE);

        textPayResult.setText(getString(R.string.pay_result_search_failed));

        // The retry runs setRespProgress and then the query, the same order used in onResp, so
        // each attempt gets a fresh 10-second wait.
        buttonRePay.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
            @Override
            public void onAntiClick(View view) {
                try {
                    setRespProgress();
                    sendCheckPayResultJSON();
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }

            }
        }));
    }

}
