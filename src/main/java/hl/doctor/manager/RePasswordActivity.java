/*
 * Lets the logged-in user change their password on the server. The confirm button checks the three
 * fields, reads the username from Config.Conf, shows a progress dialog and starts a ReThread. That
 * thread sends a repassword request through MainActivity.netserv away from the UI thread. It
 * reports back through the handler with one "error" string, "ok" on success. The handler dismisses
 * the progress dialog and shows either a success dialog whose OK button closes the screen or the
 * error text.
 */
package hl.doctor.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.lib.StatusDialog;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class RePasswordActivity extends BaseActivity {
	Logger logger = Logger.getLogger(this.getClass());
	DoingDialog doingdialog = null;
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch dialogs; ReThread posts its results here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// If the worker passed a null message, equals below throws; the catch only logs
				// it, and no dialog appears after the progress dialog has been dismissed.
				String error = msg.getData().getString("error");
				doingdialog.dismiss();
				if (error.equals("ok")) {
					JSONObject params = new JSONObject();
					params.put("status", "info");
					params.put("content", "密码修改成功");
					final StatusDialog dialog = DialogBuild.build(
							RePasswordActivity.this, params);
					// Only OK on the success dialog closes the activity; cancel just dismisses the
					// dialog and keeps the screen open.
					dialog.SetInterface(new DialogBuildInterface() {
						@Override
						public void exec_ok(JSONObject params) {
							dialog.dismiss();
							RePasswordActivity.this.finish();
						}

						@Override
						public void exec_cancel(JSONObject params) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					DialogBuild.build(RePasswordActivity.this, error);
				}
			} catch (Exception e) {
				logger.warn(Lib.getTrace(e));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.acitvity_repassword);
		doingdialog = new DoingDialog(this);
		this.init_view();
		this.init_button();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen directly, even while a request thread is still running.
		this.finish();
	}

	private void init_button() {
		LinearLayout activity_return = (LinearLayout) this
				.findViewById(R.id.activity_return);
		activity_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Lib.hide_input(RePasswordActivity.this, v);
				RePasswordActivity.this.finish();
			}
		});
	}

	private void init_view() {
		TextView user_btn_confirm = (TextView) this
				.findViewById(R.id.user_btn_confirm);
		user_btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					EditText repassword_origpassword = (EditText) RePasswordActivity.this
							.findViewById(R.id.repassword_origpassword);
					String origpassword = repassword_origpassword.getText()
							.toString().trim();

					EditText repassword_newpassword = (EditText) RePasswordActivity.this
							.findViewById(R.id.repassword_newpassword);
					String newpassword = repassword_newpassword.getText()
							.toString().trim();
					EditText repassword_renewpassword = (EditText) RePasswordActivity.this
							.findViewById(R.id.repassword_renewpassword);
					String renewpassword = repassword_renewpassword.getText()
							.toString().trim();

					// The first failing check shows its message and returns: the old password
					// empty, then the new password empty, then the new password and its repeat
					// differing. All three are compared after trimming.
					if (origpassword.length() == 0) {
						DialogBuild.build(RePasswordActivity.this, "原始密码不能为空");
						repassword_origpassword.setFocusable(true);
						return;
					} else if (newpassword.length() == 0) {
						DialogBuild.build(RePasswordActivity.this, "新密码不能为空");
						repassword_newpassword.setFocusable(true);
						return;
					} else if (!newpassword.equals(renewpassword)) {
						DialogBuild.build(RePasswordActivity.this, "两次密码不一致。");
						repassword_newpassword.setFocusable(true);
						return;
					}
					// The username comes from Config.Conf under the key held in the app_username
					// string resource. If reading it throws, the outer catch shows the stack trace
					// and no request is sent.
					repassword(
							Config.Conf.getString(getString(R.string.app_username)),
							origpassword, newpassword);
				} catch (Exception e) {
					DialogBuild.build(RePasswordActivity.this, Lib.getTrace(e));
				}
			}
		});
	}

	public void repassword(String username, String oldpassword,
			String newpassword) {
		// The progress dialog stays up until the handler receives the thread's single result
		// message.
		doingdialog.setMessage("登陆中...");
		doingdialog.show();
		new Thread(new ReThread(username, oldpassword, newpassword, handler))
				.start();
	}

	/**
	 * Carries one request's values to a background thread, so the network call does not block the
	 * UI. Being an inner class, it uses the activity's logger.
	 */
	public class ReThread implements Runnable {
		private String username;
		private String oldpassword;
		private String newpassword;
		private Handler handler;

		public ReThread(String username, String oldpassword,
				String newpassword, Handler handler) {
			this.username = username;
			this.oldpassword = oldpassword;
			this.newpassword = newpassword;
			this.handler = handler;
		}

		public void run() {
			try {
				JSONObject senddata = new JSONObject();
				senddata.put("opt", "repassword");
				senddata.put("username", username);
				senddata.put("oldpassword", oldpassword);
				senddata.put("newpassword", newpassword);
				// sendjson is called on this background thread, and the thread waits here for the
				// server's reply.
				JSONObject recvdata = MainActivity.netserv.sendjson(senddata);
				// The log line records the username and the reply but not the passwords.
				logger.warn("opt=repassword username=" + username + " ==> " + recvdata);
				// The default text remains when the reply is null or has neither an "ok" nor an
				// "error" key.
				String error = "内部错误";
				if (recvdata != null && recvdata.has("ok")) {
					error = "ok";
				} else if (recvdata != null && recvdata.has("error")) {
					error = recvdata.getString("error");
				}
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("error", error);
				msg.setData(data);
				handler.sendMessage(msg);
			} catch (Exception e) {
				logger.warn(Lib.getTrace(e));
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("error", e.getMessage());
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}
	}
}
