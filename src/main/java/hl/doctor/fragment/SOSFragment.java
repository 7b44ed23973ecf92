/*
 * Drives the SOS map screen: an AMap view with the user's search-radius circle, AED markers and
 * counts of nearby doctors and volunteers, the flow that sends, counts down, re-sends and cancels
 * this user's SOS, and the responder side that shows other users' SOS markers with info windows
 * and navigation menus. Person data reaches update_person as JSON and is kept in helper, and a
 * Bundle posted to the main-thread handler triggers the redraw. Network calls and countdowns run
 * on plain threads and report back only through handler messages, whose Bundle keys and opt values
 * pick the UI branch. State is shared through static Config fields (USER_SOS_STATUS, isHelping,
 * distance), AmapServ location fields and the send_sos_id and isFixList fields. onCreateView must
 * run first, since every view lookup goes through contentView.
 */
package hl.doctor.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.chat.ChatActivity;
import hl.doctor.chat.bean.ChatMsg;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.guide.Component;
import hl.doctor.guide.Guide;
import hl.doctor.guide.GuideBuilder;
import hl.doctor.helper.HelperAdapter;
import hl.doctor.helper.HelperData;
import hl.doctor.helper.HelperInterface;
import hl.doctor.lib.BaseSOSFragment;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.lib.StatusDialog;
import hl.doctor.lib.services.AmapServ;
import hl.doctor.manager.SystemActivity;
import hl.doctor.sos.AddAEDActivity;
import hl.doctor.utils.ConstantUtils;
import hl.doctor.utils.MapLatLngUtils;
import hl.doctor.utils.SharedPreferenceUtil;
import hl.doctor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HelperInterface so that each row of the HelperAdapter built in show_list calls back
 * into click_2g, click_chat, click_net or click_postion with its HelperData.
 */
public class SOSFragment extends BaseSOSFragment implements HelperInterface {
    static final String FRAGMENTS_TAG = "android:support:fragments";
    public static Logger logger = Logger.getLogger(SOSFragment.class);
    /**
     * Root view inflated by onCreateView; every findViewById in this class goes through it, so no
     * view method may run before onCreateView. Being static, one value is shared by all instances
     * of the fragment.
     */
    private static View contentView;

    /**
     * Holds the Deamon address poller started in onResume; onDestroy interrupts it and sets the
     * field back to null.
     */
    public static Thread addressThread = null;

    private static long addressThreadId = -1;
    /**
     * Doctor and volunteer markers built by init_list, one per entry of helper's data_doc and
     * data_vol. stop_helper, reexit_amap and init_list remove them and drop the list; clearMarker
     * removes them from the map but keeps the list.
     */
    public static List<Marker> helper_markers = null;

    /**
     * When true, setCircle re-centres the camera on every location update. Touching the map or
     * tapping a helper's position in the list sets it false, so the user's panning is not undone;
     * the locate button sets it true again.
     */
    public static boolean automove = true;



    /**
     * True from onResume until onDestroy. setCircle does nothing while it is false, and each
     * Deamon loop keeps polling only while it stays true.
     */
    private boolean isStart = false;
    private int count = 1;

    /**
     * Latest person reply accepted by update_person, holding num_vol_register, num_doc_register,
     * data_doc, data_vol and data_fs. It stays null until the first complete reply arrives;
     * setViewNum, setAids, init_list, updateHelperMarker and the SOS popup all read it, and
     * reexit_amap clears it.
     */
    public JSONObject helper = null;
    /**
     * Progress dialog shown while a radius switch or an SOS send is in flight; the handler's
     * dismiss, call_sos and failure branches close it.
     */
    public DoingDialog doingDialog = null;
    private MapView mMapView = null;
    private AMap amap = null;
    private Marker marker = null;
    /**
     * AED markers drawn by setAids, each tagged with the object "fs". Besides showing AEDs, the
     * list is scanned by openGaodeNavigation and getBaiduUriString to pick the AED nearest to this
     * user as a via point.
     */
    private List<Marker> aid_markers = null;
    private Circle circle_accuracy = null;
    private Circle circle_helper = null;

    /**
     * Thread running the CountDown loop started by show_list. countdown_id is its cancel token:
     * the loop runs only while countdown_id equals its own thread id, so setting it to -1, or
     * starting another CountDown that overwrites it, ends the old loop at its next check.
     */
    private Thread countdown_th = null;
    private long countdown_id = -1;
    private long lastgetperson = 0;
    private long lasthospital = 0;
    /**
     * Content of popupSOSWindow; inflated once on the first show and reused, so the listeners set
     * in show_popup_sos are bound only once.
     */
    private View popupView = null;
    private PopupWindow popupSOSWindow = null;
    /**
     * Shared by showPopupNavigation and showPopupAEDNavigation; each dismisses the menu already
     * open before replacing it, so at most one navigation menu is on screen.
     */
    private PopupWindow popupNavigationWindow = null;
    // 呼叫求救列表,用于定位
    private List<HelperData> helperDataList = new ArrayList<HelperData>();

    // 底部布局
    private LinearLayout linearSOSWaiting;
    /**
     * Card for the responder who accepted this user's SOS; respondSOS shows it, and the arrive,
     * cancelSOS and dealHandlerCancelSOS paths hide it again.
     */
    private LinearLayout linearSOSHelper;
    private LinearLayout linearSOSHeader;

    private TextView textSOSStateInfo;
    private TextView textCancelSOS;


    // 求助者列表
    ListView helper_list;
    // 求助者列表适配器
    HelperAdapter helperAdapter;


    // 如果不是呼叫120则固定为定位列表模式
    public boolean isFixList = false;

    private boolean isShownGuide = false;

    private final String OPT_SOS = "call_sos";

    /**
     * Id of the SOS this user has sent and not yet cancelled; empty or null means none.
     * checkAndSendSOSMessage refuses a new send while it is set, and show_popup_sos shows the
     * cancel entry only when it is non-empty. The call_sos, arrive and cancel paths overwrite or
     * clear it.
     */
    public String send_sos_id;

    /**
     * Counters behind the waiting panel. receiveCount is reset before each send, then set from the
     * displayed online doctors plus volunteers when the send succeeds, and addReceiveCount raises
     * it; refuseCount grows with each refusal. The "not responded" or "timed out" figure shown is
     * receiveCount minus refuseCount. noRespondCount is only incremented and reset.
     */
    int receiveCount;
    int refuseCount;
    int noRespondCount;

