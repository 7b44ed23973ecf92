/*
 * Shows the logged-in user's friend list and reacts to taps on it. Network calls run on
 * short-lived background threads that post their outcome as a Message to handler. Each bundle
 * carries an "opt" naming the action (friend_list, delete, jump) and an "error" that is "ok" on
 * success or an error text. On the main thread, handler then updates the list, refetches it, opens
 * a chat, or falls back to the on-disk cache. A successful list fetch is saved per user under the
 * cache directory, and the apply receiver is registered when the view is built and unregistered
 * when it is destroyed.
 */
package hl.doctor.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hl.doctor.LoginActivity;
import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.chat.ChatActivity;
import hl.doctor.chat.adapter.RecyclerViewInterface;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.friends.FriendNoticeActivity;
import hl.doctor.friends.SearchFriendActivity;
import hl.doctor.friends.adapter.FriendAdapter;
import hl.doctor.friends.adapter.FriendListAdapter;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.BaseFragment;
import hl.doctor.lib.Config;
import hl.doctor.lib.Lib;
import hl.doctor.lib.MyClickListener;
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

public class FriendFragment extends BaseFragment {

    RecyclerView mFriendsRecyclerView;
    LinearLayout linearFriendList,linearFriendNotice,linearSearchFriend;
    TextView textNewFriend;
    LinearLayout imageAddFriend;
    List<FriendsData> mFriendList;
    FriendAdapter mFriendAdapter;
    /**
     * Set by setSelfData to the list entry whose tel matches the configured username. It stays
     * null until a list containing that entry has been processed, and compareSearchChatRoom reads
     * it from its worker thread as the second room member.
     */
    FriendsData selfData;
    SwipeRefreshLayout swipeRefreshLayout;
    FriendListAdapter mFriendListAdapter;
    private Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Adapter callbacks: a tap opens or creates a private chat with that friend, and a long press
     * offers deletion. Items arrive as Object and are cast to FriendsData, so the adapter must
     * pass its list entries.
     */
    private RecyclerViewInterface clickListener = new RecyclerViewInterface() {
        @Override
        public void onItemClick(Object object) {
            compareSearchChatRoom(((FriendsData) object));
        }

        @Override
        public void onItemLongClick(Object object, View view) {
            showPopMenu(view,((FriendsData) object));
        }
    };
    View noLoginView,loadingView;
    @Override
    protected int getLayoutRes() {

        return R.layout.activity_friends;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        loadingView=rootView.findViewById(R.id.fragment_include_loading);
        // onFragmentResume toggles these two areas: one prompts for login, while linearFriendList
        // holds the list.
        noLoginView=rootView.findViewById(R.id.fragment_include_friend_no_login);
        linearFriendList = rootView.findViewById(R.id.linear_friends_list);
        Button button=rootView.findViewById(R.id.button_login);
        button.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
            @Override
            public void onAntiClick(View view) {
                Intent intent=new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        }));
        imageAddFriend = rootView.findViewById(R.id.friend_add_friend);
        linearFriendNotice = rootView.findViewById(R.id.linear_new_friends);
        linearSearchFriend = rootView.findViewById(R.id.linear_search_friend);
        swipeRefreshLayout = rootView.findViewById(R.id.friend_list_swipe_refresh);
        mFriendsRecyclerView = rootView.findViewById(R.id.friend_recycler_list);
        textNewFriend=rootView.findViewById(R.id.text_notice_friend_mark);
        initViews();
        // Registered here and unregistered in onDestroyView, so each view creation pairs with one
        // destruction. The action string must match the one ApplyBroadcastReceiver checks.
        getContext().registerReceiver(applyBroadcastReceiver, new IntentFilter("hl.doctor.notice.apply"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(applyBroadcastReceiver);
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
        // Runs on every resume. A logged-in user gets a fresh server fetch each time, while a
        // logged-out user sees only the login prompt and no request is sent.
        if (Config.isLogin){
            noLoginView.setVisibility(View.GONE);
            linearFriendList.setVisibility(View.VISIBLE);
            searchFriendList();
        }
        else {
            noLoginView.setVisibility(View.VISIBLE);
            linearFriendList.setVisibility(View.GONE);
        }
    }

    private void initViews(){
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                searchFriendList();
            }
        });
        // Starts the spinner before any request. handler turns it off on the first message it
        // receives, whatever the outcome.
        swipeRefreshLayout.setRefreshing(true);
        imageAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getContext(), SearchFriendActivity.class);
                // Both search entry points use the same request code. onActivityResult ignores the
                // code and refetches the list for any result.
                startActivityForResult(intent,4656);
            }
        });
        linearSearchFriend.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
            @Override
            public void onAntiClick(View view) {
                Intent intent=new Intent(getContext(), SearchFriendActivity.class);
                startActivityForResult(intent,4656);
            }
        }));
        linearFriendNotice.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
            @Override
            public void onAntiClick(View view) {
                Intent intent = new Intent(getContext(), FriendNoticeActivity.class);
                startActivityForResult(intent,4657);

            }
        }));


        // dealFriendList changes this list in place and never reassigns the field. The field
        // therefore keeps pointing at the same object handed to the adapter here.
        mFriendList=new ArrayList<>();
        mFriendListAdapter=new FriendListAdapter(getContext(),mFriendList,clickListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mFriendsRecyclerView.setLayoutManager(layoutManager);
        mFriendsRecyclerView.setAdapter(mFriendListAdapter);
    }

    private void compareSearchChatRoom(final FriendsData friendsData){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds a private chat request that names both users, the configured username
                    // first and the friend's tel second, with the current user as creator. The
                    // reply's "chatid" becomes the room id.
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("opt","chat");
                    // members holds the friend, then selfData. selfData is null if the user's own
                    // entry has not yet been found in a fetched list.
                    List<FriendsData> members=new ArrayList<>();
                    members.add(friendsData);
                    members.add(selfData);
                    JSONArray jsonArray=new JSONArray();
                    jsonArray.put(Config.Conf.getString(getString(R.string.app_username)));
                    jsonArray.put(friendsData.getTel());
                    jsonObject.put("username",jsonArray);
                    jsonObject.put("type",ConstantUtils.CHAT_ROOM_PRIVATE);
                    jsonObject.put("creator",Config.Conf.getString(getString(R.string.app_username)));
                    // netserv is used here without the null check that searchFriendList makes. A
                    // null value throws and is reported through the outer catch.
                    JSONObject retJson=MainActivity.netserv.sendjson(jsonObject);
                    // A server-side error is posted with opt "jump" and its text. handler only
                    // logs non-ok results for this opt, so no chat opens.
                    if (retJson.has("error")){
                        Message message=new Message();
                        Bundle bundle=new Bundle();
                        bundle.putString("opt","jump");
                        bundle.putString("error",retJson.getString("error"));
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                    else {
                        try {
                            ChatRoomData chatRoomData=new ChatRoomData();
                            chatRoomData.setId(retJson.getString("chatid"));
                            chatRoomData.setMembers(members);
                            chatRoomData.setType(ConstantUtils.CHAT_ROOM_PRIVATE);
                            Message message=new Message();
                            Bundle bundle=new Bundle();
                            bundle.putString("opt","jump");
                            bundle.putString("error","ok");
                            bundle.putParcelable("chat_room",chatRoomData);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }catch (Exception e){

                        }
                    }
                }catch (Exception e){
                    // Any failure before a room is built, such as a JSON error or a failed send,
                    // is posted as a stack trace under opt "jump".
                    Message message=new Message();
                    Bundle bundle=new Bundle();
                    bundle.putString("opt","jump");
                    bundle.putString("error",Lib.getTrace(e));
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    private void showPopMenu(final View v,final FriendsData friendsData){
        PopupMenu popupMenu=new PopupMenu(getContext(),v);
        // Reuses the chat list menu. Only its chat_room_delete item acts here, and only after the
        // confirm dialog's positive button is pressed.
        popupMenu.getMenuInflater().inflate(R.menu.menu_chat_list,popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId()==R.id.chat_room_delete){
                    new AlertDialog.Builder(getContext()).setIcon(getContext().getDrawable(R.drawable.login_header)).setMessage("是否确认删除好友").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            compareDeleteFriend(friendsData);
                        }
                    }).setTitle("提醒").create().show();

                }
                // Returning false reports the click as not consumed; the dialog has already been
                // shown by this point.
                return false;
            }
        });
        popupMenu.show();
    }

    private void compareDeleteFriend(final FriendsData friendsData){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // The deletion request carries the configured username as owner and the
                    // friend's tel as data. 5000L is passed as an extra argument that the other
                    // sendjson calls here omit.
                    jsonObject.put("opt","delete");
                    jsonObject.put("username", Config.Conf.getString(getString(R.string.app_username)));
                    jsonObject.put("data",friendsData.getTel());
                    JSONObject retJson=MainActivity.netserv.sendjson(jsonObject,5000L);
                    logger.info(retJson.toString());
                    // Both success and failure are posted under opt "delete". On "ok", handler
                    // shows a toast and refetches the list.
                    if (retJson.has("error")){
                        Message message=new Message();
                        Bundle bundle=new Bundle();
                        bundle.putString("opt","delete");
                        bundle.putString("error",retJson.getString("error"));
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }else {
                        Message message=new Message();
                        Bundle bundle=new Bundle();
                        bundle.putString("opt","delete");
                        bundle.putString("error","ok");
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                }catch (Exception e){
                    Message message=new Message();
                    Bundle bundle=new Bundle();
                    bundle.putString("opt","delete");
                    bundle.putString("error",Lib.getTrace(e));
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    private void searchFriendList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt","friend_list");
                    // Uses the same login-info key that names the cache folder. Here it defaults
                    // to an empty string, while the cache path falls back to "tourist".
                    jsonObject.put("username", Config.getLoginInfo("username",String.class,""));
                    JSONObject retJson=new JSONObject();
                    // Without a connection retJson stays empty and has no "error" key.
                    // parseFriendList then throws on the missing "content", and that failure routes
                    // to the cache fallback.
                    if (MainActivity.netserv!=null){
                        retJson= MainActivity.netserv.sendjson(jsonObject);
                        logger.warn(retJson.toString());
                    }

                    // A reply carrying "error" skips parsing and saving. handler then logs it and
                    // loads the cache instead.
                    if (retJson.has("error")) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("opt", "friend_list");
                        bundle.putString("error", retJson.getString("error"));
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }else {
                        // The cache is written only after the response parsed, so a malformed
                        // reply never overwrites a good cache. The parsed list goes with "ok" to
                        // handler, which swaps it in on the main thread. A failed save is only
                        // logged, so the list just shown stays.
                        try {
                            Message done = getHandlerMessage("friend_list","ok");
                            done.obj = parseFriendList(retJson);
                            handler.sendMessage(done);
                            try {
                                saveFriendListInfo(retJson);
                            } catch (Exception e) {
                                logger.warn(Lib.getTrace(e));
                            }
                        } catch (Exception e) {
                            handler.sendMessage(getHandlerMessage("friend_list",Lib.getTrace(e)));
                        }
                    }
                } catch (Exception e) {
                    // Failures while building or sending the request end up here. handler treats
                    // them like a server error and reads the cache.
                    handler.sendMessage(getHandlerMessage("friend_list",Lib.getTrace(e)));
                }
            }
        }).start();
    }

    /**
     * Parses a response's "content" array into a new list. Used for both server replies and
     * cached copies, which store the reply unchanged. Keys missing from an entry leave that field
     * unset.
     */
    private List<FriendsData> parseFriendList(JSONObject retJson) throws Exception {
        // If parsing throws, the list shown stays as it was.
        List<FriendsData> friends = new ArrayList<>();
        // getJSONArray throws if "content" is absent or not an array, so an empty reply object
        // fails here. An empty array, by contrast, yields an empty list.
        JSONArray contents = retJson.getJSONArray("content");
        for (int i = 0; i < contents.length(); i++) {
            JSONObject content = contents.getJSONObject(i);
            FriendsData friendsData = new FriendsData();
            if (content.has("name"))
                friendsData.setName(content.getString("name"));
            if (content.has("username"))
                friendsData.setTel(content.getString("username"));
            if (content.has("picture"))
                friendsData.setImageUrl(content.getString("picture"));
            if (content.has("persontype"))
                friendsData.setStatus(Integer.parseInt(content.getString("persontype")));
            if (content.has("remark"))
                friendsData.setRemark(content.getString("remark"));
            // Entries are added in response order, including the user's own entry, which
            // setSelfData removes later.
            friends.add(friendsData);
        }
        return friends;
    }

    /**
     * Main thread only: replaces mFriendList with a parsed list.
     */
    private void dealFriendList(List<FriendsData> friends) {
        mFriendList.clear();
        mFriendList.addAll(friends);
        // Must run after the list is filled, so the user's own entry is pulled out before the
        // adapter is notified.
        setSelfData();
    }

    private void updateListView(){
        // A full refresh that redraws every row, since dealFriendList replaces the whole content.
        mFriendListAdapter.notifyDataSetChanged();
    }

    // Takes the logged-in user's own entry out of the list and keeps it as selfData
    private void setSelfData(){
        try {
            // Any exception in the loop, such as a null tel on an entry, is logged. The list and
            // selfData then keep whatever the loop had done up to that point.
            for (FriendsData friendsData:mFriendList){
                // Compares against Config.Conf's username, not the login-info key that
                // searchFriendList sends.
                if (friendsData.getTel().equals(Config.Conf.getString(getString(R.string.app_username)))){
                    selfData=friendsData;
                    mFriendList.remove(friendsData);
                }
            }
        }catch (Exception e){
            logger.warn(Lib.getTrace(e));
        }
    }

    private void saveFriendListInfo(JSONObject jsonObject) throws Exception {
        // Path example: login username "u1" gives <cacheDir>/u1/ plus Config.friendListCache. With
        // no stored username the folder is "tourist", so each user keeps a separate cache file.
        File file = new File(getContext().getCacheDir().getPath() + File.separator + Config.getLoginInfo("username",String.class, "tourist") + File.separator, Config.friendListCache);
        // mkdir creates only the one user folder and relies on the cache directory already
        // existing.
        if (!file.getParentFile().exists())
            file.getParentFile().mkdir();
        if (!file.exists()) {
            file.createNewFile();
        }
        // FileWriter opens the file truncated, so each save replaces the previous cache rather
        // than appending to it.
        BufferedWriter fileWriter = new BufferedWriter(new FileWriter(file));
        JSONObject content = new JSONObject();
        // The raw reply is wrapped under "cache" with a "time" stamp. getFriendListFromLocal reads
        // only "cache" and never reads "time".
        content.put("time", Utils.getNowTime());
        content.put("cache", jsonObject);
        // toString emits the JSON on one line and escapes any newline inside values. That is what
        // lets getFriendListCache read it back with a single readLine.
        fileWriter.write(content.toString());
        fileWriter.flush();
        fileWriter.close();
    }

    private void getFriendListFromLocal() throws Exception{
        JSONObject jsonObject=getFriendListCache();
        // With no cache file the list is left as it was, but the adapter is still notified.
        if (jsonObject!=null){
            // When a cache exists, its "cache" object is the saved reply, and it is parsed and
            // swapped in exactly like a live response.
            JSONObject content=jsonObject.getJSONObject("cache");
            dealFriendList(parseFriendList(content));
        }
        updateListView();
    }

    private JSONObject getFriendListCache() throws Exception {
        File file = new File(getContext().getCacheDir().getPath() + File.separator + Config.getLoginInfo("username",String.class, "tourist") + File.separator, Config.friendListCache);
        if (!file.exists())
            return null;
        // Reads only the first line. A file that does not hold one complete JSON object there
        // makes parsing throw, which reaches handler's catch and is logged.
        BufferedReader fileReader = new BufferedReader(new FileReader(file));
        String line = fileReader.readLine();
        JSONObject jsonObject = new JSONObject(line);
        fileReader.close();
        return jsonObject;
    }

    /**
     * Created with no Looper argument, so it handles messages on the looper of the thread that
     * constructs the fragment. Workers post here so that list and view changes happen on that
     * thread.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle bundle=msg.getData();
                // Every outcome, success or failure, stops the spinner, including delete and
                // chat-room replies.
                swipeRefreshLayout.setRefreshing(false);
                if (bundle.containsKey("error")){
                    String error=bundle.getString("error");
                    // Each worker sets "error" to the literal "ok" on success and to an error text
                    // otherwise, so this string decides which branch runs.
                    if (error.equals("ok")){
                        if (bundle.containsKey("opt")){
                            String opt=bundle.getString("opt");
                            if (opt.equals("friend_list")){
                                // The worker's parsed list (obj) replaces the adapter's list
                                // here, on the main thread, right before the notify.
                                dealFriendList((List<FriendsData>) msg.obj);
                                updateListView();
                            }
                            else if (opt.equals("delete")){
                                Toast.makeText(getContext(),"删除成功！",Toast.LENGTH_SHORT).show();
                                // Refetches instead of removing the entry locally, so the deleted
                                // friend vanishes once the new list arrives.
                                searchFriendList();
                            }
                            else if (opt.equals("jump")){
                                // The room travels as a Parcelable extra under the "chat_room"
                                // key, the same key used when the worker built the bundle.
                                ChatRoomData chatRoomData=bundle.getParcelable("chat_room");
                                Intent intent=new Intent(getContext(), ChatActivity.class);
                                intent.putExtra("chat_room",chatRoomData);
                                startActivity(intent);
                                MainActivity.netserv.clearMessageCount();
                            }
                        }
                    }
                    else {
                        logger.warn(error);
                        if (bundle.containsKey("opt")){
                            String opt=bundle.getString("opt");
                            if (opt.equalsIgnoreCase("friend_list")){
                                // Can throw on a bad cache file. The catch below logs it, and the
                                // list stays as it was.
                                getFriendListFromLocal();
                            }
                        }
                    }
                }
            }catch (Exception e){
                logger.warn(Lib.getTrace(e));
            }
        }
    };
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code and result code, including cancellation. Any return from the
        // search or notice screens therefore reloads the list.
        searchFriendList();
    }

    class ApplyBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again, even though the filter registered in initView admits only
            // this one.
            if (intent.getAction().equals("hl.doctor.notice.apply"))
                showNewApply();
        }
    }

    /**
     * Built together with the fragment, so this same instance exists when initView registers it
     * and when onDestroyView unregisters it.
     */
    private ApplyBroadcastReceiver applyBroadcastReceiver = new ApplyBroadcastReceiver();

    /**
     * Public, so callers outside the fragment can show the new-request marker. It touches a view,
     * so it needs the main thread and a view that has been created.
     */
    public void showNewApply(){
        textNewFriend.setVisibility(View.VISIBLE);
    }
    private void hideNewApply(){
        // INVISIBLE keeps the marker's space in the layout, unlike GONE.
        textNewFriend.setVisibility(View.INVISIBLE);
    }
}
