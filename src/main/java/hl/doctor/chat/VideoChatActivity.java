/*
 * Runs one video call screen from ringing to hang-up. Setup happens only once camera and
 * microphone are granted: initViews binds the views and ties the camera to the local surface's
 * lifetime, initListeners reads the intent and wires the two buttons, and registerBroadcast waits
 * for the server's port push. Server requests run on short-lived threads and report back through
 * handler on the main thread. The port broadcast calls updateViews and startUDP, which build the
 * codecs, the player and both UDP clients. Teardown goes through closeVideoChat, which onDestroy
 * calls again, and which tolerates repeats because it nulls each part it shuts down.
 */
package hl.doctor.chat;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import hl.doctor.R;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.StatusDialog;
import hl.doctor.utils.AudioChatUtils;
import hl.doctor.utils.UDPClient;
import hl.doctor.utils.UDPInterface;
import hl.doctor.utils.VideoChatUtils;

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

/**
 * Live video call, the video twin of AudioChatActivity. Type 2 places a call to the members of the
 * "chatRoom" extra with "call_video"; type 1 answers the "request_video" push identified by "id"
 * and "request_id". Once connected, the "hl.doctor.codetest.video.chat" broadcast brings the video
 * and audio UDP ports of the server: the front camera's NV21 frames are H.264-encoded by
 * VideoChatUtils and sent on the video port, received H.264 is decoded onto the large surface,
 * and AudioChatUtils carries the sound on the audio port.
 */
public class VideoChatActivity extends BaseActivity {

    private static Logger logger = Logger.getLogger(VideoChatActivity.class.getName());
    // Outside BaseActivity's 2000-2007 permission codes, which its own result handling reads.
    private final int REQUEST_VIDEO = 2010;
    // UDPClient marks each datagram with these bytes at 0 and 23 around a 24-byte header.
    private static final int UDP_HEADER = 24;

    SurfaceView surfaceRemote;
    SurfaceView surfaceLocal;
    TextView textTitle;
    TextView textVideoTime;
    TextView textClose;
    TextView textAgree;

    private Camera camera;
    /**
     * Preview size. openCamera may replace the 640x480 default with the camera's own choice, and
     * startUDP builds both codecs from whatever these hold at that moment, so the encoder follows
     * the camera when the camera opened before the ports arrived.
     */
    private int videoWidth = 640;
    private int videoHeight = 480;

    /**
     * Created by startUDP and set back to null by closeVideoChat. The camera, encoder and audio
     * callbacks test these for null and isReady before sending, so they may fire before the call
     * is up or after it is down.
     */
    private UDPClient udpVideoClient;
    private UDPClient udpAudioClient;
    private VideoChatUtils videoChatUtils;
    private AudioChatUtils audioChatUtils;

    /**
     * Host for both UDP clients, chosen in startUDP; the two ports come from the port broadcast
     * and are 0 when its extras are missing.
     */
    private String UDP_IP;
    private int UDP_VIDEO;
    private int UDP_AUDIO;
    private int state;
    /**
     * Read from the intent with default 1, so a missing extra is handled as an incoming call; it
     * decides what the close button and sendCloseVideoChat send.
     */
    private int type;// 1接收 2发起
    /**
     * Set only on the incoming path (initListeners or PermissionWarningDialog); requestID is shown
     * as the title and sent back as request_id.
     */
    private String requestID;
    private String id;

    /**
     * Set only on the outgoing path (initListeners or PermissionWarningDialog); after the own
     * entry is removed, its members form request_id in every call_video message.
     */
    ChatRoomData chatRoomData;

