/*
 * Shows the user's friend list, loaded from a server, and lets the user delete a friend or open a
 * private chat with one. Each server call runs on its own thread. It puts its outcome in a Message
 * whose Bundle holds "opt" and "error" (which is "ok" on success) and posts it to the handler. The
 * handler then refreshes the list, reloads it, or starts the chat screen on the main thread. The
 * loaded list includes the user's own entry, which setSelfData moves into selfData so it can be
 * added as a chat member. An apply broadcast marks the notice row, and returning from the search
 * or notice screen reloads the list.
 */
package hl.doctor.friends;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import hl.doctor.LoginActivity;
import hl.doctor.R;
import hl.doctor.chat.ChatActivity;
import hl.doctor.chat.bean.ChatRoomData;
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

public class FriendListActivity extends BaseActivity {

	private Logger logger = Logger.getLogger(getClass().getName());

	/* 好友列表头部返回按钮，添加好友按钮，通知按钮 */
	LinearLayout imageBack, imageAddFriend, linearFriendNotice;

	/* 好友列表ListView与适配器 */
	ListView mFriendListView;
	FriendAdapter mFriendAdapter;

	/* 好友列表 */
	List<FriendsData> mFriendList;

	/* 进度提示框 */
	private DoingDialog doingDialog;

	/* 自己的信息 */
	FriendsData selfData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);

		initViews();
		// Must follow initViews, because searchFriendList shows doingDialog and the handler fills
		// the adapter's list, and initViews creates both.
		searchFriendList();
		// Paired with the unregisterReceiver call in onDestroy, so the receiver is registered only
		// while this activity exists.
		registerReceiver(applyBroadcastReceiver, new IntentFilter("hl.doctor.notice.apply"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(applyBroadcastReceiver);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		/* 返回 */
		imageBack = findViewById(R.id.friend_list_return);
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		/* 添加好友 */
		imageAddFriend = findViewById(R.id.friend_add_friend);
		imageAddFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendListActivity.this, SearchFriendActivity.class);
				// The request code is not checked on return; onActivityResult reloads the list for
				// either screen.
				startActivityForResult(intent, 4656);
			}
		});

		/* 好友通知 */
		linearFriendNotice = findViewById(R.id.linear_new_friends);
		linearFriendNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendListActivity.this, FriendNoticeActivity.class);
				startActivityForResult(intent, 4657);
			}
		});

		/* 好友列表 */
		mFriendListView = findViewById(R.id.friend_list);
		// The empty view appears when the adapter has no items, for example when the server's list
		// held only the user's own entry, which setSelfData removes.
		mFriendListView.setEmptyView(findViewById(R.id.linear_list_empty));

		/* 初始化好友列表，与适配器 */
		mFriendList = new ArrayList<FriendsData>();
		// The adapter keeps this list instance, and the handler clears and refills it in
		// place, so it must not be reassigned.
		mFriendAdapter = new FriendAdapter(FriendListActivity.this, R.layout.item_friend_info, mFriendList, ConstantUtils.ADAPTER_TYPE_FRIENDS);
		// friendListener is set by a field initializer, which runs when the activity is
		// constructed and so before onCreate, so it is not null here.
		mFriendAdapter.setFriendListener(friendListener);
		mFriendListView.setAdapter(mFriendAdapter);

		/* 提示框 */
		doingDialog = new DoingDialog(this);
		doingDialog.setMessage("正在获取好友列表...");
	}

	/**
	 * Only delete and jump act in this screen; the apply and agree callbacks are left empty.
	 */
	private FriendInterface friendListener = new FriendInterface() {
		@Override
		public void sendApplyFriendNotice(FriendsData friendsData) {
		}

		@Override
		public void sendAgreeFriendNotice(FriendsData friendsData, int apply) {

		}

		@Override
		public void sendDeleteFriendNotice(FriendsData friendsData) {
			// The delete request is sent only from the positive button; the negative button just
			// closes the dialog.
			new AlertDialog.Builder(FriendListActivity.this)
					.setIcon(getDrawable(R.drawable.login_header))
					.setMessage("是否确认删除此好友?")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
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

		@Override
		public void jumpChatRoom(FriendsData friendsData) {
			compareSearchChatRoom(friendsData);
		}
	};

	/**
	 * 请求后台确认是否已经创建聊天室
	 *
	 * 创建者 = 自己
	 * 类型 = 单聊
	 * 成员 = 自己 + 被查询好友
	 *
	 * @param friendsData
	 */
	private void compareSearchChatRoom(final FriendsData friendsData) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject retJson = null;
				List<FriendsData> members = null;
				try {
					JSONObject jsonObject = new JSONObject();
					// The server gets "opt" "chat", both usernames, the private type and the user
					// as creator, and answers with the room's "chatid".
					jsonObject.put("opt", "chat");

					/* 设置成员 */
					members = new ArrayList<>();
					members.add(friendsData);
					// selfData is filled by setSelfData once a friend list has loaded, so the
					// room's members are the friend first and then the user.
					members.add(selfData);

					/* 设置标识 */
					JSONArray jsonArray = new JSONArray();
					// The own username comes first and the friend's tel second, matching the order
					// that creator and members imply.
					jsonArray.put(Config.Conf.getString(getString(R.string.app_username)));
					jsonArray.put(friendsData.getTel());
					jsonObject.put("username", jsonArray);

					/* 查询的聊天室为单聊 */
					jsonObject.put("type", ConstantUtils.CHAT_ROOM_PRIVATE);

					/* 创建者为自己 */
					jsonObject.put("creator", Config.Conf.getString(getString(R.string.app_username)));

					// A reply with an "error" key is passed on unchanged, so the handler shows the
					// server's text in a dialog.
					retJson = LoginActivity.netserv.sendjson(jsonObject);
					if (retJson.has("error")) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("opt", "jump");
						bundle.putString("error", retJson.getString("error"));
						message.setData(bundle);
						handler.sendMessage(message);
						return;
					}
				} catch (Exception e) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("opt", "jump");
					bundle.putString("error", Lib.getTrace(e));
					message.setData(bundle);
					handler.sendMessage(message);
					return;
				}

				try {
					ChatRoomData chatRoomData = new ChatRoomData();
					chatRoomData.setId(retJson.getString("chatid"));
					chatRoomData.setMembers(members);
					chatRoomData.setType(ConstantUtils.CHAT_ROOM_PRIVATE);

					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("opt", "jump");
					bundle.putString("error", "ok");
					// The handler reads the room back under the same "chat_room" key and passes it
					// as a Parcelable extra to ChatActivity.
					bundle.putParcelable("chat_room", chatRoomData);
					message.setData(bundle);
					handler.sendMessage(message);
				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * 删除此好友
	 *
	 * @param friendsData
	 */
	private void compareDeleteFriend(final FriendsData friendsData) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", "delete");
					jsonObject.put("username", Config.Conf.getString(getString(R.string.app_username)));
					// The friend is named only by tel, the value the list load reads from each
					// entry's "username".
					jsonObject.put("data", friendsData.getTel());

					JSONObject retJson = LoginActivity.netserv.sendjson(jsonObject);
					logger.info(retJson.toString());
					if (retJson.has("error")) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("opt", "delete");
						bundle.putString("error", retJson.getString("error"));
						message.setData(bundle);
						handler.sendMessage(message);
						return;
					}

					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("opt", "delete");
					bundle.putString("error", "ok");
					message.setData(bundle);
					// On "ok" the handler shows a toast and calls searchFriendList again, so the
					// list is refreshed from the server instead of being edited locally.
					handler.sendMessage(message);
				} catch (Exception e) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("opt", "delete");
					bundle.putString("error", Lib.getTrace(e));
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * 向后台请求所有好友列表
	 */
	private void searchFriendList() {
		// The dialog is dismissed by the handler on the first message it handles, whatever its opt
		// or error.
		doingDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", "friend_list");
					jsonObject.put("username", Config.Conf.getString(getString(R.string.app_username)));

					JSONObject retJson = LoginActivity.netserv.sendjson(jsonObject, 2000L);
					logger.warn(retJson.toString());
					if (retJson.has("error")) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("opt", "friend_list");
						bundle.putString("error", retJson.getString("error"));
						msg.setData(bundle);
						handler.sendMessage(msg);
						return;
					}

					List<FriendsData> parsed = new ArrayList<FriendsData>();
					// If an entry lacks "name" or "username", parsing stops there; the entries
					// read before it are still sent with "ok".
					try {
						// The entries are read into a new list; the handler swaps it into the
						// adapter's list on the main thread right before updateListView.
						JSONArray friends = retJson.getJSONArray("content");

						// Each entry maps "name" to name and "username" to tel, so a reply of
						// three entries gives three FriendsData, one of them possibly the user's
						// own.
						for (int number = 0; number < friends.length(); number++) {
							JSONObject friend = friends.getJSONObject(number);

							FriendsData friendsData = new FriendsData();
							friendsData.setName(friend.getString("name"));
							friendsData.setTel(friend.getString("username"));
							parsed.add(friendsData);
						}
					} catch (Exception e) {
					}

					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("opt", "friend_list");
					bundle.putString("error", "ok");
					msg.setData(bundle);
					// The parsed list travels in obj; the handler casts it back to
					// List<FriendsData>.
					msg.obj = parsed;
					handler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("opt", "friend_list");
					bundle.putString("error", Lib.getTrace(e));
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 更新列表
	 */
	private void updateListView() {
		/* 更新好友列表 */
		mFriendAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取自己的信息
	 */
	private void setSelfData() {
		try {
			for (FriendsData friendsData : mFriendList) {
				// The user's own entry is the one whose tel equals the logged-in username.
				if (friendsData.getTel().equals(Config.Conf.getString(getString(R.string.app_username)))) {
					selfData = friendsData;
					// The break after remove is needed: continuing the for-each after a removal
					// would make the list's iterator throw a ConcurrentModificationException.
					mFriendList.remove(friendsData);
					break;
				}
			}
		} catch (Exception e) {
			logger.warn(Lib.getTrace(e));
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * handleMessage runs on the main thread and may touch views and mFriendList.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				Bundle bundle = msg.getData();

				/* 取消进度框 */
				doingDialog.dismiss();

				/* 有结果 */
				if (bundle.containsKey("error")) {
					// Any value other than "ok" is either the server's error text or a stack trace
					// from Lib.getTrace, and both are shown in the same dialog.
					String error = bundle.getString("error");
					if (error.equals("ok")) {
						if (bundle.containsKey("opt")) {
							String opt = bundle.getString("opt");
							if (opt.equals("friend_list")) {
								mFriendList.clear();
								mFriendList.addAll((List<FriendsData>) msg.obj);
								// Must run after the swap, because it moves the own entry out of
								// the list into selfData.
								setSelfData();
								updateListView();
							} else if (opt.equals("delete")) {
								Toast.makeText(getApplicationContext(), "删除成功！", Toast.LENGTH_SHORT).show();

								/* 后台删除成功，重新向后台请求好友列表 */
								searchFriendList();
							} else if (opt.equals("jump")) {
								// Reached only after the room data was built, since only the
								// success message carries "chat_room".
								ChatRoomData chatRoomData = bundle.getParcelable("chat_room");

								Intent intent = new Intent(FriendListActivity.this, ChatActivity.class);
								intent.putExtra("chat_room", chatRoomData);

								startActivity(intent);
							}
						}
					} else {
						/* 显示错误对话框 */
						DialogBuild.build(FriendListActivity.this, error);
					}
				}
			} catch (Exception e) {
				// A failure while handling one message is logged, and the handler still handles
				// later messages.
				logger.warn(Lib.getTrace(e));
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Runs for every result, including a cancelled one, so the list is always reloaded after
		// the search or notice screen closes.
		searchFriendList();
	}

	private void showNewApply() {
		// The mark is only ever made visible here; no code in this class hides it again.
		findViewById(R.id.text_notice_friend_mark).setVisibility(View.VISIBLE);
	}

	private ApplyBroadcastReceiver applyBroadcastReceiver = new ApplyBroadcastReceiver();

	class ApplyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registered in onCreate carries only this action, so this check matches
			// every intent the receiver gets.
			if (action.equals("hl.doctor.notice.apply")) {
				showNewApply();
			}
		}
	}

}
