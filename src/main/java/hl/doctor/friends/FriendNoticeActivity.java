package hl.doctor.friends;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.friends.adapter.FriendAdapter;
import hl.doctor.friends.adapter.FriendInterface;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;
import hl.doctor.utils.ConstantUtils;
import hl.doctor.utils.FileUtils;
import hl.doctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows incoming friend requests. A refresh first fetches the server list, then appends records of
 * requests already answered on this device, read from a local file.
 */
public class FriendNoticeActivity extends BaseActivity {

	private static Logger logger = Logger.getLogger(FriendNoticeActivity.class);

	LinearLayout imageBack;

	SwipeRefreshLayout swipeRefreshLayout;

	FriendAdapter mFriendNoticeAdapter;
	ListView mFriendNoticeListView;

	/**
	 * Changed only by the handler, on the main thread, right before updateListView.
	 */
	List<FriendsData> friendNoticeList;// 通知列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_notice);

		initViews();
		sendRequestList();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		/* 返回键 */
		imageBack = findViewById(R.id.friend_notice_return);
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		friendNoticeList = new ArrayList<>();

		mFriendNoticeListView = findViewById(R.id.friend_notice_list);
		mFriendNoticeAdapter = new FriendAdapter(FriendNoticeActivity.this, R.layout.item_friend_info, friendNoticeList, ConstantUtils.ADAPTER_TYPE_NOTICE);
		mFriendNoticeAdapter.setFriendListener(friendListener);
		mFriendNoticeListView.setAdapter(mFriendNoticeAdapter);
		mFriendNoticeListView.setEmptyView(findViewById(R.id.linear_list_empty));