    /**
     * Main-thread dispatcher for every background result. The Handler is built with the
     * no-argument constructor, so it runs on the looper of the thread that creates the fragment.
     * Each message is routed by the first of these Bundle keys it holds, tested in order: person,
     * aid, dismiss, address, countdown, helperall, error. Under error, the value "ok" in any case
     * selects the success branch keyed by opt; any other value is shown as a failure.
     */
    private Handler handler = new Handler() {

        @Override

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {

                Bundle data = msg.getData();
                // Posted by update_person when the person data changed: the counts are redrawn and
                // the AED markers rebuilt from the new helper.
                if (data.containsKey("person")) {
                    // 刷新志愿者数、医生数、AED数
                    setViewNum();

                    setAids();
                } else if (data.containsKey("aid")) {
                    // 显示AED
                    setAids();
                } else if (data.containsKey("dismiss")) {
                    // 取消等待
                    if (doingDialog != null)
                        doingDialog.dismiss();

                    doingDialog = null;
                } else if (data.containsKey("address")) {
                    // 更新地址
                    helper_address.setText(AmapServ.latest_address);
                } else if (data.containsKey("countdown")) {
                    // Type 1 comes from a CountDown started with 10 and reads as time left before
                    // the automatic SOS; any other type reads as time left before sending again.
                    // The countdown string already carries its "秒" (seconds) unit.
                    if (data.getInt("type") == 1)
                        helper_timer.setText(data.getString("countdown") + "后自动求救");
                    else
                        helper_timer.setText(data.getString("countdown") + "后再次发送");
                } else if (data.containsKey("helperall")) {
                    // 呼叫所有救援者
                    checkAndSendSOSMessage();
                } else if (data.containsKey("error")) {
                    if (data.getString("error", "").equalsIgnoreCase("ok")) {
                        if (data.containsKey("opt")) {
                            String opt = data.getString("opt", "");
                            // Opens the chat room carried as the chat_room parcel. Request code
                            // 1025 is matched in onActivityResult, which clears the unread
                            // indicator when the chat closes.
                            if (opt.equalsIgnoreCase("jump")) {
                                // 跳转到聊天界面
                                ChatRoomData chatRoomData = data.getParcelable("chat_room");
                                Intent intent = new Intent(mContext, ChatActivity.class);
                                intent.putExtra("isShowRemark", false);
                                intent.putExtra("chat_room", chatRoomData);
                                startActivityForResult(intent, 1025);
                                MainActivity.netserv.clearMessageCount();
                            } else if (opt.equalsIgnoreCase("call_sos")) {
                                // 如果是发送的sos信号,则显示倒数自动发送消息或者取消发送消息
                                if (doingDialog != null) {
                                    // 隐藏发送信号进度框
                                    doingDialog.dismiss();
                                }
                                doingDialog = null;

                                // The send button stays disabled through the 30-second wait; the
                                // update_sos_countdown branch re-enables it at zero, as do
                                // closeCountDownThread and the failure path.
                                LinearLayout helper_all = contentView.findViewById(R.id.helper_all);
                                helper_all.setEnabled(false);

                                showToast("已发送求救信号！", Toast.LENGTH_SHORT);
                                textSOSStateInfo.setText("已发送求救信号,请等待救援");

                                // 设置当前用户状态为求救他人
                                Config.USER_SOS_STATUS = ConstantUtils.USER_SOS_CALL_FOR_HELP;
                                // Captured in an effectively final local, so the cancel listener
                                // installed below always cancels this SOS even if send_sos_id
                                // changes later.
                                String sos_id = data.getString("sos_id", "");
                                send_sos_id = sos_id;
                                // 设置取消发送id
                                textCancelSOS.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        DialogBuild.build(mContext, "是否确认取消求救？", true, new DialogBuildInterface() {
                                            @Override
                                            public void exec_ok(JSONObject params) {
                                                sendCancelSOSMessage(sos_id);
                                            }

                                            @Override
                                            public void exec_cancel(JSONObject params) {
                                            }
                                        });
                                    }
                                });

                                // From now on the SOS popup's helper entry opens show_helping_list
                                // instead of a fresh selection list, stop_helper leaves
                                // countdown_th running, and chat messages show as a badge on the
                                // responder card.
                                isFixList = true;

                                updateSOSWaitingInfo();
                                // The previous 30-second thread is stopped by setting its id to -1
                                // and interrupting it before a new one is created.
                                if (countdownThread != null) {
                                    countdownThread_id = -1;
                                    countdownThread.interrupt();
                                    countdownThread = null;
                                }
                                // 开启倒数
                                helper_timer.setVisibility(View.VISIBLE);
                                // Posts update_sos_countdown once per Lib.sleep(1) with count 30,
                                // 29 … 0, 31 messages in all, unless countdownThread_id drops to
                                // -1 first. The handler turns each count into the timer text and
                                // treats 0 as a timeout.
                                countdownThread = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Local variable that shadows the count field; the field
                                        // itself is not touched here.
                                        int count = 30;
                                        while (countdownThread_id > 0 && count >= 0) {
                                            Bundle data = new Bundle();
                                            data.putInt("count", count);
                                            handler.sendMessage(getHandlerMessage(data, "update_sos_countdown", "ok"));
                                            count = count - 1;
                                            Lib.sleep(1);
                                        }
                                        Thread.interrupted();
                                    }
                                });
                                // The id is stored before start so the loop condition already sees
                                // a positive value on its first pass.
                                countdownThread_id = countdownThread.getId();
                                countdownThread.start();
                            } else if (opt.equals("arrive")) {
                                if (doingDialog != null && doingDialog.isShowing())
                                    doingDialog.dismiss();

                                // 还原求救者状态为未定位
                                isFixList = false;
                                // 隐藏响应者信息框
                                if (linearSOSHeader == null) {
                                    linearSOSHeader = (LinearLayout) getActivity().findViewById(R.id.linear_sos_header);
                                }
                                linearSOSHelper.setVisibility(View.GONE);
                                Config.isHelping = false;
                                Config.USER_SOS_STATUS = ConstantUtils.USER_NORMAL;
                                String sos_id = data.getString("sos_id", "");
                                clearMarker(sos_id);
                                clearSOSWaitingCount();
                                LinearLayout helper_list_show = contentView.findViewById(R.id.helper_list_show);
                                helper_list_show.setVisibility(View.GONE);
                                closeCountDownThread();
                                textSOSChatMsgPrompt.setText("");
                                textSOSChatMsgPrompt.setVisibility(View.GONE);
                                send_sos_id = "";
                                DialogBuild.build(mContext, "已抵达！");
                            } else if (opt.equals("re_call_sos")) {
                                sendSOSMessage();
                                stopCountDown();
                            } else if (opt.equals("toast")) {
                                showToast(data.getString("content"), Toast.LENGTH_SHORT);
                            } else if (opt.equals("update_sos_countdown")) {
                                // A missing count reads as -1. Positive counts show the remaining
                                // seconds with the send button locked; 0 ends the 30-second wait,
                                // re-enables the button, opens a "no one responded" dialog and
                                // switches the waiting line to the timed-out figure; negative
                                // values only hide the timer.
                                int count = data.getInt("count", -1);
                                if (count > 0) {
                                    LinearLayout helper_all = contentView.findViewById(R.id.helper_all);
                                    helper_all.setEnabled(false);
                                    helper_timer.setText(count + "秒后可以再次发送");
                                } else if (count == 0) {
                                    // 30秒倒数结束
                                    helper_timer.setText("");
                                    helper_timer.setVisibility(View.GONE);
                                    LinearLayout helper_all = contentView.findViewById(R.id.helper_all);
                                    helper_all.setEnabled(true);

                                    DialogBuild.build(mContext, "无人响应您的求救信号！");
                                    // Writes receiveCount minus refuseCount under the "已超时" (timed
                                    // out) label; for example 5 received and 2 refused gives
                                    // "已超时：3人".
                                    sendSOSOutTime();
                                    textSOSStateInfo.setText("无人响应，建议重新发送求救信号");
                                } else {
                                    // 停止倒数
                                    helper_timer.setVisibility(View.GONE);
                                }
                            } else if (opt.equals("cancel_sos")) {
                                // The server accepted a cancel; dealHandlerCancelSOS picks the
                                // reset by this user's current role.
                                dealHandlerCancelSOS(data.getString("sos_id", ""));
                            }
                        }
                    } else {

                        // Failure path. The waiting dialog is closed and helper_all is re-enabled
                        // so the user can retry. For call_sos, an error reply that still carries a
                        // sos_id keeps this user in status 1 and shows the "sent" toast before the
                        // error dialog; without one (timeout, no connection) only the dialog shows.
                        if (doingDialog != null) {
                            doingDialog.dismiss();
                        }

                        if (data.containsKey("opt") && data.getString("opt", "").equals("call_sos")) {

                            // For a failed call_sos the field is overwritten with the reply's
                            // sos_id, or with an empty string when there is none, so an earlier id
                            // is dropped in that case.
                            send_sos_id = data.getString("sos_id", "");
                            if (!TextUtils.isEmpty(send_sos_id)) {
                                Config.USER_SOS_STATUS = ConstantUtils.USER_SOS_CALL_FOR_HELP;
                                showToast("已发送求救信号！", Toast.LENGTH_SHORT);
                            }
                        }

                        // 发送求救失败,显示错误信息
                        LinearLayout helper_all = contentView.findViewById(R.id.helper_all);
                        helper_all.setEnabled(true);
                        // Shows the error string exactly as the sender put it in the Bundle; for
                        // exceptions caught in worker threads that is the text produced by
                        // Lib.getTrace.
                        DialogBuild.build(mContext, data.getString("error"));
                    }
                }
            } catch (Exception e) {
                // Any exception inside a branch is logged and the rest of that branch skipped, so
                // the screen can be left partly updated.
                logger.warn(Lib.getTrace(e));
            }
        }
    };


    private ImageView imageSOSHeader;
    private TextView textSOSHeader;
    private TextView textSOSHelperName;
    private TextView textSOSHelperTel;
    private RelativeLayout relativeChat;
    private RelativeLayout relativePosition;
    private RelativeLayout relativePhone;
    private TextView textHelperDistance;
    private TextView buttonSOSHelperArrive;
    private TextView helper_address;
    private TextView helper_timer;

    private TextView textSOSChatMsgPrompt;
    private TextView textSOSChatBadge;
    /**
     * Unread messages in the SOS chat room since the chat screen was last closed; updateSOSChatMsg
     * raises it and clearSOSChatMsg resets it.
     */
    private int chatMsgCount;
    private TextView textSOSHelperCancelSOS;
    private Context mContext;

    /**
     * Chat room Bundle cached by compareSearchChatRoom when it is called with isSendHandler false;
     * the responder card's chat button and click_chat reopen the room from it, and do nothing
     * while it is null.
     */
    private Bundle sosBundle;
    /**
     * chatid of the last room returned by compareSearchChatRoom; updateSOSChatMsg counts only
     * messages addressed to it.
     */
    private String chatRoomID;

    /**
     * Thread of the 30-second wait after an SOS is sent. countdownThread_id doubles as its stop
     * flag, since the loop runs while it is positive, and as the flag addRefuseCount reads to tell
     * an active wait (not -1) from a finished one.
     */
    private Thread countdownThread;
    private long countdownThread_id;
    private long lastSendSOSMillis;

    /**
     * A public no-argument constructor lets the framework re-create the fragment, for example
     * after a configuration change.
     */
    public SOSFragment() {
    }

    /**
     * 加入区域引导界面
     */
    private void showGuideView(View targetView) {
        // Highlights targetView with a dimmed overlay (alpha 150, corner radius 20, padding 10)
        // and places the layer_sos hint above it, centred and shifted by -75 on the x axis.
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(targetView)
                .setAlpha(150)
                .setHighTargetCorner(20)
                .setHighTargetPadding(10);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                contentView.findViewById(R.id.helper_distance);
            }
        });
        builder.addComponent(new Component() {
            @Override
            public View getView(LayoutInflater inflater) {
                View view = inflater.inflate(R.layout.layer_sos, null);
                return view;
            }

            @Override
            public int getAnchor() {
                return Component.ANCHOR_TOP;
            }

            @Override
            public int getFitPosition() {
                return Component.FIT_CENTER;
            }

            @Override
            public int getXOffset() {
                return -75;
            }

            @Override
            public int getYOffset() {
                return 0;
            }
        });

        Guide guide = builder.createGuide();
        // 显示指导页
        guide.show(getActivity());
    }

    /**
     * 加入区域引导界面
     */
    public void showGuideView2() {

        // Highlights the radius button helper_distance and shows the layer_sos layout below it,
        // aligned to its end, with an arrow and the text "点击切换搜索半径" (tap to switch the search
        // radius). saveIsShowGuide is called as soon as the overlay is shown.
        GuideBuilder builder = new GuideBuilder();
        View view = contentView.findViewById(R.id.helper_distance);
        builder.setTargetView(view)
                .setAlpha(150)
                .setHighTargetCorner(20)
                .setHighTargetPadding(10);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
                SharedPreferenceUtil.getInstance().saveIsShowGuide(getContext());
            }

            @Override
            public void onDismiss() {
            }
        });
        builder.addComponent(new Component() {
            @Override
            public View getView(LayoutInflater inflater) {
                View view = inflater.inflate(R.layout.layer_sos, null);
                ImageView guideImage = view.findViewById(R.id.guide_image);
                guideImage.setImageResource(R.drawable.arrow);
                TextView guideText = view.findViewById(R.id.guide_text);
                guideText.setText("点击切换搜索半径");
                return view;
            }

            @Override
            public int getAnchor() {
                return Component.ANCHOR_BOTTOM;
            }

            @Override
            public int getFitPosition() {
                return Component.FIT_END;
            }

            @Override
            public int getXOffset() {
                return 0;
            }

            @Override
            public int getYOffset() {
                return 0;
            }
        });

        Guide guide = builder.createGuide();
        guide.show(getActivity());
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger.warn("Life:" + getClass().getName() + "\tonAttach");
        // mContext is captured here and used for dialogs, toasts and intents;
        // update_person(Context, String) may replace it later.
        mContext = context;
        if (mContext == null) {
            logger.warn("Context == null");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.warn("Life:" + getClass().getName() + "\tonCreate");
    }

    /**
     * Order matters here: the MapView must receive onCreate with the saved state before init_map
     * calls getMap, and contentView must be assigned before init_btns and init_view look up
     * children. The setCircle call at the end of init_map returns at once, because isStart stays
     * false until onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.warn("Life:" + getClass().getName() + "\tonCreateView");
        contentView = inflater.inflate(R.layout.activity_main, container, false);

        mMapView = contentView.findViewById(R.id.map_view);
        mMapView.onCreate(savedInstanceState);
        init_map();
        init_btns();

        init_view();

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logger.warn("Life:" + getClass().getName() + "\tonViewCreated");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView keeps its own state, so the fragment forwards the save; pause, resume and
        // destroy are forwarded the same way below.
        mMapView.onSaveInstanceState(outState);
        logger.warn("Life:" + getClass().getName() + "\tonSaveInstanceState");
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return super.onGetLayoutInflater(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.warn("Life:" + getClass().getName() + "\tonStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.warn("Life:" + getClass().getName() + "\tonStop");
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.warn("Life:" + getClass().getName() + "\tonPause");
        mMapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.warn("Life:" + getClass().getName() + "\tonResume");

        mMapView.onResume();
        // Set before the Deamon starts, otherwise its while loop would exit at once.
        isStart = true;

        // A new address thread is started on every resume. onDestroy interrupts only the one held
        // in addressThread.
        addressThread = new Thread(new Deamon());
        addressThreadId = addressThread.getId();
        addressThread.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.warn("Life:" + getClass().getName() + "\tonDestroy");

        mMapView.onDestroy();
        // Setting isStart false ends every running Deamon loop at its next check and makes later
        // setCircle calls return at once.
        isStart = false;

        addressThread.interrupt();
        addressThread = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.warn("Life:" + getClass().getName() + "\tonDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.warn("Life:" + getClass().getName() + "\tonDetach");
    }


    /**
     * Straight-line distance in metres between latLng and the last known location;
     * openGaodeNavigation and getBaiduUriString use it to find the nearest AED.
     */
    private float getDistance(LatLng latLng) {
        float distance = AMapUtils.calculateLineDistance(latLng, AmapServ.latest_latlon);
        return distance;
    }

    // 初始化界面控件
    private void init_view() {
        // Binds the bottom-panel views, shows the current radius, binds the responder card and
        // sets up the Add AED button.
        textCancelSOS = contentView.findViewById(R.id.text_cancel_sos);
        linearSOSWaiting = contentView.findViewById(R.id.linear_sos_waiting);
        textSOSChatMsgPrompt = contentView.findViewById(R.id.text_sos_chat_message_prompt);

        textSOSStateInfo = contentView.findViewById(R.id.text_sos_state_info);
        helper_address = contentView.findViewById(R.id.helper_address);
        helper_timer = contentView.findViewById(R.id.helper_timer);

        // Config.distance outside 1000, 2000 and 3000 is shown as 500m and reset to 500, so the
        // cycle in init_btns always starts from one of its four steps; for example a stored 1500
        // becomes 500.
        TextView helper_distance_num = contentView.findViewById(R.id.helper_distance_num);
        if (Config.distance == 1000) {
            helper_distance_num.setText("1km");
        } else if (Config.distance == 2000) {
            helper_distance_num.setText("2km");
        } else if (Config.distance == 3000) {
            helper_distance_num.setText("3km");
        } else {
            helper_distance_num.setText("500m");
            Config.distance = 500;
        }
        initSOSHelperView();
        try {
            TextView textAddAED = contentView.findViewById(R.id.button_add_aed);
            // Background alpha 95 out of 255, about 37 percent opaque, so the map shows through
            // the Add AED button.
            textAddAED.getBackground().setAlpha(95);
            textAddAED.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, AddAEDActivity.class);
                    startActivity(intent);
                }
            });
            // The Add AED button is hidden when persontype is 0, negative or absent, in which case
            // the default -1 applies.
            int persontype = Config.getLoginInfo("persontype", Integer.class, -1);
            if (persontype <= 0) {
                textAddAED.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failing lookup is only logged, so onCreateView still returns the view.
            logger.warn(Lib.getTrace(e));
        }
    }


    /**
     * Binds the responder card's views; respondSOS fills them and initSOSHelperInfoListener
     * attaches their click handlers.
     */
    private void initSOSHelperView() {
        linearSOSHeader = contentView.findViewById(R.id.linear_sos_header);
        linearSOSHelper = contentView.findViewById(R.id.linear_sos_helper);
        textSOSHeader = contentView.findViewById(R.id.text_sos_helper_info);
        imageSOSHeader = contentView.findViewById(R.id.image_sos_helper_header);
        textSOSHelperName = contentView.findViewById(R.id.text_sos_helper_name);
        textSOSHelperTel = contentView.findViewById(R.id.text_sos_helper_phone);
        textSOSChatBadge = contentView.findViewById(R.id.text_badge_sos_helper_chat);
        relativeChat = contentView.findViewById(R.id.relative_sos_helper_chat);
        relativePosition = contentView.findViewById(R.id.relative_sos_helper_position);
        relativePhone = contentView.findViewById(R.id.relative_sos_helper_tel);
        textHelperDistance = contentView.findViewById(R.id.text_sos_helper_info_distance);
        buttonSOSHelperArrive = contentView.findViewById(R.id.button_sos_helper_arrive);
        textSOSHelperCancelSOS = contentView.findViewById(R.id.text_sos_helper_cancel_sos);
    }

    // 配置主按键功能
    public void init_btns() {
        // 系统设置
        LinearLayout helper_config = contentView.findViewById(R.id.helper_config);
        // Settings opens SystemActivity; the radius, locate and SOS buttons below complete the
        // main panel.
        helper_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SystemActivity.class);
                startActivity(intent);
            }
        });
        // 选择半径
        LinearLayout helper_distance = contentView.findViewById(R.id.helper_distance);
        final TextView helper_distance_num = contentView.findViewById(R.id.helper_distance_num);
        helper_distance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The radius cycles 500 → 1000 → 2000 → 3000 → 500 metres; any other value is left
                // unchanged, which init_view prevents by normalising first.
                if (Config.distance == 500) {
                    Config.distance = 1000;
                    helper_distance_num.setText("1km");
                } else if (Config.distance == 1000) {
                    Config.distance = 2000;
                    helper_distance_num.setText("2km");
                } else if (Config.distance == 2000) {
                    Config.distance = 3000;
                    helper_distance_num.setText("3km");
                } else if (Config.distance == 3000) {
                    Config.distance = 500;
                    helper_distance_num.setText("500m");
                }

                // The circle is redrawn on a worker thread behind a progress dialog. The finally
                // block always posts dismiss; an error is posted before it, and the handler's
                // failure branch also closes the dialog and shows the trace.
                doingDialog = new DoingDialog(mContext);
                doingDialog.setMessage("正在切换中...");
                doingDialog.show();

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            setCircle(AmapServ.latest_latlon, AmapServ.latest_accuracy);
                        } catch (Exception e) {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("error", Lib.getTrace(e));
                            msg.setData(data);
                            handler.sendMessage(msg);
                        } finally {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("dismiss", "dismiss");
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }
                    }
                }).start();

            }
        });

        // 定位
        LinearLayout helper_postion = contentView.findViewById(R.id.helper_postion);
        helper_postion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping locate re-enables auto-centring before the check, so later location
                // updates recentre even when this tap reports no fix.
                automove = true;
                // 定位按钮
                if (AmapServ.latest_latlon == null || AmapServ.latest_latlon.latitude < 0 || AmapServ.latest_latlon.longitude < 0) {
                    // A null location or a negative latitude or longitude counts as no fix yet and
                    // only shows the "暂未定位" (not located yet) dialog.
                    DialogBuild.build(mContext, "暂未定位！");
                    return;
                }
                setCircle(AmapServ.latest_latlon, AmapServ.latest_accuracy);
            }
        });

        LinearLayout sos_pressed = contentView.findViewById(R.id.sos_pressed);
        sos_pressed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // 一键求救
                    show_popup_sos();

                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });
    }

    // 地图相关数据
    private MarkerOptions markerOptions_fs;
    private MarkerOptions markerOptions_sos;

    /**
     * Sets up the map for this view: the location layer, camera, UI controls and the map and
     * marker listeners the rest of the class relies on. The AMap object is fetched only while amap
     * is still null.
     */
    private void init_map() {
        if (amap == null) {
            amap = mMapView.getMap();
        }
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // The location layer refreshes every 2000 ms and draws the locked-GPS icon with a
        // translucent blue accuracy fill and no stroke.
        myLocationStyle.myLocationType(5);
        myLocationStyle.interval(2000);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.navi_map_gps_locked));
        myLocationStyle.radiusFillColor(Color.argb(100, 24, 163, 244));
        myLocationStyle.strokeColor(Color.argb(100, 24, 163, 244));
        myLocationStyle.strokeWidth(0);
        amap.setMyLocationStyle(myLocationStyle);

        amap.setMyLocationEnabled(true);

        // Zoom 17 is applied first; the camera then jumps to the last known position only when
        // both AmapServ.latest_lon and latest_lat are positive.
        CameraUpdate mUpdate = CameraUpdateFactory.zoomTo(17);
        amap.moveCamera(mUpdate);
        if (AmapServ.latest_lon > 0.0d && AmapServ.latest_lat > 0.0d) {
            CameraUpdate mUpdate1 = CameraUpdateFactory.changeLatLng(new LatLng(AmapServ.latest_lat, AmapServ.latest_lon));
            amap.moveCamera(mUpdate1);
        }

        final UiSettings uiSettings = amap.getUiSettings();
        uiSettings.setLogoPosition(0);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(true);

        amap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Any touch on the map stops auto-centring, so setCircle no longer drags the
                // camera back.
                automove = false;

            }
        });
        AMap.OnMapClickListener markerMapClickListener = new AMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map closes the AED info windows and the helper list panel, and
                // closes the responder marker's info window.
                if (aid_markers != null) {
                    for (Marker _marker : aid_markers) {
                        _marker.hideInfoWindow();
                    }
                    // 隐藏求助列表
                    stop_helper();
                }
                if (sosMarker != null) {
                    sosMarker.hideInfoWindow();
                }
            }
        };
        amap.setOnMapClickListener(markerMapClickListener);

        AMap.OnMarkerClickListener markerListener = new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Toggles the tapped marker's info window. Markers tagged "fs" (AEDs from setAids)
                // also open the navigation menu; the others carry doctor, volunteer, or an sos_id
                // or username as their object.
                if (marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                } else {
                    marker.showInfoWindow();
                }
                if (!TextUtils.isEmpty(marker.getObject().toString())) {
                    if (marker.getObject().toString().equals("fs")) {
                        // AED标记弹出导航菜单
                        showPopupAEDNavigation(marker);
                    }
                }

                // Returning true marks the tap as handled by this listener.
                return true;
            }
        };

        // 绑定 Marker 被点击事件
        amap.setOnMarkerClickListener(markerListener);

        // Starts with an empty AED list so setAids and the map click listener can treat it as
        // existing.
        aid_markers = new ArrayList<Marker>();
        // 先移动到当前位置
        setCircle(AmapServ.latest_latlon, AmapServ.latest_accuracy);
    }

    // 清除地图图标
    public void reexit_amap() {
        // Removes every marker and circle this fragment drew and drops helper, so setViewNum shows
        // nothing new until update_person stores fresh data.
        if (marker != null)
            marker.remove();

        if (aid_markers != null) {
            for (Marker _marker : aid_markers) {
                _marker.remove();
            }
        }
        if (helper_markers != null) {
            for (Marker _marker : helper_markers) {
                _marker.remove();
            }
        }

        if (circle_accuracy != null) {
            circle_accuracy.remove();
        }
        if (circle_helper != null) {
            circle_helper.remove();
        }
        marker = null;
        aid_markers = null;
        helper_markers = null;
        circle_accuracy = null;
        circle_helper = null;
        helper = null;
    }



    private void sendLoginInfo() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("opt", "call_120");
            jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
            jsonObject.put("user", Config.getLoginInfo("user", String.class, ""));

            MainActivity.netserv.sendjson(jsonObject);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Asks the server for person data on a new thread so the UI thread is not blocked. The reply
     * returned by sendjson is ignored here; helper is changed only through update_person.
     */
    public void sendPersonJSON() {
        new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            JSONObject sendjson = new JSONObject();
            sendjson.put("opt", "person");
            sendjson.put("username", Config.getLoginInfo("username", String.class, ""));
            if (MainActivity.netserv != null) {
                        MainActivity.netserv.sendjson(sendjson, 5000, false);
                    }

        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
            }
        }).start();
    }

    // 停止发送求助信号
    public void stop_helper() {

        // Hides the helper list panel and removes the helper markers. The CountDown thread is
        // stopped only while isFixList is false, so after an SOS has been sent the timer keeps
        // running.
        LinearLayout helper_list_show = contentView.findViewById(R.id.helper_list_show);
        helper_list_show.setVisibility(View.GONE);
        // 清除标记
        if (helper_markers != null) {
            for (Marker _marker : helper_markers) {
                _marker.remove();
            }
            helper_markers = null;
        }
        if (!isFixList) {
            if (countdown_th != null) {
                countdown_id = -1;
                countdown_th.interrupt();
                countdown_th = null;
            }
        }
    }

    // 收到定位信息，使界面变化时调用
    public void setCircle(final LatLng latlng, final float accuracy) {
        // 检测界面是否已经销毁
        if (!isStart)
            return;

        // A location update is applied only between onResume and onDestroy (isStart) and while the
        // fragment has a context; otherwise the method returns without touching the map.
        Context context = getContext();

        if (context == null) {
            logger.warn("getContext == null");

            return;
        }

        // 自动移动到当前位置
        if (automove) {
            // The camera follows the new position only while automove is true.
            amap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));
        }


        // When the circles already exist they are moved and resized in place: the accuracy circle
        // to the fix accuracy, the helper circle to Config.distance in metres.
        if (circle_accuracy != null) {
            //设置属性
            circle_accuracy.setCenter(latlng);
            circle_accuracy.setRadius(accuracy);

            circle_helper.setCenter(latlng);
            circle_helper.setRadius(Config.distance);
        } else {
            //此类用来在地图上添加一个圆形
            CircleOptions accuracyoption = new CircleOptions();
            accuracyoption.center(latlng);
            accuracyoption.radius(accuracy);
            accuracyoption.fillColor(Color.argb(100, 24, 163, 244));
            accuracyoption.strokeColor(Color.argb(100, 24, 163, 244));
            accuracyoption.strokeWidth(0);

            //此类用来在地图上添加一个圆形
            CircleOptions helperoption = new CircleOptions();
            helperoption.center(latlng);
            helperoption.radius(Config.distance);
            helperoption.fillColor(Color.argb(50, 152, 207, 239));
            helperoption.strokeColor(Color.argb(50, 152, 207, 239));
            helperoption.strokeWidth(0);

            if (circle_helper != null) {
                //设置属性
                circle_helper.setCenter(latlng);
                circle_helper.setRadius(Config.distance);
            } else {
                circle_helper = amap.addCircle(helperoption);
            }

            // 设置定位的点
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latlng);
            markerOptions.visible(true);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(inflater.inflate(R.layout.marker_now, null));
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(bitmapDescriptor);
        }
    }

    // 设置方向箭头
    public void setRotate(float rotate) {
        // Turns a heading into the marker's rotation angle as 360 minus rotate, so 90 becomes 270;
        // nothing happens while marker is null.
        if (marker != null) {
            marker.setRotateAngle(360 - rotate);
        }
    }

    // 更新志愿者数量
    public void setViewNum() {
        // Registered counts come from num_doc_register and num_vol_register, online counts are the
        // lengths of data_doc and data_vol. Each field has its own try, so one bad value leaves
        // the others updated, and a missing key shows "0". Returns at once while helper is null.
        if (helper == null)
            return;

        TextView volunteer_register = contentView.findViewById(R.id.volunteer_register);
        TextView volunteer_online = contentView.findViewById(R.id.volunteer_online);

        TextView doctor_register = contentView.findViewById(R.id.doctor_register);
        TextView doctor_online = contentView.findViewById(R.id.doctor_online);

        try {
            if (helper.has("num_doc_register")) {
                doctor_register.setText("" + helper.getInt("num_doc_register"));
            } else {
                doctor_register.setText("0");
            }
        } catch (Exception e) {
        }

        try {
            if (helper.has("data_doc")) {
                doctor_online.setText("" + helper.getJSONArray("data_doc").length());
            } else {
                doctor_online.setText("0");
            }
        } catch (Exception e) {
        }

        try {
            if (helper.has("num_vol_register")) {
                volunteer_register.setText("" + helper.getInt("num_vol_register"));
            } else {
                volunteer_register.setText("0");
            }
        } catch (Exception e) {
        }

        try {
            if (helper.has("data_vol")) {
                volunteer_online.setText("" + helper.getJSONArray("data_vol").length());
            } else {
                volunteer_online.setText("0");
            }
        } catch (Exception e) {
        }
    }

    // 显示AED数量和标记
    public void setAids() {

        // Rebuilds the AED markers from helper's data_fs and shows their count; the map is set up
        // first if needed. Entries lacking lat, lon or name are skipped, and address is optional
        // and becomes the snippet.
        try {
            // 设置地图
            if (amap == null) {
                init_map();
            }
            TextView aid_online = contentView.findViewById(R.id.aid_online);
            if (helper.has("data_fs")) {
                aid_online.setText(String.valueOf(helper.getJSONArray("data_fs").length()));
            } else {
                aid_online.setText("0");
            }
            // Old AED markers are removed before the new set is drawn, so repeated person updates
            // do not stack markers.
            if (this.aid_markers != null) {
                for (Marker _aid : this.aid_markers) {
                    _aid.remove();
                }
            }
            if (aid_markers != null) {
                aid_markers = new ArrayList<Marker>();
            }
            if (helper.has("data_fs")) {
                JSONArray data_fs = helper.getJSONArray("data_fs");
                if (data_fs.length() > 0) {
                    this.aid_markers = new ArrayList<Marker>();
                    for (int i = 0; i < data_fs.length(); i++) {
                        JSONObject _one = data_fs.getJSONObject(i);
                        if (_one.has("lat") && _one.has("lon") && _one.has("name")) {
                            markerOptions_fs = new MarkerOptions();
                            markerOptions_fs.position(new LatLng(_one.getDouble("lat"), _one.getDouble("lon")));
                            markerOptions_fs.visible(true);
                            // Each marker gets its own bitmap inflated from marker_aid and is
                            // centred on its point by the 0.5, 0.5 anchor.
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(inflater.inflate(R.layout.marker_aid, null));
                            markerOptions_fs.anchor(0.5f, 0.5f);
                            markerOptions_fs.icon(bitmapDescriptor);
                            markerOptions_fs.title(_one.getString("name"));

                            String address = "";
                            if (_one.has("address"))
                                address = _one.getString("address");

                            markerOptions_fs.snippet(address);

                            Marker _marker = amap.addMarker(markerOptions_fs);
                            // "fs" is the tag the marker click listener looks for; z-index -1 puts
                            // AEDs under markers drawn at the default level.
                            _marker.setObject("fs");
                            _marker.setZIndex(-1);
                            aid_markers.add(_marker);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null helper, removes whatever markers aid_markers holds and
            // nulls the list.
            logger.warn(Lib.getTrace(e));
            if (aid_markers != null) {
                for (Marker _marker : aid_markers) {
                    _marker.remove();
                }
            }
            aid_markers = null;
        }
    }

    // 获取志愿者和医生信息
    public void update_person(Context context, String data) {
        // Stores the caller's context, then parses without reporting errors to the user.
        mContext = context;
        update_person(data, false);
    }

    /**
     * Accepts a person reply only when it has no error key and carries all five of
     * num_vol_register, num_doc_register, data_doc, data_vol and data_fs. lastgetperson records
     * the arrival time even for replies that are then rejected.
     */
    public void update_person(String personData, boolean isError) {
        try {
            lastgetperson = System.currentTimeMillis();
            JSONObject retjson = new JSONObject(personData);
            // The id is stripped so that two replies differing only in it compare equal below and
            // do not trigger a redraw.
            if (retjson.has("id")) {
                retjson.remove("id");
            }
            // An error reply is shown only when isError is true; otherwise it is dropped silently.
            if (retjson.has("error")) {
                if (isError) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("error", retjson.getString("error"));
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
                return;
            }

            if (!retjson.has("num_vol_register") || !retjson.has("num_doc_register")) {
                return;
            }
            if (!retjson.has("data_doc")) {
                return;
            }
            if (!retjson.has("data_vol")) {
                return;
            }
            if (!retjson.has("data_fs")) {
                return;
            }
            // The handler is told only on the first reply or when the JSON text differs from the
            // stored one, so identical polls do not rebuild markers. The comparison is made on
            // toString output.
            if (helper == null) {
                helper = retjson;
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("person", "person");
                msg.setData(data);
                handler.sendMessage(msg);
            } else if (!helper.toString().equals(retjson.toString())) {
                helper = retjson;

                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("person", "person");
                message.setData(data);
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
            if (isError)
                handler.sendMessage(getHandlerMessage(Lib.getTrace(e)));
        }
    }


    // 拼接所有AED名称
    public String getAidStr(JSONObject json) {
        // Concatenates the name of every entry in data_fs with no separator, so names "A" and "B"
        // give "AB". Returns "" when data_fs is missing or any entry lacks a name.
        if (!json.has("data_fs")) {
            return "";
        }
        try {
            String aid = "";
            JSONArray aids = json.getJSONArray("data_fs");
            for (int i = 0; i < aids.length(); i++) {
                JSONObject _aid = aids.getJSONObject(i);
                aid = aid + _aid.getString("name");
            }

            return aid;
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
            return "";
        }
    }

    /**
     * Filters data_fs, data_doc and data_vol in place to entries strictly closer than
     * Config.distance to the current location, and returns the same object. With no usable fix
     * (latitude or longitude 0 or below) every entry is kept. With a 500 m radius, an entry at 320
     * m stays and entries at 500 m or 650 m go. An array that fails to parse is left unchanged,
     * since the filtered array replaces it only after its loop.
     */
    public JSONObject recalc(JSONObject _helper) {
        if (_helper.has("data_fs")) {
            try {
                JSONArray data_fs = _helper.getJSONArray("data_fs");
                JSONArray new_data_fs = new JSONArray();
                for (int i = 0; i < data_fs.length(); i++) {
                    if (AmapServ.latest_lat <= 0 || AmapServ.latest_lon <= 0) {
                        new_data_fs.put(data_fs.get(i));
                        continue;
                    }

                    JSONObject _one = data_fs.getJSONObject(i);
                    double dis = AmapServ.get_distance(_one.getDouble("lat"), _one.getDouble("lon"));
                    if (dis < Config.distance) {
                        new_data_fs.put(_one);
                    }
                }
                _helper.put("data_fs", new_data_fs);
            } catch (Exception e) {
                logger.error(Lib.getTrace(e));
            }
        }

        if (_helper.has("data_doc")) {
            try {
                JSONArray data_doc = _helper.getJSONArray("data_doc");
                JSONArray new_data_doc = new JSONArray();
                for (int i = 0; i < data_doc.length(); i++) {
                    if (AmapServ.latest_lat <= 0 || AmapServ.latest_lon <= 0) {
                        new_data_doc.put(data_doc.get(i));
                        continue;
                    }

                    JSONObject _one = data_doc.getJSONObject(i);
                    double dis = AmapServ.get_distance(_one.getDouble("lat"), _one.getDouble("lon"));
                    if (dis < Config.distance) {
                        new_data_doc.put(_one);
                    }
                }
                _helper.put("data_doc", new_data_doc);
            } catch (Exception e) {
                logger.error(Lib.getTrace(e));
            }
        }

        if (_helper.has("data_vol")) {
            try {
                JSONArray data_vol = _helper.getJSONArray("data_vol");
                JSONArray new_data_vol = new JSONArray();
                for (int i = 0; i < data_vol.length(); i++) {
                    if (AmapServ.latest_lat <= 0 || AmapServ.latest_lon <= 0) {
                        new_data_vol.put(data_vol.get(i));
                        continue;
                    }

                    JSONObject _one = data_vol.getJSONObject(i);
                    double dis = AmapServ.get_distance(_one.getDouble("lat"), _one.getDouble("lon"));
                    if (dis < Config.distance) {
                        new_data_vol.put(_one);
                    }
                }
                _helper.put("data_vol", new_data_vol);
            } catch (Exception e) {
                logger.error(Lib.getTrace(e));
            }
        }

        return _helper;
    }

    /**
     * Navigation menu for an SOS point, opened from its info window. The local entry calls
     * openGaodeNavigation, which routes through the nearest AED; the other entry launches the
     * baidumap URI from getBaiduUriString and appears only when the com.baidu.BaiduMap package is
     * installed.
     */
    private void showPopupNavigation(final JSONObject jsonObject) {
        if (popupNavigationWindow != null) {
            popupNavigationWindow.dismiss();
            popupNavigationWindow = null;
        }

        popupNavigationWindow = new PopupWindow(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View popupView = View.inflate(mContext, R.layout.popup_navigation, null);
        popupNavigationWindow.setContentView(popupView);
        popupNavigationWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.colorPrimary)));
        popupNavigationWindow.setFocusable(true);

        popupNavigationWindow.setOutsideTouchable(true);
        popupNavigationWindow.setAnimationStyle(R.style.PopFromBottom);
        // 收起功能
        popupNavigationWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch outside the window arrives as ACTION_OUTSIDE; consuming it closes the
                // menu.
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupNavigationWindow.dismiss();
                    return true;
                }

                return false;
            }
        });

        LinearLayout linearNavigationDefault = popupView.findViewById(R.id.navigation_menu_local);
        linearNavigationDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupNavigationWindow.dismiss();
                try {
                    openGaodeNavigation(jsonObject);
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });

        LinearLayout linearNavigationBaidu = popupView.findViewById(R.id.navigation_menu_baidu);
        linearNavigationBaidu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupNavigationWindow.dismiss();

                try {
                    Intent getIntent = new Intent();
                    getIntent.setData(Uri.parse(getBaiduUriString(jsonObject)));
                    startActivity(getIntent);
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });
        if (Utils.isAvilible(mContext, "com.baidu.BaiduMap")) {
            linearNavigationBaidu.setVisibility(View.VISIBLE);
        } else {
            linearNavigationBaidu.setVisibility(View.GONE);
        }

        // 取消
        LinearLayout linearNavigationCancel = popupView.findViewById(R.id.navigation_menu_cancel);
        linearNavigationCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupNavigationWindow.dismiss();
            }
        });

        // Anchored to the focus view, at the bottom and centred horizontally.
        popupNavigationWindow.showAtLocation((View) contentView.findViewById(R.id.focus), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /*
     *弹出导航窗口
     */
    private void showPopupAEDNavigation(final Marker marker) {
        // Navigation menu for an AED marker. The local entry opens the AMap route page in the app
        // from the current location to the marker in driving mode; the two external entries launch
        // amapuri and baidumap URIs, and each is shown only when its app package is installed.
        if (popupNavigationWindow != null) {
            popupNavigationWindow.dismiss();
            popupNavigationWindow = null;
        }
        popupNavigationWindow = new PopupWindow(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View popupView = View.inflate(mContext, R.layout.popup_navigation, null);
        popupNavigationWindow.setContentView(popupView);
        popupNavigationWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.colorPrimary)));
        popupNavigationWindow.setFocusable(true);

        popupNavigationWindow.setOutsideTouchable(true);
        popupNavigationWindow.setAnimationStyle(R.style.PopFromBottom);
        // 收起功能
        popupNavigationWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupNavigationWindow.dismiss();
                    return true;
                }

                return false;
            }
        });

        LinearLayout linearNavigationLocal = popupView.findViewById(R.id.navigation_menu_local);
        linearNavigationLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupNavigationWindow.dismiss();
                try {
                    INaviInfoCallback iNaviInfoCallback = new INaviInfoCallback() {
                        @Override
                        public void onInitNaviFailure() {
                            logger.warn("init navi failed");
                        }

                        @Override
                        public void onGetNavigationText(String s) {
                            logger.warn("onGetNavigationText:\t" + s);
                        }

                        @Override
                        public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
                            logger.warn("LocaitonChanged:\t");
                        }

                        @Override
                        public void onArriveDestination(boolean b) {
                            logger.warn("onArriveDestination:\t" + b);
                        }

                        @Override
                        public void onStartNavi(int i) {
                            logger.warn("onStartNavi:\t" + i);
                        }

                        @Override
                        public void onCalculateRouteSuccess(int[] ints) {
                            for (int i = 0; i < ints.length; i++) {
                                logger.warn("onCalculateRouteSuccess:\t" + i + "\t" + ints[i]);
                            }
                        }

                        @Override
                        public void onCalculateRouteFailure(int i) {
                            logger.warn("onCalculateRouteFailure:\t" + i);
                        }

                        @Override
                        public void onStopSpeaking() {
                            logger.warn("onStopSpeaking:\t");
                        }

                        @Override
                        public void onReCalculateRoute(int i) {
                            logger.warn("onReCalculateRoute:\t" + i);
                        }

                        @Override
                        public void onExitPage(int i) {
                            logger.warn("onExitPage:\t" + i);
                        }

                        @Override
                        public void onStrategyChanged(int i) {
                            logger.warn("onStrategyChanged:\t" + i);
                        }

                        @Override
                        public View getCustomNaviBottomView() {
                            return null;
                        }

                        @Override
                        public View getCustomNaviView() {
                            return null;
                        }

                        @Override
                        public void onArrivedWayPoint(int i) {
                            logger.warn("onArrivedWayPoint:\t" + i);
                        }

                        @Override
                        public void onMapTypeChanged(int i) {
                            logger.warn("onMapTypeChanged:\t" + i);
                        }

                        @Override
                        public View getCustomMiddleView() {
                            return null;
                        }

                        @Override
                        public void onNaviDirectionChanged(int i) {
                            logger.warn("onNaviDirectionChanged:\t" + i);
                        }

                        @Override
                        public void onDayAndNightModeChanged(int i) {
                            logger.warn("onDayAndNightModeChanged:\t" + i);
                        }

                        @Override
                        public void onBroadcastModeChanged(int i) {
                            logger.warn("onBroadcastModeChanged:\t" + i);
                        }

                        @Override
                        public void onScaleAutoChanged(boolean b) {
                            logger.warn("onScaleAutoChanged:\t" + b);
                        }

                    };

                    // The start is the last known location, and the AED's title becomes part of
                    // the destination name.
                    Poi start = new Poi("我的位置", AmapServ.latest_latlon, "");
                    Poi end = new Poi("AED包:" + marker.getTitle(), marker.getPosition(), "");

                    AmapNaviPage.getInstance().showRouteActivity(mContext, new AmapNaviParams(start, null, end, AmapNaviType.DRIVER), iNaviInfoCallback);
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });

        LinearLayout linearNavigationGaode = popupView.findViewById(R.id.navigation_menu_gaode);
        linearNavigationGaode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupNavigationWindow.dismiss();
                try {
                    Intent getIntent = new Intent();
                    getIntent.setAction("android.intent.action.VIEW");
                    getIntent.addCategory("android.intent.category.DEFAULT");
                    getIntent.setData(Uri.parse(getGaodeUriString(marker)));
                    startActivity(getIntent);
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });

        LinearLayout linearNavigationBaidu = popupView.findViewById(R.id.navigation_menu_baidu);
        linearNavigationBaidu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupNavigationWindow.dismiss();

                try {
                    Intent getIntent = new Intent();
                    // AMap positions are GCJ-02 while the URI declares coord_type=wgs84, so both
                    // ends are converted first; element 0 of each result is written before element
                    // 1.
                    double[] self_position = MapLatLngUtils.gcj02_To_Gps84(
                            AmapServ.latest_lat, AmapServ.latest_lon);
                    double[] helper_position = MapLatLngUtils.gcj02_To_Gps84(
                            marker.getPosition().latitude, marker.getPosition().longitude);

                    String latlon = "baidumap://map/walknavi?origin=" + self_position[0] + "," + self_position[1] + "&destination=" + helper_position[0] + "," + helper_position[1] + "&coord_type=wgs84&src=andr.hl.doctor";

                    getIntent.setData(Uri.parse(latlon));

                    startActivity(getIntent);
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });
        if (Utils.isAvilible(mContext, "com.baidu.BaiduMap")) {
            linearNavigationBaidu.setVisibility(View.VISIBLE);
        } else {
            linearNavigationBaidu.setVisibility(View.GONE);
        }

        if (Utils.isAvilible(mContext, "com.autonavi.minimap")) {
            linearNavigationGaode.setVisibility(View.VISIBLE);
        } else {
            linearNavigationGaode.setVisibility(View.GONE);
        }

        // 取消
        LinearLayout linearNavigationCancel = popupView.findViewById(R.id.navigation_menu_cancel);
        linearNavigationCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupNavigationWindow.dismiss();
            }
        });

        popupNavigationWindow.showAtLocation((View) contentView.findViewById(R.id.focus), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    // 弹出sos菜单
    private void show_popup_sos() {
        // Builds the SOS menu on first use; on every show it then refreshes the cancel entry's
        // visibility from send_sos_id and dims the activity, and the dismiss listener restores
        // brightness.
        if (popupSOSWindow == null) {

            popupSOSWindow = new PopupWindow(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popupView = View.inflate(mContext, R.layout.popup_sos, null);

            popupSOSWindow.setContentView(popupView);
            popupSOSWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.colorPrimary)));
            popupSOSWindow.setFocusable(true);

            popupSOSWindow.setOutsideTouchable(true);
            popupSOSWindow.setAnimationStyle(R.style.PopFromBottom);
            // 收起功能
            popupSOSWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupSOSWindow.dismiss();
                        return true;
                    }

                    return false;
                }
            });

            popupSOSWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    lighton();
                }
            });

            LinearLayout sos_helper = popupView.findViewById(R.id.sos_helper);
            sos_helper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fresh person data is requested, but the branch below uses helper as it is at
                    // this moment.
                    popupSOSWindow.dismiss();
                    sendPersonJSON();
                    // 弹出呼吁列表并开启倒数
                    if (helper == null) {
                        // With no person data the no-helper dialog opens directly. With at least
                        // one doctor or volunteer the list opens: show_helping_list when an SOS is
                        // already out, show_list otherwise. With none, or with a missing array,
                        // CALL_PHONE is checked and the same dialog opens only if the permission
                        // is already granted.
                        call_e120();
                        return;
                    }
                    try {
                        if (helper.getJSONArray("data_vol").length() + helper.getJSONArray("data_doc").length() > 0) {

                            if (isFixList)
                                show_helping_list();
                            else
                                show_list();

                            return;
                        }
                    } catch (Exception e) {

                        logger.error(Lib.getTrace(e));

                    }
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CALL_PHONE}, 120);
                    } else {
                        call_e120();
                    }

                }
            });

            LinearLayout sos_120 = popupView.findViewById(R.id.sos_120);
            sos_120.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dials 120 directly with ACTION_CALL, which needs CALL_PHONE; without it only
                    // the permission request is made.
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CALL_PHONE}, 120);
                    } else {
                        call_120();
                    }
                }
            });
            // 取消求救信号
            LinearLayout linear_cancel_sos = popupView.findViewById(R.id.sos_popup_cancel_sos);
            linear_cancel_sos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 发送取消消息
                    try {
                        // Cancels the SOS held in send_sos_id; the entry is visible only when one
                        // exists.
                        sendCancelSOSMessage(send_sos_id);
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }

                    popupSOSWindow.dismiss();
                }
            });

            LinearLayout sos_cancel = popupView.findViewById(R.id.sos_cancel);
            sos_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupSOSWindow.dismiss();
                }
            });

        }
        // 判断是否有正在进行的呼叫
        LinearLayout linear_cancel_sos = popupView.findViewById(R.id.sos_popup_cancel_sos);
        if (TextUtils.isEmpty(send_sos_id)) {
            linear_cancel_sos.setVisibility(View.GONE);
        } else {
            linear_cancel_sos.setVisibility(View.VISIBLE);
        }

        lightoff();
        popupSOSWindow.showAtLocation((View) contentView.findViewById(R.id.focus), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    // 正在提供定位
    public void show_helping_list() {
        // Used when an SOS is already out: the panel is shown and the helper markers redrawn by
        // init_list, but the selection list itself stays hidden. The status line depends on
        // whether a responder has accepted (Config.isHelping).
        LinearLayout helper_list_show = contentView.findViewById(R.id.helper_list_show);
        helper_list_show.setVisibility(View.VISIBLE);

        helperDataList = init_list();

        helper_list = contentView.findViewById(R.id.helper_list);
        helper_list.setVisibility(View.GONE);
        // 设置文字
        if (Config.isHelping) {
            textSOSStateInfo.setText("点击再次发出求救信号");
        } else {
            textSOSStateInfo.setText("已发送求救信号，请耐心等待...");
        }


    }

    //选取列表
    public void show_list() {
        // Shows the selection list of nearby doctors and volunteers, binds the send-to-all button
        // and starts the 10-second CountDown; when it reaches zero the handler starts the send on
        // its own.
        linearSOSWaiting.setVisibility(View.GONE);
        LinearLayout helper_list_show = contentView.findViewById(R.id.helper_list_show);
        helper_list_show.setVisibility(View.VISIBLE);

        textSOSStateInfo.setText(getString(R.string.sos_dialog_title_call_helper_all));
        helper_timer.setVisibility(View.VISIBLE);
        helper_timer.setText("");
        LinearLayout helper_all = contentView.findViewById(R.id.helper_all);
        helper_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // While this user is helping someone else, sending needs confirmation first.
                // Either way the countdown is stopped and the timer hidden after sending, so the
                // automatic send does not fire as well.
                if (Config.USER_SOS_STATUS == ConstantUtils.USER_SOS_ACCEPT_HELP) {
                    DialogBuild.build(mContext, "您正在救助他人，是否取消救助，发送求救信号？", true, new DialogBuildInterface() {
                        @Override
                        public void exec_ok(JSONObject params) {
                            sendSOSMessage();
                            if (countdown_th != null) {
                                countdown_id = -1;
                                countdown_th.interrupt();
                                countdown_th = null;
                            }


                            helper_timer.setVisibility(View.GONE);
                            helper_timer.setText("");
                        }

                        @Override
                        public void exec_cancel(JSONObject params) {
                        }
                    });
                } else {
                    sendSOSMessage();
                    if (countdown_th != null) {
                        countdown_id = -1;
                        countdown_th.interrupt();
                        countdown_th = null;
                    }

                    helper_timer.setVisibility(View.GONE);
                    helper_timer.setText("");
                }
            }
        });


        // init_list removes the old helper markers before drawing new ones, so repeated calls do
        // not stack markers.
        helperDataList = init_list();
        helper_list = contentView.findViewById(R.id.helper_list);
        helper_list.setVisibility(View.VISIBLE);
        helperAdapter = new HelperAdapter(mContext, R.layout.item_helper, helperDataList, this);
        helper_list.setAdapter(helperAdapter);
        // A new CountDown always replaces countdown_id, so any earlier CountDown thread stops at
        // its next check even though it is not interrupted here.
        countdown_th = new Thread(new CountDown());
        countdown_id = countdown_th.getId();
        countdown_th.start();
    }

    private TextView sos_name;
    private TextView sos_address;
    private TextView sos_age;
    private TextView sos_height;
    private TextView sos_weight;
    private TextView sos_blood;
    private TextView sos_drug;
    private TextView sos_chronic;
    private TextView sos_allergy;
    private TextView sos_other;
    private TextView sos_disabled;
    private TextView sos_time;
    private TextView sos_telephone;
    private LinearLayout linearMoreInfo;
    private ImageView imageMoreInfo;
    private TextView sos_chat;
    private TextView sos_tel;
    private TextView sos_location;
    private TextView sos_cancel;
    private TextView sos_navigation;
    private TextView text_sos_id;

    /**
     * One info-window view shared by all SOS markers; render rebinds its fields and listeners to
     * whichever marker is being shown.
     */
    private View infoWindow = null;
    /**
     * The single marker showing the responder's position; updateHelperMarker replaces it and
     * sendSOSMessage removes it.
     */
    private Marker sosMarker = null;
    /**
     * One entry per SOS marker, each a one-entry map from sos_id, or username when there is no
     * sos_id, to its marker; sosInfoList holds the matching raw JSON. addSOSInfo creates both
     * lists together.
     */
    private List<Map<String, Marker>> sosMarkerList = null;
    private List<JSONObject> sosInfoList = null;
    private LinearLayout linear_other_info;


    // 初始化每个组件
    private void initMarkerViews(View info) {
        // Caches the info window's child views in fields, which initMarkerInfo and
        // initMarkerListener then use.
        sos_name = info.findViewById(R.id.text_sos_info_name);
        sos_address = info.findViewById(R.id.text_sos_info_address);
        sos_age = info.findViewById(R.id.text_sos_info_age);
        sos_height = info.findViewById(R.id.text_sos_info_height);
        sos_weight = info.findViewById(R.id.text_sos_info_weight);
        sos_blood = info.findViewById(R.id.text_sos_info_blood);
        sos_drug = info.findViewById(R.id.text_sos_info_drug);
        sos_chronic = info.findViewById(R.id.text_sos_info_chronic);
        sos_allergy = info.findViewById(R.id.text_sos_info_allergy);
        sos_other = info.findViewById(R.id.text_sos_info_other);
        sos_disabled = info.findViewById(R.id.text_sos_info_disabled);
        sos_time = info.findViewById(R.id.text_sos_info_time);
        sos_telephone = info.findViewById(R.id.text_sos_info_telephone);
        linearMoreInfo = info.findViewById(R.id.linear_more_info);
        linear_other_info = info.findViewById(R.id.linear_other_info);
        imageMoreInfo = info.findViewById(R.id.image_more_info);
        sos_chat = info.findViewById(R.id.sos_info_chat);
        sos_tel = info.findViewById(R.id.sos_info_tel);
        sos_location = info.findViewById(R.id.sos_info_location);
        sos_cancel = info.findViewById(R.id.sos_info_cancel);
        sos_navigation = info.findViewById(R.id.sos_info_navigation);
        text_sos_id = info.findViewById(R.id.text_sos_info_sos_id);
    }


    /**
     * 初始化每个组件信息
     *
     * @param jsonObject
     * @throws Exception
     */
    private void initMarkerInfo(JSONObject jsonObject) throws Exception {
        // Fills the info window from the SOS JSON. Each missing key shows "未知" (unknown), except
        // sos_id, whose view keeps its previous text; the free-text medical fields are wrapped by
        // formatInfo.
        if (jsonObject.has("sos_id")) {
            text_sos_id.setText(jsonObject.getString("sos_id"));
        }
        if (jsonObject.has("user")) {
            sos_name.setText(jsonObject.getString("user"));
        } else {
            sos_name.setText("未知");
        }

        if (jsonObject.has("age")) {
            sos_age.setText(jsonObject.getString("age"));
        } else {
            sos_age.setText("未知");
        }

        if (jsonObject.has("address")) {
            sos_address.setText(jsonObject.getString("address"));
        } else {
            sos_address.setText("未知");
        }

        if (jsonObject.has("disabled")) {
            sos_disabled.setText(formatInfo(jsonObject.getString("disabled")));
        } else {
            sos_disabled.setText("未知");
        }
        if (jsonObject.has("other")) {
            sos_other.setText(formatInfo(jsonObject.getString("other")));
        } else {
            sos_other.setText("未知");
        }

        if (jsonObject.has("allergy")) {
            sos_allergy.setText(formatInfo(jsonObject.getString("allergy")));
        } else {
            sos_allergy.setText("未知");
        }
        if (jsonObject.has("chronic")) {
            sos_chronic.setText(formatInfo(jsonObject.getString("chronic")));
        } else {
            sos_chronic.setText("未知");
        }

        if (jsonObject.has("drug")) {
            sos_drug.setText(formatInfo(jsonObject.getString("drug")));
        } else {
            sos_drug.setText("未知");
        }
        if (jsonObject.has("blood")) {
            sos_blood.setText(jsonObject.getString("blood"));
        } else {
            sos_blood.setText("未知");
        }

        if (jsonObject.has("weight")) {
            sos_weight.setText(jsonObject.getString("weight"));
        } else {
            sos_weight.setText("未知");
        }

        if (jsonObject.has("height")) {
            sos_height.setText(jsonObject.getString("height"));
        } else {
            sos_height.setText("未知");
        }

        if (jsonObject.has("time")) {
            sos_time.setText(jsonObject.getString("time"));
        } else {
            sos_time.setText("未知");
        }

        // The phone number comes from username; both call buttons read it back from this view.
        if (jsonObject.has("username")) {
            sos_telephone.setText(jsonObject.getString("username"));
        } else {
            sos_telephone.setText("未知");
        }
    }

    /**
     * 初始化按钮组件监听
     *
     * @param marker
     * @param jsonObject
     */
    private void initMarkerListener(Marker marker, JSONObject jsonObject) {
        // Dials the text currently shown in sos_telephone; without CALL_PHONE only the permission
        // request is made.
        sos_telephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CALL_PHONE}, 120);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    Uri data = Uri.parse("tel:" + sos_telephone.getText().toString().trim());
                    intent.setData(data);
                    startActivity(intent);
                }
            }
        });
        // Toggles the extra-info section and swaps its expand and collapse icon.
        linearMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linear_other_info.getVisibility() == View.VISIBLE) {
                    imageMoreInfo.setImageResource(R.drawable.tree_ec);
                    linear_other_info.setVisibility(View.GONE);
                } else {
                    imageMoreInfo.setImageResource(R.drawable.tree_ex);
                    linear_other_info.setVisibility(View.VISIBLE);
                }
            }
        });

        sos_tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CALL_PHONE}, 120);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    Uri data = Uri.parse("tel:" + sos_telephone.getText().toString().trim());
                    intent.setData(data);
                    startActivity(intent);
                }
            }
        });

        // Finds or creates a chat room between this user and the person in need; isSendHandler
        // true makes compareSearchChatRoom open the chat as soon as the room id returns.
        sos_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FriendsData friendsData = new FriendsData();

                    if (jsonObject.has("username")) {
                        friendsData.setTel(jsonObject.getString("username"));
                    }

                    if (jsonObject.has("user")) {
                        friendsData.setName(jsonObject.getString("user"));
                    }


                    FriendsData myselfData = new FriendsData();
                    myselfData.setTel(Config.getLoginInfo("username", String.class, ""));
                    myselfData.setName(Config.getLoginInfo("user", String.class, ""));
                    compareSearchChatRoom(friendsData, myselfData, true);
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });

        // Reports arrival at this SOS to the server; a missing sos_id or username throws and
        // nothing is sent.
        sos_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String sos_id = jsonObject.getString("sos_id");
                    String helper_tel = jsonObject.getString("username");
                    String username = Config.getLoginInfo("username", String.class, "");

                    sendArriveInfo(sos_id, helper_tel, username);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Confirms before cancelling this rescue. The sos_id is read when the button is tapped, so
        // a missing one keeps the dialog from opening.
        sos_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("status", "warn");
                    params.put("content", "是否确认取消救助？");
                    params.put("hascancel", true);
                    final String sos_id = jsonObject.getString("sos_id");
                    DialogBuild.build(mContext, params, new DialogBuildInterface() {
                        @Override
                        public void exec_ok(JSONObject params) {
                            sendCancelSOSMessage(sos_id);
                        }

                        @Override
                        public void exec_cancel(JSONObject params) {

                        }
                    });
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });

        // Opens the navigation menu for this SOS point.
        sos_navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupNavigation(jsonObject);
            }
        });

    }


    /**
     * 填充sos信息框
     *
     * @param marker
     * @param info
     * @param jsonObject
     */
    public void render(Marker marker, View info, JSONObject jsonObject) {
        // The three steps must run in this order, because the later two write to the view fields
        // the first binds. If initMarkerInfo throws, the listeners from the previous render stay
        // attached.
        try {

            // 初始化组件
            initMarkerViews(info);

            // 初始化内容
            initMarkerInfo(jsonObject);

            //初始化监听
            initMarkerListener(marker, jsonObject);

        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }


    /**
     * 移动地图中心点
     *
     * @param latLng
     */
    public void moveCameraNewCenter(LatLng latLng) {
        // Does nothing until the map exists.
        if (amap != null) {
            amap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        }
    }


    /**
     * 添加求救信息
     *
     * @param jsonObject
     */
    public void addSOSInfo(final JSONObject jsonObject) throws JSONException {
        // Records an SOS from another user and draws its marker. The info goes in first because
        // addSOSHelperMarker opens the info window at once, and the adapter looks the JSON up in
        // sosInfoList.
        if (sosMarkerList == null) {
            sosInfoList = new ArrayList<>();
            sosMarkerList = new ArrayList<>();
        }

        sosInfoList.add(jsonObject);

        addSOSHelperMarker(jsonObject);
    }

    /**
     * Draws the SOS marker at latitude and longitude, which arrive as strings and are parsed,
     * opens its info window and centres the camera on it. The info window adapter is set again on
     * each call and covers all markers, not just this one.
     */
    public void addSOSHelperMarker(JSONObject jsonObject) throws JSONException {
        LatLng latLng = new LatLng(Double.parseDouble(jsonObject.getString("latitude")),
                Double.parseDouble(jsonObject.getString("longitude")));
        markerOptions_sos = new MarkerOptions();
        markerOptions_sos.position(latLng);
        markerOptions_sos.draggable(false);
        markerOptions_sos.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sos_marker)));
        markerOptions_sos.setFlat(false);
        amap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {

                // Returning null here makes AMap wrap the view from getInfoContents in its default
                // frame.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // A marker whose object matches an SOS's sos_id gets the shared custom window,
                // with isAdded guarding the inflation while the fragment is detached. Any other
                // marker, such as an AED, gets a plain title and snippet.
                for (JSONObject jsonObject : sosInfoList) {
                    try {
                        if (jsonObject.has("sos_id") && marker.getObject().toString().equals(jsonObject.getString("sos_id"))) {

                            if (infoWindow == null && isAdded()) {
                                infoWindow = LayoutInflater.from(getContext()).inflate(R.layout.custom_info_window, null);
                            }
                            render(marker, infoWindow, jsonObject);
                            return infoWindow;
                        }
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                }
                // 非求救点显示标题和描述
                LinearLayout info = new LinearLayout(getContext());
                TextView title = new TextView(getContext());
                title.setText(marker.getTitle());
                title.setTextColor(Color.BLACK);
                TextView snippet = new TextView(getContext());
                snippet.setText(marker.getSnippet());
                snippet.setTextColor(Color.GRAY);
                info.setOrientation(LinearLayout.VERTICAL);
                info.addView(title);
                info.addView(snippet);
                return info;
            }
        });
        Marker marker = amap.addMarker(markerOptions_sos);
        marker.setZIndex(-1);
        // The same key, sos_id or else username, is stored as the marker's object and as the map
        // key, so clearSOSMarker and clearMarker can find the marker by sos_id.
        if (jsonObject.has("sos_id")) {
            marker.setObject(jsonObject.getString("sos_id"));
        } else if (jsonObject.has("username")) {
            marker.setObject(jsonObject.getString("username"));
        }
        marker.showInfoWindow();
        Map<String, Marker> sosMap = new HashMap<>();
        if (jsonObject.has("sos_id")) {
            sosMap.put(jsonObject.getString("sos_id"), marker);
        } else if (jsonObject.has("username")) {
            sosMap.put(jsonObject.getString("username"), marker);
        }
        sosMarkerList.add(sosMap);
        moveCameraNewCenter(latLng);
    }


    /**
     * 救援者抵达后处理信息
     *
     * @param data
     */
    public void helperArrive(Intent data) {
        // Turns a result Intent into an arrive message; its error extra decides whether the
        // handler resets the SOS screen ("ok") or shows the error.
        Bundle bundle = new Bundle();
        bundle.putString("sos_id", data.getStringExtra("sos_id"));
        handler.sendMessage(getHandlerMessage(bundle, "arrive", data.getStringExtra("error")));
    }



    /**
     * 根据sos_id查找求救信息
     *
     * @param sos_id
     */
    private JSONObject getSOSJSONObject(String sos_id) throws Exception {
        // Linear search of sosInfoList; null when nothing matches or no SOS has been recorded.
        if (sosInfoList != null) {
            for (JSONObject jsonObject : sosInfoList) {
                if (jsonObject.has("sos_id") && jsonObject.getString("sos_id").equals(sos_id)) {
                    return jsonObject;
                }
            }
        }
        return null;
    }

    /**
     * Removes the first marker entry and the first info entry for sos_id, stopping at each first
     * match; clearMarker instead removes every match and the helper markers too.
     */
    public void clearSOSMarker(String sos_id) throws Exception {

        if (sosMarkerList != null) {
            Iterator<Map<String, Marker>> iterator = sosMarkerList.iterator();
            while (iterator.hasNext()) {
                // 遍历每条信息
                Map<String, Marker> sosMap = iterator.next();
                if (sosMap.containsKey(sos_id)) {
                    sosMap.get(sos_id).remove();
                    iterator.remove();
                    break;
                }
            }
        }


        if (sosInfoList != null) {
            Iterator<JSONObject> iterator_info = sosInfoList.iterator();
            while (iterator_info.hasNext()) {
                // 遍历每条信息
                JSONObject jsonObject = iterator_info.next();
                if (jsonObject.has("sos_id") && jsonObject.getString("sos_id").equals(sos_id)) {
                    iterator_info.remove();
                    break;
                }
            }
        }
    }

    // 查找或创建与响应者的聊天室
    public void setHelpingSOSID(FriendsData helperData) {
        // Looks up the chat room with the given responder without opening it; the result is cached
        // in sosBundle for the chat buttons.
        try {

            FriendsData myselfData = new FriendsData();
            myselfData.setTel(Config.getLoginInfo("username", String.class, ""));
            myselfData.setName(Config.getLoginInfo("user", String.class, ""));
            compareSearchChatRoom(helperData, myselfData, false);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * 初始化响应者信息的监听
     *
     * @param helperInfo
     */
    private void initSOSHelperInfoListener(final FriendsData helperInfo) {
        // Chat opens the room cached in sosBundle and does nothing until compareSearchChatRoom has
        // returned it. The phone button dials the full number even though the card shows it
        // masked.
        relativeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sosBundle != null) {
                    handler.sendMessage(getHandlerMessage(sosBundle, "jump", "ok"));
                }
            }
        });
        relativePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CALL_PHONE}, 120);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    Uri data = Uri.parse("tel:" + helperInfo.getTel());
                    intent.setData(data);
                    startActivity(intent);
                }
            }
        });

        // 点击定位按钮
        relativePosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs person data to find the responder's coordinates.
                if (helper == null)
                    return;

                updateHelperMarker(helperInfo);
            }
        });

        // 点击到达按钮

        buttonSOSHelperArrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("status", "warn");
                    params.put("content", "是否确认救援者已抵达救援点？");
                    params.put("hascancel", true);

                    // The arrive report uses helperInfo's id, which respondSOS sets from the
                    // reply's sos_id.
                    final StatusDialog statusDialog = DialogBuild.build(mContext, params);
                    statusDialog.SetInterface(new DialogBuildInterface() {
                        @Override
                        public void exec_ok(JSONObject params) {
                            try {
                                sendArriveInfo(helperInfo.getId(), helperInfo.getTel(),
                                        Config.getLoginInfo("username", String.class, ""));
                            } catch (Exception e) {
                                logger.warn(Lib.getTrace(e));
                            }
                        }

                        @Override
                        public void exec_cancel(JSONObject params) {

                        }
                    });

                    statusDialog.show();
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });
    }

    /**
     * 更新响应者marker定位
     *
     * @param helperInfo
     */
    private void updateHelperMarker(FriendsData helperInfo) {
        // Finds the responder by matching helperInfo's tel against username in data_doc for
        // doctors or data_vol for volunteers, replaces sosMarker with one at that entry's lat and
        // lon, and centres the camera there. When no entry matches the old marker stays; any other
        // status does nothing.
        try {
            if (helperInfo.getStatus() == ConstantUtils.STATUS_DOCTOR) {
                if (helper.getJSONArray("data_doc").length() > 0) {
                    JSONArray data_doc = helper.getJSONArray("data_doc");

                    for (int i = 0; i < data_doc.length(); i++) {
                        JSONObject _one = data_doc.getJSONObject(i);
                        if (_one.has("username") && _one.getString("username").equals(helperInfo.getTel())) {
                            if (sosMarker != null) {
                                sosMarker.remove();
                            }
                            LatLng latLng = new LatLng(_one.getDouble("lat"), _one.getDouble("lon"));
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(latLng);
                            markerOptions.visible(true);
                            LayoutInflater inflater = requireActivity().getLayoutInflater();
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(inflater.inflate(R.layout.marker_doctor, null));
                            markerOptions.anchor(0.5f, 0.5f);
                            markerOptions.icon(bitmapDescriptor);
                            sosMarker = amap.addMarker(markerOptions);
                            sosMarker.setObject("doctor");
                            moveCameraNewCenter(latLng);
                            break;

                        }
                    }
                }
            } else if (helperInfo.getStatus() == ConstantUtils.STATUS_VOLUNTEER) {
                if (helper.getJSONArray("data_vol").length() > 0) {
                    JSONArray data_doc = helper.getJSONArray("data_vol");
                    for (int i = 0; i < data_doc.length(); i++) {
                        JSONObject _one = data_doc.getJSONObject(i);
                        if (_one.has("username") && _one.getString("username").equals(helperInfo.getTel())) {
                            if (sosMarker != null) {
                                sosMarker.remove();
                            }
                            LatLng latLng = new LatLng(_one.getDouble("lat"), _one.getDouble("lon"));
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(latLng);
                            markerOptions.visible(true);
                            LayoutInflater inflater = requireActivity().getLayoutInflater();
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(inflater.inflate(R.layout.marker_volunteer, null));
                            markerOptions.anchor(0.5f, 0.5f);
                            markerOptions.icon(bitmapDescriptor);
                            sosMarker = amap.addMarker(markerOptions);
                            sosMarker.setObject("volunteer");
                            moveCameraNewCenter(latLng);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }


    /**
     * 向服务器发送抵达信息
     * @param sos_id
     * @param helper_tel
     * @param username
     */
    private void sendArriveInfo(final String sos_id, final String helper_tel, final String username) {
        // Sends opt arrive with the sos_id, this user's username and the current time on a worker
        // thread. The toast is posted whenever sendjson returns without throwing; its reply is not
        // inspected.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "arrive");
                    jsonObject.put("sos_id", sos_id);
                    jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
                    jsonObject.put("time", Utils.getNowTime());
                    MainActivity.netserv.sendjson(jsonObject, 5000, false);
                    Bundle bundle = new Bundle();
                    bundle.putString("content", "已发送抵达信息！");
                    handler.sendMessage(getHandlerMessage(bundle, "toast", "ok"));
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }


    /**
     * 对话后更新聊天信息
     *
     * @param chatMsg
     */
    public void updateSOSChatMsg(ChatMsg chatMsg) {
        // Counts a message only when it is addressed to the current SOS chat room. With an SOS out
        // (isFixList) the count appears as a badge on the responder card, otherwise as a prompt
        // line.
        if (chatMsg.getReceiveID().equals(chatRoomID)) {
            chatMsgCount++;
            // 消息未读气泡设置
            if (isFixList) {
                textSOSChatBadge.setText(String.valueOf(chatMsgCount));
                textSOSChatBadge.setVisibility(View.VISIBLE);
            } else {
                textSOSChatMsgPrompt.setText("收到" + chatMsgCount + "条求救者发来的消息");
                textSOSChatMsgPrompt.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets the unread count and hides whichever indicator isFixList selects; onActivityResult
     * calls it when the chat screen closes.
     */
    private void clearSOSChatMsg() {
        chatMsgCount = 0;
        if (isFixList) {

            textSOSChatBadge.setText("");
            textSOSChatBadge.setVisibility(View.GONE);
        } else {
            textSOSChatMsgPrompt.setText("");
            textSOSChatMsgPrompt.setVisibility(View.GONE);
        }
    }

    /**
     * 已有人回复
     *
     * @param reply
     */
    public void respondSOS(final JSONObject reply) {
        // Handles a responder accepting this user's SOS: the waiting countdown stops, the counts
        // collapse to one "accepted" line, the helper list is replaced by the responder card, and
        // the chat room with the responder is looked up in the background.
        try {
            Config.isHelping = true;
            // 设置自己身份
            Config.USER_SOS_STATUS = ConstantUtils.USER_SOS_CALL_FOR_HELP;
            closeCountDownThread();
            TextView textSOSReceiveCount = contentView.findViewById(R.id.text_receive_sos_count);
            TextView textSOSRefuseCount = contentView.findViewById(R.id.text_refuse_sos_count);
            TextView textSOSNoRespondCount = contentView.findViewById(R.id.text_no_respond_sos_count);
            textSOSRefuseCount.setVisibility(View.GONE);
            textSOSNoRespondCount.setVisibility(View.GONE);
            textSOSReceiveCount.setText("已有志愿者/医护人员接受求救信号，请耐心等待");

            // 隐藏当前求助信息框
            LinearLayout helperListLinear = contentView.findViewById(R.id.helper_list_show);
            helperListLinear.setVisibility(View.GONE);

            // 显示正在救援人信息框
            linearSOSHelper.setVisibility(View.VISIBLE);
            // 根据电话匹配当前响应者

            FriendsData selectedHelper = null;
            // The responder is matched to the list built by init_list by comparing tel.
            for (HelperData data : helperDataList) {
                if (data.tel.equals(reply.getString("tel"))) {
                    data.isRespond = true;
                    selectedHelper = data.toFriendsData();
                    break;
                }
            }
            // A responder missing from that list (no list was shown because the SOS went out with
            // nobody listed, or they came near after it was built) is matched in a list rebuilt
            // from the latest person data.
            if (selectedHelper == null) {
                for (HelperData data : init_list()) {
                    if (data.tel.equals(reply.getString("tel"))) {
                        selectedHelper = data.toFriendsData();
                        break;
                    }
                }
            }
            // A responder in neither list (moved out of reach since the SOS went out) is known
            // only by the tel of the reply, which also stands for the name.
            if (selectedHelper == null) {
                selectedHelper = new FriendsData();
                selectedHelper.setTel(reply.getString("tel"));
                selectedHelper.setName(reply.getString("tel"));
            }
            // The sos_id becomes the responder's id, which the arrive button later sends.
            if (reply.has("sos_id"))
                selectedHelper.setId(reply.getString("sos_id"));
            if (selectedHelper != null) {
                FriendsData myselfData = new FriendsData();
                myselfData.setTel(Config.getLoginInfo("username", String.class, ""));
                myselfData.setName(Config.getLoginInfo("user", String.class, ""));
                compareSearchChatRoom(selectedHelper, myselfData, false);
            }

            // Any status other than STATUS_DOCTOR shows the volunteer header and icon.
            if (selectedHelper.getStatus() == ConstantUtils.STATUS_DOCTOR) {
                textSOSHeader.setText("医护人员信息：");
                imageSOSHeader.setImageResource(R.drawable.doctor);
            } else {
                textSOSHeader.setText("志愿者信息：");
                imageSOSHeader.setImageResource(R.drawable.volunteer);
            }
            // Shown masked: the name keeps its first character, the number its first three
            // characters and everything from index 7, so "13812345678" becomes "138****5678". An
            // empty name or a number shorter than 7 characters throws, and the rest of the setup,
            // including the card listeners, is skipped.
            textSOSHelperName.setText(selectedHelper.getName().substring(0, 1) + "**");
            textSOSHelperTel.setText(selectedHelper.getTel().substring(0, 3) + "****" + selectedHelper.getTel().substring(7));

            // 设置取消求助监听
            textSOSHelperCancelSOS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject params = new JSONObject();
                        params.put("status", "warn");
                        params.put("content", "是否确认取消求救？");
                        params.put("hascancel", true);
                        // The sos_id is read from the reply when the button is tapped; without one
                        // the dialog does not open.
                        final String sos_id = reply.getString("sos_id");
                        DialogBuild.build(mContext, params, new DialogBuildInterface() {
                            @Override
                            public void exec_ok(JSONObject params) {
                                sendCancelSOSMessage(sos_id);
                            }

                            @Override
                            public void exec_cancel(JSONObject params) {

                            }
                        });
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                }
            });

            initSOSHelperInfoListener(selectedHelper);
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    private void showClearSOSDialog() {

        // 显示弹框取消求助
        try {
            JSONObject params = new JSONObject();
            params.put("status", "warn");
            params.put("content", "救助者是否已经到达?");
            params.put("hascancel", true);

            StatusDialog statusDialog = DialogBuild.build(mContext, params);
            statusDialog.SetInterface(new DialogBuildInterface() {
                @Override
                public void exec_ok(JSONObject params) {

                    // 取消拨打信号
                    Config.isHelping = false;
                    textSOSStateInfo.setText(getString(R.string.sos_dialog_title_call_helper_all));
                    LinearLayout helper_list_show = contentView.findViewById(R.id.helper_list_show);
                    helper_list_show.setVisibility(View.GONE);
                }

                @Override
                public void exec_cancel(JSONObject params) {
                }
            });
            statusDialog.show();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Allows one outstanding SOS: when send_sos_id is set the user is asked to cancel it, and
     * confirming only sends the cancel, so a new SOS needs another tap. Reached from the
     * CountDown's helperall message and from the no-helper dialog.
     */
    private void checkAndSendSOSMessage() {
        if (!TextUtils.isEmpty(send_sos_id)) {
            DialogBuild.build(mContext, "您在之前发送过求救信号，请取消之后重新发送！", true, new DialogBuildInterface() {
                @Override
                public void exec_ok(JSONObject params) {
                    try {
                        sendCancelSOSMessage(send_sos_id);
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                }

                @Override
                public void exec_cancel(JSONObject params) {
                }
            });
        } else {
            sendSOSMessage();
        }
    }


    /**
     * Ticks once per Lib.sleep(1) on its own thread, posting a countdown message each time.
     * Started with 10 it posts type 1 ticks 10 … 0, eleven in all, then helperall so the handler
     * sends the SOS. Started with 180 it posts type 2 ticks and at 0 asks for a re-send.
     */
    public class CountDown implements Runnable {
        int downnum = 10;

        CountDown() {
        }

        CountDown(int downnum) {
            this.downnum = downnum;
        }

        public void run() {
            int count = this.downnum;
            // Both conditions are needed: -1 cancels, and a newer CountDown that overwrote
            // countdown_id makes this one stop.
            while (countdown_id > 0 && (Thread.currentThread().getId() == countdown_id)) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("countdown", count + "秒");

                if (downnum == 10)
                    data.putInt("type", 1);
                else
                    data.putInt("type", 2);

                msg.setData(data);
                handler.sendMessage(msg);
                if (downnum == 10 && count == 0) {
                    // Clears countdown_id before posting, so no further tick follows the automatic
                    // send.
                    countdown_id = -1;
                    msg = new Message();
                    data = new Bundle();
                    data.putString("helperall", "helperall");
                    msg.setData(data);
                    handler.sendMessage(msg);
                    break;
                } else if (downnum == 180 && count == 0) {
                    countdown_id = -1;
                    handler.sendMessage(getHandlerMessage(data, "re_call_sos", "ok"));
                    break;
                }
                count = count - 1;
                Lib.sleep(1);
            }
        }
    }

    /**
     * Polls AmapServ.latest_address and posts an address message each time it differs from the
     * last value seen, starting from "", so the first non-empty address is always shown. The loop
     * runs while isStart is true, pausing with Lib.sleep(5) on each pass.
     */
    public class Deamon implements Runnable {
        public void run() {
            String last_address = "";
            while (isStart) {
                try {
                    if (!AmapServ.latest_address.equals(last_address)) {
                        last_address = AmapServ.latest_address;
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("address", "address");
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }

                    Lib.sleep(5);
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        }
    }

    /**
     * ACTION_CALL dials 120 without a confirm screen and needs CALL_PHONE, which the callers check
     * first.
     */
    public void call_120() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:120");
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * Dials nothing; it opens the dialog offering a platform-dispatched SOS.
     */
    public void call_e120() {

        // 弹框提示动作
        showNoHelperDialog();
    }

    /**
     * 背景变暗
     */
    private void lightoff() {
        // Dims the whole activity window to 30 percent opacity while the SOS menu is open; lighton
        // restores full opacity. Both need the fragment attached, since requireActivity throws
        // otherwise.
        WindowManager.LayoutParams lp = requireActivity().getWindow().getAttributes();
        lp.alpha = 0.3f;
        requireActivity().getWindow().setAttributes(lp);
    }

    private void lighton() {
        WindowManager.LayoutParams lp = requireActivity().getWindow().getAttributes();
        lp.alpha = 1f;
        requireActivity().getWindow().setAttributes(lp);
    }

    /**
     * Rebuilds the helper list entries and their map markers from helper: doctors first, then
     * volunteers, so the list keeps that order, after removing the old helper markers. A null
     * helper or a missing array leaves that part empty, and an entry lacking user, username, lat
     * or lon ends its group's loop.
     */
    private List<HelperData> init_list() {
        if (helper_markers != null) {
            for (Marker _marker : helper_markers) {
                _marker.remove();
            }
        }
        helper_markers = new ArrayList<Marker>();

        List<HelperData> list = new ArrayList<HelperData>();
        try {
            if (helper.getJSONArray("data_doc").length() > 0) {
                JSONArray data_doc = helper.getJSONArray("data_doc");
                for (int i = 0; i < data_doc.length(); i++) {
                    JSONObject _one = data_doc.getJSONObject(i);
                    HelperData helperData = new HelperData();
                    helperData.type = "doc";
                    helperData.user = _one.getString("user");
                    helperData.tel = _one.getString("username");
                    helperData.lat = _one.getDouble("lat");
                    helperData.lon = _one.getDouble("lon");
                    helperData.isRespond = false;
                    list.add(helperData);
                    // 添加到地图marker
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(_one.getDouble("lat"), _one.getDouble("lon")));
                    markerOptions.visible(true);
                    LayoutInflater inflater = requireActivity().getLayoutInflater();
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(inflater.inflate(R.layout.marker_doctor, null));
                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.icon(bitmapDescriptor);
                    Marker _marker = amap.addMarker(markerOptions);
                    _marker.setObject("doctor");
                    helper_markers.add(_marker);
                }
            }
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
        }

        try {
            if (helper.getJSONArray("data_vol").length() > 0) {
                JSONArray data_vol = helper.getJSONArray("data_vol");
                for (int i = 0; i < data_vol.length(); i++) {
                    JSONObject _one = data_vol.getJSONObject(i);
                    HelperData helperData = new HelperData();
                    helperData.type = "vol";
                    helperData.user = _one.getString("user");
                    helperData.tel = _one.getString("username");
                    helperData.isRespond = false;
                    list.add(helperData);

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(_one.getDouble("lat"), _one.getDouble("lon")));
                    helperData.lat = _one.getDouble("lat");
                    helperData.lon = _one.getDouble("lon");
                    markerOptions.visible(true);
                    LayoutInflater inflater = requireActivity().getLayoutInflater();
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(inflater.inflate(R.layout.marker_volunteer, null));
                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.icon(bitmapDescriptor);
                    Marker _marker = amap.addMarker(markerOptions);
                    _marker.setObject("volunteer");
                    helper_markers.add(_marker);
                }
            }
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
        }

        return list;
    }

    @Override
    public void click_2g(int i, HelperData helperdata, View itemview) {

        // Stops the automatic-send countdown first, so any manual action on a row cancels the auto
        // SOS, then dials the row's number if CALL_PHONE is granted.
        stopCountDown();
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CALL_PHONE}, 120);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            Uri data = Uri.parse("tel:" + helperdata.tel);
            intent.setData(data);
            startActivity(intent);
        }
    }


    @Override
    public void click_chat(int i, HelperData helperData, View itemview) {
        // The chat opened is whatever room sosBundle holds; without one only the countdown stops.
        try {
            stopCountDown();
            // 跳转聊天室
            if (sosBundle != null) {
                handler.sendMessage(getHandlerMessage(sosBundle, "jump", "ok"));
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    @Override
    public void click_net(int i, HelperData helperdata, View itemview) {

    }

    @Override
    public void click_postion(int i, HelperData helperdata, View itemview) {
        // Turns off auto-centring so the next location update does not pull the camera back from
        // the chosen helper.
        stopCountDown();
        // 定位到ta
        automove = false;
        CameraUpdate mUpdate1 = CameraUpdateFactory.changeLatLng(new LatLng(helperdata.lat, helperdata.lon));
        amap.moveCamera(mUpdate1);
    }

    /**
     * Stops the CountDown thread and hides the timer; the hide is posted to the UI thread so the
     * method can be called from any thread.
     */
    private void stopCountDown() {
        if (countdown_th != null) {
            countdown_id = -1;
            countdown_th.interrupt();
            countdown_th = null;
        }
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                helper_timer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks the server on a worker thread for the chat room between myselfData and helperData,
     * listing both usernames with this user first. The room type is private when an SOS is out and
     * the helper is a doctor, or when this user is a doctor (persontype, default 0); otherwise it
     * is an SOS room. On success the chatid is stored and the room is opened at once
     * (isSendHandler) or cached in sosBundle; an error reply reaches the handler's failure branch.
     * Other exceptions are only logged.
     */
    private void compareSearchChatRoom(FriendsData helperData, FriendsData myselfData, boolean isSendHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "chat");
                    List<FriendsData> friendsDataList = new ArrayList<>();
                    friendsDataList.add(helperData);
                    friendsDataList.add(myselfData);
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(myselfData.getTel());
                    jsonArray.put(helperData.getTel());

                    jsonObject.put("username", jsonArray);
                    if ((isFixList && helperData.getStatus() == ConstantUtils.STATUS_DOCTOR)
                            || Config.getLoginInfo("persontype", Integer.class, 0) == ConstantUtils.STATUS_DOCTOR) {
                        jsonObject.put("type", ConstantUtils.CHAT_ROOM_PRIVATE);
                    } else {
                        jsonObject.put("type", ConstantUtils.CHAT_ROOM_SOS);
                    }
                    jsonObject.put("creator", Config.getLoginInfo("username", String.class, ""));
                    JSONObject retJson = MainActivity.netserv.sendjson(jsonObject, 5000);
                    if (retJson.has("error")) {
                        handler.sendMessage(getHandlerMessage("jump", retJson.getString("error")));
                    } else {
                        try {
                            ChatRoomData chatRoomData = new ChatRoomData();
                            chatRoomData.setId(retJson.getString("chatid"));
                            chatRoomData.setMembers(friendsDataList);
                            chatRoomData.setType(ConstantUtils.CHAT_ROOM_PRIVATE);
                            chatRoomID = retJson.getString("chatid");
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("chat_room", chatRoomData);
                            // 跳转聊天室
                            if (isSendHandler) {
                                handler.sendMessage(getHandlerMessage(bundle, "jump", "ok"));
                            } else {
                                sosBundle = bundle;
                            }

                        } catch (Exception e) {
                            logger.warn(Lib.getTrace(e));
                            handler.sendMessage(getHandlerMessage("jump", Lib.getTrace(e)));
                        }
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }


            }
        }).start();
    }

    /**
     * Offers a platform-dispatched SOS when no helper is nearby; confirming goes through
     * checkAndSendSOSMessage, so the one-SOS rule still applies.
     */
    private void showNoHelperDialog() {
        try {
            String title = "附近没有可以呼叫的志愿者或医护人员，是否直接申请平台调配？";

            JSONObject params = new JSONObject();
            params.put("status", "warn");
            params.put("content", title);
            params.put("hascancel", true);
            final StatusDialog statusDialog = DialogBuild.build(mContext, params);
            statusDialog.SetInterface(new DialogBuildInterface() {
                @Override
                public void exec_ok(JSONObject params) {

                    checkAndSendSOSMessage();
                }

                @Override
                public void exec_cancel(JSONObject params) {
                }
            });
            statusDialog.SetCancleName("取消");
            statusDialog.SetConfirmName("确定");
            statusDialog.show();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * 格式化info信息，每12个字符换行
     */
    private String formatInfo(String info) {
        // Inserts a line break after every 12 characters of the original text, with alreadyCount
        // shifting each insert past the breaks already added. For 26 characters: a break at 12,
        // then at 25 (24 + 1), and the next index 36 exceeds the new length 28, giving lines of
        // 12, 12 and 2. Texts of 12 characters or fewer are unchanged.
        StringBuilder builder = new StringBuilder(info);
        int index = 12;
        for (int alreadyCount = 0; index < builder.length(); alreadyCount++) {
            // 插入的坐标应该为当前坐标alreadyCount和换行符在内的总长度
            builder.insert(index + alreadyCount, "\n");
            index += 12;
        }
        return builder.toString();
    }


    /**
     * 发送求救信息
     */
    public void sendSOSMessage() {
        // On the UI thread it locks the send button, shows progress, removes the responder marker
        // and resets the counters; a worker thread then posts opt call_sos with the current lat
        // and lon, the displayed address and the time. Every outcome comes back as a call_sos
        // message: with "ok" the handler starts the 30-second wait, otherwise it reports the
        // error.
        LinearLayout helper_all = contentView.findViewById(R.id.helper_all);
        helper_all.setEnabled(false);
        doingDialog = new DoingDialog(getContext());
        doingDialog.setMessage("正在发送求救信号...");
        doingDialog.show();
        // 移除之前的sos图层
        if (sosMarker != null) {
            sosMarker.remove();
        }

        // 清空等待数值
        clearSOSWaitingCount();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "call_sos");
                    jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
                    jsonObject.put("lat", AmapServ.latest_lat);
                    jsonObject.put("lon", AmapServ.latest_lon);
                    jsonObject.put("address", helper_address.getText().toString());
                    jsonObject.put("time", Utils.getNowTime());
                    lastSendSOSMillis = System.currentTimeMillis();
                    JSONObject retJson = MainActivity.netserv.sendjson(jsonObject, 10000);
                    Bundle bundle = new Bundle();
                    // Both branches forward the reply's sos_id when present, so the handler can
                    // record it either way.
                    if (retJson.has("error")) {
                        if (retJson.has("sos_id")) {
                            bundle.putString("sos_id", retJson.getString("sos_id"));
                        }
                        handler.sendMessage(getHandlerMessage(bundle, "call_sos", retJson.getString("error")));
                    } else {
                        // receiveCount is taken from the online counts on screen before the
                        // success message is posted.
                        setReceiveCount();
                        if (retJson.has("sos_id")) {
                            bundle.putString("sos_id", retJson.getString("sos_id"));
                        }
                        handler.sendMessage(getHandlerMessage(bundle, "call_sos", "ok"));
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                    // The handler's failure path closes the dialog, enables helper_all again and
                    // tells the user.
                    handler.sendMessage(getHandlerMessage(new Bundle(), "call_sos", Lib.getTrace(e)));
                }
            }
        }).start();
    }


    /**
     * 发送取消求救信息
     *
     * @param sos_id
     */
    public void sendCancelSOSMessage(final String sos_id) {
        // Posts opt cancel_sos on a worker thread. An error reply is shown by the handler, and
        // success passes the sos_id on to dealHandlerCancelSOS; a thrown exception is only logged,
        // so the user gets no feedback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "cancel_sos");
                    jsonObject.put("sos_id", sos_id);
                    jsonObject.put("username", Config.getLoginInfo("username", String.class, ""));
                    JSONObject retJSON = MainActivity.netserv.sendjson(jsonObject);
                    if (retJSON.has("error")) {
                        handler.sendMessage(getHandlerMessage("cancel_sos", retJSON.getString("error")));
                    } else {
                        Bundle data = new Bundle();
                        data.putString("sos_id", sos_id);
                        handler.sendMessage(getHandlerMessage(data, "cancel_sos", "ok"));
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }

            }
        }).start();
    }


    /**
     * 移除对应的sos信息
     *
     * @param sos_id
     */
    private void clearMarker(String sos_id) throws Exception {
        // Removes every SOS marker and info entry keyed by sos_id, then removes all helper markers
        // from the map while keeping the helper_markers list.
        if (sosMarkerList != null) {
            Iterator<Map<String, Marker>> iterator = sosMarkerList.iterator();
            while (iterator.hasNext()) {
                Map<String, Marker> sos = iterator.next();
                if (sos.containsKey(sos_id)) {
                    sos.get(sos_id).remove();
                    iterator.remove();
                }
            }
        }

        if (sosInfoList != null) {
            Iterator<JSONObject> iterator1 = sosInfoList.iterator();
            while (iterator1.hasNext()) {
                JSONObject sos = iterator1.next();
                if (sos.has("sos_id") && sos.getString("sos_id").equals(sos_id)) {
                    iterator1.remove();
                }
            }
        }

        if (helper_markers != null) {
            for (Marker helper_marker : helper_markers) {
                helper_marker.remove();
            }
        }
    }

    public void setFixList(boolean isFixList) {
        this.isFixList = isFixList;
    }

    /**
     * Switches the panel from the selection list to the waiting counts, labelled "未响应" (not
     * responded).
     */
    private void updateSOSWaitingInfo() {
        linearSOSWaiting.setVisibility(View.VISIBLE);
        if (helper_list != null)
            helper_list.setVisibility(View.GONE);

        updateCountText("未响应：");
    }

    /**
     * Sets receiveCount to the online volunteers plus doctors shown on screen, for example 3 + 2 =
     * 5; it keeps its old value when either text is empty, and non-numeric text throws.
     */
    private void setReceiveCount() {
        TextView volunteer_online = contentView.findViewById(R.id.volunteer_online);
        TextView doctor_online = contentView.findViewById(R.id.doctor_online);
        if (!TextUtils.isEmpty(volunteer_online.getText()) && !TextUtils.isEmpty(doctor_online.getText())) {
            int volunteer_num = Integer.parseInt(volunteer_online.getText().toString());
            int doctor_num = Integer.parseInt(doctor_online.getText().toString());
            receiveCount = volunteer_num + doctor_num;
        }

    }

    /**
     * Shows only the "someone responded" line; the not-responded and refused lines are updated but
     * stay hidden.
     */
    public void setAcceptCount() {
        TextView textSOSRefuseCount = contentView.findViewById(R.id.text_refuse_sos_count);
        TextView textSOSNoRespondCount = contentView.findViewById(R.id.text_no_respond_sos_count);
        TextView textSOSReceiveCount = contentView.findViewById(R.id.text_receive_sos_count);
        textSOSReceiveCount.setVisibility(View.VISIBLE);
        textSOSRefuseCount.setVisibility(View.GONE);
        textSOSNoRespondCount.setVisibility(View.GONE);
        textSOSReceiveCount.setText("已有人响应您的求救信号");
        textSOSNoRespondCount.setText("未响应：" + (receiveCount - refuseCount) + "人");
        textSOSRefuseCount.setText("已拒绝：" + refuseCount + "人");

    }

    public void addReceiveCount() {
        receiveCount++;
    }

    /**
     * 添加拒绝求救人数
     */
    public void addRefuseCount() {
        // Each refusal raises refuseCount; the label reads "未响应" (not responded) while the
        // 30-second wait runs and "已超时" (timed out) once countdownThread_id is -1. With 5 received
        // and a third refusal, the line reads 2.
        if (countdownThread_id != -1) {
            refuseCount++;
            updateCountText("未响应：");
        } else {
            refuseCount++;
            updateCountText("已超时：");
        }
    }

    /**
     * 添加未回复人数
     */
    public void addNoRespondCount() {
        noRespondCount++;
    }

    /**
     * Called before each send, on arrive and on cancel, so every SOS counts from zero.
     */
    public void clearSOSWaitingCount() {
        receiveCount = 0;
        refuseCount = 0;
        noRespondCount = 0;
    }

    /**
     * 超时回复计算
     */

    private void sendSOSOutTime() {
        TextView textSOSNoRespondCount = contentView.findViewById(R.id.text_no_respond_sos_count);
        textSOSNoRespondCount.setText("已超时：" + (receiveCount - refuseCount) + "人");
    }

    /**
     * Shows all three count lines with red numbers through Utils.getHtmlText; type is the label of
     * the remaining line, receiveCount minus refuseCount.
     */
    private void updateCountText(String type) {
        TextView textSOSRefuseCount = contentView.findViewById(R.id.text_refuse_sos_count);
        TextView textSOSNoRespondCount = contentView.findViewById(R.id.text_no_respond_sos_count);
        TextView textSOSReceiveCount = contentView.findViewById(R.id.text_receive_sos_count);

        textSOSReceiveCount.setVisibility(View.VISIBLE);
        textSOSRefuseCount.setVisibility(View.VISIBLE);
        textSOSNoRespondCount.setVisibility(View.VISIBLE);
        textSOSReceiveCount.setText(Utils.getHtmlText("已有<font color='#FF0000'>" + receiveCount + "</font>人收到了求救信号："));
        textSOSNoRespondCount.setText(Utils.getHtmlText(type + "<font color='#FF0000'>" + (receiveCount - refuseCount) + "</font>人"));
        textSOSRefuseCount.setText(Utils.getHtmlText("已拒绝：" + "<font color='#FF0000'>" + refuseCount + "</font>人"));
    }

    /**
     * 关闭倒计时
     */
    private void closeCountDownThread() {
        // Ends the 30-second wait and restores the idle panel: the default status text, a hidden
        // timer and an enabled send button.
        if (countdownThread != null) {
            countdownThread_id = -1;
            countdownThread.interrupt();
            countdownThread = null;
        }
        textSOSStateInfo.setText(getString(R.string.sos_dialog_title_call_helper_all));
        helper_timer.setVisibility(View.GONE);
        LinearLayout helper_all = contentView.findViewById(R.id.helper_all);
        helper_all.setEnabled(true);

    }

    /**
     * 服务端取消求救信号
     *
     * @param sos_id
     */
    public void dealHandlerCancelSOS(String sos_id) throws Exception {
        // Applies a cancel the server has confirmed. A user calling for help returns to the normal
        // state with everything cleared, send_sos_id included. A responder removes that SOS's
        // markers and goes back to normal once no SOS marker remains. In any other state nothing
        // changes.
        if (Config.USER_SOS_STATUS == ConstantUtils.USER_SOS_CALL_FOR_HELP) {
            showToast("已取消发出的求救信号", Toast.LENGTH_LONG);
            send_sos_id = "";
            lastSendSOSMillis = 0;
            isFixList = false;
            clearSOSWaitingCount();
            closeCountDownThread();
            linearSOSHelper.setVisibility(View.GONE);
            Config.USER_SOS_STATUS = ConstantUtils.USER_NORMAL;
            Config.isHelping = false;
            LinearLayout helper_list_show = contentView.findViewById(R.id.helper_list_show);
            helper_list_show.setVisibility(View.GONE);
        } else if (Config.USER_SOS_STATUS == ConstantUtils.USER_SOS_ACCEPT_HELP) {
            showToast("已取消接受的求救信号", Toast.LENGTH_LONG);
            clearMarker(sos_id);
            if (sosMarkerList.size() <= 0) {
                Config.USER_SOS_STATUS = ConstantUtils.USER_NORMAL;
            }

        }
    }

    /**
     * 对方取消求救或救助
     */
    public void cancelSOS(String sos_id) throws Exception {
        // 判断当前身份
        if (Config.USER_SOS_STATUS == ConstantUtils.USER_SOS_CALL_FOR_HELP) {
            // 求救者
            showToast(textSOSHelperName.getText().toString().trim() + "已取消接受您的求救信号", Toast.LENGTH_LONG);
            // The other side cancelled. As the one calling for help, the screen resets to normal
            // as in dealHandlerCancelSOS, but send_sos_id is left set here.
            isFixList = false;
            clearSOSWaitingCount();
            closeCountDownThread();
            linearSOSHelper.setVisibility(View.GONE);
            Config.USER_SOS_STATUS = ConstantUtils.USER_NORMAL;
            Config.isHelping = false;
            LinearLayout helper_list_show = contentView.findViewById(R.id.helper_list_show);
            helper_list_show.setVisibility(View.GONE);
        } else if (Config.USER_SOS_STATUS == ConstantUtils.USER_SOS_ACCEPT_HELP) {
            // 响应者
            JSONObject jsonObject = getSOSJSONObject(sos_id);
            // As a responder, the toast names the person in need when their SOS is known; only the
            // first matching marker is removed, and the state returns to normal once no SOS marker
            // is left.
            if (jsonObject != null) {
                String user = jsonObject.getString("user");
                showToast(user + "已取消求救信号", Toast.LENGTH_LONG);
            }
            clearSOSMarker(sos_id);
            // 如果救援点为0，则改变当前身份
            if (sosMarkerList.size() <= 0) {
                Config.USER_SOS_STATUS = ConstantUtils.USER_NORMAL;
            }


        }
    }

    /**
     * 清除marker
     *
     * @param searchText
     */
    private void clearMarkers(String searchText) {
        // Removes markers whose object equals searchText, only among those getMapScreenMarkers
        // returns, then redraws the map view.
        List<Marker> allPoints = amap.getMapScreenMarkers();
        for (int i = 0; i < allPoints.size(); i++) {
            Marker marker = allPoints.get(i);
            if (marker.getObject().equals(searchText)) {
                marker.remove();
            }
        }
        mMapView.invalidate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1025 is the request code of the chat opened by the jump branch; returning from it clears
        // the SOS unread indicator and the app's message count.
        if (requestCode == 1025) {
            // 清空求助人消息气泡
            clearSOSChatMsg();
            MainActivity.netserv.clearMessageCount();
        }
    }

    /**
     * 打开高德导航
     *
     * @param jsonObject
     */
    private void openGaodeNavigation(final JSONObject jsonObject) throws Exception {
        // Opens the in-app AMap route page from the current location to the SOS point in driving
        // mode, stopping at the AED marker nearest to this user when one exists. With AEDs at 300
        // m and 120 m, the 120 m one becomes the via point.
        INaviInfoCallback iNaviInfoCallback = new INaviInfoCallback() {
            @Override
            public void onInitNaviFailure() {
                logger.warn("init navi failed");
            }

            @Override
            public void onGetNavigationText(String s) {
                logger.warn("onGetNavigationText:\t" + s);
            }

            @Override
            public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
                logger.warn("LocaitonChanged:\t");
            }

            @Override
            public void onArriveDestination(boolean b) {
                logger.warn("onArriveDestination:\t" + b);
            }

            @Override
            public void onStartNavi(int i) {
                logger.warn("onStartNavi:\t" + i);
            }

            @Override
            public void onCalculateRouteSuccess(int[] ints) {
                for (int i = 0; i < ints.length; i++) {
                    logger.warn("onCalculateRouteSuccess:\t" + i + "\t" + ints[i]);
                }
            }

            @Override
            public void onCalculateRouteFailure(int i) {
                logger.warn("onCalculateRouteFailure:\t" + i);
            }

            @Override
            public void onStopSpeaking() {
                logger.warn("onStopSpeaking:\t");
            }

            @Override
            public void onReCalculateRoute(int i) {
                logger.warn("onReCalculateRoute:\t" + i);
            }

            @Override
            public void onExitPage(int i) {
                logger.warn("onExitPage:\t" + i);
            }

            @Override
            public void onStrategyChanged(int i) {
                logger.warn("onStrategyChanged:\t" + i);
            }

            @Override
            public View getCustomNaviBottomView() {
                return null;
            }

            @Override
            public View getCustomNaviView() {
                return null;
            }

            @Override
            public void onArrivedWayPoint(int i) {
                logger.warn("onArrivedWayPoint:\t" + i);
            }

            @Override
            public void onMapTypeChanged(int i) {
                logger.warn("onMapTypeChanged:\t" + i);
            }

            @Override
            public View getCustomMiddleView() {
                return null;
            }

            @Override
            public void onNaviDirectionChanged(int i) {
                logger.warn("onNaviDirectionChanged:\t" + i);
            }

            @Override
            public void onDayAndNightModeChanged(int i) {
                logger.warn("onDayAndNightModeChanged:\t" + i);
            }

            @Override
            public void onBroadcastModeChanged(int i) {
                logger.warn("onBroadcastModeChanged:\t" + i);
            }

            @Override
            public void onScaleAutoChanged(boolean b) {
                logger.warn("onScaleAutoChanged:\t" + b);
            }

        };


        Poi start = new Poi("我的位置", AmapServ.latest_latlon, "");
        LatLng n_latlng = null;
        double n_distance = 0;
        double lat = Double.parseDouble(jsonObject.getString("latitude"));
        double lng = Double.parseDouble(jsonObject.getString("longitude"));
        LatLng latLng = new LatLng(lat, lng);
        logger.warn(lat + "\t" + lng);
        // Nearest means the smallest straight-line distance from this user's location, found in
        // one pass over aid_markers.
        if (aid_markers != null && aid_markers.size() > 0) {
            for (Marker marker : aid_markers) {
                if (n_latlng == null) {
                    n_latlng = marker.getPosition();
                    n_distance = getDistance(n_latlng);

                } else {
                    double cur_distance = getDistance(marker.getPosition());
                    if (cur_distance < n_distance) {
                        n_latlng = marker.getPosition();
                        n_distance = cur_distance;
                    }
                }
            }

        }
        Poi end = new Poi("求救者位置", latLng, "");
        // 获取附近的最近的AED包
        List<Poi> listPoi = new ArrayList<>();
        // Without any AED marker the via list stays empty and the route goes straight to the SOS
        // point.
        if (n_latlng != null) {
            listPoi.add(new Poi("AED包", n_latlng, ""));
        }
        AmapNaviPage.getInstance().showRouteActivity(mContext, new AmapNaviParams(start, listPoi, end, AmapNaviType.DRIVER), iNaviInfoCallback);
    }

    /**
     * Builds a baidumap walking-navigation URI from this user to the SOS point, both converted
     * from GCJ-02 to WGS-84 to match coord_type=wgs84. When an AED marker exists, the nearest one
     * is added as a viaPoints parameter: a Base64 JSON array holding its title and converted lat
     * and lon.
     */
    private String getBaiduUriString(JSONObject jsonObject) throws Exception {
        final double lat = Double.parseDouble(jsonObject.getString("latitude"));
        final double lng = Double.parseDouble(jsonObject.getString("longitude"));
        double[] self_position = MapLatLngUtils.gcj02_To_Gps84(AmapServ.latest_lat, AmapServ.latest_lon);
        double[] helper_position = MapLatLngUtils.gcj02_To_Gps84(lat, lng);

        LatLng latLng = null;
        double distance = 0;
        Marker marker = null;
        if (aid_markers != null && aid_markers.size() > 0) {
            for (Marker amarker : aid_markers) {
                if (latLng == null) {
                    marker = amarker;
                    latLng = amarker.getPosition();
                    distance = getDistance(latLng);
                } else {
                    double tmpdistance = getDistance(amarker.getPosition());
                    if (tmpdistance < distance) {
                        marker = amarker;
                        latLng = amarker.getPosition();
                        distance = tmpdistance;
                    }
                }
            }
        }
        String viaPoints = "";
        if (marker != null) {
            double[] gpss = MapLatLngUtils.gcj02_To_Gps84(latLng.latitude, latLng.longitude);
            JSONArray viaPointJsonArray = new JSONArray();
            JSONObject viaPointJSON = new JSONObject();
            viaPointJSON.put("name", marker.getTitle());
            viaPointJSON.put("lat", gpss[0]);
            viaPointJSON.put("lon", gpss[1]);
            viaPointJsonArray.put(viaPointJSON);
            viaPoints = "&viaPoints=" + Base64.encodeToString(viaPointJsonArray.toString().getBytes(), Base64.DEFAULT);

        }

        String latlon = "baidumap://map/walknavi?origin=" + self_position[0] + "," + self_position[1] + "&destination=" + helper_position[0] + "," + helper_position[1] + "&coord_type=wgs84&src=andr.hl.doctor";
        return latlon + viaPoints;
    }

    /**
     * Builds an amapuri route-plan URI whose destination is the marker's position, named with the
     * marker's title.
     */
    private String getGaodeUriString(Marker marker) throws Exception {
        // 起点不填默认我的位置
        String latlon = "amapuri://route/plan/?sourceApplication=hldoctor&did=&dlat=" + marker.getPosition().latitude + "&dlon=" + marker.getPosition().longitude + "&dname=AED包：" + marker.getTitle() + "&dev=0&t=2";
        return latlon;
    }

    /**
     * Uses mContext, so onAttach must have run; the callers are on the UI thread.
     */
    private void showToast(String content, int length) {
        Toast.makeText(mContext, content, length).show();
    }


}
