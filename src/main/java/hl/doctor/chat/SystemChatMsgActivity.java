/*
 * Lists locally stored system notices and marks them read when opened. getNoticeData reads the
 * notice file on a worker thread, turns each notice into a FriendsData row with the notice text
 * stored as tel and a fixed name, and passes the rows to handler. The handler refills
 * systemMsgList in place and calls updateListView. Loads run when the views are set up, on
 * pull-to-refresh and on every "hl.doctor.notice" broadcast, with the receiver live from onCreate
 * to onDestroy. Tapping a row writes its read flag back to the same file and shows the notice text
 * in a dialog.
 */
package hl.doctor.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hl.doctor.R;
import hl.doctor.friends.adapter.FriendAdapter;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;
import hl.doctor.utils.ConstantUtils;
import hl.doctor.utils.NoticeDataUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 系统通知
 */
public class SystemChatMsgActivity extends BaseActivity {
    private Logger logger = Logger.getLogger(SystemChatMsgActivity.class);
    LinearLayout imageBack;
    ListView chatSystemMsgListView;
    FriendAdapter systemMsgAdapter;
    /**
     * Created in initViews before the adapter, which is given this same list.
     */
    List<FriendsData> systemMsgList;
    SwipeRefreshLayout swipeRefreshLayout;

    private SystemChatMsgBroadcastReceiver systemChatMsgBroadcastReceiver;

    /**
     * The worker's notices (obj) replace the list here, on the main thread, right before the
     * refresh. Refilled in place because the adapter holds this same list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message counts as a result, with no error check, because getNoticeData sends a
            // message only after all entries parsed.
            super.handleMessage(msg);
            systemMsgList.clear();
            systemMsgList.addAll((List<FriendsData>) msg.obj);
            updateListView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_system);
        initViews();

        systemChatMsgBroadcastReceiver = new SystemChatMsgBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hl.doctor.notice");
        registerReceiver(systemChatMsgBroadcastReceiver, intentFilter);
    }

    private void initViews() {
        systemMsgList = new ArrayList<>();
        imageBack = findViewById(R.id.chat_system_return);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        swipeRefreshLayout = findViewById(R.id.chat_system_msg_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNoticeData();
            }
        });
        chatSystemMsgListView = findViewById(R.id.chat_system_msg_list);

        // The friend row layout and FriendAdapter are reused for notices in ADAPTER_TYPE_CHAT
        // mode.
        systemMsgAdapter = new FriendAdapter(this, R.layout.item_friend_info, systemMsgList, ConstantUtils.ADAPTER_TYPE_CHAT);
        chatSystemMsgListView.setAdapter(systemMsgAdapter);
        // While the adapter holds no rows, the list view shows linear_list_empty instead.
        chatSystemMsgListView.setEmptyView(findViewById(R.id.linear_list_empty));

        chatSystemMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                String key = "isread";
                // Only an unread notice changes: the flag is set in memory first so the row
                // updates at once, then written to the notice file under its id. A notice that is
                // already read skips both steps and only opens the dialog.
                if (!systemMsgList.get(position).isRead()) {
                    systemMsgList.get(position).setRead(true);
                    updateListView();
                    NoticeDataUtils.getInstance().updateNoticeData(Config.noticeFileName
                            , systemMsgList.get(position).getId(), key, true);
                }
                // The dialog shows the notice text, which getNoticeData stored in tel.
                DialogBuild.build(SystemChatMsgActivity.this, systemMsgList.get(position).getTel());
            }
        });
        // The first load starts here, before onCreate registers the receiver, so a broadcast
        // cannot start a load before the views exist.
        getNoticeData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(systemChatMsgBroadcastReceiver);
    }

    private void updateListView() {
        // updateListView is called on the main thread, from handler and from item clicks, so the
        // setRefreshing call below also runs there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                systemMsgAdapter.notifyDataSetChanged();
            }
        });
        swipeRefreshLayout.setRefreshing(false);
    }

    class SystemChatMsgBroadcastReceiver extends BroadcastReceiver {
        public SystemChatMsgBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each notice broadcast rereads the whole file on a new thread.
            if (intent.getAction().equals("hl.doctor.notice")) {
                getNoticeData();
            }
        }
    }

    /**
     * Reads notices from the notice file on a new thread and hands them to the handler. Entries
     * with a "type" key are skipped. The rest must have "id", "data" and "isread"; if one is
     * missing, loading stops, the list stays as it was and the failure is only logged.
     */
    private void getNoticeData() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<FriendsData> notices = new ArrayList<>();
                    List<JSONObject> data = NoticeDataUtils.getInstance().getNoticeData(Config.noticeFileName);
                    for (JSONObject jsonObject : data) {
                        if (!jsonObject.has("type")) {
                            FriendsData friendsData = new FriendsData();
                            friendsData.setId(jsonObject.getString("id"));
                            // Every notice gets the same fixed display name.
                            friendsData.setName("系统通知");
                            friendsData.setTel(jsonObject.getString("data"));
                            // isread must be a JSON boolean or a "true"/"false" string that
                            // getBoolean accepts; anything else throws and ends the load.
                            friendsData.setRead(jsonObject.getBoolean("isread"));
                            notices.add(friendsData);
                        }
                    }

                    Message msg = new Message();
                    msg.obj = notices;
                    handler.sendMessage(msg);
                } catch (Exception ex) {
                    logger.warn(Lib.getTrace(ex));
                }

            }
        });
        t.start();
    }

}
