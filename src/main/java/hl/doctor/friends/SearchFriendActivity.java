/*
 * Searches the server for a user by phone number and lets the user send that person a friend
 * request. A tap on the search text starts searchFriend, and a tap on a result row's add button
 * reaches compareApplyFriend through friendListener. Each sends its JSON request on a new thread
 * and reports back through handler with an opt of "search" or "apply" and an error text of "ok" or
 * a message. The handler runs on the main thread. For a search it fills mSearchList and refreshes
 * mSearchAdapter; for any failure it shows the error in a dialog.
 */
package hl.doctor.friends;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.friends.adapter.FriendAdapter;
import hl.doctor.friends.adapter.FriendInterface;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.utils.ConstantUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds a user by phone number and sends that user a friend request.
 * Search: {opt:"search", username:<own>, data:<phone>} → {content:[{name, username, persontype}]}
 * (the entry shape of "friend_list"; an empty array when nobody has that number).
 * Request: {opt:"apply", username:<own>, data:<their username>} → no "error" on success; the
 * server then pushes notice_apply {name, username} of the sender to that user.
 */
public class SearchFriendActivity extends BaseActivity {

    private static Logger logger = Logger.getLogger(SearchFriendActivity.class);

    /**
     * Holds the typed phone number, which is read and trimmed on each search tap.
     */
    EditText editPhone;

    ListView mSearchListView;
    /**
     * Built with ADAPTER_TYPE_SEARCH, so each result row shows an add button that calls
     * friendListener.sendApplyFriendNotice.
     */
    FriendAdapter mSearchAdapter;

    /* 搜索结果 */
    List<FriendsData> mSearchList;

