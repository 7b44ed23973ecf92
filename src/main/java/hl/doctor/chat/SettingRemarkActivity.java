/*
 * Lets the user edit the remark stored for one friend and save it to the server. onCreate reads
 * the friend from the "friendData" extra and fills the edit box with the current remark. Releasing
 * the Complete label captures the typed text into the remark field and starts updateNewRemark on a
 * worker thread. Its outcome reaches handler, which on success returns the new remark to the
 * caller as RESULT_OK with a "remark" extra and closes; otherwise it shows the error in a dialog.
 */
package hl.doctor.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 更改好友备注信息页面
 */
public class SettingRemarkActivity extends BaseActivity {
    private Logger logger = Logger.getLogger(getClass().getName());
    private LinearLayout imageBack;
    private EditText editText;
    private TextView textComplete;
    private ImageView imageClear;
    private FriendsData friendsData;
    /**
     * Set on the main thread just before the upload starts and read again by handler on success,
     * so the caller receives the same text that was sent.
     */
    private String remark;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            if (b.containsKey("error")) {
                String error = b.getString("error", "");
                // A missing error string defaults to "" and is shown as an error; "ok" matches in
                // any letter case.
                if (error.equalsIgnoreCase("ok")) {
                    Toast.makeText(getApplicationContext(), "修改完成", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("remark", remark);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    DialogBuild.build(SettingRemarkActivity.this, error);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        friendsData = getIntent().getParcelableExtra("friendData");
        // Without a friend there is nothing to edit; returning before setContentView means no view
        // is ever looked up.
        if (friendsData == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_remark);
        initViews();
        initListeners();
    }

    private void initViews() {
        imageBack = findViewById(R.id.activity_remark_return);
        editText = findViewById(R.id.edit_remark);
        imageClear = findViewById(R.id.image_remark_edit_clear);
        textComplete = findViewById(R.id.text_remark_complete);
        // The text watcher is attached later in initListeners, so this prefill does not change the
        // clear icon; its first visibility comes from the layout.
        editText.setText(friendsData.getRemark());
    }

    private void initListeners() {
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear icon shows only while the box holds at least one character.
                if (editText.getText().toString().length() > 0) {
                    imageClear.setVisibility(View.VISIBLE);
                } else {
                    imageClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        imageClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });
        textComplete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A press darkens the label and a release restores it and triggers the save, so
                // each ACTION_UP sends a new request.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    textComplete.setTextColor(ContextCompat.getColor(SettingRemarkActivity.this, R.color.pressed_color_true));
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    textComplete.setTextColor(ContextCompat.getColor(SettingRemarkActivity.this, R.color.pressed_color_false));
                    remark = editText.getText().toString();
                    updateNewRemark();
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still receives it.
                return false;
            }
        });
    }

    /**
     * Sends opt "remark" with the logged-in username, or "" if none is stored, and the friend's
     * tel as "reusername". Any reply without "error" counts as success. An exception is logged
     * and shown as an error.
     */
    private void updateNewRemark() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "remark");
                    jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
                    jsonObject.put("remark", remark);
                    jsonObject.put("reusername", friendsData.getTel());
                    JSONObject retJson = MainActivity.netserv.sendjson(jsonObject);
                    if (retJson.has("error")) {
                        handler.sendMessage(getHandlerMessage("remark", retJson.getString("error")));
                    } else {
                        handler.sendMessage(getHandlerMessage("remark", "ok"));
                    }
                } catch (Exception ex) {
                    logger.warning(Lib.getTrace(ex));
                    handler.sendMessage(getHandlerMessage("remark", getString(R.string.exception_error)));
                }
            }
        });
        t.start();
    }
}
