/*
 * Lets a user renew a membership by tapping the pay row, which opens WXPayEntryActivity with the
 * username handed in by the caller. Its result becomes a toast and is passed back to this
 * activity's caller through setResult. sendBuyVIPJSON is a separate path: it posts "buyVIP" on a
 * worker thread through whichever connection is set. The handler then shows the outcome, stores
 * the returned close time in Config.LoginInfo and opens PayActivity.
 */
package hl.doctor.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import hl.doctor.LoginActivity;
import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;
import hl.doctor.pay.PayActivity;
import hl.doctor.wxapi.WXPayEntryActivity;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class RenewActivity extends BaseActivity {
	private static Logger logger = Logger.getLogger(RenewActivity.class);

	/**
	 * Read from the launching intent's "username" extra and forwarded unchanged to payment and to
	 * "buyVIP".
	 */
	private String username;

	private final int REQUEST_WECHAT_PAY = 5478;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renew);

		initView();
		initListener();
	}

	private void initView() {
		username = getIntent().getStringExtra("username");
	}

	private void initListener() {
		LinearLayout linearBack = findViewById(R.id.activity_renew_return);
		linearBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RenewActivity.this.finish();
			}
		});
		LinearLayout linearPay = findViewById(R.id.linear_pay);
		linearPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RenewActivity.this, WXPayEntryActivity.class);
				intent.putExtra("username", username);
				RenewActivity.this.startActivityForResult(intent, REQUEST_WECHAT_PAY);
			}
		});
	}

	public void sendBuyVIPJSON() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", "buyVIP");
					jsonObject.put("username", username);
					// The connection held by LoginActivity is tried first. MainActivity's is used
					// only when that one is null, and when both are null an error message is sent
					// instead.
					if (LoginActivity.netserv != null) {
						JSONObject retJSON = LoginActivity.netserv.sendjson(jsonObject);
						if (retJSON.has("error")) {
							handler.sendMessage(getHandlerMessage("buyVIP", retJSON.getString("error")));
						} else {
							Bundle data = new Bundle();
							// "closetime" is optional. When it is absent, the handler's
							// Bundle.getString returns null and that null is what it stores.
							if (retJSON.has("closetime")) {
								data.putString("closetime", retJSON.getString("closetime"));
							}
							handler.sendMessage(getHandlerMessage(data, "buyVIP", "ok"));
						}
					} else if (MainActivity.netserv != null) {
						JSONObject retJSON = MainActivity.netserv.sendjson(jsonObject);
						if (retJSON.has("error")) {
							handler.sendMessage(getHandlerMessage("buyVIP", retJSON.getString("error")));
						} else {
							Bundle data = new Bundle();
							if (retJSON.has("closetime")) {
								data.putString("closetime", retJSON.getString("closetime"));
							}
							handler.sendMessage(getHandlerMessage(data, "buyVIP", "ok"));
						}
					} else {
						handler.sendMessage(getHandlerMessage("buyVIP", "未连接到服务器！"));
					}

				} catch (Exception e) {
					// Failures here are only logged; no message reaches the handler, so the user
					// sees no dialog.
					logger.warn(Lib.getTrace(e));
				}
			}
		}).start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				Bundle data = msg.getData();
				if (data.containsKey("opt")) {
					String opt = data.getString("opt");
					if (opt.equals("buyVIP")) {
						if (data.containsKey("error")) {
							String error = data.getString("error");
							if (error.equals("ok")) {
								DialogBuild.build(RenewActivity.this, "续费成功！");
								String closetime = data.getString("closetime");
								Config.LoginInfo.put("closetime", closetime);
								Intent intent = new Intent(RenewActivity.this, PayActivity.class);
								// onActivityResult reacts only to REQUEST_WECHAT_PAY, so
								// PayActivity's result under 0x9999 causes no further action.
								startActivityForResult(intent, 0x9999);
							} else {
								DialogBuild.build(RenewActivity.this, error);
							}
						}
					}
				}
			} catch (Exception e) {
				logger.warn(Lib.getTrace(e));
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result other than RESULT_OK, including backing out, is reported as cancelled. The
		// activity sets its result but does not finish itself.
		if (requestCode == REQUEST_WECHAT_PAY) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, "会员充值成功！", Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
				Toast.makeText(this, "取消充值", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
