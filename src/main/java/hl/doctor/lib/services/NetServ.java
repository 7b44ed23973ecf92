/*
 * Keeps the app's long-lived link to its server in a background service and turns server pushes
 * into broadcasts, notifications and SOS alerts. onCreate starts three worker threads: a connect
 * loop, a heartbeat loop and a monitor. The connect loop builds a line-framed Netty client,
 * resends the saved login after each connect and retries 500 ms after every drop, while the
 * monitor prunes unclaimed replies. Every frame is JSON, gzip-compressed with its 10-byte header
 * removed, Base64-encoded and ended by CRLF. RecvDataHandler decodes frames on the Netty thread,
 * passes known pushes to the main-thread handler as Bundles keyed by "opt", and stores all other
 * frames by id in the shared responses map, where sendjson and sendJSONList wait for them.
 * Multi-part file data goes instead over short-lived plain sockets in sendRequestData and
 * sendJsonList.
 */
package hl.doctor.lib.services;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import hl.doctor.LoginActivity;
import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.chat.AudioChatActivity;
import hl.doctor.chat.VideoChatActivity;
import hl.doctor.chat.bean.ChatMsg;
import hl.doctor.lib.ActivityUtils;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.ErrorCache;
import hl.doctor.lib.Lib;
import hl.doctor.lib.StatusDialog;
import hl.doctor.utils.BadgeUtils;
import hl.doctor.utils.ChatMsgUtils;
import hl.doctor.utils.ConstantUtils;
import hl.doctor.utils.NoticeDataUtils;
import hl.doctor.utils.PictureUtils;
import hl.doctor.utils.RomUtil;
import hl.doctor.utils.SharedPreferenceUtil;
import hl.doctor.utils.Utils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Started sticky and also bound. The connection future and event loop group are static, so
 * restart_net and isClose act on whatever connection the connect loop opened last, even without a
 * service instance.
 */
public class NetServ extends Service {

    /**
     * Returned from onBind. Clients cast it to ServiceBinder and call getService to reach the send
     * methods directly.
     */
    private final IBinder mBinder = new ServiceBinder();
    private static Logger logger = Logger.getLogger(NetServ.class.getName());

    /**
     * A new single-threaded event loop group is created for each connect attempt in deamon and
     * shut down in that attempt's finally block, so no group outlives its connection.
     */
    private static NioEventLoopGroup Groups;
    /**
     * Null whenever no connection is up. Every persistent-channel send checks it first and returns
     * an error object instead of writing. The connect loop sets it after a connect succeeds and
     * clears it in its finally block.
     */
    private static ChannelFuture channelfuture = null;

    /**
     * Each worker runs while its id field equals its own thread id. Setting the field to -1, or to
     * a newer thread's id, makes the old loop exit at its next check even if the interrupt is
     * missed.
     */
    private Thread thread_net = null;
    private long thread_net_id = -1;
    private Thread thread_heartbeat = null;
    private long thread_heartbeat_id = -1;
    private Thread thread_monitor = null;
    private long thread_monitor_id = -1;
    /**
     * Written by the heartbeat and connect loops. It only ensures the "connected" broadcast goes
     * out once per recovery rather than on every successful beat.
     */
    private boolean isConnected = false;
    /**
     * Registered in initBroadcast from onCreate and unregistered in onDestroy, so notification
     * taps are handled only while the service exists.
     */
    private NotificationBroadcastReceiver notificationBroadcastReceiver;

    /**
     * Set and cleared only by the conn_amap callbacks.
     */
    private AmapServ amapserv;
    @SuppressLint("ServiceCast")

    private Vibrator mVibrator;

    /**
     * Stores the AmapServ instance from its binder while that service is connected and drops it on
     * disconnect.
     */
    private ServiceConnection conn_amap = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            amapserv = ((AmapServ.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            amapserv = null;
        }
    };

    /**
     * Guards the contents of responses. Waiting and waking use the map object's own monitor
     * instead, and the two are never held at once.
     */
    private Lock responses_lock = new ReentrantLock();
    /**
     * Replies keyed by request id. The Netty thread puts them in, waiting senders remove their
     * own, and the monitor thread removes any left unclaimed for more than 20 seconds.
     */
    private volatile HashMap<String, JSONObject> responses = new HashMap<String, JSONObject>();

    /**
     * Counts every notification shown since the last clearMessageCount. showNotification uses it
     * as the notification number and the launcher badge value.
     */
    private int notification_sum = 0;
    /**
     * Counts chat messages since the last clear. It is incremented before the text is built, so
     * the first message reads as 1, the second as 2.
     */
    private int message_count = 0;
    /**
     * Used as notification ids. notify with the same id replaces that category's previous
     * notification instead of stacking a new one, and the id also picks the tap action.
     */
    public final int APPLY_ID = 2;
    public final int MESSAGE_ID = 0;
    public final int SOS_ID = 1;
    public final int KNOWLEDGE_ID = 3;

    /**
     * Created during service construction on the main thread, so it runs on the main looper.
     * Network and worker threads post Bundles here, and the "opt" key selects what UI work to do.
     */
    private Handler handler = new Handler() {
        @SuppressLint("NewApi")
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            try {
                // Messages without an "opt" key, such as those from the one-argument
                // getHandlerMessage, fall through and do nothing.
                if (data.containsKey("opt")) {
                    String opt = data.getString("opt");
                    if (opt.equals("notice")) {
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.notice");
                        intent.putExtra("data", data.getString("data"));
                        sendBroadcast(intent);
                    } else if (opt.equals("notice_apply")) {
                        showNotification("您收到了一条好友申请!", APPLY_ID);
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.notice.apply");
                        sendBroadcast(intent);
                    } else if (opt.equals("message")) {
                        showNotification("收到了" + (++message_count) + "条橙信消息", MESSAGE_ID);
                        // The ChatMsg was parcelled by RecvDataHandler after the raw JSON had
                        // already been saved with ChatMsgUtils.
                        ChatMsg chatMsg = data.getParcelable("data");
                        // Text and system messages keep their status and need no file fetch. Every
                        // other type is marked as in progress and its content is fetched as a file.
                        if (chatMsg.getType() != ConstantUtils.TYPE_CONTENT_SYSTEM && chatMsg.getType() != ConstantUtils.TYPE_CONTENT_TEXT) {
                            chatMsg.setStatus(ConstantUtils.MSG_STATUS_ING);
                        }
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.message");
                        intent.putExtra("data", chatMsg);
                        sendBroadcast(intent);
                        // The ack reuses the message id so the server can match it. With isReturn
                        // false, sendjson writes and returns at once, and its error-shaped result
                        // is dropped.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("opt", "message_ack");
                        jsonObject.put("id", data.getString("id"));
                        sendjson(jsonObject, 1000 * 5, false);
                        // Non-text, non-system messages are fetched on a separate thread, which
                        // later posts "request_file" back here to announce completion.
                        if (chatMsg.getType() != ConstantUtils.TYPE_CONTENT_TEXT && chatMsg.getType() != ConstantUtils.TYPE_CONTENT_SYSTEM) {
                            sendRequestChatMsgFile(chatMsg);
                        }
                    } else if (opt.equals("call_audio") || opt.equals("request_audio")) {
                        // Audio call and request share one broadcast. Each UDP extra is copied
                        // only when present, though RecvDataHandler always fills all four with
                        // defaults of "" or 0.
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.audio.chat");
                        if (data.containsKey("UDP_IP")) {
                            intent.putExtra("UDP_IP", data.getString("UDP_IP"));
                        }
                        if (data.containsKey("UDP_PORT")) {
                            intent.putExtra("UDP_PORT", data.getInt("UDP_PORT"));
                        }
                        if (data.containsKey("PERSON_ID")) {
                            intent.putExtra("PERSON_ID", data.getInt("PERSON_ID"));
                        }
                        if (data.containsKey("CHAT_ID")) {
                            intent.putExtra("CHAT_ID", data.getInt("CHAT_ID"));
                        }
                        sendBroadcast(intent);
                    } else if (opt.equals("cancel_audio")) {
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.audio.chat.cancel");
                        sendBroadcast(intent);
                    } else if (opt.equals("call_video") || opt.equals("request_video")) {
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.codetest.video.chat");
                        // Bundle.getInt gives 0 for a missing key, so absent ports arrive as 0 in
                        // the broadcast.
                        intent.putExtra("UDP_VIDEO", data.getInt("UDP_VIDEO"));
                        intent.putExtra("UDP_AUDIO", data.getInt("UDP_AUDIO"));
                        sendBroadcast(intent);
                    } else if (opt.equals("cancel_video")) {
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.codetest.video.chat.cancel");
                        sendBroadcast(intent);
                    } else if (opt.equals("request_sos")) {
                        // The floating dialog is shown straight from the service only on Android
                        // 6.0 and later, with overlay permission granted, and when
                        // Config.isMainShow is false. Otherwise the UI gets the SOS by broadcast
                        // with is_show_dialog set and shows it itself.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(NetServ.this) && !Config.isMainShow) {
                            showSOSDialog(new JSONObject(data.getString("data")));
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("hl.doctor.sos");
                            intent.putExtra("data", data.getString("data"));
                            intent.putExtra("is_show_dialog",true);
                            sendBroadcast(intent);
                        }
                        // The notification, looping alarm and vibration start on both paths.
                        // exit_mp3 from the dialog or its 30-second timeout stops them.
                        showNotification("您收到了一条求救信号！请迅速查看", SOS_ID);
                        getSOSInfo();
                    } else if (opt.equals("result_sos")) {
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.respond.sos");
                        intent.putExtra("data", data.getString("data"));
                        sendBroadcast(intent);
                    } else if (opt.equals("arrive")) {
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.arrive");
                        intent.putExtra("sos_id", data.getString("sos_id", ""));
                        intent.putExtra("error", data.getString("error", ""));
                        sendBroadcast(intent);
                    } else if (opt.equals("request_file")) {
                        // Posted by sendRequestChatMsgFile. The ChatMsg already carries the
                        // finished or failed status.
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.file.download.finish");
                        intent.putExtra("data", (ChatMsg) data.getParcelable("chatMsg"));
                        sendBroadcast(intent);
                    } else if (opt.equals("person")) {
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.person");
                        intent.putExtra("data", data.getString("data"));
                        sendBroadcast(intent);
                    } else if (opt.equals("know_add")) {
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.broadcast.knowledge.update");
                        sendBroadcast(intent);
                        showNotification("知识库更新知识啦！", KNOWLEDGE_ID);
                    } else if (opt.equals("cancel_sos")) {
                        Intent intent = new Intent();
                        intent.setAction("hl.doctor.cancel.sos");
                        intent.putExtra("error", data.getString("error"));
                        intent.putExtra("sos_id", data.getString("sos_id"));
                        sendBroadcast(intent);
                    } else if (opt.equals("login")) {
                        // Only the exact text "ok" counts as success. It comes from dealLoginJSON,
                        // which sets it after filling Config.LoginInfo, and that info is then
                        // persisted.
                        if (data.containsKey("error") && data.getString("error", "").equals("ok")) {
                            if (ErrorCache.has("登录失败:")) {
                                ErrorCache.del("登录失败:");
                            }
                            SharedPreferenceUtil.getInstance().saveLoginInfo(getApplicationContext());
                        } else {
                            // The cache check keeps the same failure text from being added twice
                            // across repeated reconnects.
                            if (!ErrorCache.has("登录失败:" + data.getString("error", "未知原因"))) {
                                ErrorCache.add("登录失败:" + data.getString("error", "未知原因"));
                            }
                            String error = "登录失败:" + data.getString("error", "未知原因") + "，请重新登录";
                            Toast.makeText(NetServ.this, error, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            // NEW_TASK is required to start an activity from a service context,
                            // which has no task of its own.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("isLogined", true);
                            startActivity(intent);
                            ActivityUtils.finishAllActivity(false);
                            // Clearing both saved login JSON objects stops the connect loop from
                            // sending a login again on its next connect, so the user must log in
                            // by hand.
                            Config.isLogin = false;
                            LoginActivity.login_json = null;
                            Config.login_json = null;
                            Config.LoginInfo = null;
                        }
                    }
                }
            } catch (Exception excp) {
                logger.warn(Lib.getTrace(excp));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Passes straight through to the platform implementation.
     */
    @SuppressLint("NewApi")
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }

    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        logger.warn("NetServ onCreate");
        start_server();
        initBroadcast();
    }

    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {

        logger.warn("NetServ onStartCommand");
        return START_STICKY;
    }

