/*
 * Runs the payment screen for a VIP order. On creation a worker thread asks the server, over
 * whichever netserv connection exists, for a prepaid order. It stores the WeChat pay fields in
 * jsonObject and posts the order number and expiry to the handler in a Bundle tagged with "opt"
 * and "error" keys. The handler shows the order and starts a CountDown thread whose ticks it turns
 * into minute/second text, closing the screen through a dialog on any error or timeout. Tapping
 * pay builds a PayReq from the stored fields. A countdown thread runs only while the shared
 * countdown_id equals its own id, which stopCountDownThread clears.
 */
package hl.doctor.pay;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import hl.doctor.LoginActivity;
import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.utils.ConstantUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PayActivity extends BaseActivity {
    private static Logger logger = Logger.getLogger(PayActivity.class);

    private TextView textGotoPay;
    /**
     * Filled by dealPayVIPJSON on the worker thread and read by the pay button; it stays null
     * until an order arrives, so a tap before then throws inside the try and is only logged.
     */
    private JSONObject jsonObject;
    private CheckBox checkPayWechat;
    private IWXAPI iwxapi;
    private String username;
    private DoingDialog doingDialog;
    private Thread getPrepayID_th;
    private TextView textPayCountDown;

    /**
     * Created during construction on the main thread, so it binds to the main looper; every view
     * change driven by the worker and countdown threads happens here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                Bundle data = msg.getData();
                // Messages without "opt", or with a known opt but no "error" key, are ignored.
                if (data.containsKey("opt")) {
                    String opt = data.getString("opt", "");

                    if (opt.equals("payVIP")) {
                        if (data.containsKey("error")) {
                            String error = data.getString("error", "");
                            if (error.equals("ok")) {
                                doingDialog.dismiss();
                                TextView textOrderID = findViewById(R.id.text_pay_order_details);
                                textOrderID.setText(data.getString("out_trade_no", "为获取到订单信息"));

                                // The remaining time runs from the device's current clock to
                                // time_expire, and time_start is not used in the calculation. If
                                // either string is empty, or the expiry has passed, the result is
                                // 0, which shows the timeout text and makes the countdown time out
                                // on its first tick.
                                long time = setTimeCountDown(data.getString("time_start", ""), data.getString("time_expire", ""));
                                setHtmlCountText(time);

                                // Milliseconds are truncated to whole seconds, e.g. 900500 becomes
                                // 900, and the new thread posts 900 right away before its first
                                // sleep.
                                countdown_th = new Thread(new CountDown((int)(time / (long)1000)));
                                // The thread's loop checks this id, so once it changes or is
                                // cleared to -1, this thread stops.
                                countdown_id = countdown_th.getId();
                                countdown_th.start();
                            } else {
                                doingDialog.dismiss();
                                closePayActivityByError(error);
                            }
                        }
                    } else if (opt.equals("countdown")) {
                        if (data.containsKey("error")) {
                            String error = data.getString("error", "");
                            if (error.equals("ok")) {
                                // A Bundle without "countdown" yields -1, which is treated as a
                                // broken order.
                                int count = data.getInt("countdown", -1);
                                if (count != -1) {
                                    // Seconds go back to milliseconds for display, e.g. 125
                                    // becomes 125000, shown as "02分05秒".
                                    setHtmlCountText((long)count * (long)1000);
                                } else {
                                    // Stops further ticks before the closing dialog appears.
                                    stopCountDownThread();
                                    closePayActivityByError("订单失效, 时间错误!");
                                }
                            } else {
                                closePayActivityByError(error);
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

    private Thread countdown_th = null;
    /**
     * The value -1 means no countdown is active; CountDown requires a positive id, and Java thread
     * ids are positive.
     */
    private long countdown_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_pay);

        // The order matters: initData shows the dialog created in initViews and then starts the
        // request.
        initViews();
        initListener();
        initData();
    }

    private void initViews() {
        textGotoPay = findViewById(R.id.text_goto_pay);
        checkPayWechat = findViewById(R.id.checkbox_pay_type);
        textPayCountDown = findViewById(R.id.text_pay_count_down);

        iwxapi = WXAPIFactory.createWXAPI(this, null);
        iwxapi.registerApp(ConstantUtils.APP_ID);

        doingDialog = new DoingDialog(this);
    }

    private void initListener() {
        LinearLayout linearBack = findViewById(R.id.activity_pay_return);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { goBackCheck();
            }
        });

        textGotoPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No request is sent unless the WeChat option is checked.
                if (checkPayWechat.isChecked()) {
                    try {
                        PayReq req = new PayReq();

                        logger.warn(jsonObject.toString());

                        req.appId = jsonObject.getString("appid");
                        req.partnerId = jsonObject.getString("partnerid");
                        req.prepayId = jsonObject.getString("prepayid");
                        req.nonceStr = jsonObject.getString("noncestr");
                        req.timeStamp = jsonObject.getString("timestamp");
                        req.packageValue = jsonObject.getString("package");
                        // All seven values are passed exactly as dealPayVIPJSON stored them;
                        // timestamp is already a string there.
                        req.sign = jsonObject.getString("sign");

                        iwxapi.sendReq(req);
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                } else {
                    DialogBuild.build(PayActivity.this, "请选择支付方式！");
                }
            }
        });
    }

    private void initData() {
        username = getIntent().getStringExtra("username");
        // A missing or empty username closes the screen without any server request.
        if (TextUtils.isEmpty(username)){
            closePayActivityByError( "获取用户数据出错，请稍后再试！");
        } else { //正式操作
            TextView textPayUsername = findViewById(R.id.text_pay_order_username);
            textPayUsername.setText(username);

            // The dialog stays up until the handler receives the payVIP reply, and both of its
            // branches dismiss it.
            doingDialog.setMessage("获取订单中...");
            doingDialog.show();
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
            stopCountDownThread();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Both the on-screen back arrow and the system back key come here; confirming only finishes,
     * and onDestroy then stops the countdown.
     */
    private void goBackCheck() {
        DialogBuild.build(this, "是否确认取消订单？", true, new DialogBuildInterface() {
            @Override
            public void exec_ok(JSONObject params) {
                finish();
            }

            @Override
            public void exec_cancel(JSONObject params) {
            }
        });
    }

    private void sendPayJSON() {
        getPrepayID_th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "payVIP");
                    jsonObject.put("username", username);

                    JSONObject retJSON;
                    // The LoginActivity connection is tried first and MainActivity's only when the
                    // first is null. A reply containing "error" passes that text to the handler as
                    // the error; any other reply is parsed as an order.
                    if (LoginActivity.netserv != null) {
                        retJSON = LoginActivity.netserv.sendjson(jsonObject);
                        if (retJSON.has("error")) {
                            handler.sendMessage(getHandlerMessage("payVIP", retJSON.getString("error")));
                        } else {
                            Bundle data = dealPayVIPJSON(retJSON);
                            handler.sendMessage(getHandlerMessage(data, "payVIP", "ok"));
                        }
                    } else if (MainActivity.netserv != null) {
                        retJSON = MainActivity.netserv.sendjson(jsonObject);
                        if (retJSON.has("error")) {
                            handler.sendMessage(getHandlerMessage("payVIP", retJSON.getString("error")));
                        } else {
                            Bundle data = dealPayVIPJSON(retJSON);
                            handler.sendMessage(getHandlerMessage(data, "payVIP", "ok"));
                        }
                    } else {
                        handler.sendMessage(getHandlerMessage("payVIP","未连接到服务器！"));
                    }
                } catch (Exception e) {
                    // Failures while sending or parsing, including any missing order field, are
                    // reported with this one generic message.
                    handler.sendMessage(getHandlerMessage("payVIP","获取服务器数据错误！"));
                    logger.warn(Lib.getTrace(e));
                }
            }
        });
        getPrepayID_th.start();
    }

    /**
     * Runs on the worker thread. getString throws if any of the seven pay fields is absent, so a
     * partial order is rejected as a whole. The timestamp is read as a number and stored as a
     * string, which is the type PayReq takes.
     */
    private Bundle dealPayVIPJSON(final JSONObject retJSON) throws Exception{
        jsonObject = new JSONObject();
        jsonObject.put("appid", retJSON.getString("appid"));
        jsonObject.put("partnerid", retJSON.getString("partnerid"));
        jsonObject.put("package", retJSON.getString("package"));
        jsonObject.put("noncestr", retJSON.getString("noncestr"));
        jsonObject.put("timestamp", String.valueOf(retJSON.getLong("timestamp")));
        jsonObject.put("prepayid", retJSON.getString("prepayid"));
        jsonObject.put("sign", retJSON.getString("sign"));

        Bundle data = new Bundle();

        // Both times must be present; if either is missing, neither is stored and the handler
        // falls back to empty strings.
        if (retJSON.has("time_start") && retJSON.has("time_expire")) {
            data.putString("time_start", retJSON.getString("time_start"));
            data.putString("time_expire", retJSON.getString("time_expire"));
        }
        if (retJSON.has("out_trade_no")) {
            data.putString("out_trade_no", retJSON.getString("out_trade_no"));
        } else {
            // This placeholder takes priority over the handler's own default text.
            data.putString("out_trade_no", "未获取到订单编号");
        }

        return data;
    }

    /**
     * Only OK finishes the activity; the cancel callback does nothing.
     */
    private void closePayActivityByError(String content) {
        DialogBuild.build(this, content, false, new DialogBuildInterface() {
            @Override
            public void exec_ok(JSONObject params) {
                finish();
            }

            @Override
            public void exec_cancel(JSONObject params) {
            }
        });
    }

    private void setHtmlCountText(long duration) throws Exception {
        // Only exactly zero counts as timed out. That branch turns the text red, and later
        // non-zero values do not reset the colour.
        if (duration != (long)0) {
            String str = "请您于<font color='#FF0000'>"+getTimeMinute(duration)+"分"+getTimeSecond(duration)+"秒</font>之内完成支付";

            // The flag form of fromHtml exists from API 24; older devices use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                textPayCountDown.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY));//剩下15分00秒
            } else {
                textPayCountDown.setText(Html.fromHtml(str));//剩下15分00秒
            }
        } else {
            textPayCountDown.setText("订单已超时");
            textPayCountDown.setTextColor(ContextCompat.getColor(this, R.color.colorRed));
        }
    }

    private String getTimeMinute(long duration) {
        String time = "";
        // Whole minutes, zero-padded to two digits, e.g. 125000 gives 2 and shows as "02"; 100
        // minutes or more shows three digits.
        long minute = duration / (long)60000;
        if (minute < 10) {
            time += "0";
        }
        time += minute;

        return time;
    }

    private String getTimeSecond(long duration) {
        String time = "";
        // Seconds left within the minute, rounded, e.g. 125600 leaves 5600, which gives 5.6,
        // rounded to 6 and shown as "06". Countdown ticks are whole seconds, so rounding only
        // affects the first display of a raw millisecond value.
        long second = Math.round((float)(duration % 60000) / 1000); //计算出秒以后四舍五入
        if (second < 10) {
            time += "0";
        }
        time += second;

        return time;
    }

    /**
     * Both strings use the form yyyyMMddHHmmss. The result is in milliseconds, e.g. an expiry 15
     * minutes from now gives 900000; an expiry already past gives 0.
     */
    private long setTimeCountDown(String time_start, String time_expire) throws Exception {
        if (!TextUtils.isEmpty(time_start) && !TextUtils.isEmpty(time_expire)) {
            // With no time zone set, the expiry string is read in the device's default zone.
            SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyyMMddHHmmss");//初始化Formatter的转换格式。
            Date start_date = new Date(); //new Date()为获取当前系统时间
            Date expire_date = simpleFormatter.parse(time_expire);

            Calendar fromCalendar = Calendar.getInstance();
            fromCalendar.setTime(start_date);
            Calendar toCalendar = Calendar.getInstance();
            toCalendar.setTime(expire_date);

            // The Calendar round trip keeps the same instants; a negative difference, meaning an
            // expiry already passed, is clamped to 0.
            return Math.max(0, toCalendar.getTime().getTime() - fromCalendar.getTime().getTime());
        }

        return 0;
    }

    private void stopCountDownThread() throws Exception {
        // The id is cleared first so that the loop fails its next check even if the interrupt does
        // not end the sleep.
        countdown_id = -1;
        if (countdown_th != null) {
            countdown_th.interrupt();
            countdown_th = null;
        }
    }

    public class CountDown implements Runnable {
        /**
         * The default of 10 applies only to the no-argument constructor; the activity always
         * passes the computed seconds.
         */
        int downnum = 10;

        CountDown () {}
        CountDown(int num) {downnum = num;}

        @Override
        public void run() {
            // Starting from 3, for example, it posts 3, 2, 1 and 0, with Lib.sleep(1) between
            // posts, and then the timeout message.
            int count = downnum;

            // Only the thread whose id is current keeps looping, so a replaced or stopped
            // countdown exits at its next check.
            while (countdown_id > 0 && Thread.currentThread().getId() == countdown_id) {
                Bundle data = new Bundle();
                data.putInt("countdown", count);

                handler.sendMessage(getHandlerMessage(data, "countdown", "ok")); //发送倒计时信息

                if(count == 0){ //判断是否超时
                    // Clears the active id and then sends "订单超时！" as the error, which the handler
                    // turns into the closing dialog; the 0 tick just before it shows the timeout
                    // text.
                    countdown_id = -1;
                    handler.sendMessage(getHandlerMessage("countdown", "订单超时！"));
                    break;
                }

                count--;
                Lib.sleep(1);
            }
        }
    }
}