    VideoChatBroadcastReceiver videoChatBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat);
        // Both permissions are needed. When either is missing, setup waits for
        // onRequestPermissionsResult, which runs the same three steps after a full grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_VIDEO);
        } else {
            // Order matters: initListeners uses the views found by initViews, and the receiver
            // comes last, so the buttons updateViews changes already exist.
            initViews();
            initListeners();
            registerBroadcast();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when permission was never granted, because registerBroadcast then never ran.
        if (videoChatBroadcastReceiver != null) {
            unregisterReceiver(videoChatBroadcastReceiver);
        }
        // After a hang-up or cancel this runs a second time and does nothing, because
        // closeVideoChat already nulled every part.
        closeVideoChat();
        // Returns at once when surfaceDestroyed already released the camera.
        closeCamera();
    }

    private void initViews() {
        surfaceRemote = findViewById(R.id.surface_video_chat_remote);
        surfaceLocal = findViewById(R.id.surface_video_chat_local);
        // The small preview is drawn above the remote picture.
        surfaceLocal.setZOrderMediaOverlay(true);

        textTitle = findViewById(R.id.text_video_chat_title);
        textVideoTime = findViewById(R.id.text_video_chat_time);
        textClose = findViewById(R.id.text_video_chat_close);
        textAgree = findViewById(R.id.text_video_chat_agree);

        SurfaceHolder holder = surfaceLocal.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // setPreviewDisplay needs a created surface, so the camera opens here.
                // surfaceDestroyed releases it, and a recreated surface opens it again.
                openCamera(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                closeCamera();
            }
        });
        // After a late permission grant the surface may exist already.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            openCamera(holder);
        }
    }

    private void initListeners() {
        type = getIntent().getIntExtra("type", 1);
        if (type == 2) {
            chatRoomData = getIntent().getParcelableExtra("chatRoom");
            // Removes the own username from the parcelled list, so the request, cancel and title
            // never address the caller. A null member or null tel throws inside the try and is
            // only logged.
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
            // The caller cannot accept its own call, so only the close button stays.
            textAgree.setVisibility(View.GONE);
            textTitle.setText("正在呼叫中...");
            // sent on a worker thread, since it waits for the server's reply
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(sendVideoChatRequest).start();
                }
            }, 200);

        } else if (type == 1) {
            // id and request_id are echoed back by respondVideoChat. state is read with default 1.
            id = getIntent().getStringExtra("id");
            state = getIntent().getIntExtra("state", 1);
            requestID = getIntent().getStringExtra("request_id");
            textTitle.setText(requestID + "请求视频通话...");
        }

        // Accepting only sends the answer. The screen changes when the port broadcast arrives and
        // calls updateViews.
        textAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respondVideoChat(true);
            }
        });

        // Covers the ringing phase only; updateViews swaps in stopUDPVideoChat once connected.
        // finish is called without waiting for the server's reply.
        textClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 2) {
                    sendVideoChatCancel();
                    finish();
                } else if (type == 1) {
                    respondVideoChat(false);
                    finish();
                }
            }
        });
    }

    private void registerBroadcast() {
        videoChatBroadcastReceiver = new VideoChatBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The first action carries the ports and starts the call; the second ends it from the
        // other side.
        intentFilter.addAction("hl.doctor.codetest.video.chat");
        intentFilter.addAction("hl.doctor.codetest.video.chat.cancel");
        // With RECEIVER_NOT_EXPORTED, broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(this, videoChatBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Opens the front camera (the first camera if there is none) for the small preview. Its NV21
     * frames go to the encoder queue once the call is connected.
     */
    private void openCamera(SurfaceHolder holder) {
        // Both surfaceCreated and the check at the end of initViews may call this; the guard stops
        // a second open.
        if (camera != null) {
            return;
        }
        try {
            // Starts at camera 0 and takes the first front-facing one, so a device without a front
            // camera uses camera 0.
            int cameraId = 0;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            // 640x480 when the camera offers it, otherwise its first preview size; the encoder
            // is set up with the same size.
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null && !sizes.isEmpty()) {
                // Only 640x480 replaces the first entry. For sizes [1280x720, 640x480] the result
                // is 640x480; for [1280x720, 320x240] it is 1280x720.
                Camera.Size size = sizes.get(0);
                for (Camera.Size s : sizes) {
                    if (s.width == 640 && s.height == 480) {
                        size = s;
                    }
                }
                videoWidth = size.width;
                videoHeight = size.height;
            }
            parameters.setPreviewSize(videoWidth, videoHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // Rotates only the on-screen preview for portrait; the bytes handed to onPreviewFrame
            // keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            // The check below drops frames before the call connects and after closeVideoChat has
            // nulled videoChatUtils.
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // offer drops the frame when the encoder falls behind instead of blocking
                    // the main thread.
                    if (videoChatUtils != null && udpVideoClient != null && udpVideoClient.isReady()) {
                        VideoChatUtils.mCameraDataList.offer(data);
                    }
                }
            });
            camera.startPreview();
        } catch (Exception e) {
            // Any failure from open to startPreview is only logged, and then no frames are queued.
            logger.warn(getTrace(e));
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed before stop and release, so no frame is delivered for a
            // released camera. Nulling the field lets openCamera open it again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Places the call. The reply is checked only for an "error" key: its text reaches handler as a
     * warning dialog. Otherwise an "ok" bundle is posted that handler ignores for opt
     * "call_video", so the screen stays on its calling text until the port broadcast or a cancel.
     * Network or JSON exceptions are only logged.
     */
    private Runnable sendVideoChatRequest = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("opt", "call_video");
                jsonObject.put("state", 1);
                jsonObject.put("uuid", Conf.getString("uuid"));
                JSONArray jsonArray = chatRoomData.getMembersJson();
                jsonObject.put("request_id", jsonArray);
                JSONObject jsonResult = netserv.sendjson(jsonObject);
                logger.warn(jsonResult.toString());
                if (jsonResult.has("error")) {
                    Message messageFail = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("opt", "call_video");
                    bundle.putString("error", jsonResult.getString("error"));
                    messageFail.setData(bundle);
                    handler.sendMessage(messageFail);

                } else {
                    Message messageOK = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("opt", "call_video");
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
     * The caller withdraws the call with state 3.
     */
    private void sendVideoChatCancel() {
        // Runs on its own thread because sendjson waits for the reply. An "ok" with opt "cancel"
        // and state 3 makes handler close and finish; both callers already call finish right after
        // this.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "call_video");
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
     * Hang-up of a connected call, reply ignored: the callee sends "request_video" with the
     * requester, the caller "call_video" with the room members, both with state 3.
     */
    private void sendCloseVideoChat() {
        // Sends no uuid and reads no reply; a failure is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // The callee addresses the single requester, the caller the whole room.
                    if (VideoChatActivity.this.type == 1) {
                        jsonObject.put("opt", "request_video");
                        jsonObject.put("request_id", requestID);
                    } else if (VideoChatActivity.this.type == 2) {
                        jsonObject.put("opt", "call_video");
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
     * The callee's answer to the request: "ok" accepts, "error":"reject" declines.
     */
    private void respondVideoChat(final boolean respond) {
        // Both answers echo id and request_id from the incoming push, and exactly one of "ok" or
        // "error" is set. The reply is not read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "request_video");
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
     * Moves the screen to the connected state. The receiver calls it on each port broadcast, even
     * when the ports then prove invalid.
     */
    private void updateViews() {
        textAgree.setVisibility(View.GONE);
        // From here on the close button hangs up and tells the server, instead of cancelling or
        // rejecting.
        textClose.setOnClickListener(stopUDPVideoChat);
        String title = "";
        if (type == 2) {
            // Keeps the last member that is not the own username: for members [self, Ann, Bob] the
            // title is Bob.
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

    private class VideoChatBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("hl.doctor.codetest.video.chat")) {
                // Missing extras read as 0, which the check below treats as a failure.
                UDP_VIDEO = intent.getIntExtra("UDP_VIDEO", 0);
                UDP_AUDIO = intent.getIntExtra("UDP_AUDIO", 0);
                updateViews();
                logger.warn("UDP_VIDEO:------>" + UDP_VIDEO + "\tUDP_AUDIO:------>" + UDP_AUDIO);
                if (UDP_VIDEO > 0 && UDP_AUDIO > 0) {
                    startUDP();
                } else {
                    // Without both ports the call cannot run. The dialog's confirm tears down and
                    // sends the hang-up before finishing; its cancel does nothing.
                    DialogBuild.build(
                            VideoChatActivity.this, "获取连接端口失败！", false, new DialogBuildInterface() {
                                @Override
                                public void exec_ok(JSONObject params) {
                                    closeVideoChat();
                                    sendCloseVideoChat();
                                    finish();
                                }

                                @Override
                                public void exec_cancel(JSONObject params) {

                                }
                            }
                    );
                }
            } else if (intent.getAction().equals("hl.doctor.codetest.video.chat.cancel")) {
                // 挂断视频通话
                closeVideoChat();
                // The other side already ended the call, so nothing is sent to the server here.
                finish();
            }
        }
    }

    /**
     * Shuts down each part once and clears its field, so it can run more than once.
     */
    private void closeVideoChat() {
        // The codec and audio threads are stopped before the sockets they send through.
        if (videoChatUtils != null) {
            // A codec that failed to start throws on stop; the rest is still shut down.
            try {
                videoChatUtils.stopEncoderThread();
                videoChatUtils.stopDecoderThread();
            } catch (Exception e) {
                logger.warn(getTrace(e));
            }
            // Wakes the decoder thread waiting on the queue; it then finds its codec released
            // and ends.
            VideoChatUtils.mVideoDataList.offer(new byte[0]);
            // Nulling the field also stops the camera callback from queueing frames.
            videoChatUtils = null;
        }
        if (audioChatUtils != null) {
            audioChatUtils.setRecordstart(false);
            audioChatUtils.stopAudio();
            audioChatUtils.closeUtils();
            audioChatUtils = null;
        }
        if (udpVideoClient != null) {
            udpVideoClient.stopUDP();
            udpVideoClient = null;
        }
        if (udpAudioClient != null) {
            udpAudioClient.stopUDP();
            udpAudioClient = null;
        }
    }

    /**
     * The push names only the ports, so both are on the server this app is connected to.
     */
    private void startUDP() {
        try {
            // A null Conf, a missing "data.domain" or any exception while reading it all fall back
            // to Config.defServAddr.
            if (Conf != null && Conf.has("data.domain")) {
                UDP_IP = Conf.getString("data.domain");
            } else {
                UDP_IP = Config.defServAddr;
            }
        } catch (Exception e) {
            logger.warn(getTrace(e));
            UDP_IP = Config.defServAddr;
        }

        // The codecs and the player exist before the first datagram can arrive.
        videoChatUtils = new VideoChatUtils();
        // Both codecs use the preview size chosen in openCamera, 640x480 when offered.
        videoChatUtils.initEncoderMediaCodec(videoWidth, videoHeight);
        videoChatUtils.initDecoderMediaCodec(videoWidth, videoHeight, surfaceRemote.getHolder());
        // Encoded H.264 from the encoder thread goes out on the video port while that client is
        // ready; output made before the client exists is dropped.
        videoChatUtils.setListener(new VideoChatUtils.VideoChatListener() {
            @Override
            public void getH264ByteData(byte[] b) {
                if (udpVideoClient != null && udpVideoClient.isReady()) {
                    udpVideoClient.send(b);
                }
            }
        });
        videoChatUtils.startEncoderThread();
        videoChatUtils.startDecoderThread();

        audioChatUtils = new AudioChatUtils();
        audioChatUtils.initAudioPlayer(getApplicationContext());

        udpVideoClient = new UDPClient(UDP_IP, UDP_VIDEO);
        udpVideoClient.setOnReceive();
        udpVideoClient.setUdpListener(new UDPInterface() {
            @Override
            public void onReceive(byte[] buffer) {
                // A relayed datagram still carries the sender's header; the decoder needs the
                // bare H.264 after it.
                if (buffer.length > UDP_HEADER && buffer[0] == -18 && buffer[UDP_HEADER - 1] == -35) {
                    // A 1024-byte datagram keeps the 1000 bytes from offset 24.
                    buffer = UDPClient.subByte(buffer, UDP_HEADER, buffer.length - UDP_HEADER);
                }
                // Datagrams without the marks are queued unchanged; the decoder thread takes them
                // from this static queue.
                VideoChatUtils.mVideoDataList.offer(buffer);
            }
        });

        udpAudioClient = new UDPClient(UDP_IP, UDP_AUDIO);
        udpAudioClient.setOnReceive();
        udpAudioClient.setUdpListener(new UDPInterface() {
            @Override
            public void onReceive(byte[] buffer) {
                // Read once into a local, so a closeVideoChat on another thread cannot null the
                // field between the check and the call.
                AudioChatUtils utils = audioChatUtils;
                if (utils != null) {
                    utils.play_audio(getApplicationContext(), buffer);
                }
            }
        });

        // Recording starts last, after the audio socket exists; its data is sent only while that
        // client is ready.
        audioChatUtils.start_audio(getApplicationContext());
        audioChatUtils.setAudioChatListener(new AudioChatUtils.AudioChatListener() {
            @Override
            public void getAudioData(byte[] buffer) {
                if (udpAudioClient != null && udpAudioClient.isReady()) {
                    udpAudioClient.send(buffer);
                }
            }

            @Override
            public void getAudioVolume(int volume, long time) {
                // Elapsed time shows only once the video socket is ready; until then the label
                // reads as connecting.
                if (udpVideoClient != null && udpVideoClient.isReady()) {
                    textVideoTime.setText(getProgressText(time));
                } else {
                    textVideoTime.setText("正在连接中...");
                }
            }
        });
    }

    /**
     * Minutes and seconds of the elapsed milliseconds, as "mm:ss".
     */
    private String getProgressText(long times) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(times));

        // Only the minute and second fields are formatted, so hours do not show: 75000 ms reads as
        // 1 and 15 and gives "01:15".
        double minute = calendar.get(Calendar.MINUTE);
        double second = calendar.get(Calendar.SECOND);

        // The "00" pattern pads to two digits, so 5.0 becomes "05".
        DecimalFormat decimalFormat = new DecimalFormat("00");
        return decimalFormat.format(minute) + ":" + decimalFormat.format(second);
    }

    /**
     * Hang-up for a connected call, installed by updateViews: local teardown first, then the
     * server is told, then the screen closes.
     */
    private View.OnClickListener stopUDPVideoChat = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeVideoChat();
            sendCloseVideoChat();
            finish();
        }
    };

    /**
     * Both buttons end the screen.
     */
    private class ErrorDialog implements DialogBuildInterface {
        StatusDialog statusDialog;

        public ErrorDialog(StatusDialog statusDialog) {
            this.statusDialog = statusDialog;
        }

        @Override
        public void exec_ok(JSONObject jsonObject) {
            // closeVideoChat skips every part that was never started, so this also works before
            // the call connects.
            closeVideoChat();
            finish();
        }

        @Override
        public void exec_cancel(JSONObject jsonObject) {
            closeVideoChat();
            finish();
        }
    }

    /**
     * Worker threads post bundles with opt, error and state. "ok" for opt "cancel" with state 3
     * closes the screen; any other error text opens a warning dialog that closes it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            try {
                if (bundle.containsKey("error")) {
                    String error = bundle.getString("error");
                    // An "ok" for the call request (opt "call_video", state 1) matches no branch
                    // and changes nothing.
                    if (error.equals("ok")) {
                        if (bundle.containsKey("opt") && bundle.getString("opt").equals("cancel") && bundle.getInt("state") == 3) {
                            VideoChatActivity.this.closeVideoChat();
                            VideoChatActivity.this.finish();
                        }
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", "warn");
                        jsonObject.put("content", error);
                        jsonObject.put("hascancel", false);
                        // The dialog has only a confirm button, and ErrorDialog closes the screen
                        // on either answer.
                        StatusDialog statusDialog = DialogBuild.build(VideoChatActivity.this, jsonObject);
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
        // Shown after a denial. Setup never ran, so declining only cancels or rejects the call
        // with the server.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "warn");
            jsonObject.put("content", "使用视频通话需要相机和麦克风权限，请前往系统设置开启权限");
            jsonObject.put("hascancel", true);
            StatusDialog statusDialog = DialogBuild.build(VideoChatActivity.this, jsonObject);
            statusDialog.SetInterface(new PermissionWarningDialog(statusDialog));
            statusDialog.SetCancleName("取消");
            statusDialog.SetConfirmName("去设置");
            statusDialog.show();
        } catch (Exception e) {
            logger.warn(getTrace(e));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_VIDEO) {
            // An empty result, as when the request is interrupted, counts as denied; otherwise
            // every entry must be granted, so [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                // Same setup as the granted branch of onCreate.
                initViews();
                initListeners();
                registerBroadcast();
            } else {
                showWarningDialog();
            }
        }
    }

    private class PermissionWarningDialog implements DialogBuildInterface {
        private StatusDialog statusDialog;

        PermissionWarningDialog(StatusDialog statusDialog) {
            this.statusDialog = statusDialog;
        }

        @Override
        public void exec_ok(JSONObject params) {
            // Opens this app's page in system settings and leaves the activity open.
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivity(intent);
        }

        /**
         * Declining withdraws the pending call, or declines the incoming one.
         */
        @Override
        public void exec_cancel(JSONObject params) {
            statusDialog.dismiss();
            // initListeners never ran after a denial, so the call data is read from the intent
            // here before it is sent.
            if (getIntent().getIntExtra("type", 1) == 2) {
                chatRoomData = getIntent().getParcelableExtra("chatRoom");
                sendVideoChatCancel();
            } else {
                id = getIntent().getStringExtra("id");
                requestID = getIntent().getStringExtra("request_id");
                respondVideoChat(false);
            }
            finish();
        }
    }
}