    /**
     * Shown when a search starts and dismissed by handler when the search message arrives, whether
     * or not it succeeded; friend requests never show it.
     */
    private DoingDialog doingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend);

        // initViews needs the layout set above, because each findViewById in it looks up a view in
        // that layout.
        initViews();
    }

    private void initViews() {
        /* 返回 */
        LinearLayout imageBack = findViewById(R.id.search_friend_return);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editPhone = findViewById(R.id.search_friend_edit);

        TextView textSearch = findViewById(R.id.search_friend_button);
        textSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = editPhone.getText().toString().trim();
                // An empty or all-space entry stops here with a dialog, so no request is sent.
                if (TextUtils.isEmpty(phone)) {
                    DialogBuild.build(SearchFriendActivity.this, "手机号不能为空！");
                    return;
                }
                searchFriend(phone);
            }
        });

        // The adapter gets this same list object, so refilling it in dealSearchList and calling
        // notifyDataSetChanged is enough to update the rows.
        mSearchList = new ArrayList<>();
        mSearchListView = findViewById(R.id.search_friend_list);
        mSearchAdapter = new FriendAdapter(SearchFriendActivity.this, R.layout.item_friend_info, mSearchList, ConstantUtils.ADAPTER_TYPE_SEARCH);
        // Without this listener the add button does nothing, because the adapter checks for null
        // before calling it.
        mSearchAdapter.setFriendListener(friendListener);
        mSearchListView.setAdapter(mSearchAdapter);

        // Created once and reused for every search.
        doingDialog = new DoingDialog(this);
        doingDialog.setMessage("正在搜索...");
    }

    /**
     * Only the add-friend callback does anything here; the other three belong to other row types
     * and are left empty.
     */
    private FriendInterface friendListener = new FriendInterface() {
        @Override
        public void sendApplyFriendNotice(FriendsData friendsData) {
            compareApplyFriend(friendsData);
        }

        @Override
        public void sendAgreeFriendNotice(FriendsData friendsData, int apply) {

        }

        @Override
        public void sendDeleteFriendNotice(FriendsData friendsData) {

        }

        @Override
        public void jumpChatRoom(FriendsData friendsData) {

        }
    };

    /**
     * The request runs on a new thread, and its result goes back to the main thread through
     * handler, which reads the "opt" and "error" values of each message.
     */
    private void searchFriend(final String phone) {
        doingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "search");
                    // Any exception from here on, including one from building the request, reaches
                    // the catch below and is shown as the search error.
                    jsonObject.put("username", Config.LoginInfo.getString("username"));
                    jsonObject.put("data", phone);

                    JSONObject retJson = MainActivity.netserv.sendjson(jsonObject);
                    logger.warn(retJson.toString());
                    // A reply with an "error" key counts as a failure whatever else it holds, and
                    // its text is shown in a dialog.
                    if (retJson.has("error")) {
                        handler.sendMessage(getHandlerMessage("search", retJson.getString("error")));
                    } else {
                        // The reply is parsed on the main thread, where the adapter's list lives.
                        Bundle bundle = new Bundle();
                        bundle.putString("data", retJson.toString());
                        handler.sendMessage(getHandlerMessage(bundle, "search", "ok"));
                    }
                } catch (Exception e) {
                    handler.sendMessage(getHandlerMessage("search", Lib.getTrace(e)));
                }
            }
        }).start();
    }

    /**
     * Sends a friend request for one search result without a progress dialog; the outcome is a
     * toast on success or an error dialog.
     */
    private void compareApplyFriend(final FriendsData friendsData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "apply");
                    jsonObject.put("username", Config.LoginInfo.getString("username"));
                    // tel holds the result's username, set from the search reply's "username" in
                    // dealSearchList, so this sends the other user's username.
                    jsonObject.put("data", friendsData.getTel());

                    JSONObject retJson = MainActivity.netserv.sendjson(jsonObject);
                    logger.warn(retJson.toString());
                    if (retJson.has("error")) {
                        handler.sendMessage(getHandlerMessage("apply", retJson.getString("error")));
                    } else {
                        handler.sendMessage(getHandlerMessage("apply", "ok"));
                    }
                } catch (Exception e) {
                    handler.sendMessage(getHandlerMessage("apply", Lib.getTrace(e)));
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread from handler, because it rewrites the list that the adapter
     * displays.
     */
    private void dealSearchList(JSONObject retJson) throws Exception {
        // Clearing first makes each search replace the previous results instead of adding to them,
        // and an empty content array leaves the list empty.
        mSearchList.clear();
        JSONArray contents = retJson.getJSONArray("content");
        for (int i = 0; i < contents.length(); i++) {
            JSONObject content = contents.getJSONObject(i);
            FriendsData friendsData = new FriendsData();
            // Each key is optional; a missing one leaves the field at its default, which is null
            // for strings and 0 for status.
            if (content.has("name"))
                friendsData.setName(content.getString("name"));
            if (content.has("username"))
                friendsData.setTel(content.getString("username"));
            // persontype arrives as a string; a non-numeric value throws, and the exception goes
            // to the handler's catch, which logs it without refreshing the adapter.
            if (content.has("persontype"))
                friendsData.setStatus(Integer.parseInt(content.getString("persontype")));
            mSearchList.add(friendsData);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle bundle = msg.getData();
                String opt = bundle.getString("opt");
                String error = bundle.getString("error");
                // The progress dialog belongs only to searches, so it is dismissed before the
                // outcome is checked, on success and on failure alike.
                if (opt.equals("search")) {
                    doingDialog.dismiss();
                }
                // The worker threads pass the literal "ok" as the error text to mark success.
                if (error.equals("ok")) {
                    if (opt.equals("search")) {
                        dealSearchList(new JSONObject(bundle.getString("data")));
                        mSearchAdapter.notifyDataSetChanged();
                        // An empty list after a successful reply means nobody has that number.
                        if (mSearchList.isEmpty()) {
                            DialogBuild.build(SearchFriendActivity.this, "未找到该用户！");
                        }
                    } else if (opt.equals("apply")) {
                        Toast.makeText(getApplicationContext(), "好友申请已发送！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // On failure, error holds the server's message or an exception trace, and it
                    // is shown as it is.
                    DialogBuild.build(SearchFriendActivity.this, error);
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };
}
