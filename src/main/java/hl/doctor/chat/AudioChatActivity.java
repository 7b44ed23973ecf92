/*
 * Runs one voice call screen, as the caller (type 2) or the callee (type 1, the default), and
 * wires it up only once the microphone permission is granted. The caller sends a call_audio
 * request through netserv on a worker thread, and the callee answers or rejects with
 * request_audio; server replies reach the main thread through handler as Bundles. The server's
 * go-ahead arrives as a broadcast carrying a UDP address, port and ids, which switches the screen
 * to connected mode and calls startUDP. That pairs AudioChatUtils recording with UDPClient
 * sending, and received packets with playback, until closeAudioChat tears both down.
 */
package hl.doctor.chat;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import hl.doctor.R;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.StatusDialog;
import hl.doctor.utils.AudioChatUtils;
import hl.doctor.utils.UDPClient;
import hl.doctor.utils.UDPInterface;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import static hl.doctor.MainActivity.netserv;
import static hl.doctor.lib.Config.Conf;
import static hl.doctor.lib.Lib.getTrace;

public class AudioChatActivity extends BaseActivity {

    private static Logger logger = Logger.getLogger(AudioChatActivity.class.getName());
    // Outside BaseActivity's 2000-2007 permission codes, which its own result handling reads.
    private final int REQUEST_AUDIO = 2011;

    /**
     * These view references stay null until initViews runs, which happens only after the
     * microphone permission is granted.
     */
    LinearLayout linearMICArea;
    TextView textTitle;
    TextView textAudioTime;
    ImageView imageClose;
    ImageView imageAudioVolume;
    ImageView imageAudioAgree;

    /**
     * Both are created in startUDP; closeAudioChat sets audioChatUtils back to null, and udpClient
     * only when it still reports itself alive.
     */
    private UDPClient udpClient;
    private AudioChatUtils audioChatUtils;

    /**
     * Filled by the connect broadcast: UDP_IP becomes an empty string when its extra is missing,
     * UDP_PORT defaults to 0, and both ids default to -1.
     */
    private String UDP_IP;
    private int UDP_PORT;
    private int person_id;
    private int chat_id;
    private int state;
    private int type;// 1接收 2发起
    /**
     * For the callee, requestID is the caller's identifier shown in the title and sent back in
     * answers and hang-ups, while id is sent only with the answer.
     */
    private String requestID;
    private String id;

    /**
     * Set only on the caller side; its members' JSON is sent as request_id in every call_audio
     * message.
     */
    ChatRoomData chatRoomData;

