/*
 * Lists the user's payment bills in a pull-to-refresh RecyclerView. A "bills" request is sent on a
 * background thread when the screen is created and again on every swipe. The worker parses the
 * reply's "data" array into PayBills objects and hands the list to the handler in the message's
 * obj field. On the main thread the handler stops the refresh spinner and either moves the entries
 * into the adapter's list or shows the error text in a dialog. The adapter is built with
 * mPayBillsList, which reloads clear and refill in place rather than replace.
 */
package hl.doctor.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;
import hl.doctor.me.adapter.PayBillsAdapter;
import hl.doctor.me.bean.PayBills;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class PayBillsActivity extends BaseActivity {
    private static Logger logger = Logger.getLogger(PayBillsActivity.class);

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerBills;
    /**
     * The adapter is given this list object, so reloads change its contents instead of assigning a
     * new list.
     */
    private List<PayBills> mPayBillsList;
    private PayBillsAdapter payBillsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_bills);
        initViews();
        initListener();
        // Runs last because it uses the swipe layout from initViews, and its reply fills the list
        // and adapter that initListener creates.
        sendPayBillsJSON();
    }
    private void initViews() {
        recyclerBills = findViewById(R.id.recyclerview_pay_bills);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_pay_bills);
    }

    private void initListener() {
        LinearLayout linearBack = findViewById(R.id.activity_pay_bills_return);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Created before any request is sent, so they exist when the first reply arrives.
        mPayBillsList = new ArrayList<>();
        payBillsAdapter = new PayBillsAdapter(PayBillsActivity.this, mPayBillsList);
        recyclerBills.setLayoutManager(new LinearLayoutManager(this));
        recyclerBills.setAdapter(payBillsAdapter);
        /*
           SwipeRefreshLayout 刷新数据
         */
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light
                , android.R.color.holo_blue_light, android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sendPayBillsJSON();
            }
        });
    }

    private void sendPayBillsJSON() {
        // Shows the spinner for the first load as well as for swipes; every outcome of the worker,
        // including an exception, sends a message whose handling turns it off.
        swipeRefreshLayout.setRefreshing(true);
        final String OPTION = "bills";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", OPTION);
                    jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
                    // Without a network service no request is made, and the handler shows
                    // "未连接到服务器" instead.
                    if (MainActivity.netserv != null) {
                        JSONObject retJSON =  MainActivity.netserv.sendjson(jsonObject);
                        logger.warn(retJSON.toString());
                        if (retJSON.has("error")) {
                            handler.sendMessage(getHandlerMessage(OPTION, retJSON.getString("error")));
                        } else {
                            // The reply is parsed here; its bills go with "ok" to the handler,
                            // which swaps them into the adapter's list on the main thread.
                            Message done = getHandlerMessage(OPTION,"ok");
                            done.obj = dealPayBillsJSON(retJSON);
                            handler.sendMessage(done);
                        }
                    } else {
                        handler.sendMessage(getHandlerMessage(OPTION,"未连接到服务器"));
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                    // The stack trace itself becomes the error text, so the dialog shows it to the
                    // user.
                    handler.sendMessage(getHandlerMessage(OPTION, Lib.getTrace(e)));
                }
            }
        }).start();
    }
    /**
     * Parses the bills of a reply into a new list. Null when the reply has no "data".
     */
    private List<PayBills> dealPayBillsJSON(JSONObject retJson) throws Exception {
        List<PayBills> bills = null;
        if (retJson.has("data")) {
            JSONArray jsonArray = retJson.getJSONArray("data");
            // A reply without "data" gives null, so the handler keeps the previous entries.
            bills = new ArrayList<>();
            // Entries without "out_trade_no" are skipped, while price, time and product stay unset
            // when absent; e.g. three entries, one lacking out_trade_no, give a list of two.
            for (int i=0;i<jsonArray.length();++i) {
                JSONObject _one = jsonArray.getJSONObject(i);
                PayBills payBills = new PayBills();
                if (_one.has("out_trade_no")) {
                    payBills.setOut_trade_no(_one.getString("out_trade_no"));
                    if (_one.has("price")) {
                        payBills.setPrice(_one.getString("price"));
                    }
                    if (_one.has("time")) {
                        payBills.setTime(_one.getString("time"));
                    }
                    if (_one.has("product")) {
                        payBills.setProduct(_one.getString("product"));
                    }
                    bills.add(payBills);
                }
            }
        }
        return bills;
    }
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();
                // Only "bills" messages are handled; any other is ignored and leaves the spinner
                // as it is.
                if (data.containsKey("opt") && data.getString("opt","").equals("bills")) {
                    if (data.containsKey("error")) {
                        if (data.getString("error","").equals("ok")) {
                            swipeRefreshLayout.setRefreshing(false);
                            // obj is null when the reply had no "data", and dealHandlerBills then
                            // only redraws.
                            dealHandlerBills((List<PayBills>) msg.obj);
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            DialogBuild.build(PayBillsActivity.this, data.getString("error","未知错误！"));
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    private void dealHandlerBills(List<PayBills> bills) {
        // The worker's bills replace the list here, on the main thread, right before the redraw;
        // after a full reload, the adapter is marked as having no more items.
        if (bills != null) {
            mPayBillsList.clear();
            mPayBillsList.addAll(bills);
            payBillsAdapter.setHasMore(false);
        }
        // Runs even when bills is null, redrawing the current entries unchanged.
        payBillsAdapter.notifyDataSetChanged();
    }
}
