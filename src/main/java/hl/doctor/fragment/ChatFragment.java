/*
 * Shows the chat room list of the logged-in user and keeps it current from the server, with a
 * per-user cache file as fallback. getChatListInfo sends a "chat_list" request on a new thread. On
 * success it parses the rooms, posts them to the handler and writes the raw reply to the cache. On
 * the main thread the handler copies the rooms into the list shared with the adapter and redraws.
 * On an error reply or exception, the handler stops the spinner and rebuilds the list from the
 * cached reply. A fetch starts on resume, on swipe, on each "hl.doctor.message" broadcast and on
 * any activity result.
 */
package hl.doctor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hl.doctor.LoginActivity;
import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.chat.ChatActivity;
import hl.doctor.chat.SystemChatMsgActivity;
import hl.doctor.chat.adapter.ChatRoomAdapter;
import hl.doctor.chat.adapter.RecyclerViewInterface;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.BaseFragment;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.Lib;
import hl.doctor.lib.MyClickListener;
import hl.doctor.lib.StatusDialog;
import hl.doctor.utils.ChatMsgUtils;
import hl.doctor.utils.ConstantUtils;
import hl.doctor.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatFragment extends BaseFragment {

    private Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * The one list object handed to the adapter in onCreate. dealChatList changes it in place with
     * clear and addAll and never reassigns it, so this field and the adapter keep the same object.
     */
    private List<ChatRoomData> chatRoomDataList;
    private ChatRoomAdapter mChatRoomAdapter;
    private RecyclerView mChatRoomRecyclerView;
    private LinearLayout linearSystemMsg;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MessageBroadcastReceiver messageBroadcastReceiver;
    LinearLayout linearBack;

    // 用户登陆布局
    private View noLoginView;
    private LinearLayout linearAfterLogin;

    /**
     * Both callbacks check Config.isLogin first and show the same members-only dialog when it is
     * false, so no room can be opened or deleted without a login.
     */
    private RecyclerViewInterface recyclerViewListener = new RecyclerViewInterface() {
        @Override
        public void onItemClick(Object chatRoomData) {
            if (Config.isLogin) {
                Intent intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra("chat_room", (ChatRoomData) chatRoomData);
                startActivity(intent);
                // Runs right after startActivity, so the count is cleared as soon as any room is
                // opened, whether or not its messages get read.
                MainActivity.netserv.clearMessageCount();
            } else {
                DialogBuild.build(getContext(),"注册会员登录后才可使用此功能！");
            }
        }

        @Override
        public void onItemLongClick(Object chatRoomData, View view) {
            if (Config.isLogin) {
                showPopMenu(view, (ChatRoomData)chatRoomData);
            } else {
                DialogBuild.build(getContext(),"注册会员登录后才可使用此功能！");
            }
        }
    };


    /**
     * Gets the results of the worker thread on the main thread. It reads two bundle keys: "error"
     * is either "ok" or a message text, and "opt" names the request. Messages without "error" are
     * ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            try {
                if (bundle.containsKey("error")) {
                    String err = bundle.getString("error");
                    // Only the exact string "ok" counts as success. Any other value, such as
                    // "未连接到服务器！" or the exception text, goes to the else branch.
                    if (err.equals("ok")) {
                        if (bundle.containsKey("opt")) {
                            String opt = bundle.getString("opt");
                            if (opt.equals("chat_list")) {
                                // The worker's parsed rooms (obj) replace the adapter's list
                                // here, on the main thread, right before the notify.
                                dealChatList((List<ChatRoomData>) msg.obj);
                                updateRecyclerView();
                            }
                        }
                    } else {
                        // The spinner is stopped here first because the cache fallback below may
                        // throw, and in that case updateRecyclerView would never run.
                        swipeRefreshLayout.setRefreshing(false);

                        logger.warn(err);

                        // Only "chat_list" errors fall back to the cache. With an opt of "chat",
                        // as sent from the swipe and broadcast paths when there is no connection,
                        // the list stays unchanged and the error is only logged.
                        if (bundle.containsKey("opt")) {
                            String opt = bundle.getString("opt");
                            if (opt.equalsIgnoreCase("chat_list")) {
                                getChatListFromLocal();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Also catches failures of the cache fallback, such as a cache file with no
                // "cache" key, so a bad cache never ends in a crash.
                logger.warn(Lib.getTrace(e));
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built here, before any view exists, so that every later fetch can fill
        // the same list.
        chatRoomDataList = new ArrayList<>();
        mChatRoomAdapter = new ChatRoomAdapter(getContext(), chatRoomDataList, recyclerViewListener);


        messageBroadcastReceiver = new MessageBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hl.doctor.message");
        // The receiver is registered on the context in onCreate and unregistered in onDestroy, so
        // it lives as long as the fragment, not only while it is visible.
        getContext().registerReceiver(messageBroadcastReceiver, intentFilter);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_chat_room_list;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);

        noLoginView = rootView.findViewById(R.id.fragment_include_chat_no_login);
        linearAfterLogin = rootView.findViewById(R.id.linear_chat_room_list);

        Button buttonLogin = rootView.findViewById(R.id.button_login);
        buttonLogin.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
            @Override
            public void onAntiClick(View view) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
            }
        }));


        linearSystemMsg = rootView.findViewById(R.id.linear_chat_room_system_msg);
        swipeRefreshLayout = rootView.findViewById(R.id.chat_room_swipe_refresh);
        mChatRoomRecyclerView = rootView.findViewById(R.id.chat_room_recycler_view);
        initListener();
    }

    @Override
    public void onFragmentFirstVisiable() {
        super.onFragmentFirstVisiable();

    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // The list layout is shown and the no-login layout hidden on every resume, whatever
        // Config.isLogin says. Login is checked only when a row is clicked.
        linearAfterLogin.setVisibility(View.VISIBLE);
        noLoginView.setVisibility(View.GONE);
        if (MainActivity.netserv != null) {
            getChatListInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Removing it would leave the receiver registered
        // after the fragment is gone.
        getContext().unregisterReceiver(messageBroadcastReceiver);
    }

    private void initListener() {

        // 列表布局
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mChatRoomRecyclerView.setLayoutManager(layoutManager);
        mChatRoomRecyclerView.setAdapter(mChatRoomAdapter);

        // 更新事件
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (MainActivity.netserv != null) {
                    getChatListInfo();
                } else {
                    handler.sendMessage(getHandlerMessage("chat", "未连接到服务器！"));
                }
            }
        });
        // The spinner starts before the first fetch. It stops only when updateRecyclerView runs or
        // the handler's error branch runs.
        swipeRefreshLayout.setRefreshing(true);

        // 系统消息布局
        linearSystemMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SystemChatMsgActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Can be called from the main thread or from a dialog callback, so it posts to the UI thread.
     * It does not change the list itself. It only tells the adapter to redraw and stops the
     * spinner.
     */
    private void updateRecyclerView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list has already been filled by dealChatList. updateData only tells the
                // adapter to draw what the list holds now.
                mChatRoomAdapter.updateData();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void showPopMenu(View view, ChatRoomData chatRoomData) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_chat_list, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.chat_room_delete) {

                    // The listener returns false whatever item was picked. Deleting only starts
                    // after the confirmation dialog.
                    showDeleteDialog(chatRoomData);
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Shows a warning dialog with cancel and confirm buttons. Only the confirm callback deletes
     * anything, and any error while building or running it is logged, not thrown.
     */
    private void showDeleteDialog(ChatRoomData chatRoomData) {
        try {
            String title = "是否要清除聊天记录（注：此操作不可逆！）？";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status","warn");
            jsonObject.put("content",title);
            jsonObject.put("hascancel",true);
            StatusDialog dialog = DialogBuild.build(getContext(),jsonObject);
            dialog.SetInterface(new DialogBuildInterface() {
                @Override
                public void exec_ok(JSONObject obj) {
                    try {
                        // The stored messages of this room are found by three parts: the "uuid"
                        // entry of Config.Conf, the logged-in username and the room id.
                        ChatMsgUtils.deleteChatMsgFile(Config.Conf.getString("uuid"),
                                Config.getLoginInfo("username", String.class, ""),chatRoomData.getId());

                        updateRecyclerView();
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                }

                @Override
                public void exec_cancel(JSONObject obj) {

                }
            });
            dialog.SetCancleName("取消");
            dialog.SetConfirmName("确定");
            dialog.show();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Runs the whole exchange on a new thread because sendjson blocks. Every way out posts one
     * message to the handler. An error field in the reply is passed on as it is, and an exception
     * is passed on as the exception_error string.
     */
    private void getChatListInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "chat_list");
                    jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
                    // Uses the shared connection from MainActivity. The callers that check for
                    // null do so before this thread starts.
                    JSONObject retJson = MainActivity.netserv.sendjson(jsonObject);

                    if (retJson.has("error")) {
                        String err = retJson.getString("error");
                        handler.sendMessage(getHandlerMessage("chat_list",err));
                    } else {
                        // The reply is parsed here and the rooms go with "ok" to the handler, which
                        // swaps them into the adapter's list on the main thread.
                        Message done = getHandlerMessage("chat_list", "ok");
                        done.obj = parseChatList(retJson);
                        handler.sendMessage(done);
                        // Runs after the message is posted, so the list may already be drawn from
                        // this reply while the cache is still being written.
                        saveChatListInfo(retJson);
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                    // The error text is not "ok", so the handler's error branch loads the cached
                    // list.
                    handler.sendMessage(getHandlerMessage("chat_list", getString(R.string.exception_error)));
                }
            }
        }).start();
    }

    /**
     * Parses the rooms of a reply into a new list. Null when "content" is missing or empty.
     */
    private List<ChatRoomData> parseChatList(JSONObject retJson) throws Exception {
        List<ChatRoomData> rooms = null;
        // "content" is read twice: first with getString to test its length, then as an array. For
        // an empty array the text is "[]", two characters long, so the result is an empty list and
        // the list on screen is cleared. Only a missing or empty-string "content" gives null,
        // which leaves the list as it is.
        if (retJson.has("content")) {
            String content = retJson.getString("content");
            if (content.length() > 0) {
                rooms = new ArrayList<>();
                JSONArray jsonArray = retJson.getJSONArray("content");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    ChatRoomData chatRoomData = new ChatRoomData();
                    // Entries with no "chatid", or an empty one, are skipped without error.
                    if (object.has("chatid") && !TextUtils.isEmpty(object.getString("chatid"))) {
                        chatRoomData.setId(object.getString("chatid"));

                        // getInt throws if "type" is missing, which aborts the whole parse and
                        // leaves the current list as it was.
                        int type = object.getInt("type");
                        chatRoomData.setType(type);

                        List<FriendsData> membersList = new ArrayList<>();
                        FriendsData friendsData = new FriendsData();
                        JSONObject memberJson = object.getJSONObject("member");
                        // A system room's member gets STATUS_SYSTEM first. A "status" in the
                        // member JSON, read below, overwrites it.
                        if (chatRoomData.getType() == ConstantUtils.CHAT_ROOM_SYSTEM) {
                            // 系统消息
                            friendsData.setStatus(ConstantUtils.STATUS_SYSTEM);
                        }
                        if (memberJson.has("username")) {
                            friendsData.setTel(memberJson.getString("username"));
                        }
                        if (memberJson.has("user")) {
                            friendsData.setName(memberJson.getString("user"));
                        }
                        if (memberJson.has("status")) {
                            friendsData.setStatus(memberJson.getInt("status"));
                        }
                        if (memberJson.has("remark")) {
                            friendsData.setRemark(memberJson.getString("remark"));
                        }
                        if (memberJson.has("online")) {
                            int onlineInt = memberJson.getInt("online");
                            // Only the value ConstantUtils.ONLINE gives true. Any other number
                            // counts as offline.
                            boolean online = onlineInt == ConstantUtils.ONLINE;
                            friendsData.setOnline(online);
                        }
                        if (memberJson.has("pos")) {
                            friendsData.setPos(memberJson.getString("pos"));
                        }
                        if (memberJson.has("hospital")) {
                            friendsData.setHospital(memberJson.getString("hospital"));
                        }
                        if (memberJson.has("dep")) {
                            friendsData.setDep(memberJson.getString("dep"));
                        }
                        if (memberJson.has("major")) {
                            friendsData.setMajor(memberJson.getString("major"));
                        }
                        if (memberJson.has("intro")) {
                            friendsData.setIntro(memberJson.getString("intro"));
                        }
                        // Each room gets exactly one member, built from the single "member" object
                        // of the entry.
                        membersList.add(friendsData);
                        chatRoomData.setMembers(membersList);

                        String chatRoomTitle = getChatRoomTitle(chatRoomData);
                        // Rooms that get an empty title are dropped here, so the list holds only
                        // rooms of a known type. For private rooms, it also holds only those whose
                        // member gave a name and is not the logged-in user.
                        if (!chatRoomTitle.equalsIgnoreCase("")) {
                            chatRoomData.setRoomName(chatRoomTitle);
                            rooms.add(chatRoomData);
                        }
                    }
                }
            }
        }
        return rooms;
    }

    /**
     * Main thread only: replaces the adapter's list with parsed rooms; null leaves it as it is.
     */
    private void dealChatList(List<ChatRoomData> rooms) {
        // Null means the reply had no usable "content", so the rooms on screen are kept. An empty
        // list still clears them.
        if (rooms != null) {
            chatRoomDataList.clear();
            chatRoomDataList.addAll(rooms);
        }
    }

    /**
     * Stores the full reply under cacheDir/<username>/<Config.chatListCache>. The username falls
     * back to "tourist" when unset. The same path is built again in getChatListCache.
     */
    private void saveChatListInfo(JSONObject jsonObject) throws Exception {
        File file = new File(getContext().getCacheDir().getPath() + File.separator
                + Config.getLoginInfo("username", String.class, "tourist") + File.separator
                , Config.chatListCache);
        // mkdir creates one folder level only. That is enough here because the parent's parent is
        // the app cache directory, which exists.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdir();
        }
        if (!file.exists()) {
            file.createNewFile();
        }

        // FileWriter truncates the file, so each save replaces the last one. The object is written
        // as one line, for example {"time":…,"cache":{…}}, with no line breaks.
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
        JSONObject chatListCache = new JSONObject();
        chatListCache.put("time", Utils.getNowTime());
        chatListCache.put("cache", jsonObject);
        bufferedWriter.write(chatListCache.toString());
        bufferedWriter.flush();
        bufferedWriter.close();
    }

    /**
     * Used when the server can't be reached. It runs the saved reply through the same parser as a
     * live reply. It always redraws, even when there is no cache and the list is unchanged.
     */
    private void getChatListFromLocal() throws Exception {
        JSONObject jsonObject = getChatListCache();
        if (jsonObject != null) {
            jsonObject = jsonObject.getJSONObject("cache");
            dealChatList(parseChatList(jsonObject));
        }
        updateRecyclerView();
    }

    /**
     * Returns null when nothing has been saved for the current username yet. Throws if the file
     * holds text that is not JSON.
     */
    private JSONObject getChatListCache() throws Exception {
        File file = new File(getContext().getCacheDir().getPath() + File.separator
                + Config.getLoginInfo("username", String.class, "tourist") + File.separator
                , Config.chatListCache);
        if (!file.exists()) {
            return null;
        }
        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
        // One readLine is enough because saveChatListInfo writes the whole object on a single
        // line.
        String json = bufferedReader.readLine();
        JSONObject jsonObject = new JSONObject(json);

        bufferedReader.close();
        return jsonObject;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refetches after any result, whatever requestCode or resultCode is, so the list is
        // current after returning from a started activity.
        getChatListInfo();
    }

    /**
     * Type 1 uses the other member's name, type 2 and 3 get fixed titles. Any other type yields
     * "", which makes parseChatList drop the room.
     */
    private String getChatRoomTitle(ChatRoomData chatRoomData) {
        String chatRoomTitle = "";
        if (chatRoomData.getType() == ConstantUtils.CHAT_ROOM_PRIVATE) {
            // 单聊
            for (FriendsData friendsData : chatRoomData.getMembers()) {
                try {
                    if (!friendsData.getTel().equals(
                            Config.getLoginInfo("username", String.class, ""))) {
                        if (friendsData.getName() != null) {
                            chatRoomTitle = friendsData.getName();
                        }
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        } else if (chatRoomData.getType() == ConstantUtils.CHAT_ROOM_GROUP) {
            // 群聊
            chatRoomTitle = "群聊";
        } else if (chatRoomData.getType() == ConstantUtils.CHAT_ROOM_SYSTEM) {
            // 系统消息
            chatRoomTitle = "系统消息";
        }
        return chatRoomTitle;
    }

    class MessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter in onCreate has only this action, so this check passes for every
            // delivered intent. With a connection it refetches. Without one, it only posts an
            // error with opt "chat".
            if (intent.getAction().equals("hl.doctor.message")) {
                if (MainActivity.netserv != null) {
                    getChatListInfo();
                } else {
                    handler.sendMessage(getHandlerMessage("chat", "未连接到服务器！"));
                }
            }
        }
    }

}
