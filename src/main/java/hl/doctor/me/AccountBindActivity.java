/*
 * Shows the user's phone number and WeChat binding and binds a WeChat account through an
 * authorization round trip. Tapping the WeChat button sends a SendAuth request and clears
 * Config.WX_Auth_CODE and Config.WX_OPENID. On each resume, a code present without an openid
 * starts a background request that trades the code with the server. The result returns to the UI
 * thread through wxHandler, which marks the button as bound on success. The phone button only
 * shows a notice.
 */
package hl.doctor.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;
import hl.doctor.utils.ConstantUtils;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AccountBindActivity extends BaseActivity
{

	private static Logger logger = Logger.getLogger(AccountBindActivity.class.getName());

	private TextView buttonBindTel;

	private TextView buttonBindWechat;

	private TextView textBindTel;

	private IWXAPI iwxapi;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_bind);
		// Both shared values are cleared on entry so that a code or openid left from earlier
		// cannot start a bind on the first onResume.
		Config.WX_Auth_CODE = "";
		Config.WX_OPENID = "";
		initViews();
		initListener();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A non-empty code with no openid yet means a bind is pending. For example, with the code
		// set and the openid empty, sendWechatBind runs; after a success the openid is set, so
		// later resumes do nothing.
		if (!TextUtils.isEmpty(Config.WX_Auth_CODE) && TextUtils.isEmpty(Config.WX_OPENID))
		{
			sendWechatBind();
		}
	}

	private void initViews()
	{
		LinearLayout linearBack = findViewById(R.id.activity_account_bind_return);
		linearBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		buttonBindTel = findViewById(R.id.button_bind_telephone);
		buttonBindWechat = findViewById(R.id.button_bind_wechat);

		textBindTel = findViewById(R.id.text_bind_telephone);

		try
		{
			textBindTel.setText(Config.getLoginInfo("username", String.class, ""));
			// A stored openid means the account is already bound, so the button is disabled and
			// restyled the same way wxHandler does after a successful bind.
			if (!TextUtils.isEmpty(Config.getLoginInfo("openid", String.class, "")))
			{
				buttonBindWechat.setEnabled(false);
				buttonBindWechat.setText("已绑定");
				buttonBindWechat.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
				buttonBindWechat.setTextColor(ContextCompat.getColor(this, R.color.colorTextGray));
			}
		}
		catch (Exception e)
		{
			logger.error(Lib.getTrace(e));
		}
	}

	private void initListener()
	{
		iwxapi = WXAPIFactory.createWXAPI(this, ConstantUtils.APP_ID);
		buttonBindTel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DialogBuild.build(AccountBindActivity.this, "暂不提供更换手机号服务，请等待后续更新!");
			}
		});
		buttonBindWechat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!iwxapi.isWXAppInstalled())
				{
					Toast.makeText(AccountBindActivity.this, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
				}
				else
				{
					SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = "wechat_sdk_demo_test";
					iwxapi.sendReq(req);
					// Clearing here means onResume acts only on a code set after this request was
					// sent.
					Config.WX_OPENID = "";
					Config.WX_Auth_CODE = "";
				}
			}
		});
	}

	private void sendWechatBind()
	{
		new Thread(wxLoginRunnable).start();
	}

	private Runnable wxLoginRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("opt", "wechat_get_access_token");
				jsonObject.put("code", Config.WX_Auth_CODE);
				jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
				// If the network service is missing or closed, the request is skipped and no
				// message is posted.
				if (MainActivity.netserv != null && !MainActivity.netserv.isClose())
				{
					JSONObject retJSON = MainActivity.netserv.sendjson(jsonObject, 15000L);
					logger.warn(retJSON.toString());
					// The code is cleared once the server answers, whatever the answer, so a later
					// resume does not resend it.
					Config.WX_Auth_CODE = "";
					if (retJSON.has("error"))
					{
						wxHandler.sendMessage(getHandlerMessage("wxbind", retJSON.getString("error")));
					}
					else if (retJSON.has("state") && retJSON.getString("state").equals("bind"))
					{
						// The openid is saved both in the login info and in Config.WX_OPENID; the
						// latter stops onResume from retrying.
						Config.LoginInfo.put("openid", retJSON.getString("openid"));
						Config.WX_OPENID = retJSON.getString("openid");
						wxHandler.sendMessage(getHandlerMessage("wxbind", "ok"));
					}

				}
			}
			catch (Exception e)
			{
				logger.error(Lib.getTrace(e));
			}
		}
	};

	private Handler wxHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			try
			{
				Bundle data = msg.getData();
				// Results arrive under the "error" key, with "ok" meaning success; any other text
				// gives a generic failure toast without showing that text.
				if (data.containsKey("error"))
				{
					if (data.getString("error").equals("ok"))
					{
						Toast.makeText(AccountBindActivity.this, "绑定成功", Toast.LENGTH_LONG).show();
						buttonBindWechat.setEnabled(false);
						buttonBindWechat.setText("已绑定");
						buttonBindWechat.setBackgroundColor(ContextCompat.getColor(AccountBindActivity.this, R.color.transparent));
						buttonBindWechat.setTextColor(ContextCompat.getColor(AccountBindActivity.this, R.color.colorTextGray));
					}
					else
					{
						Toast.makeText(AccountBindActivity.this, "绑定失败!", Toast.LENGTH_SHORT).show();
					}
				}
			}
			catch (Exception e)
			{
				logger.error(Lib.getTrace(e));
			}
		}
	};

}
