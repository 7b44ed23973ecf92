/*
 * Shows and edits the logged-in user's personal and emergency-contact details. On creation it
 * requests the record ("personal_apply") on a worker thread and writes the reply to the user file.
 * The main-thread handler then fills the form from that file; if the request fails, a dialog
 * offers the local copy or a blank form. Edits switch Save on through the text watcher or the
 * choice handlers. Save validates the form, posts "personal" from another worker thread and, on
 * success, overwrites the same file with the JSON it sent. Both workers report to the UI only
 * through handler messages carrying "opt" and "error", where "ok" marks success.
 */
package hl.doctor.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.getaddr.GetAddrActivity;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.lib.StatusDialog;
import hl.doctor.utils.FileUtils;
import hl.doctor.utils.Utils;

import java.io.File;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 个人信息修改界面
 */
public class PersonalInfoActivity extends BaseActivity {
	private Logger logger = Logger.getLogger(PersonalInfoActivity.class);

	LinearLayout linearBack;
	LinearLayout linearPersonName, linearPersonSex, linearPersonTel, linearPersonIdCard, linearPersonDisabled,
			linearPersonDisabledLevel, linearPersonAge, linearPersonAddress, linearPersonDetailAddress;
	LinearLayout linearHelperName, linearHelperTel;
	EditText textPersonName, textPersonTel, textPersonIdCard, textPersonDisabledLevel, textPersonAge,
			textPersonDetailAddress;
	EditText textHelperName, textHelperTel;
	TextView textPersonSex, textPersonDisabled, textPersonAddress;
	Button buttonSave;