    AudioChatBroadcastReceiver audioChatBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_chat);
        // Setup and receiver registration wait for the grant; if the permission is missing,
        // onRequestPermissionsResult finishes the job or shows the warning dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
        } else {
            initViews();
            initListeners();
            registerBroadcast();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver is only registered once the microphone permission is granted
        if (audioChatBroadcastReceiver != null) {
            unregisterReceiver(audioChatBroadcastReceiver);
        }
        // leaving a connected call with Back stops its sound and UDP as hanging up does
        closeAudioChat();
    }

    private void initViews() {
        linearMICArea = findViewById(R.id.linear_audio_chat_mic);

        textTitle = findViewById(R.id.text_audio_chat_title);
        textAudioTime = findViewById(R.id.text_audio_chat_time);

        imageClose = findViewById(R.id.image_audio_chat_close);
        imageAudioVolume = findViewById(R.id.image_audio_chat_volume);
        imageAudioAgree = findViewById(R.id.image_audio_chat_agree);

    }

    private void initListeners() {
        // A missing extra counts as an incoming call; a value other than 1 or 2 skips both
        // branches, so no title is set and no request is sent.
        type = getIntent().getIntExtra("type", 1);
        if (type == 2) {
            chatRoomData = getIntent().getParcelableExtra("chatRoom");
            // Removes the entry whose phone number matches the logged-in user name, so the request
            // lists only the other participants; an exception reading either value is logged and
            // that member stays in the list.
            List<FriendsData> members = chatRoomData.getMembers();
            for (int i = 0; i < members.size(); i++) {
                try {
                    if (members.get(i).getTel().equals(Conf.getString(getString(R.string.app_username)))) {
                        members.remove(i);
                    }
                } catch (Exception e) {
                    logger.warn(getTrace(e));
                }
            }
            imageAudioAgree.setVisibility(View.GONE);
            textTitle.setText("正在呼叫中...");
            // The call request is sent 200 ms later instead of inline, on a worker thread, since it
            // waits for the server's reply.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(sendAudioChatRequest).start();
                }
            }, 200);

        } else if (type == 1) {
            id = getIntent().getStringExtra("id");
            state = getIntent().getIntExtra("state", 1);
            requestID = getIntent().getStringExtra("request_id");
            textTitle.setText(requestID + "请求语音通话...");
        }

        // The agree button is visible only to the callee, because the caller branch hides it just
        // above.
        imageAudioAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respondAudioChat(true);
            }
        });

        // Before the call connects, closing means cancelling (caller) or rejecting (callee);
        // updateViews later replaces this listener with stopUDPAudioChat.
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 2) {
                    sendAudioChatCancel();
                    finish();
                } else if (type == 1) {
                    respondAudioChat(false);
                    finish();
                }
            }
        });
    }

    private void registerBroadcast() {

        // One receiver handles both the connect action and the remote hang-up action; being not
        // exported, it receives only this app's own broadcasts.
        audioChatBroadcastReceiver = new AudioChatBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hl.doctor.audio.chat");
        intentFilter.addAction("hl.doctor.audio.chat.cancel");
        ContextCompat.registerReceiver(this, audioChatBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Sends call_audio with state 1. An "error" in the reply is passed to handler and shown in a
     * dialog. A clean reply is sent as error "ok", which handler ignores for call_audio, so the
     * screen keeps waiting for the connect broadcast. Exceptions are only logged, leaving the
     * screen in its calling state.
     */
    private Runnable sendAudioChatRequest = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("opt", "call_audio");
                jsonObject.put("state", 1);
                jsonObject.put("uuid", Conf.getString("uuid"));
                JSONArray jsonArray = chatRoomData.getMembersJson();
                jsonObject.put("request_id", jsonArray);
                JSONObject jsonResult = netserv.sendjson(jsonObject);
                logger.warn(jsonResult.toString());
                if (jsonResult.has("error")) {
                    Message messageFail = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("opt", "call_audio");
                    bundle.putString("error", jsonResult.getString("error"));
                    messageFail.setData(bundle);
                    handler.sendMessage(messageFail);

                } else {
                    Message messageOK = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("opt", "call_audio");
                    bundle.putInt("state", 1);
                    bundle.putString("error", "ok");
                    messageOK.setData(bundle);
                    handler.sendMessage(messageOK);
                }
            } catch (Exception e) {
                logger.warn(getTrace(e));
            }

        }
    };

    /**
     * Same message as the call request but with state 3. A clean reply makes handler close and
     * finish, and an error reply shows a dialog whose buttons also finish.
     */
    private void sendAudioChatCancel() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "call_audio");
                    jsonObject.put("state", 3);
                    jsonObject.put("uuid", Conf.getString("uuid"));
                    JSONArray jsonArray = chatRoomData.getMembersJson();
                    jsonObject.put("request_id", jsonArray);
                    JSONObject jsonResult = netserv.sendjson(jsonObject);
                    logger.warn(jsonResult.toString());
                    if (jsonResult.has("error")) {
                        Message messageFail = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("opt", "cancel");
                        bundle.putString("error", jsonResult.getString("error"));
                        messageFail.setData(bundle);
                        handler.sendMessage(messageFail);

                    } else {
                        Message messageOK = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("opt", "cancel");
                        bundle.putInt("state", 3);
                        bundle.putString("error", "ok");
                        messageOK.setData(bundle);
                        handler.sendMessage(messageOK);
                    }
                } catch (Exception e) {
                    logger.warn(getTrace(e));
                }
            }
        }).start();
    }

    /**
     * Hang-up after connecting: the opt and request_id follow the role, as request_audio plus the
     * caller id, or call_audio plus the member list, both with state 3. The reply is ignored.
     */
    private void sendCloseAudioChat() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    if (AudioChatActivity.this.type == 1) {
                        jsonObject.put("opt", "request_audio");
                        jsonObject.put("request_id", requestID);
                    } else if (AudioChatActivity.this.type == 2) {
                        jsonObject.put("opt", "call_audio");
                        jsonObject.put("request_id", chatRoomData.getMembersJson());
                    }
                    jsonObject.put("state", 3);
                    netserv.sendjson(jsonObject);

                } catch (Exception e) {
                    logger.warn(getTrace(e));
                }
            }
        }).start();
    }

    /**
     * An answer carries "ok":"ok" and a rejection carries "error":"reject"; the reply is ignored,
     * and accepting changes nothing on screen until the connect broadcast arrives.
     */
    private void respondAudioChat(final boolean respond) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "request_audio");
                    jsonObject.put("id", id);
                    jsonObject.put("request_id", requestID);
                    if (respond) {
                        jsonObject.put("ok", "ok");
                    } else {
                        jsonObject.put("error", "reject");
                    }
                    netserv.sendjson(jsonObject);
                } catch (Exception e) {
                    logger.warn(getTrace(e));
                }
            }
        }).start();
    }


    /**
     * Switches the screen to connected mode: the agree button is hidden and the title names the
     * other party.
     */
    private void updateViews() {
        imageAudioAgree.setVisibility(View.GONE);
        // Once connected, the close button hangs up the UDP call instead of cancelling or
        // rejecting, and closes the screen.
        imageClose.setOnClickListener(stopUDPAudioChat);
        String title = "";
        if (type == 2) {
            // Each member whose number differs from the user's overwrites title, so with several
            // other members the last one's name is shown.
            for (FriendsData friendsData : chatRoomData.getMembers()) {
                try {
                    if (!friendsData.getTel().equals(Conf.getString(getString(R.string.app_username)))) {
                        title = friendsData.getName();
                    }
                } catch (Exception e) {
                    logger.warn(getTrace(e));
                }
            }

        } else if (type == 1) {
            title = requestID;
        }
        textTitle.setText(title);
    }

    /**
     * Connect broadcasts fill the UDP fields and start streaming; cancel broadcasts end the call
     * from the remote side.
     */
    private class AudioChatBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("hl.doctor.audio.chat")) {
                if (intent.hasExtra("UDP_IP")) {
                    UDP_IP = intent.getStringExtra("UDP_IP");
                } else {
                    UDP_IP = "";
                }
                UDP_PORT = intent.getIntExtra("UDP_PORT", 0);
                person_id = intent.getIntExtra("PERSON_ID", -1);
                chat_id = intent.getIntExtra("CHAT_ID", -1);
                updateViews();
                logger.warn("UDP_IP:" + UDP_IP + "\t" + "UDP_PORT:------>" + UDP_PORT);
                // A port of 0 or below, including a missing extra, counts as failure; the dialog's
                // confirm sends a cancel, and a clean reply to it then closes the screen through
                // handler.
                if (UDP_PORT > 0) {
                    startUDP();

                } else {
                    DialogBuild.build(
                            AudioChatActivity.this, "获取连接端口失败！", false, new DialogBuildInterface() {
                                @Override
                                public void exec_ok(JSONObject params) {
                                    sendAudioChatCancel();
                                }

                                @Override
                                public void exec_cancel(JSONObject params) {

                                }
                            }
                    );
                }
            } else if (intent.getAction().equals("hl.doctor.audio.chat.cancel")) {
                // 挂断语音通话
                closeAudioChat();
                finish();
            }
        }
    }

    /**
     * Stops recording before releasing the audio resources, then stops the UDP client. Because
     * audioChatUtils is nulled, a second call skips its teardown; udpClient is kept when it no
     * longer reports itself alive.
     */
    private void closeAudioChat() {
        if (audioChatUtils != null) {
            audioChatUtils.setRecordstart(false);
            audioChatUtils.stopAudio();
            audioChatUtils.closeUtils();
            audioChatUtils = null;
        }
        if (udpClient != null && udpClient.isUdpLife()) {
            udpClient.setUdpLife(false);
            udpClient.stopUDP();
            udpClient = null;
        }

    }


    /**
     * Data flows both ways: packets received by udpClient are played through audioChatUtils, and
     * microphone buffers from audioChatUtils are sent through udpClient. Volume callbacks update
     * the timer and volume icon.
     */
    private void startUDP() {
        udpClient = new UDPClient(UDP_IP, UDP_PORT, person_id, chat_id);
        udpClient.setOnReceive();
        udpClient.setUdpListener(new UDPInterface() {
            @Override
            public void onReceive(byte[] buffer) {
                audioChatUtils.play_audio(getApplicationContext(), buffer);
                logger.warn("UDP RECEIVE:" + udpClient.getReceive_count());
            }
        });
        audioChatUtils = new AudioChatUtils();
        audioChatUtils.initAudioPlayer(getApplicationContext());
        audioChatUtils.start_audio(getApplicationContext());
        audioChatUtils.setAudioChatListener(new AudioChatUtils.AudioChatListener() {
            @Override
            public void getAudioData(byte[] buffer) {
                // The null check covers buffers delivered after closeAudioChat cleared udpClient,
                // and isReady drops audio captured before the UDP link is ready.
                if (udpClient != null && udpClient.isReady()) {
                    udpClient.send(buffer);
                    logger.warn("UDP SEND:" + udpClient.getCount());
                }
            }

            @Override
            public void getAudioVolume(int volume, long time) {
                // Until the link is ready, the timer text shows a connecting message instead of a
                // time.
                if (udpClient.isReady()) {
                    textAudioTime.setText(getProgressText(time));
                    Drawable drawable = imageAudioVolume.getDrawable();
                    // Maps volume 0-100 onto drawable levels 3000-9000 of the 0-10000 range; for
                    // example, volume 50 gives 6000*50/100+3000 = 6000, using integer arithmetic.
                    drawable.setLevel(6000 * volume / 100 + 3000);
                } else {
                    textAudioTime.setText("正在连接中...");
                }
            }
        });
    }


    /**
     * Treats times as epoch milliseconds and formats only the minute and second fields in the
     * default time zone, so hours drop out. In a zone with a whole-hour offset, 75000 gives
     * "01:15" and 3675000 also gives "01:15".
     */
    private String getProgressText(long times) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(times));

        double minute = calendar.get(Calendar.MINUTE);
        double second = calendar.get(Calendar.SECOND);

        DecimalFormat decimalFormat = new DecimalFormat("00");
        return decimalFormat.format(minute) + ":" + decimalFormat.format(second);
    }

    /**
     * Stops local audio and UDP first, then tells the server about the hang-up on a worker thread,
     * then closes the screen.
     */
    private View.OnClickListener stopUDPAudioChat = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeAudioChat();
            sendCloseAudioChat();
            finish();
        }
    };

    /**
     * Both buttons of the error dialog end the call locally and close the screen.
     */
    private class ErrorDialog implements DialogBuildInterface {
        StatusDialog statusDialog;

        public ErrorDialog(StatusDialog statusDialog) {
            this.statusDialog = statusDialog;
        }

        @Override
        public void exec_ok(JSONObject jsonObject) {
            closeAudioChat();
            finish();
        }

        @Override
        public void exec_cancel(JSONObject jsonObject) {
            closeAudioChat();
            finish();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so worker-thread results are
     * handled there and can show dialogs. Only Bundles with an "error" key are acted on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            try {
                if (bundle.containsKey("error")) {
                    String error = bundle.getString("error");
                    if (error.equals("ok")) {
                        // Among clean replies, only a confirmed cancel (state 3) closes the
                        // screen; a clean call_audio reply falls through with no effect.
                        if (bundle.containsKey("opt") && bundle.getString("opt").equals("cancel") && bundle.getInt("state") == 3) {
                            AudioChatActivity.this.closeAudioChat();
                            AudioChatActivity.this.finish();
                        }
                    } else {
                        // Any other error text is shown as a warning with only a confirm button,
                        // wired to ErrorDialog.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", "warn");
                        jsonObject.put("content", error);
                        jsonObject.put("hascancel", false);
                        StatusDialog statusDialog = DialogBuild.build(AudioChatActivity.this, jsonObject);
                        statusDialog.SetInterface(new ErrorDialog(statusDialog));
                        statusDialog.SetConfirmName("确定");
                        statusDialog.show();
                    }

                }
            } catch (Exception e) {
                logger.warn(getTrace(e));
            }
        }
    };


    // REQUEST PERMISSION
    private void showWarningDialog() {
        // Offers to open system settings or to give up the call; the two buttons are handled by
        // PermissionWarningDialog.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "warn");
            jsonObject.put("content", "使用语音通话需要麦克风权限，请前往系统设置开启权限");
            jsonObject.put("hascancel", true);
            StatusDialog statusDialog = DialogBuild.build(AudioChatActivity.this, jsonObject);
            statusDialog.SetInterface(new PermissionWarningDialog(statusDialog));
            statusDialog.SetCancleName("取消");
            statusDialog.SetConfirmName("去设置");
            statusDialog.show();
        } catch (Exception e) {
            logger.warn(getTrace(e));
        }
    }

    /**
     * On a grant this runs the setup onCreate skipped. A denial, or an empty result when the
     * request was interrupted, shows the warning dialog instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initViews();
                initListeners();
                registerBroadcast();
            } else {
                showWarningDialog();
            }
        }
    }

    /**
     * The confirm button opens this app's system settings page, where the microphone permission
     * can be enabled.
     */
    private class PermissionWarningDialog implements DialogBuildInterface {
        private StatusDialog statusDialog;

        PermissionWarningDialog(StatusDialog statusDialog) {
            this.statusDialog = statusDialog;
        }

        @Override
        public void exec_ok(JSONObject params) {
            // The "package:" scheme with this app's package name selects which app's details page
            // the settings screen opens.
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivity(intent);
        }

        @Override
        public void exec_cancel(JSONObject params) {
            // Declining the permission also withdraws the call, as the close button does; the call's
            // extras are read here, since initListeners has not run.
            statusDialog.dismiss();
            type = getIntent().getIntExtra("type", 1);
            if (type == 2) {
                chatRoomData = getIntent().getParcelableExtra("chatRoom");
                sendAudioChatCancel();
            } else if (type == 1) {
                id = getIntent().getStringExtra("id");
                requestID = getIntent().getStringExtra("request_id");
                respondAudioChat(false);
            }
            finish();
        }
    }


}
