package hl.doctor.lib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import hl.doctor.R;

import org.apache.log4j.Logger;

/**
 * Shows the ErrorCache entries in the view with id activity_errors. While the activity is resumed,
 * a background thread watches for changes and redraws them.
 */
public class BaseErrorActivity extends BaseActivity {
	
	private static Logger logger = Logger.getLogger(BaseErrorActivity.class.getName());
	private boolean is_error_process_start = false;
	private volatile Thread error_process = null;

	@Override
	public void onResume() {
		super.onResume();
		
		// The flag stays set until onPause, so this guard stops a second polling thread from
		// starting.
		if(is_error_process_start) {
			return;
		}
		is_error_process_start = true;
		
		error_process = new Thread(new Runnable(){
			@Override
			public void run() {
				// ErrorCache.last_error_time starts at 0, so -1 never matches it and the first
				// pass always redraws.
				long last_error_time = -1;
				while (is_error_process_start && error_process == Thread.currentThread()) {
					if(last_error_time != ErrorCache.last_error_time) {
						last_error_time = ErrorCache.last_error_time;
						Message msg = new Message();
						Bundle data = new Bundle();
						msg.setData(data);
						// Views are changed only in err_handler, never on this background thread.
						err_handler.sendMessage(msg);
					}
					Lib.msleep(500);
				}
			}
		});
		error_process.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag ends the loop and lets the next onResume start a fresh thread; a thread
		// still asleep from before that ends too, as it is no longer error_process.
		is_error_process_start = false;
		if(error_process != null) {
			error_process.interrupt();
		}
	}
		
	private Handler err_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				TextView activity_errors = BaseErrorActivity.this.findViewById(R.id.activity_errors);
				// Entries are shown one per line, each prefixed with "※   ". With no entries the
				// view is emptied and hidden.
				if(ErrorCache.sys_errors.size() > 0) {
					String logs = "";
					for(String _logs : ErrorCache.sys_errors) {
						if(logs.length() > 0) {
							logs += "\n";
						}
						logs += "※   " + _logs; 
					}					
					activity_errors.setText(logs);
					activity_errors.setVisibility(View.VISIBLE);
				}else {
					activity_errors.setText("");
					activity_errors.setVisibility(View.GONE);
				}
			}catch(Exception e) {
				logger.error(Lib.getTrace(e));
			}
		}
	};

}
