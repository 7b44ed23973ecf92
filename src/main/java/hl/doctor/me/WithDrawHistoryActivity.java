/*
 * Shows a user's withdrawal history in a swipe-to-refresh list that loads ten rows per page. The
 * first load and each pull-to-refresh send a his_withdraw request with offset 0 on a new thread.
 * Stopping a scroll near the end sends the same request with the current row count as the offset.
 * Each worker thread parses the response into WithdrawHistory rows and posts them to the handler.
 * The handler runs on the main thread and dispatches by the bundle's opt value to the first-page
 * or next-page method, so only main-thread code changes the shown list. An error other than ok
 * opens a dialog whose OK closes the screen.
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
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.Lib;
import hl.doctor.me.adapter.WithdrawHistoryAdapter;
import hl.doctor.me.bean.WithdrawHistory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WithDrawHistoryActivity extends BaseActivity {

	private static Logger logger = Logger.getLogger(WithDrawHistoryActivity.class);

	private WithdrawHistoryAdapter mWithdrawHistoryAdapter;

	/**
	 * Handed to the adapter at construction. The first page is written into this same list object
	 * before notifyDataSetChanged, so the object must never be replaced.
	 */
	private List<WithdrawHistory> mWithdrawHistoryList;

	private RecyclerView mWithdrawHistoryRecyclerView;

	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Adapter position of the last row on screen. It is refreshed on every scroll and read when
	 * scrolling stops.
	 */
	private int lastVisibleItem = 0;

	/**
	 * Created together with the activity on the main thread, so its messages are handled there.
	 * The cast of msg.obj assumes each sender attaches a row list or nothing. The rows are only
	 * used after dealErrorBundle accepts the bundle. Any exception in dispatch is logged and
	 * swallowed.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				Bundle data = msg.getData();
				if (data.containsKey("opt")) {
					String opt = data.getString("opt", "");
					if (opt.equals("his_withdraw")) {
						WithDrawHistoryActivity.this
								.dealHandlerHisWithdraw(data, (List<WithdrawHistory>) msg.obj);
					} else if (opt.equals("his_withdraw_more")) {
						WithDrawHistoryActivity.this
								.dealHandlerHisWithdrawMore(data, (List<WithdrawHistory>) msg.obj);
					}
				}
			} catch (Exception e) {
				logger.warn(Lib.getTrace(e));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_history);
		// initViews must run first: it creates the list and finds the views that initListener
		// hands to the adapter and the listeners.
		initViews();
		initListener();
		// Loads the first page as soon as the screen opens, with the refresh spinner showing.
		sendWithdrawHistory();
	}

	private void initViews() {
		mWithdrawHistoryList = new ArrayList<>();
		mWithdrawHistoryRecyclerView = findViewById(R.id.recycler_withdraw_history);
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_withdraw_history);
	}

	private void initListener() {
		LinearLayout linearBack = findViewById(R.id.activity_withdraw_history_return);
		linearBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						sendWithdrawHistory();
					}
				});
		mWithdrawHistoryAdapter = new WithdrawHistoryAdapter(this,
				mWithdrawHistoryList);
		mWithdrawHistoryRecyclerView.setLayoutManager(new LinearLayoutManager(
				this));
		mWithdrawHistoryRecyclerView.setAdapter(mWithdrawHistoryAdapter);
		mWithdrawHistoryRecyclerView
				.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(
							RecyclerView recyclerView, int newState) {
						super.onScrollStateChanged(recyclerView, newState);
						// The check depends on the adapter's fade flag. When isFadeTips is false,
						// the next page is requested once position itemCount - 1 is visible, e.g.
						// 10 with 11 items. When it is true, position itemCount - 2 is enough (9
						// with 11).
						if (newState == RecyclerView.SCROLL_STATE_IDLE) {
							// 如果停止滚动并且是最后一个项目，并且加载的隐藏项目的标志已经消失，那么刷新数据
							if (!mWithdrawHistoryAdapter.isFadeTips()
									&& lastVisibleItem + 1 == mWithdrawHistoryAdapter
											.getItemCount()) {
								getMoreHistory();
							}
							if (mWithdrawHistoryAdapter.isFadeTips()
									&& lastVisibleItem + 2 == mWithdrawHistoryAdapter
											.getItemCount()) {
								// 如果停止滚动并且是最后一个项目，并且加载的隐藏项目的标志还没有消失，那么刷新数据
								getMoreHistory();
							}
						}
					}

					@Override
					public void onScrolled(RecyclerView recyclerView, int dx,
							int dy) {
						super.onScrolled(recyclerView, dx, dy);
						// 获取当前屏幕中的最后一个项目的位置
						lastVisibleItem = ((LinearLayoutManager) mWithdrawHistoryRecyclerView
								.getLayoutManager())
								.findLastVisibleItemPosition();
					}
				});
	}

	/**
	 * 获取更多历史记录
	 */
	private void getMoreHistory() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", "his_withdraw");
					jsonObject.put("username",
							Config.getLoginInfo("username", String.class, ""));
					// The offset is the row count at the moment the thread runs, e.g. 10 rows ask
					// for rows 10 to 19. The same value returns as "before", so a late answer can
					// be recognised.
					jsonObject.put("offset", mWithdrawHistoryList.size());
					jsonObject.put("limit", 10);
					JSONObject retJson = MainActivity.netserv
							.sendjson(jsonObject);
					if (retJson.has("error")) {
						handler.sendMessage(getHandlerMessage("his_withdraw_more", retJson.getString("error")));
					} else {
						// The parsed rows go to the handler with the offset they were asked from,
						// which appends them on the main thread.
						Bundle before = new Bundle();
						before.putInt("before", jsonObject.getInt("offset"));
						Message done = getHandlerMessage(before, "his_withdraw_more", "ok");
						done.obj = dealWithdrawHistoryData(retJson);
						handler.sendMessage(done);
					}
				} catch (Exception e) {
					logger.warn(Lib.getTrace(e));
					handler.sendMessage(getHandlerMessage("his_withdraw_more", Lib.getTrace(e)));
				}
			}
		}).start();
	}

	private void sendWithdrawHistory() {
		// The spinner is set here on the main thread and is cleared only in
		// dealHandlerHisWithdraw. Every path of the worker below therefore posts a his_withdraw
		// message: error, success, no connection or exception.
		swipeRefreshLayout.setRefreshing(true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", "his_withdraw");
					jsonObject.put("username",
							Config.getLoginInfo("username", String.class, ""));
					jsonObject.put("offset", 0);
					jsonObject.put("limit", 10);
					// With no network service, no request is attempted, and a not-connected
					// message goes to the handler as the error text.
					if (MainActivity.netserv != null) {
						JSONObject retJSON = MainActivity.netserv.sendjson(jsonObject);
						if (retJSON.has("error")) {
							handler.sendMessage(getHandlerMessage("his_withdraw", retJSON.getString("error")));
						} else {
							// The old rows are replaced only after a response without "error", so
							// a failed refresh leaves the previous list in place.
							Message done = getHandlerMessage("his_withdraw", "ok");
							done.obj = dealWithdrawHistoryData(retJSON);
							handler.sendMessage(done);
						}
					} else {
						handler.sendMessage(getHandlerMessage("his_withdraw", "未连接到服务器！"));
					}
				} catch (Exception e) {
					logger.warn(Lib.getTrace(e));
					// The stack trace itself becomes the error text shown in the dialog.
					handler.sendMessage(getHandlerMessage("his_withdraw", Lib.getTrace(e)));
				}
			}
		}).start();
	}

	/**
	 * 解析提现历史数据
	 * 
	 * @param jsonObject
	 * @return the page's rows, in a new list
	 */
	private List<WithdrawHistory> dealWithdrawHistoryData(JSONObject jsonObject)
			throws Exception {
		List<WithdrawHistory> rows = new ArrayList<>();
		// A response without "data" gives no rows. A key that is absent leaves that field at its
		// default. Numeric fields arrive as strings and go through Integer.parseInt, so a
		// non-numeric value throws, and the whole page is dropped.
		if (jsonObject.has("data")) {
			// Each array element becomes one row, in array order. withdraw, status and
			// collection_type are parsed as ints, the other keys are kept as strings, and the
			// collection_* keys fill the account fields.
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject _one = jsonArray.getJSONObject(i);
				WithdrawHistory withdrawHistory = new WithdrawHistory();
				if (_one.has("withdraw")) {
					withdrawHistory.setAmount(Integer.parseInt(_one
							.getString("withdraw")));
				}
				if (_one.has("time")) {
					withdrawHistory.setApply_time(_one.getString("time"));
				}
				if (_one.has("paytime")) {
					withdrawHistory.setPayment_time(_one.getString("paytime"));
				}
				if (_one.has("status")) {
					withdrawHistory
							.setStatus(Integer.parseInt(_one.getString("status")));
				}
				if (_one.has("collection_name")) {
					withdrawHistory.setAccount_name(_one
							.getString("collection_name"));
				}
				if (_one.has("collection_type")) {
					withdrawHistory.setAccount_type(Integer.parseInt(_one
							.getString("collection_type")));
				}
				if (_one.has("collection_account")) {
					withdrawHistory
							.setAccount(_one.getString("collection_account"));
				}
				if (_one.has("remark")) {
					withdrawHistory.setRemark(_one.getString("remark"));
				}
				rows.add(withdrawHistory);
			}
		}
		return rows;
	}

	/**
	 * 更新显示列表
	 */
	private void updateRecyclerView(int fromIndex, int toIndex) {
		if (fromIndex == toIndex) {
			mWithdrawHistoryAdapter.updateList(null, false);
		} else {
			List<WithdrawHistory> newDatas = getDatas(fromIndex, toIndex);
			if (newDatas.size() > 0) {
				mWithdrawHistoryAdapter.updateList(newDatas, true);
			} else {
				mWithdrawHistoryAdapter.updateList(null, false);
			}
		}
	}

	private List<WithdrawHistory> getDatas(int firstIndex, int lastIndex) {
		List<WithdrawHistory> resList = new ArrayList<>();
		for (int i = firstIndex; i < lastIndex; i++) {
			if (i < mWithdrawHistoryList.size()) resList.add(mWithdrawHistoryList.get(i));
		}
		return resList;
	}

	/**
	 * 更新提现历史列表
	 */
	private void updateWithdrawHistoryRecyclerView() {
		// Fewer rows than the page size of ten means the server has nothing more. For example, 7
		// rows turn paging off, while 10 rows leave the flag as it was.
		if (mWithdrawHistoryList.size() < 10) mWithdrawHistoryAdapter.setHasMore(false);
		mWithdrawHistoryAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns true only when the bundle's error value is ok. Any other text opens a dialog whose
	 * OK closes the activity. A bundle with no error key returns false without a dialog.
	 */
	private boolean dealErrorBundle(Bundle data) {
		if (data.containsKey("error")) {
			final String error = data.getString("error", "");
			if (error.equals("ok")) return true;
			else {
				DialogBuild.build(WithDrawHistoryActivity.this, error, false, new DialogBuildInterface() {
					@Override
					public void exec_ok(JSONObject params) {
						WithDrawHistoryActivity.this.finish();
					}
					@Override
					public void exec_cancel(JSONObject params) { }
				});
			}
		}
		return false;
	}

	private void dealHandlerHisWithdraw(Bundle data, List<WithdrawHistory> rows) {
		// Stops the spinner whatever the outcome, matching the setRefreshing(true) in
		// sendWithdrawHistory.
		swipeRefreshLayout.setRefreshing(false);
		// On success the first page replaces the list, then the footer state and the list are
		// refreshed; on any failure, paging is switched off.
		if (dealErrorBundle(data)) {
			mWithdrawHistoryList.clear();
			mWithdrawHistoryList.addAll(rows);
			updateWithdrawHistoryRecyclerView();
		} else mWithdrawHistoryAdapter.setHasMore(false);
	}

	private void dealHandlerHisWithdrawMore(Bundle data, List<WithdrawHistory> rows) {
		// A page is appended only where it was asked from, the end of the list; a second answer
		// for the same offset, or one overtaken by a refresh, is dropped. More may come only while
		// a page brought some.
		if (dealErrorBundle(data) && data.getInt("before") == mWithdrawHistoryList.size())
			mWithdrawHistoryAdapter.updateList(rows, rows.size() > 0);
	}
}
