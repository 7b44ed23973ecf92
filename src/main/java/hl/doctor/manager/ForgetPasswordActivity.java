/*
 * Drives a password-reset screen: the user enters an account, asks for an SMS code, then submits
 * that code with a new password. onCreate binds NetServ, whose binder fills netserv through
 * conn_net, and then sets up views and listeners. Each request builds a JSON object with an opt of
 * forget_sms or forget_change, sends it through netserv on a worker thread, and posts the outcome
 * to handler. The handler dismisses the shared progress dialog and acts on the UI thread. A result
 * of "ok" either starts the 60-second resend countdown or returns to login; any other text is
 * shown in a dialog.
 */
package hl.doctor.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import hl.doctor.LoginActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.lib.services.NetServ;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {
	LinearLayout imageBack;

	EditText editPassword, editPasswordConfirm, editSMSCode, editUserName;
	Button buttonChangePassword;
	TextView buttonGetSMSCode;
	private Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; both request
	 * threads check it before sending and report the not-connected message when it is absent.
	 */
	private NetServ netserv = null;
	/**
	 * Created anew by handler after each successful forget_sms reply.
	 */
	private SMSCodeCountDownTimer smsCodeCountDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding starts before the layout is set, but the connection completes asynchronously, so
		// netserv may still be null when the first request is made.
		this.bindService(new Intent(this, NetServ.class), conn_net,
				Context.BIND_AUTO_CREATE);
		// 将当前activity作为actvity_layout的内容视图
		setContentView(R.layout.activity_forget_password);

		initViews();
		initListener();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made in onCreate, using the same conn_net instance that was passed
		// to bindService.
		unbindService(conn_net);
	}

	private void initViews() {
		imageBack = findViewById(R.id.forget_password_return);
		editPassword = findViewById(R.id.forget_password);
		editPasswordConfirm = findViewById(R.id.forget_password_confirm);
		editSMSCode = findViewById(R.id.forget_sms_code);
		editUserName = findViewById(R.id.forget_username);
		buttonChangePassword = findViewById(R.id.button_forget_password_sure);
		buttonGetSMSCode = findViewById(R.id.button_forget_sms_code);
		// One progress dialog is shared by both requests, and handler dismisses it on every reply.
		doingDialog = new DoingDialog(this);
	}

	private void initListener() {
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		editUserName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Enables the code button only for text of at least 11 characters that begins with
				// "1": "1" followed by ten digits turns it on, while the same length starting with
				// "2", or only 10 characters, turns it off and greys it. The length test comes
				// first, so substring(0, 1) is never reached on empty text.
				if (editUserName.getText().toString().length() >= 11
						&& editUserName.getText().toString().substring(0, 1)
								.equals("1")) {
					buttonGetSMSCode.setEnabled(true);
					buttonGetSMSCode
							.setTextColor(ContextCompat
									.getColor(
											ForgetPasswordActivity.this,
											R.color.pressed_color_true));
				} else {
					buttonGetSMSCode.setEnabled(false);
					buttonGetSMSCode
							.setTextColor(ContextCompat
									.getColor(
											ForgetPasswordActivity.this,
											R.color.colorGray));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		buttonGetSMSCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Repeats only the length rule; the leading-"1" rule is enforced through the
				// enabled state the watcher sets.
				if (TextUtils.isEmpty(editUserName.getText())
						|| editUserName.getText().toString().length() < 11) {
					DialogBuild.build(ForgetPasswordActivity.this, "请输入完整账户！");
					return;
				}
				sendSMSCodeRequest(editUserName.getText().toString());
			}
		});

		buttonChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendChangePasswordRequest();
			}
		});
	}

	private void sendSMSCodeRequest(final String username) {
		doingDialog.setMessage("正在申请中...");
		doingDialog.show();
		// The network call runs off the main thread. Results return through handler so dialogs and
		// views are touched on the UI thread. An exception is logged and its trace posted as the
		// error text.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", "forget_sms");
					jsonObject.put("username", username);
					// netserv is read on this worker thread; if the service has not connected yet,
					// a not-connected message is posted instead of sending.
					if (netserv != null) {
						JSONObject retJson = netserv.sendjson(jsonObject);
						// A reply containing an "error" key passes that text on; otherwise the
						// literal "ok" tells handler that the request succeeded.
						if (retJson.has("error")) {
							handler.sendMessage(getHandlerMessage("forget_sms",
									retJson.getString("error")));
						} else {
							handler.sendMessage(getHandlerMessage("forget_sms",
									"ok"));
						}
					} else {
						handler.sendMessage(getHandlerMessage("forget_sms",
								"未连接到服务器！"));
					}
				} catch (Exception e) {
					// The full stack trace doubles as the message text, so handler shows it in a
					// dialog because it is not "ok".
					logger.warn(Lib.getTrace(e));
					handler.sendMessage(getHandlerMessage("forget_sms",
							Lib.getTrace(e)));
				}
			}
		}).start();
	}

	private void sendChangePasswordRequest() {
		// Validation runs on the UI thread before the progress dialog appears, so a failed check
		// shows only its error dialog.
		if (!checkText()) {
			return;
		}
		doingDialog.setMessage("正在申请中...");
		doingDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", "forget_change");
					jsonObject.put("username", editUserName.getText()
							.toString());
					jsonObject.put("sms", editSMSCode.getText().toString());
					jsonObject.put("password", editPassword.getText()
							.toString());
					// Copies netserv once, so the null check and the call use the same reference
					// even if onServiceDisconnected clears the field in between.
					NetServ service = netserv;
					if (service == null) {
						handler.sendMessage(getHandlerMessage("forget_change",
								"未连接到服务器！"));
						return;
					}
					JSONObject retJSON = service.sendjson(jsonObject);
					if (retJSON.has("error")) {
						handler.sendMessage(getHandlerMessage("forget_change",
								retJSON.getString("error")));
					} else {
						handler.sendMessage(getHandlerMessage("forget_change",
								"ok"));
					}
				} catch (Exception e) {
					logger.warn(Lib.getTrace(e));
					handler.sendMessage(getHandlerMessage("forget_change",
							Lib.getTrace(e)));
				}
			}
		}).start();
	}

	private boolean checkText() {
		// 1.密码不能为空
		// 2.两次密码一致
		boolean canSend = true;
		String errorInfo = "";
		// Checks stop at the first failure, so only one message is shown. Emptiness is tested
		// before lengths and before the password match: an empty code with an 11-character account
		// reports the empty-code message, not a length error.
		if (TextUtils.isEmpty(editUserName.getText())) {
			errorInfo = "请输入账号！";
			canSend = false;
		} else if (TextUtils.isEmpty(editPassword.getText())) {
			errorInfo = "新密码不能为空！";
			canSend = false;
		} else if (TextUtils.isEmpty(editSMSCode.getText())) {
			errorInfo = "验证码不能为空！";
			canSend = false;
		} else if (TextUtils.isEmpty(editPasswordConfirm.getText())) {
			errorInfo = "请再输入确认密码！";
			canSend = false;
		} else if (editUserName.getText().toString().length() < 11) {
			errorInfo = "账号长度不正确！";
			canSend = false;
		} else if (editSMSCode.getText().toString().length() < 4) {
			errorInfo = "验证码长度不正确！";
			canSend = false;
		} else if (!editPasswordConfirm.getText().toString()
				.equals(editPassword.getText().toString())) {
			errorInfo = "两次输入的密码不一致，请重新输入！";
			canSend = false;
		}

		if (!canSend) {
			DialogBuild.build(this, errorInfo);
		}
		return canSend;
	}

	// CountDownTimer 是个抽象类，所以我们要自己写一个类，并继承它
	public class SMSCodeCountDownTimer extends CountDownTimer {
		/**
		 *
		 * @param millisInFuture
		 *            倒计时总时长（毫秒）
		 * @param countDownInterval
		 *            隔多久走一次onTick()方法
		 */
		public SMSCodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the remaining time, so 59,900 ms shows as 59 seconds.
			buttonGetSMSCode.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		}

		@Override
		public void onFinish() {
			// Re-enables and recolours the button regardless of what the account field now holds.
			buttonGetSMSCode.setEnabled(true);
			buttonGetSMSCode
					.setTextColor(ContextCompat
							.getColor(
									ForgetPasswordActivity.this,
									R.color.pressed_color_true));
			buttonGetSMSCode.setText("获取验证码");
		}
	}

	private ServiceConnection conn_net = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to NetServ.ServiceBinder to reach the service instance that both
			// request threads use.
			netserv = ((NetServ.ServiceBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			netserv = null;
		}

	};// end of ServiceConnection

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			// Dismissing before any branch means every reply, success or failure, clears the
			// progress dialog.
			doingDialog.dismiss();
			try {
				if (data.containsKey("error")) {
					String error = data.getString("error");
					// Success is signalled only by the exact string "ok"; any other text,
					// including a stack trace, falls to the error dialog below.
					if (error.equals("ok")) {
						if (data.containsKey("opt")) {
							String opt = data.getString("opt");
							if (opt.equals("forget_sms")) {
								Toast.makeText(
										getApplicationContext(),
										"验证码已发送", Toast.LENGTH_SHORT)
										.show();
								// 获取验证码按钮变灰
								buttonGetSMSCode.setTextColor(ContextCompat
										.getColor(
												ForgetPasswordActivity.this,
												R.color.colorGray));
								buttonGetSMSCode.setEnabled(false);
								// 重置并开启倒计时
								smsCodeCountDownTimer = new SMSCodeCountDownTimer(
										60000, 1000);
								smsCodeCountDownTimer.start();
							} else if (opt.equals("forget_change")) {
								Toast.makeText(
										getApplicationContext(),
										"密码修改成功！", Toast.LENGTH_SHORT)
										.show();
								// On success the user is sent to LoginActivity, and this screen is
								// finished so that back does not return here.
								Intent intent = new Intent(
										ForgetPasswordActivity.this,
										LoginActivity.class);
								startActivity(intent);
								finish();
							}
						}
					} else {
						DialogBuild.build(ForgetPasswordActivity.this, error);
					}
				}
			} catch (Exception e) {
				logger.warn(Lib.getTrace(e));
			}

		}
	};

	private DoingDialog doingDialog;
}
