/*
 * Builds the settings menu, where each row either opens another screen or runs an action after
 * confirmation. Logout and factory restore each show a StatusDialog whose DialogBuildInterface
 * callback does the work when OK is pressed. Logout clears login state on a worker thread and
 * calls sendLogoutInfo; the "login_out" message this posts lets handler, on the main thread, close
 * the progress dialog and all activities and open LoginActivity. Restore empties Config.storage
 * and the shared preferences, then a second dialog schedules a relaunch and ends the process.
 */
package hl.doctor.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import hl.doctor.LoginActivity;
import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.ActivityUtils;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.lib.StatusDialog;
import hl.doctor.utils.SharedPreferenceUtil;

import java.io.File;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SystemActivity extends BaseActivity {

	private Logger logger = Logger.getLogger(getClass());
	/**
	 * Assigned only in LogoutInterface.exec_ok, before the worker thread starts that leads handler
	 * to dismiss it.
	 */
	private DoingDialog doingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system);
		init_btns();
	}

	public void init_btns() {
		LinearLayout activity_return = findViewById(R.id.activity_return);
		activity_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout chanage_password = findViewById(R.id.chanage_password);
		chanage_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(),
						RePasswordActivity.class);
				startActivity(intent);
			}

		});

		LinearLayout harddisk_manager = findViewById(R.id.harddisk_manager);
		harddisk_manager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), HarddiskActivity.class));
			}
		});

		LinearLayout version_update = findViewById(R.id.version_update);
		version_update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), VersionActivity.class));
			}
		});

		LinearLayout restorator = findViewById(R.id.restorator);
		restorator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exec_restorator();
			}
		});

		LinearLayout logout = findViewById(R.id.logout);
		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exec_logout();
			}

		});

		LinearLayout changeMusic = findViewById(R.id.change_music);
		changeMusic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemActivity.this, ReSOSMusicActivity.class);
				startActivity(intent);
			}
		});

		LinearLayout about = findViewById(R.id.about);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SystemActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
	
	}

	/**
	 * Deletes every file under the given directory, recursing into subdirectories, but leaves the
	 * directories themselves in place, the root included. Returns false when the root does not
	 * exist or at the first file that fails to delete, and files already removed stay deleted. An
	 * empty directory returns true.
	 */
	public boolean DeleteFiles(File file) {
		if(!file.exists()){
			return false;
		}
		File[] chidrenfiles = file.listFiles();
		for(File f:chidrenfiles){
			if(f.isFile()){
				if(!f.delete())
					return false;
			}
			if(f.isDirectory()){
				if(!DeleteFiles(f))
					return false;
			}
		}
		return true;
	}

	/**
	 * Only opens the confirmation; the deletion itself runs in Restorator1Interface.exec_ok after
	 * OK is pressed.
	 */
	public void exec_restorator() {
		try {
			JSONObject params = new JSONObject();
			params.put("status", "warn");
			params.put("content", "确定橙救应急系统恢复出厂设置？注：数据不可以恢复！");
			params.put("hascancel", true);
			StatusDialog dialog = DialogBuild.build(this, params);
			dialog.SetInterface(new Restorator1Interface(dialog));
			dialog.show();
		}
		catch(Exception e) {
			DialogBuild.build(this, Lib.getTrace(e));
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// Both "opt" and "error" must match, ignoring case; any other message does nothing.
			if(bundle.containsKey("opt") && bundle.getString("opt").equalsIgnoreCase("login_out")) {
				if(bundle.containsKey("error") && bundle.getString("error").equalsIgnoreCase("ok")) {
					doingDialog.dismiss();
					// All activities are finished and the login globals cleared before
					// LoginActivity starts with isLogined set to true.
					ActivityUtils.finishAllActivity(false);
					Config.LoginInfo = null;
					Config.user_status = 0;
					Intent intent = new Intent(SystemActivity.this, LoginActivity.class);
					intent.putExtra("isLogined", true);
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * The "login_out" message is posted after sendjson returns, its reply ignored. An exception,
	 * such as a null Config.LoginInfo, is logged and the message is posted all the same.
	 */
	private void sendLogoutInfo() {
		try {
			JSONObject json = new JSONObject();
			json.put("opt", "logout");
			json.put("username", Config.LoginInfo.getString("username"));
			MainActivity.netserv.sendjson(json);
			handler.sendMessage(getHandlerMessage("login_out", "ok"));
		}
		catch(Exception e) {
			logger.warn(Lib.getTrace(e));
			handler.sendMessage(getHandlerMessage("login_out", "ok"));
		}
	}

	public void exec_logout() {
		try {
			JSONObject params = new JSONObject();
			params.put("status", "warn");
			params.put("content", "确定注销吗?");
			params.put("hascancel", true);
			StatusDialog dialog = DialogBuild.build(this, params);
			dialog.SetInterface(new LogoutInterface(dialog));
			dialog.show();
		}
		catch(Exception e) {
			DialogBuild.build(this, Lib.getTrace(e));
		}
	}

	public class LogoutInterface implements DialogBuildInterface {

		public StatusDialog dialog;

		public LogoutInterface(StatusDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void exec_ok(JSONObject params) {
			// The confirmation closes first, then a progress dialog stays up until handler
			// receives "login_out".
			dialog.dismiss();
			doingDialog = new DoingDialog(SystemActivity.this);
			doingDialog.setMessage("正在注销用户...");
			doingDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The login flags and cached login JSON are cleared before the server is
						// told, so the local logout holds even if sendLogoutInfo throws.
						Config.isLogin = false;
						LoginActivity.login_json = null;
						Config.login_json = null;

						sendLogoutInfo();

					}
					catch(Exception e) {
						logger.warn(Lib.getTrace(e));
					}
				}
			}).start();
		}

		@Override
		public void exec_cancel(JSONObject params) {
			dialog.dismiss();
		}
	}

	public class Restorator1Interface implements DialogBuildInterface {

		public StatusDialog dialog;

		public Restorator1Interface(StatusDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void exec_ok(JSONObject params) {
			String filePath = Config.storage;
			File file = new File(filePath);
			// The && chain stops early: the preferences are cleared only after every file under
			// Config.storage is deleted, and cleanSharedPreference runs only if deleteAllInfo
			// returned true. Any false result shows the manual-recovery message instead.
			if(DeleteFiles(file) && SharedPreferenceUtil.getInstance().deleteAllInfo(SystemActivity.this) && SharedPreferenceUtil.getInstance().cleanSharedPreference(SystemActivity.this)) {
				try {
					JSONObject params2 = new JSONObject();
					params2.put("status", "warn");
					params2.put("content", "恢复出厂配置成功，点击确定，系统将会自动重启。");
					StatusDialog dialog = DialogBuild.build(SystemActivity.this, params2);
					dialog.SetInterface(new Restorator2Interface(dialog));
					dialog.show();
				}
				catch(Exception e) {
					DialogBuild.build(SystemActivity.this, Lib.getTrace(e));
				}
			}
			else {
				DialogBuild.build(SystemActivity.this, "恢复出厂话失败，请手动关闭程序，删除手机中的工作整个目录，然后启动程序");
			}
		}

		@Override
		public void exec_cancel(JSONObject params) {
			// Cancel only dismisses the dialog, leaving files and preferences untouched.
			dialog.dismiss();
		}
	}

	public class Restorator2Interface implements  DialogBuildInterface {

		public StatusDialog dialog = null;

		public Restorator2Interface(StatusDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void exec_ok(JSONObject params) {
			// The relaunch is scheduled before exiting: a one-shot PendingIntent for the app's
			// launch intent is set for the current elapsed-realtime, so the alarm is due at once.
			Intent i = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
			PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			long starttime = SystemClock.elapsedRealtime();
			mgr.set(AlarmManager.ELAPSED_REALTIME, starttime, restartIntent);

			// The logout notice and the finishing of all activities happen before System.exit(0)
			// ends the process.
			sendLogoutInfo();
			ActivityUtils.finishAllActivity(true);

			System.exit(0);
		}

		@Override
		public void exec_cancel(JSONObject params) {
			dialog.dismiss();
		}
	}
}
