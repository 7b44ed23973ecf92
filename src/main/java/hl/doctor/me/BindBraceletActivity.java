/*
 * Lets the user enter a bracelet number and checks it locally. It then sends a bind request on a
 * background thread and shows the outcome through a Handler on the UI thread. If the login info
 * already holds a bracelet id, the input and button are locked at start. A successful bind stores
 * the trimmed id in Config.LoginInfo and locks the same controls.
 */
package hl.doctor.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * @Description: 手环设备绑定
 */
public class BindBraceletActivity extends BaseActivity
{

	/**
	 * 标记当前请求的是手环绑定
	 */
	private static final String OPT_BIND_BRACELET = "bindBracelet";

	private static Logger logger = Logger.getLogger(BindBraceletActivity.class);

	private ImageView imageScan;

	private EditText editBraceletID;

	private TextView buttonBind;

	private DoingDialog doingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_watch);

		initViews();

		initListener();

		// initData runs last because it writes to the views that initViews looks up.
		initData();
	}

	private void initViews()
	{
		imageScan = findViewById(R.id.image_bind_bracelet_zxing);

		editBraceletID = findViewById(R.id.edit_bracelet_id);

		buttonBind = findViewById(R.id.button_bind_bracelet);

		doingDialog = new DoingDialog(this);
	}

	private void initListener()
	{
		LinearLayout linearBack = findViewById(R.id.activity_bind_watch_return);
		linearBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		buttonBind.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (checkEditText())
				{
					sendBindBraceletJSON();
				}
			}
		});
		imageScan.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

			}
		});
	}

	private void initData()
	{
		try
		{
			// Both the key check and the non-empty test must pass; a present but empty id leaves
			// the form editable.
			if (Config.LoginInfo.has("braceletid"))
			{
				String braceletid = Config.getLoginInfo("braceletid", String.class, "");
				if (!TextUtils.isEmpty(braceletid))
				{
					editBraceletID.setText(braceletid);
					editBraceletID.setEnabled(false);
					buttonBind.setText("已绑定");
					buttonBind.setEnabled(false);
				}
			}
		}
		catch (Exception e)
		{
			logger.warn(Lib.getTrace(e));
		}
	}

	/**
	 * 校验输入框是否正确
	 */
	private boolean checkEditText()
	{
		// isEmpty checks the raw text, so input made only of spaces passes here and then fails the
		// length test. For example, 14 characters after trimming give the format error, while 15
		// or more pass.
		if (TextUtils.isEmpty(editBraceletID.getText()))
		{
			DialogBuild.build(this, "请输入手环编号！");
			return false;
		}
		else if (editBraceletID.getText().toString().trim().length() < 15)
		{
			DialogBuild.build(this, "手环编号格式错误！");
			return false;
		}
		return true;
	}

	/**
	 * 发送手环编号校验请求，并绑定手环编号
	 */
	private void sendBindBraceletJSON()
	{
		// The dialog stays up until the handler gets a result. If the thread throws, its trace is
		// posted as the error text.
		doingDialog.setMessage("正在验证..");
		doingDialog.show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("opt", OPT_BIND_BRACELET);
					// The same trimmed value that checkEditText measured is sent as braceletid,
					// along with the username from the login info.
					jsonObject.put("braceletid", editBraceletID.getText().toString().trim());
					jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
					// Only a null service is caught here; in that case a not-connected message
					// goes through the same error path.
					if (MainActivity.netserv != null)
					{
						JSONObject retjson = MainActivity.netserv.sendjson(jsonObject);
						// Any reply without an "error" key counts as success.
						if (retjson.has("error"))
						{
							handler.sendMessage(getHandlerMessage(OPT_BIND_BRACELET, retjson.getString("error")));
						}
						else
						{
							handler.sendMessage(getHandlerMessage(OPT_BIND_BRACELET, "ok"));
						}
					}
					else
					{
						handler.sendMessage(getHandlerMessage(OPT_BIND_BRACELET, "未连接到服务器！"));
					}
				}
				catch (Exception e)
				{
					logger.warn(Lib.getTrace(e));
					handler.sendMessage(getHandlerMessage(OPT_BIND_BRACELET, Lib.getTrace(e)));
				}
			}
		}).start();

	}

	/**
	 * handler更新UI
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			try
			{
				Bundle data = msg.getData();
				if (data.containsKey("error"))
				{
					String error = data.getString("error", "");
					if (error.equals("ok"))
					{
						// On "ok", the dialog is closed and the form locked only when the
						// message's opt names the bracelet bind; any other error text closes the
						// dialog and is shown to the user.
						if (data.containsKey("opt") && data.getString("opt", "").equals(OPT_BIND_BRACELET))
						{
							if (doingDialog.isShowing())
								doingDialog.dismiss();

							// Storing the id in the login info lets a later initData find it and
							// lock the form.
							Config.LoginInfo.put("braceletid", editBraceletID.getText().toString().trim());

							editBraceletID.setEnabled(false);
							buttonBind.setText("已绑定");
							buttonBind.setEnabled(false);
							DialogBuild.build(getApplicationContext(), "绑定手环成功！");
						}
					}
					else
					{
						if (doingDialog.isShowing())
							doingDialog.dismiss();
						DialogBuild.build(getApplicationContext(), error);
					}
				}
			}
			catch (Exception e)
			{
				logger.warn(Lib.getTrace(e));
			}
		}

	};
}
