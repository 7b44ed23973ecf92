/*
 * Shows the shipping details for the logged-in user. onCreate binds the views and listeners, then
 * getTrackInfo asks the server for tracking data on a worker thread. The reply goes to handler as
 * a Bundle tagged with opt "track". Its handleMessage passes the bundle to dealHandlerTrack, which
 * either fills the three text views or shows the server's error text in a dialog. Tapping the
 * tracking row or the number copies the number to the clipboard.
 */
package hl.doctor.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ShippingActivity extends BaseActivity {
    private static Logger logger = Logger.getLogger(ShippingActivity.class);
    private TextView textShipName, textShipTrack, textShipAddress;
    private LinearLayout linearShipTrack;

    /**
     * Created as a field while the activity is built, so it belongs to the main thread's looper.
     * Results posted from the request thread are handled here, where touching the views is
     * allowed. Messages with any other opt are ignored, and exceptions are only logged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();
                if (data.containsKey("opt") && data.getString("opt", "").equals("track")) {
                    dealHandlerTrack(data);
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping);
        // initView must run first, because initListener attaches listeners to linearShipTrack and
        // textShipTrack, which stay null until they are found.
        initView();
        initListener();
        getTrackInfo();
    }

    private void initView() {
        textShipName = findViewById(R.id.text_shipping_name);
        textShipTrack = findViewById(R.id.text_shipping_track);
        textShipAddress = findViewById(R.id.text_shipping_address);
        linearShipTrack = findViewById(R.id.linear_shipping_track);
    }

    private void initListener() {
        LinearLayout linear_back = findViewById(R.id.activity_shipping_return);
        linear_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping the tracking number copies it to the clipboard
        linearShipTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Lib.clipboard(ShippingActivity.this,textShipTrack.getText().toString().trim());
            }
        });

        // A TextView with its own click listener consumes the tap, so the row's listener would not
        // fire for taps on the number itself. Both listeners copy the same trimmed text.
        textShipTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Lib.clipboard(ShippingActivity.this,textShipTrack.getText().toString().trim());
            }
        });
    }

    private void getTrackInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "track");
                    jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
                    // When netserv is null no message is sent, so the views keep the text from the
                    // layout.
                    if (MainActivity.netserv != null) {
                        JSONObject retJSON = MainActivity.netserv.sendjson(jsonObject);
                        // A reply carrying an error key is forwarded as that message, and
                        // dealHandlerTrack shows any value other than "ok" in a dialog.
                        if (retJSON.has("error")) {
                            handler.sendMessage(getHandlerMessage("track", retJSON.getString("error")));
                        } else {
                            Bundle data = new Bundle();
                            // Server keys are renamed here, shipname to name and shipaddress to
                            // address. Absent keys are left out of the bundle, so dealHandlerTrack
                            // falls back to its placeholder text for them.
                            if (retJSON.has("tracknum")) {
                                data.putString("tracknum", retJSON.getString("tracknum"));
                            }
                            if (retJSON.has("shipname")) {
                                data.putString("name", retJSON.getString("shipname"));
                            }
                            if (retJSON.has("shipaddress")) {
                                data.putString("address", retJSON.getString("shipaddress"));
                            }
                            handler.sendMessage(getHandlerMessage(data, "track", "ok"));
                        }
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }

    private void dealHandlerTrack(Bundle data) {
        // A bundle without an error key changes nothing on screen.
        if (data.containsKey("error")) {
            String error = data.getString("error", "");
            if (error.equals("ok")) {
                String track = data.getString("tracknum", "无");
                textShipTrack.setText(track);
                textShipName.setText(data.getString("name", "无"));
                textShipAddress.setText(data.getString("address", "无"));
            } else {
                DialogBuild.build(ShippingActivity.this, error);
            }
        }
    }
}
