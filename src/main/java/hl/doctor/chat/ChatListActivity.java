/*
 * Shows the signed-in user's chat rooms and opens a chat when one is tapped. getChatListInfo
 * fetches the room list on a worker thread, builds ChatRoomData entries with display titles, and
 * posts them to handler. The handler refills chatRoomDataList in place on the main thread and
 * notifies the adapter through updateRecyclerView. A load runs from onCreate, on every onStart, on
 * pull-to-refresh and whenever a "hl.doctor.message" broadcast arrives. init_views must run before
 * any load, because the handler and updateRecyclerView use the list, adapter and refresh layout it
 * creates.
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
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hl.doctor.LoginActivity;
import hl.doctor.R;
import hl.doctor.chat.adapter.ChatRoomAdapter;
import hl.doctor.chat.adapter.RecyclerViewInterface;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.codetest.TestActivity;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;
import hl.doctor.utils.ConstantUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatListActivity extends BaseActivity {
    private Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Created once in init_views and handed to the adapter, so it is only cleared and refilled,
     * never reassigned; a new list object would leave the adapter showing the old rooms.
     */
    List<ChatRoomData> chatRoomDataList;
    ChatRoomAdapter mChatRoomAdapter;
    RecyclerView mChatRoomRecyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout linearBack;

    private MessageBroadcastReceiver messageBroadcastReceiver;

    /**
     * Tapping a room opens ChatActivity with the tapped ChatRoomData under the "chat_room" extra;
     * long presses do nothing.
     */
    private RecyclerViewInterface clickListener = new RecyclerViewInterface() {
        @Override
        public void onItemClick(Object obj) {
            Intent intent = new Intent(ChatListActivity.this, ChatActivity.class);
            intent.putExtra("chat_room", (ChatRoomData) obj);
            startActivity(intent);
        }

        @Override
        public void onItemLongClick(Object obj, View view) {

        }
    };

    /**
     * Handles results posted by the worker thread in getChatListInfo. The list is replaced by the
     * worker's rooms (obj) and refreshed only when "error" is "ok" and opt is "chat_list". Any
     * other error text stops the spinner and is shown in a dialog. Messages without an "error"
     * key are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            try {
                if (b.containsKey("error")) {
                    String error = b.getString("error");
                    if (error.equals("ok")) {
                        if (b.containsKey("opt")) {
                            if (b.getString("opt").equals("chat_list")) {
                                // Swapped in here, on the main thread, right before the notify.
                                chatRoomDataList.clear();
                                chatRoomDataList.addAll((List<ChatRoomData>) msg.obj);
                                updateRecyclerView();
                            }
                        }
                    } else {
                        // Only the error path stops the spinner here; on success
                        // updateRecyclerView stops it after notifying the adapter.
                        swipeRefreshLayout.setRefreshing(false);
                        DialogBuild.build(getApplicationContext(), error);
                    }


                }
            } catch (Exception ex) {
                logger.warn(Lib.getTrace(ex));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room_list);

        init_views();
        getChatListInfo();
    }

    private void init_views() {
        LoginActivity.netserv.clearMessageCount();
        linearBack = findViewById(R.id.doctor_return);

        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatListActivity.this.finish();
            }
        });

        // Must exist before the adapter is built below, because the adapter is given this exact
        // list and later sees every refill of it.
        chatRoomDataList = new ArrayList<>();


        mChatRoomRecyclerView = findViewById(R.id.chat_room_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ChatListActivity.this);
        mChatRoomRecyclerView.setLayoutManager(layoutManager);

        mChatRoomAdapter = new ChatRoomAdapter(ChatListActivity.this, chatRoomDataList, clickListener);
        mChatRoomRecyclerView.setAdapter(mChatRoomAdapter);

        LinearLayout test = findViewById(R.id.test);
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatListActivity.this, TestActivity.class);
                // The result for request code 1231 is not acted on, since onActivityResult only
                // calls super.
                startActivityForResult(intent, 1231);
            }
        });

        swipeRefreshLayout = findViewById(R.id.chat_room_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getChatListInfo();
            }
        });
        // The spinner shows from creation until the first result reaches handler.
        swipeRefreshLayout.setRefreshing(true);
        // Registered here and unregistered in onDestroy, so broadcasts reload the list for the
        // whole life of the activity, also while it is not in the foreground.
        messageBroadcastReceiver = new MessageBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hl.doctor.message");
        registerReceiver(messageBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads each time the activity becomes visible again, for example after returning from a
        // chat; on first launch this runs right after the load started in onCreate.
        getChatListInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageBroadcastReceiver);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    class MessageBroadcastReceiver extends BroadcastReceiver {

        public MessageBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each matching broadcast starts its own worker thread, so several loads can overlap;
            // whichever result reaches handler last is what the list shows.
            if (intent.getAction().equals("hl.doctor.message")) {
                getChatListInfo();
            }
        }
    }

    /**
     * Posts the adapter update and the spinner stop through runOnUiThread; by the time it runs,
     * handler has already refilled the list.
     */
    private void updateRecyclerView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChatRoomAdapter.updateData();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    private void clearRecyclerView() {
        mChatRoomAdapter.notifyItemRangeChanged(0, chatRoomDataList.size());
    }

    /**
     * Sends a "chat_list" request for the configured username on a new thread. The reply is parsed
     * into a new list that goes with the outcome to handler. An exception is logged and posted as
     * an error, so the spinner stops and the list stays as it was.
     */
    private void getChatListInfo() {
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "chat_list");
                    // The same configured username is read again below to pick each private room's
                    // title.
                    jsonObject.put("username", Config.Conf.getString(getString(R.string.app_username)));

                    JSONObject retJson = LoginActivity.netserv.sendjson(jsonObject);
                    // The whole reply is logged at warn level before it is inspected.
                    logger.warn(retJson.toString());

                    Message msg = new Message();
                    Bundle b = new Bundle();
                    // opt is set before branching, so both the error and the success messages
                    // carry it; handler looks at opt only when error is "ok".
                    b.putString("opt", "chat_list");
                    if (retJson.has("error")) {
                        // A reply with any "error" key counts as a failure: no rooms are parsed
                        // and handler shows the text in a dialog.
                        b.putString("error", retJson.getString("error"));
                        msg.setData(b);
                        handler.sendMessage(msg);
                    } else {
                        // Each entry needs "type", "chatid" and a "member" object (the peer, as
                        // ChatFragment reads it) carrying "username" and "user". A missing key
                        // throws and stops parsing, leaving the list as it was (see the catch).
                        List<ChatRoomData> rooms = new ArrayList<>();
                        JSONArray jsonArray = retJson.getJSONArray("content");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject roomJson = jsonArray.getJSONObject(i);
                            ChatRoomData chatRoomData = new ChatRoomData();
                            chatRoomData.setType(roomJson.getInt("type"));
                            chatRoomData.setId(roomJson.getString("chatid"));
                            List<FriendsData> membersList = new ArrayList<>();
                            // The single "member" object is wrapped in a one-element array, so the
                            // inner loop runs once and each room ends up with exactly one
                            // FriendsData.
                            JSONArray memberJsonArray = new JSONArray().put(roomJson.getJSONObject("member"));
                            for (int j = 0; j < memberJsonArray.length(); j++) {
                                FriendsData friendsData = new FriendsData();
                                JSONObject memberJsonObject = memberJsonArray.getJSONObject(j);
                                friendsData.setTel(memberJsonObject.getString("username"));
                                friendsData.setName(memberJsonObject.getString("user"));
                                membersList.add(friendsData);
                            }
                            chatRoomData.setMembers(membersList);

                            // Rooms whose type is neither private nor group keep this empty title.
                            String title = "";
                            if (chatRoomData.getType() == ConstantUtils.CHAT_ROOM_PRIVATE) {
                                for (FriendsData friendsData : chatRoomData.getMembers()) {
                                    try {
                                        // The title becomes the name of a member whose tel differs
                                        // from the configured username; with several such members
                                        // the last one wins, and if the only member is the user
                                        // the title stays empty. Example: member
                                        // {"username":"138","user":"Peer"} with configured
                                        // username "139" gives the title "Peer".
                                        if (!friendsData.getTel().equals(Config.Conf.getString(getString(R.string.app_username)))) {
                                            title = friendsData.getName();
                                        }
                                    } catch (Exception e) {
                                        logger.warn(Lib.getTrace(e));
                                    }
                                }
                            } else if (chatRoomData.getType() == ConstantUtils.CHAT_ROOM_GROUP) {
                                // Every group room gets this fixed label instead of a member name.
                                title = "群聊";
                            }
                            chatRoomData.setRoomName(title);
                            rooms.add(chatRoomData);
                        }

                        b.putString("error","ok");
                        msg.setData(b);
                        // The parsed rooms travel in msg.obj; handler copies them into
                        // chatRoomDataList on the main thread.
                        msg.obj = rooms;
                        handler.sendMessage(msg);
                    }
                } catch (Exception ex) {
                    logger.warn(Lib.getTrace(ex));
                    handler.sendMessage(getHandlerMessage("chat_list", getString(R.string.exception_error)));
                }

            }
        });
        t1.start();

    }
}