		/* 下拉刷新 */
		swipeRefreshLayout = findViewById(R.id.friend_notice_swiperefresh);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				sendRequestList();
			}
		});
	}

	private void sendRequestList() {
		swipeRefreshLayout.setRefreshing(true);
		// Each load builds a new list of server and file entries, which the handler swaps in
		// whole, so the previous load's entries are dropped and overlapping loads add none twice.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", "applylist");
					jsonObject.put("username", Config.LoginInfo.getString("username"));

					JSONObject retJSON = MainActivity.netserv.sendjson(jsonObject);
					logger.warn(retJSON.toString());

					if (retJSON.has("error")) {
						handler.sendMessage(getHandlerMessage("applylist", retJSON.getString("error")));
					} else {
						Message done = getHandlerMessage("applylist", "ok");
						done.obj = dealFriendApplyData(retJSON);
						handler.sendMessage(done);
					}
				} catch (Exception error) {
					handler.sendMessage(getHandlerMessage("applylist", Lib.getTrace(error)));
				}
			}
		}).start();
	}

	/**
	 * 处理后台发送的数据
	 *
	 * @param retJSON
	 * @throws Exception
	 */
	private List<FriendsData> dealFriendApplyData(JSONObject retJSON) throws Exception {
		List<FriendsData> notices = new ArrayList<>();
		// A reply without "data" adds nothing and is still reported as ok.
		if (retJSON.has("data")) {
			JSONArray jsonArray = retJSON.getJSONArray("data");

			int size = jsonArray.length();
			for (int number = 0; number < size; number++) {
				JSONObject jsonObject = jsonArray.getJSONObject(number);

				FriendsData friendsData = new FriendsData();
				friendsData.setTel(jsonObject.getString("username"));// 电话
				// "type" arrives as a string. A non-numeric value throws, the outer catch reports
				// an error, and only the local records are shown.
				friendsData.setStatus(Integer.parseInt(jsonObject.getString("type")));// 类型
				friendsData.setName(jsonObject.getString("user"));// 名称
				friendsData.setFriend(jsonObject.getBoolean("isFriend")); //是否已是好友
				friendsData.setAgree(0);// 默认状态

				notices.add(friendsData);
			}
		}
		return notices;
	}

	private FriendInterface friendListener = new FriendInterface() {
		@Override
		public void sendApplyFriendNotice(FriendsData friendsData) {

		}

		@Override
		public void sendAgreeFriendNotice(FriendsData friendsData, int apply) {
			// The choice is stored on the item first, because compareAgreeFriend reads it back
			// through getAgree().
			friendsData.setAgree(apply);
			compareAgreeFriend(friendsData);
		}

		@Override
		public void sendDeleteFriendNotice(FriendsData friendsData) {

		}

		@Override
		public void jumpChatRoom(FriendsData friendsData) {

		}
	};

	/**
	 * Appends the records answered on this device to a load's server entries; the handler swaps
	 * the whole list in.
	 */
	private void getFriendNoticeList(final List<FriendsData> notices) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Records are separated by ";", and empty pieces, such as the one after a
					// trailing separator, are skipped. Each record carries name, person_type,
					// status and reusername, the keys compareAgreeFriend writes. A ";" inside a
					// value would split a record. No file yet (nothing answered) means no records.
					String file = FileUtils.getInstance().getFileData(Utils.getUserFilePath(), Config.friendApplyFileName);
					String[] data = file == null ? new String[0] : file.split(";");

					for (int number = 0; number < data.length; number++) {
						if (!data[number].equals("")) {
							JSONObject jsonObject = new JSONObject(data[number]);
							FriendsData friendsData = new FriendsData();
							friendsData.setName(jsonObject.getString("name"));
							friendsData.setStatus(jsonObject.getInt("person_type"));
							friendsData.setAgree(jsonObject.getInt("status"));
							friendsData.setTel(jsonObject.getString("reusername"));
							notices.add(friendsData);
						}
					}

					Message done = getHandlerMessage("apply", "ok");
					done.obj = notices;
					handler.sendMessage(done);
				} catch (Exception e) {
					// Failure goes to the error branch of handler, which stops the refresh
					// indicator, shows the entries read so far and the trace.
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("opt", "apply");
					bundle.putString("error", Lib.getTrace(e));
					message.setData(bundle);
					message.obj = notices;
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	private void updateListView() {
		swipeRefreshLayout.setRefreshing(false);
		mFriendNoticeAdapter.notifyDataSetChanged();
	}

	/**
	 * Created on the main thread, so handleMessage may update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				Bundle bundle = msg.getData();

				/* 有结果 */
				if (bundle.containsKey("error")) {
					String error = bundle.getString("error");
					if (error.equals("ok")) {
						if (bundle.containsKey("opt")) {
							String opt = bundle.getString("opt");
							if (opt.equals("apply")) {
								// The load's whole list (obj) replaces the adapter's list here,
								// on the main thread, right before the notify.
								friendNoticeList.clear();
								friendNoticeList.addAll((List<FriendsData>) msg.obj);
								updateListView();
							} else if (opt.equals("agree")) {
								// After an answer the whole list is rebuilt, so the record just
								// appended to the file is picked up.
								sendRequestList();
							} else if (opt.equals("applylist")) {
								// Local records are appended to the server entries (obj); the
								// following "apply" reply then redraws the list.
								getFriendNoticeList((List<FriendsData>) msg.obj);
							}
						}
					} else {
						swipeRefreshLayout.setRefreshing(false);
						// A failed "apply" still brings the entries read before the failure.
						if (msg.obj != null) {
							friendNoticeList.clear();
							friendNoticeList.addAll((List<FriendsData>) msg.obj);
						}
						updateListView();
						DialogBuild.build(FriendNoticeActivity.this, error);

						// A failed server fetch still loads the local records, while a failed
						// "agree" only shows the dialog.
						if (bundle.containsKey("opt")) {
							String opt = bundle.getString("opt");
							if (opt.equals("applylist")) {
								getFriendNoticeList(new ArrayList<FriendsData>());
							}
						}
					}
				}
			} catch (Exception e) {
				logger.warn(Lib.getTrace(e));
			}
		}
	};

	private void compareAgreeFriend(final FriendsData friendsData) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", "agree");
					jsonObject.put("username", Config.LoginInfo.getString("username"));
					// status is whatever sendAgreeFriendNotice stored with setAgree.
					jsonObject.put("status", friendsData.getAgree());
					jsonObject.put("reusername", friendsData.getTel());
					logger.warn(jsonObject.toString());

					JSONObject retJson = MainActivity.netserv.sendjson(jsonObject);
					logger.info(retJson.toString());
					if (retJson.has("error")) {
						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("opt", "agree");
						bundle.putString("error", retJson.getString("error"));
						message.setData(bundle);
						handler.sendMessage(message);
					} else {
						/* 删除opt */
						jsonObject.remove("opt");
						/* 删除username */
						jsonObject.remove("username");
						/* 添加姓名 */
						jsonObject.put("name", friendsData.getName());
						/* 添加身份 */
						jsonObject.put("person_type", friendsData.getStatus());

						FileUtils.getInstance().appendFileData(Utils.getUserFilePath(), Config.friendApplyFileName, jsonObject.toString(), ";");

						Message message = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("opt", "agree");
						bundle.putString("error", "ok");
						message.setData(bundle);
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("opt", "agree");
					bundle.putString("error", Lib.getTrace(e));
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

}