	/**
	 * Shown by getNetPersonalData and dismissed by the handler on every message it receives,
	 * whether from loading or from saving.
	 */
	DoingDialog doingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);

		initViews();
		initListener();

		getNetPersonalData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		linearBack = findViewById(R.id.personal_info_return);
		linearPersonName = findViewById(R.id.linear_person_name);
		linearPersonSex = findViewById(R.id.linear_person_sex);
		linearPersonTel = findViewById(R.id.linear_person_tel);
		linearPersonIdCard = findViewById(R.id.linear_person_id_card);
		linearPersonDisabled = findViewById(R.id.linear_person_disabled);
		linearPersonDisabledLevel = findViewById(R.id.linear_person_disabled_level);
		linearPersonAge = findViewById(R.id.linear_person_age);
		linearPersonAddress = findViewById(R.id.linear_person_address);
		linearPersonDetailAddress = findViewById(R.id.linear_person_detail_address);
		linearHelperName = findViewById(R.id.linear_person_helper_name);
		linearHelperTel = findViewById(R.id.linear_person_helper_tel);

		textPersonName = findViewById(R.id.text_person_user_name);
		textPersonSex = findViewById(R.id.text_person_sex);
		textPersonTel = findViewById(R.id.text_person_tel);
		textPersonIdCard = findViewById(R.id.text_person_id_card);
		textPersonDisabled = findViewById(R.id.text_person_disabled);
		textPersonDisabledLevel = findViewById(R.id.text_person_disabled_level);
		textPersonAge = findViewById(R.id.text_person_age);
		textPersonAddress = findViewById(R.id.text_person_address);
		textPersonDetailAddress = findViewById(R.id.text_person_detail_address);
		textHelperName = findViewById(R.id.text_person_helper_name);
		textHelperTel = findViewById(R.id.text_person_helper_tel);
		buttonSave = findViewById(R.id.button_person_save);

		// Created here because getNetPersonalData shows it immediately after initViews and
		// initListener return in onCreate.
		doingDialog = new DoingDialog(this);
		doingDialog.setMessage("正在加载中...");
	}

	private void initListener() {
		linearBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalInfoActivity.this.finish();
			}
		});

		linearPersonSex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preselected index is 1 only when the field's text equals "女"; any other
				// text, including an empty field, preselects "男".
				final String[] data = { "男", "女" };
				new AlertDialog.Builder(PersonalInfoActivity.this).setSingleChoiceItems(data,
						textPersonSex.getText().equals("女") ? 1 : 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								textPersonSex.setText(data[which]);
								enableButtonSave();
								dialog.dismiss();
							}
						}).show();
			}
		});

		linearPersonDisabled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] data = { "否", "是" };
				new AlertDialog.Builder(PersonalInfoActivity.this).setSingleChoiceItems(data,
						textPersonDisabled.getText().equals("是") ? 1 : 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								textPersonDisabled.setText(data[which]);
								enableButtonSave();
								// Choosing "是" (index 1) shows the disability-level row and "否"
								// hides it; hiding keeps the level text, which
								// sendPersonInfoUpdate still sends.
								if (which == 1) {
									linearPersonDisabledLevel.setVisibility(View.VISIBLE);
								} else {
									linearPersonDisabledLevel.setVisibility(View.GONE);
								}
								dialog.dismiss();
							}
						}).show();
			}
		});

		linearPersonAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalInfoActivity.this, GetAddrActivity.class);
				// 0x1250 is the request code that onActivityResult checks before reading the
				// chosen address.
				startActivityForResult(intent, 0x1250);
				// Save is switched on as soon as the picker opens, before any address is returned.
				enableButtonSave();
			}
		});

		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPersonInfoUpdate();
			}
		});
	}

	/**
	 * Watchers are attached only after the fields are filled from the file (or the blank form is
	 * accepted), so the setText calls made while loading do not enable Save. Sex, disabled and
	 * address enable Save through their own click handlers.
	 */
	private void addTextWatcher() {
		textPersonName.addTextChangedListener(textWatcher);
		textPersonTel.addTextChangedListener(textWatcher);
		textPersonIdCard.addTextChangedListener(textWatcher);
		textPersonAge.addTextChangedListener(textWatcher);
		textPersonDetailAddress.addTextChangedListener(textWatcher);

		textHelperName.addTextChangedListener(textWatcher);
		textHelperTel.addTextChangedListener(textWatcher);
	}

	@SuppressWarnings("deprecation")
	private void getNetPersonalData() {
		// Shown on the UI thread before the worker starts; only the handler's handleMessage
		// dismisses it.
		doingDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", "personal_apply");
					jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
					// The request runs on this worker thread, and its outcome reaches the views
					// only through handler messages.
					JSONObject retJson = MainActivity.netserv.sendjson(jsonObject);
					PersonalInfoActivity.this.logger.warn(retJson.toString());

					// A reply containing "error" is forwarded with the server's text; for
					// "personal_apply" the handler then opens the reset dialog whatever that text
					// says.
					if (retJson.has("error")) {
						Message message = new Message();
						Bundle data = new Bundle();
						data.putString("opt", "personal_apply");
						data.putString("error", retJson.getString("error"));
						message.setData(data);
						handler.sendMessage(message);
					} else {
						String path = Utils.getUserFilePath();
						String fileName = Config.personFileName;
						// With no user path the reply is not written, yet "ok" is still sent, so
						// the handler fills the form from whatever the file read returns.
						if (path != null) {
							FileUtils.getInstance().saveFileData(path, fileName, retJson.toString());
						}

						Message message = new Message();
						Bundle data = new Bundle();
						data.putString("opt", "personal_apply");
						data.putString("error", "ok");
						message.setData(data);
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					logger.warn(Lib.getTrace(e));
					// Any exception, including a failed JSON read or request, is reported with its
					// stack trace as the error text.
					handler.sendMessage(getHandlerMessage("personal_apply", Lib.getTrace(e)));
				}
			}
		}).start();
	}

	/**
	 * The phone field starts as the login username and is then overwritten by the file's
	 * "username". Any missing key but "detail_address" throws, so the fields after it keep their
	 * old values, watchers are not attached and a toast is shown.
	 */
	private void getLocalPersonalData() {
		String data = FileUtils.getInstance().getFileData(Utils.getUserFilePath(), Config.personFileName);
		try {
			textPersonTel.setText(Config.getLoginInfo("username", String.class, ""));
			// With no stored data only the phone field is set. Watchers stay detached, so Save
			// keeps its current state.
			if (data != null) {
				JSONObject jsonObject = new JSONObject(data);
				textPersonName.setText(jsonObject.getString("name"));
				textPersonSex.setText(jsonObject.getString("sex"));
				textPersonTel.setText(jsonObject.getString("username"));
				textPersonIdCard.setText(jsonObject.getString("id_card"));
				// org.json's getBoolean also accepts the strings "true" and "false", matching the
				// boolean that sendPersonInfoUpdate writes.
				textPersonDisabled.setText(jsonObject.getBoolean("disabled") ? "是" : "否");
				// This only ever shows the level row and never hides it, so when the record is not
				// disabled the row keeps its layout visibility.
				if (textPersonDisabled.getText().toString().trim().equals("是")) {
					linearPersonDisabledLevel.setVisibility(View.VISIBLE);
				}
				textPersonDisabledLevel.setText(jsonObject.getString("disabled_level"));
				textPersonAge.setText(jsonObject.getString("age"));
				textPersonAddress.setText(jsonObject.getString("address"));
				// optString yields "" when the key is absent, so files without "detail_address"
				// still load completely.
				textPersonDetailAddress.setText(jsonObject.optString("detail_address"));
				textHelperName.setText(jsonObject.getString("emergency_user"));
				textHelperTel.setText(jsonObject.getString("emergency_tel"));
				addTextWatcher();

			}
		} catch (Exception e) {
			logger.warn(Lib.getTrace(e));
			Toast.makeText(getApplicationContext(), "获取数据失败！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks run in order and stop at the first failure, showing one dialog. For example, a filled
	 * form whose phone is "1380013800" (10 characters) is rejected by the length check. Only text
	 * lengths are tested, not characters.
	 */
	private void sendPersonInfoUpdate() {
		if (TextUtils.isEmpty(textPersonName.getText())) {
			DialogBuild.build(this, "姓名不能为空！");
			return;
		}
		if (TextUtils.isEmpty(textPersonTel.getText())) {
			DialogBuild.build(this, "手机号不能为空！");
			return;
		}
		if (TextUtils.isEmpty(textHelperName.getText())) {
			DialogBuild.build(this, "紧急联系人的姓名不能为空！");
			return;
		}
		if (TextUtils.isEmpty(textHelperTel.getText())) {
			DialogBuild.build(this, "紧急联系人的联系方式不能为空！");
			return;
		}
		// Only a minimum is enforced: 11 or more characters pass, so a 12-character value is
		// accepted.
		if (textPersonTel.getText().length() < 11 || textHelperTel.getText().length() < 11) {
			DialogBuild.build(this, "手机号码的格式不正确！");
			return;
		}
		// The ID card number is optional. Empty passes, 1 to 17 characters are rejected, and 18 or
		// more pass.
		if (textPersonIdCard.getText().length() > 0 && textPersonIdCard.getText().length() < 18) {
			DialogBuild.build(this, "请输入18位身份证号码！");
			return;
		}
		if (textPersonDisabled.getText().toString().equals("是") && TextUtils.isEmpty(textPersonDisabledLevel.getText())) {
			DialogBuild.build(this, "伤残等级不能为空！");
			return;
		}
		// Unlike loading, no progress dialog is shown before this request. The handler's dismiss
		// call then has no visible effect.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", "personal");
					// The account key comes from Config.Conf under the app_username resource
					// string. The phone field is not placed in the request.
					jsonObject.put("username", Config.Conf.getString(getString(R.string.app_username)));
					jsonObject.put("name", textPersonName.getText().toString());
					jsonObject.put("sex", textPersonSex.getText().toString());
					jsonObject.put("id_card", textPersonIdCard.getText().toString());
					// Sent as a boolean so that getLocalPersonalData can read it back with
					// getBoolean.
					jsonObject.put("disabled", textPersonDisabled.getText().toString().equals("是"));
					jsonObject.put("disabled_level", textPersonDisabledLevel.getText().toString());
					jsonObject.put("age", textPersonAge.getText().toString());
					jsonObject.put("address", textPersonAddress.getText().toString());
					jsonObject.put("detail_address", textPersonDetailAddress.getText().toString());
					jsonObject.put("emergency_user", textHelperName.getText().toString());
					jsonObject.put("emergency_tel", textHelperTel.getText().toString());

					JSONObject retJson = MainActivity.netserv.sendjson(jsonObject);
					logger.warn(retJson.toString());
					if (retJson.has("error")) {
						Message message = new Message();
						Bundle data = new Bundle();
						data.putString("opt", "personal");
						data.putString("error", retJson.getString("error"));
						message.setData(data);
						handler.sendMessage(message);
					} else {
						String path = Utils.getUserFilePath();
						String fileName = Config.personFileName;
						if (path != null) {
							// The request itself, not the reply, is stored, so the file keeps the
							// same keys that getLocalPersonalData reads back.
							FileUtils.getInstance().saveFileData(path, fileName, jsonObject.toString());
						}

						Message message = new Message();
						Bundle data = new Bundle();
						data.putString("opt", "personal");
						data.putString("error", "ok");
						message.setData(data);
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					logger.warn(Lib.getTrace(e));
					handler.sendMessage(getHandlerMessage("personal", Lib.getTrace(e)));
				}
			}
		}).start();
	}

	/**
	 * Built without a Looper argument, it attaches to the thread that constructs the activity, the
	 * main thread, so the workers' sendMessage calls run handleMessage where views may be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			doingDialog.dismiss();
			try {
				Bundle data = msg.getData();
				if (data.containsKey("error")) {
					String error = data.getString("error");
					// "ok" is the only success marker; every other string is treated as error
					// text.
					if (error.equals("ok")) {
						if (data.containsKey("opt")) {
							String opt = data.getString("opt");
							if (opt.equals("personal")) {
								Toast.makeText(getApplicationContext(), "更新成功！", Toast.LENGTH_SHORT).show();
							} else if (opt.equals("personal_apply")) {
								// Fills the form from the file that the worker has just written.
								getLocalPersonalData();
							}
						}
					} else {
						if (data.containsKey("opt")) {
							String opt = data.getString("opt");
							if (opt.equals("personal")) {
								// A save error shows the server's or exception's text. A load
								// error instead opens showResetDialog, which ignores the text.
								DialogBuild.build(PersonalInfoActivity.this, error);
							} else if (opt.equals("personal_apply")) {
								showResetDialog();
							}
						}
					}
				}
			} catch (Exception e) {
				logger.warn(Lib.getTrace(e));
			}
		}

	};

	/**
	 * Decides at call time whether a stored record exists. Confirm either loads that record or
	 * keeps a blank form, prefilled only with the phone and with watchers attached. Cancel closes
	 * the activity.
	 */
	private void showResetDialog() {
		try {
			File file = new File(Utils.getUserFilePath(), Config.personFileName);
			String content = "未获取到服务器数据且无本地备份，是否重新填写提交？";
			// Captured as final so the dialog callbacks use the existence result from when the
			// dialog was built.
			final boolean isExist = file.exists();
			if (isExist) {
				content = "未获取到服务器数据，检测到存在本地数据，是否显示本地数据？";
			}
			JSONObject params = new JSONObject();
			params.put("status", "warn");
			params.put("content", content);
			params.put("hascancel", true);
			StatusDialog dialog = DialogBuild.build(PersonalInfoActivity.this, params);
			dialog.SetInterface(new DialogBuildInterface() {
				@Override
				public void exec_ok(JSONObject params) {
					if (!isExist) {
						try {
							textPersonTel.setText(Config.Conf.getString(getString(R.string.app_username)));
							addTextWatcher();
						} catch (Exception e) {
							logger.warn(Lib.getTrace(e));
						}
					} else {
						getLocalPersonalData();
					}
				}

				@Override
				public void exec_cancel(JSONObject params) {
					PersonalInfoActivity.this.finish();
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
	 * Only ever switches Save on; no method here switches it off again, even after a successful
	 * save.
	 */
	private void enableButtonSave() {
		if (!buttonSave.isEnabled()) {
			buttonSave.setEnabled(true);
		}
	}

	private String getFilePath() {
		String path = null;
		try {
			// Joins storage root, user folder and the configured "uuid"; if that lookup throws,
			// the trace is logged and null is returned.
			path = Config.storage + File.separator + Config.user + File.separator + Config.Conf.getString("uuid");
		} catch (Exception e) {
			logger.warn(Lib.getTrace(e));
		}
		return path;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick leaves the address unchanged, although Save was already
		// switched on when the picker opened.
		if (requestCode == 0x1250 && resultCode == RESULT_OK) {
			textPersonAddress.setText(data.getStringExtra("getaddr"));
		}
	}

	/**
	 * Shared by every watched field. Any text change, including a programmatic setText made after
	 * addTextWatcher, switches Save on.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			enableButtonSave();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

}
