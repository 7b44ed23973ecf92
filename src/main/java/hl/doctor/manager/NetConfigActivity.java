/*
 * Gates the data-server network settings behind a developer password, then lets the user edit,
 * check and apply the server address, port and short-connection port. onCreate runs three steps in
 * order. The password panel is shown and the settings panel hidden. The three fields are filled
 * from Config.Conf or from Config's defaults. Then the confirm, restore and close buttons get
 * their listeners. A matching password swaps the two panels. Confirm validates the fields, stores
 * them in Config.Conf, or in Config's defaults when Conf is null, calls NetServ.restart_net and
 * closes the screen.
 */
package hl.doctor.manager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;
import hl.doctor.lib.services.NetServ;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

public class NetConfigActivity extends BaseActivity {
	private static Logger logger = Logger.getLogger(NetConfigActivity.class);

	/** SHA-256 (hex) of the developer password; the password itself is kept nowhere in the app. */
	private static final String IDENTIFY_PASSWORD_SHA256 = "0843a2826d98597a9a713904e38ab5a2df4acca1d1f1eb50d6b9804bc3cbb73d";

	private TextInputEditText editIdentifyPassword;

	private TextView buttonConfirmPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_net_config);
		// The fields are filled while their panel is still hidden, so the current values are
		// already in place when the password unlocks it.
		this.init_views();
		this.init_editviews();
		this.init_buttons();
	}

	/**
	 * Sets the starting panel state and binds the password check; the settings panel is only made
	 * visible from inside the click listener below.
	 */
	private void init_views() {
		LinearLayout linear_config = (LinearLayout) this
				.findViewById(R.id.linear_net_config);
		linear_config.setVisibility(View.GONE);
		LinearLayout linear_password = (LinearLayout) this
				.findViewById(R.id.linear_identify);
		linear_password.setVisibility(View.VISIBLE);
		editIdentifyPassword = (TextInputEditText) this
				.findViewById(R.id.edit_identify_password);

		buttonConfirmPassword = (TextView) this
				.findViewById(R.id.button_identify_confirm);
		// The network settings panel stays hidden until the developer password is entered
		buttonConfirmPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isEmpty catches a null or zero-length field; input made only of spaces passes
				// this check, is trimmed to an empty string and then fails the digest comparison.
				if (TextUtils.isEmpty(editIdentifyPassword.getText())) {
					DialogBuild.build(NetConfigActivity.this, "请输入开发密码，验证身份！");
				} else {
					// Trimming means leading or trailing spaces typed around the password still
					// produce a match.
					String password = editIdentifyPassword.getText().toString()
							.trim();
					if (IDENTIFY_PASSWORD_SHA256.equals(sha256(password))) {
						Toast.makeText(NetConfigActivity.this, "验证通过！",
								Toast.LENGTH_SHORT).show();
						LinearLayout linear_config = findViewById(R.id.linear_net_config);
						linear_config.setVisibility(View.VISIBLE);
						LinearLayout linear_password = findViewById(R.id.linear_identify);
						linear_password.setVisibility(View.GONE);
					} else {
						// A wrong entry clears the field and leaves the settings panel hidden, so
						// the user can retry any number of times.
						editIdentifyPassword.setText("");
						Toast.makeText(NetConfigActivity.this, "密码错误！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/** Hex SHA-256 of the UTF-8 text, or "" (which matches no digest) if the digest fails. */
	private static String sha256(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			// BigInteger(1, ...) reads the digest as a positive number, and %064x pads it to 64
			// hex digits; without the padding, a digest whose first byte is 0x00 would print as 62
			// digits and never equal the stored constant.
			return String.format("%064x", new BigInteger(1, digest));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Each field is filled by its own try block, so a failure on one key does not stop the others
	 * from being filled.
	 */
	public void init_editviews() {
		EditText dataservaddr = (EditText) this
				.findViewById(R.id.login_config_data_servaddr);
		EditText dataservport = (EditText) this
				.findViewById(R.id.login_config_data_servport);
		EditText dataservershortport = (EditText) this
				.findViewById(R.id.login_config_data_short_serverport);
		// When Config.Conf is null, has() throws and the catch falls back to the default. The
		// catch covers a failing getString as well.
		try {
			if (Config.Conf.has(Config.data_domain_ip)) {
				dataservaddr.setText(Config.Conf
						.getString(Config.data_domain_ip));
			} else {
				dataservaddr.setText(Config.defServAddr);
			}
		} catch (Exception e) {
			dataservaddr.setText(Config.defServAddr);
		}
		try {
			if (Config.Conf.has(Config.data_domain_port)) {
				dataservport.setText(Config.Conf
						.getString(Config.data_domain_port));
			} else {
				// The default port is an int, so it is turned into text by concatenation with an
				// empty string.
				dataservport.setText("" + Config.defServPort);
			}
		} catch (Exception e) {
			dataservport.setText("" + Config.defServPort);
		}
		try {
			if (Config.Conf.has(Config.data_domain_short_port)) {
				dataservershortport.setText(Config.Conf
						.getString(Config.data_domain_short_port));
			} else {
				dataservershortport.setText("" + Config.defServShortPort);
			}
		} catch (Exception e) {
			dataservershortport.setText("" + Config.defServShortPort);
		}
	}

	public void init_buttons() {

		TextView confirm = (TextView) this
				.findViewById(R.id.login_config_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					EditText dataservaddr = findViewById(R.id.login_config_data_servaddr);
					EditText dataservport = findViewById(R.id.login_config_data_servport);
					EditText dataservershortport = findViewById(R.id.login_config_data_short_serverport);

					// Checks run in a fixed order: address, port, short port not empty, then both
					// ports numeric, then short-port range, then port range. The first failure
					// shows a dialog, focuses that field, opens the keyboard and returns without
					// saving.
					if (dataservaddr.getText().toString().trim().length() == 0) {
						DialogBuild
								.build(NetConfigActivity.this, "数据服务器域名不能为空");
						dataservaddr.setFocusable(true);
						dataservaddr.setFocusableInTouchMode(true);
						dataservaddr.requestFocus();
						// Focus alone does not open the on-screen keyboard, so it is requested
						// explicitly for the field that needs correcting.
						InputMethodManager pManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						pManager.showSoftInput(dataservaddr, 0);
						return;
					}

					if (dataservport.getText().toString().trim().length() == 0) {
						DialogBuild
								.build(NetConfigActivity.this, "数据服务器端口不能为空");
						dataservport.setFocusable(true);
						dataservport.setFocusableInTouchMode(true);
						dataservport.requestFocus();
						InputMethodManager pManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						pManager.showSoftInput(dataservport, 0);
						return;
					}

					if (dataservershortport.getText().toString().trim()
							.length() == 0) {
						DialogBuild.build(NetConfigActivity.this, "数据服务器端口不能为空");
						dataservershortport.setFocusable(true);
						dataservershortport.setFocusableInTouchMode(true);
						dataservershortport.requestFocus();
						InputMethodManager pManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						pManager.showSoftInput(dataservershortport, 0);
						return;
					}

					int dataport;
					int datashortport;
					// Both ports are parsed in one block, and a failure on either focuses the main
					// port field. Letters, or a value too large for an int such as 99999999999,
					// throw here.
					try {
						dataport = Integer.parseInt(dataservport.getText()
								.toString().trim());
						datashortport = Integer.parseInt(dataservershortport
								.getText().toString().trim());
					} catch (Exception e) {
						DialogBuild.build(NetConfigActivity.this,
								"数据服务器端口只能为10进制数字");
						dataservport.setFocusable(true);
						dataservport.setFocusableInTouchMode(true);
						dataservport.requestFocus();
						InputMethodManager pManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						pManager.showSoftInput(dataservport, 0);
						return;
					}

					// Valid range is 1 to 65500 inclusive: 0 and -5 parse but are rejected, 65500
					// is accepted, 65501 is rejected.
					if (datashortport <= 0 || datashortport > 65500) {
						DialogBuild.build(NetConfigActivity.this,
								"数据短连接端口不能大于65500，小于等于0");
						dataservershortport.setFocusable(true);
						dataservershortport.setFocusableInTouchMode(true);
						dataservershortport.requestFocus();
						InputMethodManager pManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						pManager.showSoftInput(dataservershortport, 0);
						return;
					}

					if (dataport <= 0 || dataport > 65500) {
						DialogBuild.build(NetConfigActivity.this,
								"数据服务器端口不能大于65500，小于等于0");
						dataservport.setFocusable(true);
						dataservport.setFocusableInTouchMode(true);
						dataservport.requestFocus();
						InputMethodManager pManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						pManager.showSoftInput(dataservport, 0);
						return;
					}

					// The ports are parsed again here and stored as ints, while the address is
					// stored as trimmed text. Config.setConfig is then handed the activity.
					if (Config.Conf != null) {
						Config.Conf.put(Config.data_domain_ip, dataservaddr
								.getText().toString().trim());
						Config.Conf.put(Config.data_domain_port, Integer
								.parseInt(dataservport.getText().toString()
										.trim()));
						Config.Conf.put(Config.data_domain_short_port, Integer
								.parseInt(dataservershortport.getText()
										.toString().trim()));
						Config.setConfig(NetConfigActivity.this);
					} else {
						// With no Conf object, the entered values overwrite the static defaults,
						// which the restore button reads, so restore would then show these values.
						Config.defServAddr = dataservaddr.getText().toString()
								.trim();
						Config.defServPort = Integer.parseInt(dataservport
								.getText().toString().trim());
						Config.defServShortPort = Integer
								.parseInt(dataservershortport.getText()
										.toString().trim());
					}

					// The network service is restarted so that it picks up the new address and
					// ports before the screen closes.
					NetServ.restart_net();
					NetConfigActivity.this.finish();
					Lib.hide_input(NetConfigActivity.this, v);
				} catch (Exception e) {
					// Any unexpected exception during checking or saving is shown to the user as a
					// full stack trace in a dialog.
					DialogBuild.build(NetConfigActivity.this, Lib.getTrace(e));
				}
			}
		});

		TextView restore = (TextView) this
				.findViewById(R.id.login_config_restore);
		// Restore only puts the default values back into the fields; nothing is stored until
		// confirm is pressed.
		restore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					EditText dataservaddr = findViewById(R.id.login_config_data_servaddr);
					EditText dataservport = findViewById(R.id.login_config_data_servport);
					EditText dataservershortport = findViewById(R.id.login_config_data_short_serverport);
					dataservaddr.setText(Config.defServAddr);
					dataservport.setText("" + Config.defServPort);
					dataservershortport.setText(Config.defServShortPort + "");
					Lib.hide_input(NetConfigActivity.this, v);
				} catch (Exception e) {
					DialogBuild.build(NetConfigActivity.this, Lib.getTrace(e));
				}
			}
		});

		LinearLayout close = (LinearLayout) this
				.findViewById(R.id.activity_return);

		// Close leaves without checking or storing anything typed into the fields.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetConfigActivity.this.finish();
				Lib.hide_input(NetConfigActivity.this, v);
			}
		});
	}
}