    @SuppressLint("NewApi")
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();
        logger.warn("NetServ onDestroy");
        stop_server();
        unregisterReceiver(notificationBroadcastReceiver);
    }

    /**
     * For each worker the order matters. The old id is cleared and the old thread interrupted so
     * it stops, then the new thread's id is stored before start(). Each loop checks its id on
     * entry, so storing the id after start() could let the new loop see -1 and exit at once.
     */
    public void start_server() {
        logger.warn("start server");
        thread_net_id = -1;
        if (thread_net != null) thread_net.interrupt();
        thread_net = new Thread(new deamon());
        thread_net_id = thread_net.getId();
        thread_net.start();

        thread_monitor_id = -1;
        if (thread_monitor != null) thread_monitor.interrupt();
        thread_monitor = new Thread(new monitor());
        thread_monitor_id = thread_monitor.getId();
        thread_monitor.start();

        thread_heartbeat_id = -1;
        if (thread_heartbeat != null) thread_heartbeat.interrupt();
        thread_heartbeat = new Thread(new heartbeat());
        thread_heartbeat_id = thread_heartbeat.getId();
        thread_heartbeat.start();
    }

    /**
     * Only signals the workers. Each exits at its next id check, and the connect loop closes its
     * channel in its own finally block.
     */
    public void stop_server() {
        thread_net_id = -1;
        if (thread_net != null) thread_net.interrupt();
        thread_monitor_id = -1;
        if (thread_monitor != null) thread_monitor.interrupt();
        thread_heartbeat_id = -1;
        if (thread_heartbeat != null) thread_heartbeat.interrupt();
    }

    /**
     * Closing the channel ends deamon's closeFuture wait. Its finally block tears down the group,
     * and the loop connects again after 500 ms. Nulling the field here makes sends fail fast
     * during the gap.
     */
    public static void restart_net() {
        if (channelfuture != null) {
            channelfuture.channel().close();
            channelfuture = null;
        }
    }

    /**
     * True between a drop and the next successful connect, since only deamon sets the future and
     * both deamon and restart_net null it.
     */
    public boolean isClose() {
        return channelfuture == null;
    }

    // a single file name without any folder part
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && !name.equals(".") && !name.equals("..");
    }

    // JSON text for the log, with credentials hidden
    private static String maskForLog(JSONObject json) {
        try {
            JSONObject copy = new JSONObject(json.toString());
            if (copy.has("password")) copy.put("password", "***");
            if (copy.has("token")) copy.put("token", "***");
            return copy.toString();
        } catch (Exception excp) {
            return "";
        }
    }

    /**
     * Waits up to 5000 ms for the reply with the same id.
     */
    public JSONObject sendjson(JSONObject json) throws Exception {
        return sendjson(json, 1000 * 5, true);
    }

    public JSONObject sendjson(JSONObject json, long timeout) throws Exception {
        return sendjson(json, timeout, true);
    }

    /**
     * Sends one frame on the persistent channel and, when isReturn is true, waits for the reply
     * whose id matches. The returned object is always non-null: the server reply, or an error
     * object if offline, on timeout or on any exception. Calls that wait must come from a thread
     * other than the Netty event loop, because that loop is what delivers replies into responses.
     */
    public JSONObject sendjson(JSONObject json, long timeout, boolean isReturn) throws Exception {
        if (channelfuture == null) {
            JSONObject retjson = new JSONObject();
            retjson.put("error", "与服务器连接断开，请检查网络");
            return retjson;
        }
        try {
            String id;
            // An existing id is reused. Otherwise a 32-character UUID without dashes is written
            // into the caller's object, so a saved login JSON keeps the same id for every later
            // resend.
            if (json.has("id")) {
                id = json.getString("id");
            } else {
                id = UUID.randomUUID().toString().replaceAll("-", "");
                json.put("id", id);
            }
            logger.warn("sendJSON:" + maskForLog(json));
            // The CRLF ends the frame, matching the line-delimited framing this client also uses
            // for incoming data.
            channelfuture.channel().writeAndFlush(GZipBase64(json.toString().getBytes()) + "\r\n");
            long stoptime = new Date().getTime() + timeout;
            // The loop runs while time remains. With isReturn false it is skipped entirely and the
            // timeout error object is returned right after the write.
            while (isReturn && new Date().getTime() <= stoptime && stoptime - new Date().getTime() > 0) {
                synchronized (responses) {
                    // Woken by notifyAll on every stored reply, not only this one, or when the
                    // remaining time runs out. Either way the map is checked and the loop waits
                    // again. Example: with a 5000 ms timeout and an unrelated reply at 1200 ms,
                    // the wait resumes for about 3800 ms.
                    responses.wait(stoptime - new Date().getTime());
                }
                responses_lock.lock();
                try {
                    if (responses.containsKey(id)) {
                        // Removing the reply here stops the monitor from logging and pruning it
                        // later.
                        return responses.remove(id);
                    }
                } finally {
                    responses_lock.unlock();
                }
            }
        } catch (Exception excp) {
            logger.warn(Lib.getTrace(excp));
        }
        JSONObject retjson = new JSONObject();
        retjson.put("error", "请求服务器超时，请重试");
        return retjson;
    }

    /**
     * Fetches multi-part data over a fresh socket to the short-port address. It sends one request
     * frame, then reads reply frames, handing each part's count, sum and data to PictureUtils.
     * When isFile is false, the request id also gives the target file name under the user folder.
     * It always returns a JSON object and closes the socket and streams in finally.
     */
    public JSONObject sendRequestData(JSONObject jsonObject, int timeout, boolean isFile) throws Exception {
        Socket sock = null;
        BufferedWriter bw = null;
        BufferedReader br = null;
        try {
            sock = new Socket();
            SocketAddress socAddress;
            if (Config.Conf != null && Config.Conf.has("data.domain") && Config.Conf.has("data.short.port")) {
                socAddress = new InetSocketAddress(
                        Config.Conf.getString("data.domain"),
                        Config.Conf.getInt("data.short.port"));
            } else {
                socAddress = new InetSocketAddress(
                        Config.defServAddr,
                        Config.defServShortPort);
            }
            sock.setTcpNoDelay(true);
            // Buffers of 60000 bytes on both directions. The connect timeout is 3000 ms, and the
            // caller's timeout then applies to each blocking read.
            sock.setReceiveBufferSize(60000);
            sock.setSendBufferSize(60000);
            sock.setTcpNoDelay(true);
            sock.connect(socAddress, 3000);
            sock.setSoTimeout(timeout);

            bw = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
            br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            JSONObject backJSON;
            JSONObject retJSON;
            String receData;
            // These defaults decide the result when the first reply carries an error: count 1
            // against sum 0 sends the "count != sum" ack and returns that error reply.
            int count = 1;
            int sum = 0;
            logger.warn(jsonObject.toString());
            logger.warn(GZipBase64(jsonObject.toString().getBytes()));
            bw.write(GZipBase64(jsonObject.toString().getBytes()) + "\r\n");
            bw.flush();
            String fileName = jsonObject.getString("id");
            // The id doubles as a file name. It is checked after the request is sent but before
            // any reply is read, and a name with a folder part aborts through the catch with the
            // error object.
            if (!isFile && !isPlainFileName(fileName)) {
                throw new IllegalArgumentException("invalid file name: " + fileName);
            }
            int i = 0;
            while (true) {
                i++;
                receData = br.readLine();
                // readLine returns null at end of stream. Decoding null throws, and the catch
                // turns it into the timeout error object.
                retJSON = new JSONObject(unBase64unGZip(receData));
                logger.warn(retJSON.toString());
                if (!retJSON.has("error")) {
                    count = retJSON.getInt("count");
                    sum = retJSON.getInt("sum");
                    Map<String, Object> map = new HashMap<>();
                    if (!isFile) {
                        map.put("fileName", Utils.getUserFilePath() + fileName);
                    }
                    map.put("count", count);
                    map.put("sum", sum);
                    map.put("data", retJSON.get("data"));
                    PictureUtils.getInstance().addPictureInfo(map);
                    logger.warn(i);
                    // Parts keep arriving until one has count equal to sum. Example: sum 3 gives
                    // parts 1, 2 and 3, three addPictureInfo calls, then one ack.
                    if (count != sum) {
                        continue;
                    }
                }
                break;
            }
            // A complete transfer is acknowledged with "ok" under the reply's opt. The reply must
            // carry "opt", or getString throws into the catch.
            if (count == sum && count != 0) {
                backJSON = new JSONObject();
                backJSON.put("opt", retJSON.getString("opt"));
                backJSON.put("ok", "ok");
                bw.write(GZipBase64(backJSON.toString().getBytes()) + "\r\n");
                bw.flush();
                return backJSON;
            } else {
                // An incomplete or error result still sends an error ack before returning the last
                // reply received.
                backJSON = new JSONObject();
                backJSON.put("opt", retJSON.getString("opt"));
                backJSON.put("error", "count != sum");
                bw.write(GZipBase64(backJSON.toString().getBytes()) + "\r\n");
                bw.flush();
            }
            return retJSON;
        } catch (Exception excp) {
            logger.warn(Lib.getTrace(excp));
            JSONObject retJSON = new JSONObject();
            retJSON.put("error", "服务器请求超时，请重试");
            return retJSON;
        } finally {
            if (br != null) br.close();
            if (bw != null) bw.close();
            if (sock != null) sock.close();
        }
    }

    /**
     * Waits for the single final reply.
     */
    public JSONObject sendJsonList(List<JSONObject> jsonList, int timeout) throws Exception {
        return sendJsonList(jsonList, timeout, true);
    }

    /**
     * Sends a header frame, then data parts, over a fresh short-port socket. The header is the
     * list's first element; an error in its reply is returned at once. Otherwise the header is
     * removed from the caller's list, so the list is changed in place. The remaining parts are
     * numbered count 1..n with sum n unless already set. Example: five elements give a header plus
     * parts 1 to 4 of 4.
     */
    public JSONObject sendJsonList(List<JSONObject> jsonList, int timeout, boolean isResult) throws Exception {
        Socket sock = null;
        BufferedWriter bw = null;
        BufferedReader br = null;
        try {
            sock = new Socket();
            SocketAddress socAddress;
            if (Config.Conf != null && Config.Conf.has("data.domain") && Config.Conf.has("data.short.port")) {
                socAddress = new InetSocketAddress(Config.Conf.getString("data.domain"), Config.Conf.getInt("data.short.port"));
            } else {
                socAddress = new InetSocketAddress(Config.defServAddr, Config.defServShortPort);
            }
            sock.setTcpNoDelay(true);
            sock.setReceiveBufferSize(60000);
            sock.setSendBufferSize(60000);
            sock.connect(socAddress, 3000);
            sock.setSoTimeout(timeout);

            bw = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
            br = new BufferedReader(new InputStreamReader(sock.getInputStream()));

            String receData;

            bw.write(GZipBase64(jsonList.get(0).toString().getBytes()) + "\r\n");
            bw.flush();
            receData = br.readLine();
            JSONObject receJSON = new JSONObject(unBase64unGZip(receData));
            if (receJSON.has("error")) {
                return receJSON;
            }
            jsonList.remove(0);

            int sum = jsonList.size();
            for (int i = 0; i < jsonList.size(); i++) {
                JSONObject json = jsonList.get(i);
                if (!json.has("count")) {
                    json.put("count", i + 1);
                }
                if (!json.has("sum")) {
                    json.put("sum", sum);
                }
                logger.warn((i + 1) + "\t" + sum + "\t" + "sendJSON:" + json.toString());
                bw.write(GZipBase64(json.toString().getBytes()) + "\r\n");
                bw.flush();
            }
            // Without isResult nothing more is read, and the error-shaped object comes back even
            // though all parts were written.
            if (isResult) {
                String recvLine = br.readLine();
                return new JSONObject(unBase64unGZip(recvLine));
            }
            JSONObject retjson = new JSONObject();
            retjson.put("error", "服务器请求超时，请重试");
            return retjson;
        } catch (Exception excp) {
            logger.warn(Lib.getTrace(excp));
            JSONObject retjson = new JSONObject();
            // A connect failure, a read timeout or an error while writing any part all yield this
            // single error.
            retjson.put("error", "数据发送失败！");
            return retjson;
        } finally {
            if (br != null) br.close();
            if (bw != null) bw.close();
            if (sock != null) sock.close();
        }
    }

    /**
     * Sends every part on the persistent channel under one shared id, generated unless a part
     * already has its own. Parts get count 1..n and sum n unless set, and then the method waits
     * for one reply keyed by the generated id, as sendjson does. Example: three parts share one id
     * and carry count 1, 2 and 3 with sum 3.
     */
    public JSONObject sendJSONList(List<JSONObject> jsonList, long timeout) throws Exception {
        if (channelfuture == null) {
            JSONObject retjson = new JSONObject();
            retjson.put("error", "服务器离线，请检测网络");
            return retjson;
        }
        try {
            String id = UUID.randomUUID().toString().replaceAll("-", "");

            int sum = jsonList.size();
            for (int i = 0; i < sum; i++) {
                JSONObject json = jsonList.get(i);
                if (!json.has("count")) {
                    json.put("count", i + 1);
                }
                if (!json.has("sum")) {
                    json.put("sum", sum);
                }
                if (!json.has("id")) {
                    json.put("id", id);
                }
                logger.warn("sendJSON:" + json.toString());
                channelfuture.channel().writeAndFlush(GZipBase64(json.toString().getBytes()) + "\r\n");
            }
            long stoptime = new Date().getTime() + timeout;
            while (new Date().getTime() <= stoptime && stoptime - new Date().getTime() > 0) {
                synchronized (responses) {
                    responses.wait(stoptime - new Date().getTime());
                }
                responses_lock.lock();
                try {
                    if (responses.containsKey(id)) {
                        return responses.remove(id);
                    }
                } finally {
                    responses_lock.unlock();
                }
            }
        } catch (Exception excp) {
            logger.warn(Lib.getTrace(excp));
        }
        JSONObject retjson = new JSONObject();
        retjson.put("error", "服务器请求超时，请重试");
        return retjson;
    }

    /**
     * Same as the two-argument form, except that isResult false returns the timeout error object
     * right after writing, without waiting.
     */
    public JSONObject sendJSONList(List<JSONObject> jsonList, long timeout, boolean isResult) throws Exception {
        if (channelfuture == null) {
            JSONObject retjson = new JSONObject();
            retjson.put("error", "服务器离线，请检测网络");
            return retjson;
        }
        try {
            String id = UUID.randomUUID().toString().replaceAll("-", "");

            int sum = jsonList.size();
            for (int i = 0; i < sum; i++) {
                JSONObject json = jsonList.get(i);
                if (!json.has("count")) {
                    json.put("count", i + 1);
                }
                if (!json.has("sum")) {
                    json.put("sum", sum);
                }
                if (!json.has("id")) {
                    json.put("id", id);
                }
                logger.warn("sendJSON:" + json.toString());
                channelfuture.channel().writeAndFlush(GZipBase64(json.toString().getBytes()) + "\r\n");
            }
            long stoptime = new Date().getTime() + timeout;
            while (isResult && new Date().getTime() <= stoptime && stoptime - new Date().getTime() > 0) {
                synchronized (responses) {
                    responses.wait(stoptime - new Date().getTime());
                }
                responses_lock.lock();
                try {
                    if (responses.containsKey(id)) {
                        return responses.remove(id);
                    }
                } finally {
                    responses_lock.unlock();
                }
            }
        } catch (Exception excp) {
            logger.warn(Lib.getTrace(excp));
        }
        JSONObject retjson = new JSONObject();
        retjson.put("error", "服务器请求超时，请重试");
        return retjson;
    }

    /**
     * Reports the device uuid, the last known latitude and longitude from AmapServ,
     * Config.distance, and the username when logged in, then waits up to 3000 ms. Any build
     * failure becomes an error object holding the stack trace; null comes back only if even that
     * object cannot be built.
     */
    public JSONObject sendheartbeat() {
        try {
            JSONObject hb_info = new JSONObject();
            hb_info.put("opt", "heartbeat");
            if (Config.Conf != null && Config.Conf.has("uuid")) {
                hb_info.put("uuid", Config.Conf.getString("uuid"));
            }
            hb_info.put("lat", AmapServ.latest_lat);
            hb_info.put("lon", AmapServ.latest_lon);
            hb_info.put("m", Config.distance);
            if (Config.isLogin) {
                hb_info.put("username", Config.getLoginInfo("username", String.class, ""));
            }
            return sendjson(hb_info, 3000);
        } catch (Exception excp) {
            try {
                JSONObject errjson = new JSONObject();
                errjson.put("error", Lib.getTrace(excp));
                return errjson;
            } catch (Exception ex) {
                logger.warn(Lib.getTrace(ex));
            }
            logger.warn(Lib.getTrace(excp));
            return null;
        }
    }

    /**
     * Beats repeatedly, with Lib.sleep(3L) between beats, for as long as it is the current
     * heartbeat thread. A reply with "error", which includes the offline and timeout cases from
     * sendjson, counts as a lost link.
     */
    public class heartbeat implements Runnable {

        @Override
        public void run() {
            JSONObject retJson;
            while (thread_heartbeat_id > 0 && Thread.currentThread().getId() == thread_heartbeat_id) {
                retJson = sendheartbeat();
                logger.warn(retJson.toString());
                if (retJson.has("error")) {
                    // The no-response error is added only if neither it nor the harder disconnect
                    // error is already cached, so a disconnect reported by the connect loop is not
                    // downgraded.
                    if (!(ErrorCache.has(getString(R.string.server_disconnect)) || ErrorCache.has(getString(R.string.server_no_response)))) {
                        ErrorCache.add(getString(R.string.server_no_response));
                    }
                    Intent intent = new Intent("hl.doctor.netserv.disconnect");
                    sendBroadcast(intent);
                    isConnected = false;
                    // user_status 0 is what makes the connect loop resend the saved login after
                    // its next successful connect.
                    Config.user_status = 0;
                } else {
                    // A good reply clears only the no-response error. A cached disconnect error is
                    // cleared by the connect loop when it reconnects.
                    if (ErrorCache.has(getString(R.string.server_no_response))) {
                        ErrorCache.del(getString(R.string.server_no_response));
                    }
                    if (!isConnected) {
                        Intent intent = new Intent("hl.doctor.netserv.connected");
                        sendBroadcast(intent);
                        isConnected = true;
                    }
                }
                Lib.sleep(3L);
            }

        }
    }

    /**
     * Returns the complete gzip stream, header included. A null return applies only when the
     * output is 10 bytes or shorter.
     */
    public static byte[] GZip(byte[] data) throws Exception {
        byte[] b = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            try {
                gzip.write(data);
                gzip.finish();
            } finally {
                gzip.close();
            }
            b = bos.toByteArray();
        } finally {
            bos.close();
        }
        if (b.length <= 10) return null;
        else return b;
    }

    /**
     * Compresses, then drops the first 10 bytes, the fixed gzip header, before encoding.
     * unBase64unGZip rebuilds that header on receipt, so the two must change together.
     */
    public static String GZipBase64(byte[] data) throws Exception {
        byte[] b = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            try {
                gzip.write(data);
                gzip.finish();
            } finally {
                gzip.close();
            }
            b = bos.toByteArray();
        } finally {
            bos.close();
        }
        if (b.length <= 10) return null;
        byte[] b2 = new byte[b.length - 10];
        System.arraycopy(b, 10, b2, 0, b2.length);
        // Base64.DEFAULT breaks lines every 76 characters. Removing the newlines
        // keeps each frame on one line, since frames are split at line endings and a wrapped frame
        // would arrive as several broken ones.
        return Base64.encodeToString(b2, Base64.DEFAULT).replaceAll("\\n", "");
    }

    /**
     * Inverse of GZipBase64: decodes Base64, restores a 10-byte gzip header in front, inflates in
     * 1 KB reads and builds the text with the default charset, matching the default getBytes()
     * used when sending. On any failure the streams are closed and the error is rethrown to the
     * caller.
     */
    public static String unBase64unGZip(String compressedStr) throws Exception {
        ByteArrayOutputStream out = null;
        ByteArrayInputStream in = null;
        GZIPInputStream zin = null;
        String decompressed;
        try {
            out = new ByteArrayOutputStream();
            byte[] b2 = Base64.decode(compressedStr.getBytes(), Base64.DEFAULT);
            byte[] b = new byte[b2.length + 10];
            System.arraycopy(b2, 0, b, 10, b2.length);
            // Only the gzip magic bytes and the deflate method byte are set. The other header
            // bytes stay zero, meaning no optional header fields, which GZIPInputStream accepts.
            b[0] = (byte) 0x1f;
            b[1] = (byte) 0x8b;
            b[2] = 8;

            in = new ByteArrayInputStream(b);
            zin = new GZIPInputStream(in);
            byte[] buffer = new byte[1024];
            int offset = -1;
            while ((offset = zin.read(buffer)) != -1) {
                out.write(buffer, 0, offset);
            }
            decompressed = out.toString();
        } catch (Throwable e) {
            if (zin != null) {
                try {
                    zin.close();
                } catch (Exception excp) {
                    logger.warn(Lib.getTrace(excp));
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception excp) {
                    logger.warn(Lib.getTrace(excp));
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception excp) {
                    logger.warn(Lib.getTrace(excp));
                }
            }
            throw e;
        }
        try {
            zin.close();
        } catch (Exception excp) {
            logger.warn(Lib.getTrace(excp));
        }
        try {
            in.close();
        } catch (Exception excp) {
            logger.warn(Lib.getTrace(excp));
        }
        try {
            out.close();
        } catch (Exception excp) {
            logger.warn(Lib.getTrace(excp));
        }
        return decompressed;
    }

    /**
     * Prunes replies that no sender claimed. Each pass removes at most one entry and then breaks,
     * so the iterator is never used after a removal. After a removal it loops again at once
     * without sleeping, and it sleeps with Lib.sleep(30L) only after a pass that removed nothing.
     */
    public class monitor implements Runnable {

        @Override
        public void run() {
            boolean hasRm;
            Iterator iterator;
            String key;
            JSONObject obj;
            boolean has;
            while (thread_monitor_id > 0 && Thread.currentThread().getId() == thread_monitor_id) {
                hasRm = false;
                try {
                    responses_lock.lock();
                    try {
                        if (responses.size() > 0) {
                            iterator = responses.keySet().iterator();
                            while (iterator.hasNext()) {
                                key = (String) iterator.next();
                                obj = responses.get(key);
                                has = obj.has("timeoutlong");
                                // An entry is dropped if it has no receive stamp or was stored
                                // more than 20000 ms ago. Example: a reply stored at t is still
                                // kept at t+19 s and removed on the first pass after t+20 s.
                                if (!has || (new Date().getTime() - obj.getLong("timeoutlong") > 1000 * 20)) {
                                    logger.warn("netserv remove " + obj);
                                    responses.remove(key);
                                    hasRm = true;
                                    break;
                                }
                            }
                        }
                    } finally {
                        responses_lock.unlock();
                    }
                    if (hasRm) continue;
                    Lib.sleep(30L);
                } catch (Exception excp) {
                    logger.error(Lib.getTrace(excp));
                }
            }
        }
    }

    /**
     * Connect loop. Each attempt closes any old channel, builds a fresh event loop group and
     * pipeline, connects, resends the saved login if needed, and then blocks until the channel
     * closes. The finally block always clears the connection state, and the loop tries again 500
     * ms later for as long as it is the current net thread.
     */
    public class deamon implements Runnable {
        public void run() {

            // The cache starts with only the network-unavailable error, which stays until the
            // first successful connect clears the cache.
            ErrorCache.clr();
            if (!ErrorCache.has("网络连接不可用")) {
                ErrorCache.add("网络连接不可用");
            }
            while (
                    thread_net_id > 0 && thread_net_id == Thread.currentThread().getId()) {
                try {
                    if (channelfuture != null)
                        channelfuture.channel().close();
                    Groups = new NioEventLoopGroup(1);
                    try {
                        Bootstrap b = new Bootstrap();
                        b.group(Groups);
                        b.channel(NioSocketChannel.class);
                        b.option(ChannelOption.TCP_NODELAY, true);
                        b.handler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel ch) throws Exception {
                                // Connect attempts fail after 3000 ms and reach the catch.
                                ch.config().setConnectTimeoutMillis(3000);
                                // Reader idle of 180 s closes the channel, writer idle of 120 s
                                // sends a heartbeat, and all-idle detection is off. Both events
                                // are handled in RecvDataHandler.userEventTriggered.
                                ch.pipeline().addLast(new IdleStateHandler(180, 120, 0, TimeUnit.SECONDS));
                                // Splits incoming data on line endings. A frame over 60000
                                // characters raises an exception, exceptionCaught closes the
                                // channel, and the loop reconnects.
                                ch.pipeline().addLast(new DelimiterBasedFrameDecoder(60000, Delimiters.lineDelimiter()));
                                ch.pipeline().addLast("decoder", new StringDecoder());
                                ch.pipeline().addLast("encoder", new StringEncoder());
                                ch.pipeline().addLast(new RecvDataHandler());
                            }
                        });
                        SocketAddress addr;
                        // The long-lived port is data.port. The short-lived sockets use
                        // data.short.port on the same domain.
                        if (Config.Conf != null && Config.Conf.has("data.domain") && Config.Conf.has("data.port")) {
                            addr = new InetSocketAddress(
                                    Config.Conf.getString("data.domain"),
                                    Config.Conf.getInt("data.port"));
                        } else {
                            addr = new InetSocketAddress(
                                    Config.defServAddr,
                                    Config.defServPort);
                        }
                        // sync blocks until connected and rethrows a connect failure into the
                        // catch below.
                        channelfuture = b.connect(addr).sync();
                        logger.warn("netty connected success");
                        // A fresh connection clears every cached error, including the disconnect
                        // and network errors added before.
                        ErrorCache.clr();
                        // The login is resent only while user_status is 0. The heartbeat loop, the
                        // catch and the finally block reset it to 0 on each loss, and
                        // dealLoginJSON sets it to 1 after a good login.
                        if (Config.user_status == 0) {
                            if (LoginActivity.login_json != null) {
                                // This wait runs on the connect thread while the Netty event loop
                                // delivers the reply, so waiting here does not block reception.
                                // LoginActivity's JSON takes priority over Config's.
                                JSONObject retJSON = sendjson(LoginActivity.login_json);
                                if (retJSON != null) {
                                    dealLoginJSON(LoginActivity.login_json, retJSON);
                                }
                            } else if (Config.login_json != null) {
                                JSONObject retJSON = sendjson(Config.login_json);
                                if (retJSON != null) {
                                    dealLoginJSON(Config.login_json, retJSON);
                                }
                            }
                        }
                        // Blocks until the channel closes from idle timeout, an exception,
                        // restart_net or an interrupt.
                        channelfuture.channel().closeFuture().sync();
                    } catch (Exception excp) {
                        logger.error(Lib.getTrace(excp));
                        // The cached no-response error is swapped for the disconnect error, which
                        // the heartbeat loop then leaves in place.
                        if (ErrorCache.has(getString(R.string.server_no_response))) {
                            ErrorCache.del(getString(R.string.server_no_response));
                        }
                        if (!ErrorCache.has(getString(R.string.server_disconnect))) {
                            ErrorCache.add(getString(R.string.server_disconnect));
                        }
                        Intent intent = new Intent("hl.doctor.netserv.disconnect");
                        sendBroadcast(intent);
                        isConnected = false;
                        Config.user_status = 0;
                    } finally {
                        if (channelfuture != null) {
                            channelfuture.channel().close();
                            channelfuture = null;
                        }
                        Intent intent = new Intent("hl.doctor.netserv.disconnect");
                        sendBroadcast(intent);
                        isConnected = false;
                        Config.user_status = 0;
                        // Shuts down this attempt's group. The next iteration builds a new one
                        // before connecting.
                        Groups.shutdownGracefully();
                    }
                    Lib.msleep(500L);
                } catch (Exception e) {
                    logger.error(Lib.getTrace(e));
                }
            }
        }
    }

    /**
     * Applies a login reply. An "error" in the reply is posted to the handler's "login" branch as
     * a failure. Otherwise a new login info is built from the request and the reply, and only
     * when it is complete is it assigned to Config.LoginInfo, user_status set to 1 and "ok"
     * posted. The reply must hold "user" and the request "username"; if either is missing,
     * getString throws to the caller.
     */
    private void dealLoginJSON(JSONObject jsonObject, JSONObject retJSON) throws Exception {
        ErrorCache.clr();
        if (retJSON.has("error")) {
            handler.sendMessage(getHandlerMessage("login", retJSON.getString("error")));
        } else {
            JSONObject loginInfo = new JSONObject();
            if (retJSON.has("closetime")) {
                // distance + 1 > 0 accepts any distance of zero or more. Example: 0 is accepted
                // and -1 is rejected as expired, which posts the failure and leaves
                // Config.LoginInfo unchanged.
                long distance = Utils.getTimeDistance(Utils.getNowDate(), retJSON.getString("closetime"));
                if ((distance + 1) > 0) {
                    loginInfo.put("closetime", retJSON.getString("closetime"));
                } else {
                    handler.sendMessage(getHandlerMessage("login", "会员已过期"));
                    return;
                }
            }
            boolean haschange = false;
            // A negative stored coordinate is taken as not yet known, so the server's coordinates
            // are used only until a real fix arrives. When either is set, the LatLng is rebuilt
            // and the accuracy is set to 200.
            if (retJSON.has("lat") && AmapServ.latest_lat < 0) {
                AmapServ.latest_lat = retJSON.getDouble("lat");
                haschange = true;
            }
            if (retJSON.has("lon") && AmapServ.latest_lon < 0) {
                AmapServ.latest_lon = retJSON.getDouble("lon");
                haschange = true;
            }
            if (haschange) {
                AmapServ.latest_latlon = new LatLng(
                        AmapServ.latest_lat,
                        AmapServ.latest_lon
                );
                AmapServ.latest_accuracy = 200;
            }
            // Records Config.isLogin as it was at the moment the reply was handled.
            loginInfo.put("identity", Config.isLogin);
            if (jsonObject.has("isAutoLogin")) {
                loginInfo.put("isAutoLogin", jsonObject.getBoolean("isAutoLogin"));
            }
            if (retJSON.has("invitecode")) {
                loginInfo.put("invitecode", retJSON.getString("invitecode"));
            }
            if (retJSON.has("persontype")) {
                // The server sends persontype as a string; it is stored as an Integer, and a
                // non-numeric value throws to the caller.
                loginInfo.put("persontype", Integer.valueOf(retJSON.getString("persontype")));
            }
            loginInfo.put("user", retJSON.getString("user"));
            loginInfo.put("username", jsonObject.getString("username"));
            // The password is copied from the request only when the reply contains a password key.
            if (retJSON.has("password")) {
                loginInfo.put("password", jsonObject.getString("password"));
            }
            if (retJSON.has("token")) {
                loginInfo.put("token", retJSON.getString("token"));
            }
            if (retJSON.has("braceletid")) {
                loginInfo.put("braceletid", retJSON.getString("braceletid"));
            }
            if (retJSON.has("openid")) {
                loginInfo.put("openid", retJSON.getString("openid"));
            }
            Config.LoginInfo = loginInfo;
            Config.user_status = 1;
            handler.sendMessage(getHandlerMessage("login", "ok"));
        }
    }

    /**
     * Runs on the Netty event loop thread. Each frame is decoded and must have a non-blank "opt"
     * and "id", or it is ignored. Known push types are turned into handler messages, activity
     * starts or picture parts, and any other frame is treated as a reply and stored for a waiting
     * sender.
     */
    public class RecvDataHandler extends ChannelInboundHandlerAdapter {

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            try {
                // A fresh formatter per frame, since SimpleDateFormat instances are not
                // thread-safe.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                JSONObject recvdata = new JSONObject(unBase64unGZip((String) msg));
                logger.warn("receiveJSON:" + maskForLog(recvdata));
                if (recvdata.has("opt") && recvdata.getString("opt").trim().length() > 0 && recvdata.has("id") && recvdata.getString("id").trim().length() > 0) {
                    String opt = recvdata.getString("opt");
                    if (opt.equals("notice")) {
                        // Missing time and read flags are filled in before the notice is saved, so
                        // stored notices always carry both.
                        if (!recvdata.has("time")) {
                            recvdata.put("time", sdf.format(new Date()));
                        }
                        if (!recvdata.has("isread")) {
                            recvdata.put("isread", false);
                        }
                        Message message = new Message();
                        Bundle data = new Bundle();
                        data.putString("opt", "notice");
                        data.putString("data", recvdata.getString("data"));
                        message.setData(data);
                        // The open notice list reloads from the file, so it is told once the write is done.
                        NoticeDataUtils.getInstance().saveNoticeData(recvdata, Config.noticeFileName).get();
                        handler.sendMessage(message);
                    } else if (opt.equals("person")) {
                        Bundle data = new Bundle();
                        data.putString("data", recvdata.toString());
                        handler.sendMessage(getHandlerMessage(data, "person"));
                    } else if (opt.equals("request_sos")) {
                        Message message = Message.obtain();
                        Bundle data = new Bundle();
                        data.putString("opt", "request_sos");
                        data.putString("data", recvdata.toString());
                        message.setData(data);
                        handler.sendMessage(message);
                    } else if (opt.equals("result_sos")) {
                        Message message = Message.obtain();
                        Bundle data = new Bundle();
                        data.putString("opt", "result_sos");
                        data.putString("data", recvdata.toString());
                        message.setData(data);
                        handler.sendMessage(message);
                    } else if (opt.equals("header")) {
                        if (recvdata.has("data")) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("id", recvdata.getString("id"));
                            // The user's own header goes to header.jpg in the user folder. Other
                            // users' headers use "<username>.jpg", and only when the username
                            // passes isPlainFileName; otherwise the frame is dropped. Missing
                            // count, sum or username throws and the frame is dropped.
                            if (recvdata.getString("username").equals(Config.Conf.getString(getString(R.string.app_username)))) {
                                map.put("fileName", Utils.getUserFilePath() + "header.jpg");
                            } else if (isPlainFileName(recvdata.getString("username"))) {
                                map.put("fileName", recvdata.getString("username") + ".jpg");
                            } else {
                                logger.warn("header ignored, invalid username");
                                return;
                            }
                            map.put("count", recvdata.getInt("count"));
                            map.put("sum", recvdata.getInt("sum"));
                            map.put("data", recvdata.get("data"));
                            PictureUtils.getInstance().addPictureInfo(map);
                        }
                    } else if (opt.equals("notice_apply")) {
                        if (!recvdata.has("time")) {
                            recvdata.put("time", sdf.format(new Date()));
                        }
                        if (!recvdata.has("isread")) {
                            recvdata.put("isread", false);
                        }
                        if (!recvdata.has("type")) {
                            recvdata.put("type", "apply");
                        }
                        if (!recvdata.has("isAgree")) {
                            recvdata.put("isAgree", 0);
                        }
                        Message message = new Message();
                        Bundle data = new Bundle();
                        data.putString("opt", "notice_apply");
                        data.putString("name", recvdata.getString("name"));
                        data.putString("content", recvdata.getString("username"));
                        message.setData(data);
                        handler.sendMessage(message);
                    } else if (opt.equals("message") && recvdata.has("chatid")) {
                        if (recvdata.has("chatid")) {
                            // Defaults of unread and status 0 are applied before saving, so the
                            // stored JSON carries them even if the server omitted them.
                            if (!recvdata.has("isread")) {
                                recvdata.put("isread", false);
                            }
                            if (!recvdata.has("status")) {
                                recvdata.put("status", 0);
                            }
                            ChatMsg chatMsg = new ChatMsg();
                            chatMsg.setMsgID(recvdata.getString("id"));
                            // type, time and sender are required. A missing key throws, and the
                            // message is neither saved nor shown.
                            chatMsg.setType(recvdata.getInt("type"));
                            chatMsg.setTime(recvdata.getString("time"));
                            chatMsg.setSendID(recvdata.getString("sender"));
                            chatMsg.setReceiveID(recvdata.getString("chatid"));
                            if (recvdata.has("content")) {
                                chatMsg.setContent(recvdata.getString("content"));
                            }
                            ChatMsgUtils.saveChatMsg(recvdata.getString("chatid"), recvdata);
                            Bundle data = new Bundle();
                            data.putString("opt", "message");
                            data.putParcelable("data", chatMsg);
                            data.putString("id", recvdata.getString("id"));
                            handler.sendMessage(getHandlerMessage(data, "message"));
                        }
                    } else if (opt.equals("request_audio") && recvdata.has("state")) {
                        // State 1 opens the call screen as an incoming request, state 2 passes the
                        // UDP endpoint to the handler with "" or 0 for missing fields, and state 3
                        // posts cancel_audio. Any other state is ignored.
                        int state = recvdata.getInt("state");
                        if (state == 1) {
                            Intent intent = new Intent(NetServ.this, AudioChatActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("type", 1);
                            intent.putExtra("id", recvdata.getString("id"));
                            intent.putExtra("opt", recvdata.getString("opt"));
                            intent.putExtra("state", recvdata.getInt("state"));
                            intent.putExtra("request_id", recvdata.getString("request_id"));
                            startActivity(intent);
                        } else if (state == 2) {
                            String udp_ip = "";
                            if (recvdata.has("udp_ip"))
                                udp_ip = recvdata.getString("udp_ip");
                            int udp_port = 0;
                            if (recvdata.has("udp_port"))
                                udp_port = recvdata.getInt("udp_port");
                            int person_id = 0;
                            if (recvdata.has("person_id"))
                                person_id = recvdata.getInt("person_id");
                            int chat_id = 0;
                            if (recvdata.has("chat_id"))
                                chat_id = recvdata.getInt("chat_id");
                            Message message = new Message();
                            Bundle data = new Bundle();
                            data.putString("opt", opt);
                            data.putString("UDP_IP", udp_ip);
                            data.putInt("UDP_PORT", udp_port);
                            data.putInt("PERSON_ID", person_id);
                            data.putInt("CHAT_ID", chat_id);
                            message.setData(data);
                            handler.sendMessage(message);
                        } else if (state == 3) {
                            Message message = new Message();
                            Bundle data = new Bundle();
                            data.putString("opt", "cancel_audio");
                            message.setData(data);
                            handler.sendMessage(message);
                        }
                    } else if (opt.equals("call_audio") && recvdata.has("state")) {
                        // Unlike request_audio there is no state 1, so this opt never opens a call
                        // screen by itself.
                        int state = recvdata.getInt("state");
                        if (state == 2) {
                            String udp_ip = "";
                            if (recvdata.has("udp_ip"))
                                udp_ip = recvdata.getString("udp_ip");
                            int udp_port = 0;
                            if (recvdata.has("udp_port"))
                                udp_port = recvdata.getInt("udp_port");
                            int person_id = 0;
                            if (recvdata.has("person_id"))
                                person_id = recvdata.getInt("person_id");
                            int chat_id = 0;
                            if (recvdata.has("chat_id"))
                                chat_id = recvdata.getInt("chat_id");
                            Message message = new Message();
                            Bundle data = new Bundle();
                            data.putString("opt", opt);
                            data.putString("UDP_IP", udp_ip);
                            data.putInt("UDP_PORT", udp_port);
                            data.putInt("PERSON_ID", person_id);
                            data.putInt("CHAT_ID", chat_id);
                            message.setData(data);
                            handler.sendMessage(message);
                        } else if (state == 3) {
                            Message message = new Message();
                            Bundle data = new Bundle();
                            data.putString("opt", "cancel_audio");
                            message.setData(data);
                            handler.sendMessage(message);
                        }
                    } else if (opt.equals("call_video") && recvdata.has("state")) {
                        int state = recvdata.getInt("state");
                        if (state == 2) {
                            // Both ports are required here. A missing key throws and the frame is
                            // dropped, unlike the audio branches, which default to 0.
                            int udp_video = recvdata.getInt("udp_video");
                            int udp_audio = recvdata.getInt("udp_audio");
                            Message message = new Message();
                            Bundle data = new Bundle();
                            data.putString("opt", opt);
                            data.putInt("UDP_VIDEO", udp_video);
                            data.putInt("UDP_AUDIO", udp_audio);
                            message.setData(data);
                            handler.sendMessage(message);
                        } else if (state == 3) {
                            Message message = new Message();
                            Bundle data = new Bundle();
                            data.putString("opt", "cancel_video");
                            message.setData(data);
                            handler.sendMessage(message);
                        }
                    } else if (opt.equals("request_video") && recvdata.has("state")) {
                        int state = recvdata.getInt("state");
                        // State 1 opens the video call screen as an incoming request. States 2 and
                        // 3 behave as in call_video.
                        if (state == 1) {
                            Intent intent = new Intent(NetServ.this, VideoChatActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("type", 1);
                            intent.putExtra("id", recvdata.getString("id"));
                            intent.putExtra("opt", recvdata.getString("opt"));
                            intent.putExtra("state", recvdata.getInt("state"));
                            intent.putExtra("request_id", recvdata.getString("request_id"));
                            startActivity(intent);
                        } else if (state == 2) {
                            int udp_video = recvdata.getInt("udp_video");
                            int udp_audio = recvdata.getInt("udp_audio");
                            Message message = new Message();
                            Bundle data = new Bundle();
                            data.putString("opt", opt);
                            data.putInt("UDP_VIDEO", udp_video);
                            data.putInt("UDP_AUDIO", udp_audio);
                            message.setData(data);
                            handler.sendMessage(message);
                        } else if (state == 3) {
                            Message message = new Message();
                            Bundle data = new Bundle();
                            data.putString("opt", "cancel_video");
                            message.setData(data);
                            handler.sendMessage(message);
                        }
                    } else if (opt.equals("knowledge_image") && recvdata.has("count")) {
                        // knowledge images carrying a count are ignored
                    } else if (opt.equals("know_add")) {
                        // The "ok" text is unused by the handler, which only broadcasts the update
                        // and notifies.
                        handler.sendMessage(getHandlerMessage("know_add", "ok"));
                    } else if (opt.equals("cancel_sos") && recvdata.has("sos_id")) {
                        Bundle data = new Bundle();
                        // With an error only the error is passed on, so the handler puts a null
                        // sos_id into the broadcast. Without one, "ok" and the sos_id are sent.
                        if (recvdata.has("error")) {
                            data.putString("error", recvdata.getString("error"));
                            handler.sendMessage(getHandlerMessage(data, "cancel_sos"));
                        } else {
                            data.putString("error", "ok");
                            data.putString("sos_id", recvdata.getString("sos_id"));
                            handler.sendMessage(getHandlerMessage(data, "cancel_sos"));
                        }
                    } else if (opt.equals("arrive") && recvdata.has("sos_id")) {
                        Message message = new Message();
                        Bundle data = new Bundle();
                        data.putString("opt", "arrive");
                        if (recvdata.has("sos_id")) {
                            data.putString("sos_id", recvdata.getString("sos_id"));
                            // A reply without "error" is reported as "ok".
                            if (recvdata.has("error")) {
                                data.putString("error", recvdata.getString("error"));
                            } else {
                                data.putString("error", "ok");
                            }
                        } else {
                            data.putString("sos_id", "");
                            if (recvdata.has("error")) {
                                data.putString("error", recvdata.getString("error"));
                            } else {
                                data.putString("error", "缺失救援信息！");
                            }
                        }
                        message.setData(data);
                        handler.sendMessage(message);
                    } else {
                        // The receive time stamp lets the monitor drop the reply after 20 s if
                        // nobody claims it.
                        recvdata.put("timeoutlong", new Date().getTime());
                        responses_lock.lock();
                        try {
                            // The id is trimmed, so a sender's id must not carry surrounding
                            // spaces, or its lookup will miss.
                            responses.put(recvdata.getString("id").trim(), recvdata);
                        } finally {
                            responses_lock.unlock();
                        }
                        // Wakes every waiting sender. Each checks the map for its own id and waits
                        // again on a miss.
                        synchronized (responses) {
                            responses.notifyAll();
                        }
                    }
                }
            } catch (Exception excp) {
                logger.warn(Lib.getTrace(excp));
            }
        }

        @Override
        public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
            super.channelReadComplete(ctx);
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            // Removing this handler closes the channel, which ends the connect loop's wait.
            ctx.close();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Any pipeline error closes the channel, and the connect loop then reconnects after
            // its finally block and 500 ms pause.
            ctx.close();
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // The event is forwarded first so later handlers still see it.
            ctx.fireUserEventTriggered(evt);
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent event = (IdleStateEvent) evt;
                IdleState state = event.state();
                // No write for 120 s triggers a heartbeat, and no read for 180 s closes the
                // channel to force a fresh connection.
                if (state == IdleState.WRITER_IDLE) {
                    logger.warn("NetServ WRITER_IDLE!");
                    sendheartbeat().has("error");
                } else if (state == IdleState.READER_IDLE) {
                    ctx.close();
                }
            }
        }
    };

    /**
     * Carries no "opt" key, so the main handler takes no action on it.
     */
    protected Message getHandlerMessage(String error) {
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putString("error", error);
        message.setData(data);
        return message;
    }

    protected Message getHandlerMessage(String opt, String error) {
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putString("opt", opt);
        data.putString("error", error);
        message.setData(data);
        return message;
    }

    /**
     * Adds "opt" to the caller's Bundle itself rather than to a copy.
     */
    protected Message getHandlerMessage(Bundle data, String opt) {
        Message message = Message.obtain();
        data.putString("opt", opt);
        message.setData(data);
        return message;
    }

    /**
     * Resets both counters so the next notification is numbered 1. cancelAll removes every
     * notification this app has shown, not only chat ones.
     */
    public void clearMessageCount() {
        message_count = 0;
        notification_sum = 0;
        cancelNotification();
    }

    /**
     * Builds the stored chat record. time is the current time, not the original send time.
     */
    private JSONObject composeMessageJSON(ChatMsg chatMsg) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("opt", "message");
        jsonObject.put("chatid", chatMsg.getReceiveID());
        jsonObject.put("type", chatMsg.getType());
        jsonObject.put("content", chatMsg.getContent());
        jsonObject.put("sender", chatMsg.getSendID());
        jsonObject.put("id", chatMsg.getMsgID());
        jsonObject.put("time", Utils.getNowTime());
        jsonObject.put("status", chatMsg.getStatus());
        jsonObject.put("isread", false);
        return jsonObject;
    }

    /**
     * Runs on its own thread because sendRequestData blocks on a socket for up to 10000 ms per
     * read. The message content is the resource id, which becomes the file name. The status is set
     * to failed or finished, the stored record is rewritten, and "request_file" is posted for the
     * broadcast. On an exception it only logs, and no broadcast is sent.
     */
    public void sendRequestChatMsgFile(final ChatMsg chatMsg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "getresource");
                    jsonObject.put("id", chatMsg.getContent());
                    JSONObject retJSON = sendRequestData(jsonObject, 10 * 1000, false);
                    Bundle data = new Bundle();
                    if (retJSON.has("error")) {
                        chatMsg.setStatus(ConstantUtils.MSG_STATUS_FAILED);
                    } else {
                        chatMsg.setStatus(ConstantUtils.MSG_STATUS_FINISH);
                    }
                    data.putParcelable("chatMsg", chatMsg);
                    ChatMsgUtils.modifyChatMsg(composeMessageJSON(chatMsg), chatMsg.getReceiveID());
                    handler.sendMessage(getHandlerMessage(data, "request_file"));
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }

    private void showSOSDialog(final JSONObject jsonObject) {
        try {
            // latitude and longitude arrive as strings and are parsed here; a missing or
            // non-numeric value throws, and no dialog appears.
            String distance = getDistance(Double.parseDouble(jsonObject.getString("latitude")), Double.parseDouble(jsonObject.getString("longitude")));
            String message = "距离您" + distance + "米处，" + jsonObject.getString("user") + "发出了求救信号，是否查看";
            JSONObject params = new JSONObject();
            params.put("status", "warn");
            params.put("content", message);
            params.put("hascancel", true);
            final StatusDialog statusDialog = DialogBuild.build(this, params);
            if (statusDialog.getWindow() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0新特性
                    // An overlay window type lets the dialog appear from a service without an
                    // activity window.
                    statusDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    statusDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
            statusDialog.SetInterface(new DialogBuildInterface() {
                @Override
                public void exec_ok(JSONObject params) {

                    // "View" forwards the SOS to the UI, brings MainActivity forward from this
                    // service context and stops the alarm.
                    Intent intent = new Intent();
                    intent.setAction("hl.doctor.sos");
                    intent.putExtra("data", jsonObject.toString());
                    sendBroadcast(intent);
                    Intent startIntent = new Intent(NetServ.this, MainActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startIntent);
                    exit_mp3();
                }

                @Override
                public void exec_cancel(JSONObject params) {
                    // "Cancel" stops the alarm and tells the server this helper declined.
                    exit_mp3();
                    try {
                        sendSOSResult(jsonObject);
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                }
            });
            statusDialog.SetConfirmName("查看");
            statusDialog.SetCancleName("取消");
            statusDialog.show();
            // Created on the main thread, since showSOSDialog runs inside the main handler. The
            // dismissal therefore runs there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (statusDialog.isShowing()) {
                        statusDialog.dismiss();
                        exit_mp3();
                    }
                }
            }, 1000 * 30);//30秒自动关闭

        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Sends a decline with result false. With isReturn false it does not wait, and the result is
     * discarded.
     */
    private void sendSOSResult(JSONObject jsonObject) throws Exception {
        JSONObject resultJSON = new JSONObject();
        resultJSON.put("opt", "result_sos");
        resultJSON.put("username", jsonObject.getString("username"));
        resultJSON.put("helper_username", Config.getLoginInfo("username", String.class, ""));
        resultJSON.put("result", false);
        resultJSON.put("time", Utils.getNowTime());
        resultJSON.put("sos_id", jsonObject.getString("sos_id"));
        sendjson(resultJSON, 5000, false);
    }

    /**
     * Straight-line distance in meters from the SOS point to the last own position, shown with one
     * decimal. Example: 1234.56 m becomes "1234.6".
     */
    private String getDistance(double latitude, double longitude) {
        LatLng sosLatLng = new LatLng(latitude, longitude);
        float distance = AMapUtils.calculateLineDistance(sosLatLng, AmapServ.latest_latlon);
        DecimalFormat decimalFormat = new DecimalFormat("0.0");//格式化小数
        return decimalFormat.format(distance);
    }

    /**
     * Starts the looping alarm, then a 2000 ms vibration. If either fails, exit_mp3 stops whatever
     * had started.
     */
    private void getSOSInfo() {
        try {
            init_mp3();
            vibrate(1000 * 2);
        } catch (Exception excp) {
            logger.warn(Lib.getTrace(excp));
            exit_mp3();
        }
    }

    /**
     * Shared by init_mp3, play_mp3 and exit_mp3. Only the main thread touches the player through
     * the SOS paths.
     */
    private AudioManager audiomanager = null;
    private MediaPlayer mediaplayer = null;

    /**
     * Releases any earlier player first so only one alarm plays. An empty Config.sosMusicPath
     * selects the bundled sound; otherwise the file Config.default_sosMusic in the user folder is
     * played. It loops until exit_mp3 releases it.
     */
    public void init_mp3() throws Exception {
        if (audiomanager == null) {
            audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (mediaplayer != null) {
            mediaplayer.release();
            mediaplayer = null;
        }
        if (Config.sosMusicPath == null || TextUtils.isEmpty(Config.sosMusicPath)) {
            mediaplayer = MediaPlayer.create(NetServ.this, R.raw.sos_120_music);
        } else {
            mediaplayer = new MediaPlayer();
            mediaplayer.setDataSource(Utils.getUserFilePath() + Config.default_sosMusic);
            mediaplayer.prepare();
        }
        mediaplayer.setLooping(true);
        mediaplayer.start();
    }

    /**
     * Stops the alarm and vibration and clears all notifications. Nulling both fields lets a
     * repeated call do nothing.
     */
    public void exit_mp3() {
        if (mediaplayer != null) {
            mediaplayer.release();
            mediaplayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        cancelNotification();
    }

    /**
     * ring_bool is always true. The bundled-sound branch only creates the player, and only the
     * file branch calls start.
     */
    public void play_mp3() {
        boolean ring_bool = true;
        if (ring_bool) {
            try {
                if (Config.sosMusicPath == null || TextUtils.isEmpty(Config.sosMusicPath)) {
                    mediaplayer = MediaPlayer.create(NetServ.this, R.raw.sos_120_music);
                } else {
                    mediaplayer = new MediaPlayer();
                    mediaplayer.setDataSource(Config.sosMusicPath);
                    mediaplayer.prepare();
                    mediaplayer.start();
                }
            } catch (Exception excp) {
                logger.error(Lib.getTrace(excp));
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void vibrate(long milliseconds) {
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (mVibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(milliseconds, 100);
                mVibrator.vibrate(vibrationEffect);
            } else {
                mVibrator.vibrate(milliseconds);
            }
        }
    }

    private void showNotification(String notice, int id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Creating the channel on every call is harmless, because re-creating an existing channel
        // only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("hl.doctor.notification.id", name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        Intent intent = new Intent();
        // The id picks the action the tap will send. APPLY_ID and any other id fall back to the
        // plain action, which opens MainActivity without a tab.
        if (id == MESSAGE_ID) {
            intent.setAction("hl.doctor.notification.message");
        } else if (id == SOS_ID) {
            intent.setAction("hl.doctor.notification.sos");
        } else if (id == KNOWLEDGE_ID) {
            intent.setAction("hl.doctor.notification.knowledge");
        } else {
            intent.setAction("hl.doctor.notification");
        }
        intent.putExtra("message_count", message_count);
        // Request code 0 with FLAG_UPDATE_CURRENT means notifications with the same action share
        // one PendingIntent whose message_count extra is replaced by the latest value.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "hl.doctor.notification.id")
                .setContentTitle("通知")
                .setContentText(notice)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent)
                .setNumber(++notification_sum)
                .setAutoCancel(true);
        if (RomUtil.isEmui()) {
            BadgeUtils.setHuaweiBadge(getApplicationContext(), notification_sum);
        }
        if (RomUtil.isOppo()) {
            BadgeUtils.setOPPOBadgeNumber(getApplicationContext(), notification_sum);
        }
        if (RomUtil.isVivo()) {
            BadgeUtils.setVIVOBadgeNumber(getApplicationContext(), notification_sum);
        }
        RomUtil.isFlyme();
        notificationManager.notify(id, builder.build());
    }

    public void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels every notification of this app, across all ids.
        manager.cancelAll();
    }

    /**
     * Notification taps come back here and open MainActivity at a tab: 0 for messages, 2 for SOS,
     * 1 for knowledge, and no tab for the rest. The flags are needed to start it from here and to
     * reach a running MainActivity through onNewIntent. Each tap clears all notifications.
     */
    class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent == null || TextUtils.isEmpty(intent.getAction())) return;
            String action = intent.getAction();
            if (action.equals("hl.doctor.notification")) {
                Intent chatListIntent = new Intent(NetServ.this, MainActivity.class);
                chatListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(chatListIntent);
                cancelNotification();
            } else if (action.equals("hl.doctor.notification.message")) {
                Intent chatListIntent = new Intent(NetServ.this, MainActivity.class);
                chatListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                chatListIntent.putExtra("tab_index", 0);
                startActivity(chatListIntent);
                cancelNotification();
            } else if (action.equals("hl.doctor.notification.knowledge")) {
                Intent chatListIntent = new Intent(NetServ.this, MainActivity.class);
                chatListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                chatListIntent.putExtra("tab_index", 1);
                startActivity(chatListIntent);
                cancelNotification();
            } else if (action.equals("hl.doctor.notification.sos")) {
                Intent chatListIntent = new Intent(NetServ.this, MainActivity.class);
                chatListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                chatListIntent.putExtra("tab_index", 2);
                startActivity(chatListIntent);
                cancelNotification();
            }
        }
    }

    /**
     * Registers for the four actions the notification PendingIntents send. Taps are therefore
     * handled only while this service is alive.
     */
    private void initBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hl.doctor.notification");
        intentFilter.addAction("hl.doctor.notification.knowledge");
        intentFilter.addAction("hl.doctor.notification.message");
        intentFilter.addAction("hl.doctor.notification.sos");
        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        registerReceiver(notificationBroadcastReceiver, intentFilter);
    }

    /**
     * Lets bound clients get the running service instance and call it directly.
     */
    public class ServiceBinder extends Binder {
        //获取service的实例---service
        public NetServ getService() {
            return NetServ.this;
        }
    }
}
