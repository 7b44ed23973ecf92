/*
 * Runs one chat room screen for the room passed in as "chat_room": it loads unread messages and,
 * on pull-to-refresh, older stored history on worker threads, and hands each batch to the
 * main-thread handler, which merges it into the shared chatMsgList and the adapter. Outgoing text,
 * voice, picture and video messages are built by composeChatMsg, which shows each one at once as
 * pending. They are then sent off the main thread; media files are first uploaded in pieces by
 * sendMsgList, and sendChatMsg sets the final status, saves the record and posts a "message" event
 * so the row is redrawn. Messages for this room and finished downloads arrive through a broadcast
 * receiver registered in init_views and unregistered in onDestroy. The rest switches between
 * keyboard, attachment panel and hold-to-talk button, zooms pictures, and runs the camera, album,
 * video and permission flows.
 */
package hl.doctor.chat;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.chat.adapter.ChatMsgAdapter;
import hl.doctor.chat.adapter.ChatMsgInterface;
import hl.doctor.chat.bean.ChatMsg;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.codetest.TestActivity;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.Lib;
import hl.doctor.lib.StatusDialog;
import hl.doctor.utils.AudioRecorderUtils;
import hl.doctor.utils.ChatMsgUtils;
import hl.doctor.utils.ConstantUtils;
import hl.doctor.utils.FileUtils;
import hl.doctor.utils.JsonPackUtils;
import hl.doctor.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes three roles: onClick handles the send button, onTouch drives the hold-to-talk button, and
 * the ChatMsgInterface callbacks receive picture, voice and video taps from the adapter's rows.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, ChatMsgInterface {

    /**
     * Resource entry name that isNavigationBarExist looks for among the decor view's children.
     */
    private static final String NAVIGATION = "navigationBarBackground";
    private static Logger logger = Logger.getLogger(ChatActivity.class);
    Button buttonAudioMsg;
    EditText editMessage;
    ImageView imageMenu;
    ImageView imageSendMsg;
    ImageView imageAudioMsg;
    TextView textSendMsg;
    LinearLayout menuPhotoLayout;
    LinearLayout menuVideoLayout;
    LinearLayout menuAudioLayout;
    LinearLayout menuCameraLayout;
    LinearLayout linearChatMain;

    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout linearBack;
    LinearLayout linearChatMsg;
    ChatRoomData mChatRoomInfo;
    TextView textChatTitle;
    ChatMsgBroadcastReceiver chatMsgBroadcastReceiver;
    /**
     * This static list holds the current room's messages. Each init_views replaces it, and only
     * the UI thread changes it: the loader threads hand their messages to the handler.
     */
    public volatile static List<ChatMsg> chatMsgList = null;
    RecyclerView chatMsgRecyclerView;
    ChatMsgAdapter chatMsgAdapter;
    RelativeLayout relativeMenu;
    /**
     * Set by takePhoto and read back when the CAMERA_REQUEST_CODE result arrives, so the camera
     * result can only be handled after takePhoto has run in this same instance.
     */
    private String imageFileName;

    private InputMethodManager mInputManager;
    // 全屏imageView
    private ImageView imageChatZoom;
    private Dialog dialog;

    private int shortAnimatorDuration;
    /**
     * The zoom-in or zoom-out set that is running now, kept so that a new zoom or a dismiss tap
     * can cancel it first; both animations' listeners reset it to null when they end or are
     * cancelled.
     */
    private Animator currentAnimator;
    /**
     * Built on the first showPopupCamera call and reused by every later call.
     */
    private PopupWindow popupWindow = null;
    /**
     * True while the text field is shown and false while the hold-to-talk button replaces it; only
     * the imageAudioMsg click handler flips it.
     */
    private boolean isShowKeyboard = true;
    /**
     * The frame animation of the voice row that is playing now; onAudioMsgClick stops it before it
     * starts the next row's animation.
     */
    private AnimationDrawable drawable;

    /**
     * Read from the intent with true as the default. It decides where the title comes from,
     * whether the personal menu is shown, and whether the doctor-info greeting may be added when
     * unread messages load.
     */
    private boolean isShowRemark;

    /**
     * Request codes for startActivityForResult. CAMERA_REQUEST_CODE also serves as the permission
     * request code, so permissionSuccess and permissionFail can tell a camera request apart from
     * others. The settings screen uses 2, which must not clash with these.
     */
    private final int CAMERA_REQUEST_CODE = 4656;
    private final int ALBUM_REQUEST_CODE = 4657;
    private final int VIDEO_REQUEST_CODE = 4658;
    private final int REQUEST_UPDATE_REMARK = 4659;

    private AudioRecorderUtils audioRecorderUtils;

    /**
     * Time of the ACTION_DOWN on the hold-to-talk button; at ACTION_UP a recording shorter than
     * 1000 ms from this time is dropped.
     */
    private long startMillis = 0;
    private long touchDownCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The room object supplies the title, the ids used for loading and sending, and the member
        // list, so it is read before init_views, which needs it.
        mChatRoomInfo = getIntent().getParcelableExtra("chat_room");
        isShowRemark = getIntent().getBooleanExtra("isShowRemark", true);
        // init_views creates chatMsgList and the adapter, so it must run before getNoReadChatMsg,
        // which clears that list and whose results the handler adds to it.
        init_views();
        initListeners();

        getNoReadChatMsg();
    }

    private void init_views() {
        // Opens TestActivity; it has no other link to the chat.
        LinearLayout audio_test = findViewById(R.id.audio_test);
        audio_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, TestActivity.class);
                startActivity(intent);
            }
        });

        linearChatMain = findViewById(R.id.linear_chat_main);
        linearChatMsg = findViewById(R.id.linear_chat_msg_win);

        textChatTitle = findViewById(R.id.chat_friend_name);
        // With remarks off, the title is worked out by setChatRoomTitle; otherwise the room name
        // is shown just as it is stored.
        if (!isShowRemark) {
            setChatRoomTitle();
        } else {
            textChatTitle.setText(mChatRoomInfo.getRoomName());
        }

        linearBack = findViewById(R.id.chat_return);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.this.finish();
            }
        });
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        relativeMenu = findViewById(R.id.chat_menu_layout);
        imageMenu = findViewById(R.id.chat_menu);
        // Swaps the attachment panel and the soft keyboard: closing an open panel brings the
        // keyboard back, and opening the panel hides the keyboard first so the two do not stack.
        imageMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (relativeMenu.getVisibility() == View.VISIBLE) {
                    showSoftInput();
                    relativeMenu.setVisibility(View.GONE);
                } else {
                    hideSoftInput();
                    relativeMenu.setVisibility(View.VISIBLE);
                }
            }
        });

        menuPhotoLayout = findViewById(R.id.chat_menu_photo_album);
        menuCameraLayout = findViewById(R.id.chat_menu_camera);
        menuAudioLayout = findViewById(R.id.chat_menu_audio);
        // The voice call entry is shown, while the video entry is INVISIBLE, so it keeps its place
        // in the layout but cannot be seen or tapped.
        menuAudioLayout.setVisibility(View.VISIBLE);
        menuVideoLayout = findViewById(R.id.chat_menu_video);
        menuVideoLayout.setVisibility(View.INVISIBLE);
        swipeRefreshLayout = findViewById(R.id.chat_msg_swipe_refresh);
        // 图册
        menuPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPhotoAlbum();
            }
        });
        // 拍照
        menuCameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupCamera();
            }
        });
        // 语音
        menuAudioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call screen opens only when checkAndRequestPermission returns true for
                // microphone access; otherwise this click ends without opening it.
                if (checkAndRequestPermission(ChatActivity.this, Manifest.permission.RECORD_AUDIO)) {
                    Intent intent = new Intent(ChatActivity.this, AudioChatActivity.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("chatRoom", mChatRoomInfo);
                    startActivity(intent);
                }
            }
        });
        // 视频
        menuVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkAndRequestPermission(ChatActivity.this, Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(ChatActivity.this, VideoChatActivity.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("chatRoom", mChatRoomInfo);
                    startActivity(intent);
                }
            }
        });
        editMessage = findViewById(R.id.chat_edit_msg);
        // Only a gain of focus acts: it closes the attachment panel and opens the keyboard. Losing
        // focus changes nothing here.
        editMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                logger.warn(hasFocus);
                if (hasFocus) {
                    relativeMenu.setVisibility(View.GONE);
                    showSoftInput();
                }
            }
        });
        editMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                logger.warn("before changed");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text, even spaces, swaps the menu button for the send button; typing "a"
                // gives length 1 and shows send. Blank text is rejected only later, in onClick.
                if (s.toString().length() > 0) {
                    imageMenu.setVisibility(View.GONE);
                    textSendMsg.setVisibility(View.VISIBLE);
                } else {
                    textSendMsg.setVisibility(View.GONE);
                    imageMenu.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The touch listener records voice through onTouch; the click listener is also set to this
        // activity.
        buttonAudioMsg = findViewById(R.id.chat_button_audio);
        buttonAudioMsg.setOnTouchListener(this);
        buttonAudioMsg.setOnClickListener(this);

        textSendMsg = findViewById(R.id.chat_send_msg);
        textSendMsg.setOnClickListener(this);

        imageChatZoom = findViewById(R.id.image_chat_zoom);

        // 切换文字和语音
        imageAudioMsg = findViewById(R.id.image_audio_msg);
        imageAudioMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going to voice hides the keyboard, swaps the field for the hold-to-talk button
                // and shows a keyboard icon; going back restores the field, focuses it and opens
                // the keyboard.
                if (isShowKeyboard) {
                    getSupportSoftInputHeight();
                    hideSoftInput();
                    editMessage.setVisibility(View.GONE);
                    buttonAudioMsg.setVisibility(View.VISIBLE);
                    imageAudioMsg.setBackground(getDrawable(R.drawable.keyboard));
                    isShowKeyboard = false;
                } else {
                    showSoftInput();
                    editMessage.setVisibility(View.VISIBLE);
                    editMessage.requestFocus();
                    buttonAudioMsg.setVisibility(View.GONE);
                    imageAudioMsg.setBackground(getDrawable(R.drawable.mico_audio));
                    isShowKeyboard = true;
                }
            }
        });

        // A fresh list for this room; the adapter below is built on this same list object.
        chatMsgList = new ArrayList<>();
        chatMsgRecyclerView = findViewById(R.id.chat_msg_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        chatMsgRecyclerView.setLayoutManager(layoutManager);
        // The logged-in username, with an empty string as the default, is handed to the adapter,
        // and system rooms also get the system header picture. Any exception here is only logged.
        try {
            chatMsgAdapter = new ChatMsgAdapter(this, chatMsgList, Config.getLoginInfo("username", String.class, ""));
            chatMsgAdapter.setChatMsgListener(this);
            if (mChatRoomInfo.getType() == ConstantUtils.CHAT_ROOM_SYSTEM) {
                chatMsgAdapter.setFriend_header_id(R.drawable.system_header);
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        chatMsgRecyclerView.setAdapter(chatMsgAdapter);

        chatMsgRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom means the list got shorter, as when the keyboard opens; for
                // example bottom 1800 falling to 1100. The scroll is posted so it runs after this
                // layout pass, which keeps the newest message in view.
                if (bottom < oldBottom) {
                    chatMsgRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (chatMsgAdapter.getItemCount() > 0) {
                                chatMsgRecyclerView.smoothScrollToPosition(chatMsgAdapter.getItemCount() - 1);
                            }
                        }
                    });
                }
            }
        });
        // Touching the list closes the keyboard and the panel; false is returned so the list still
        // gets the touch and can scroll.
        chatMsgRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftInput();
                editMessage.clearFocus();
                hideBottomLayout(false);
                return false;
            }
        });

        // 用户个人菜单
        LinearLayout personalMenuLinear = findViewById(R.id.linear_chat_personal_menu);
        personalMenuLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.this.showChatPopMenu(v);
            }
        });
        if (isShowRemark) {
            personalMenuLinear.setVisibility(View.VISIBLE);
        } else {
            personalMenuLinear.setVisibility(View.GONE);
        }

        // System rooms are read-only here: the personal menu, the attachment button and the whole
        // input bar are hidden.
        if (mChatRoomInfo.getType() == ConstantUtils.CHAT_ROOM_SYSTEM) {
            personalMenuLinear.setVisibility(View.INVISIBLE);
            imageMenu.setVisibility(View.GONE);
            linearChatMsg.setVisibility(View.GONE);
        }

        // Pulling down loads the next older page of stored messages.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                addChatMsgHistory();
            }
        });

        audioRecorderUtils = new AudioRecorderUtils();

        // 广播接收器
        chatMsgBroadcastReceiver = new ChatMsgBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("hl.doctor.notice");
        intentFilter.addAction("hl.doctor.message");
        intentFilter.addAction("hl.doctor.short.video");
        intentFilter.addAction("hl.doctor.file.download.finish");
        ContextCompat.registerReceiver(this, chatMsgBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initListeners() {

    }

    @Override
    public void onItemClick(ChatMsg chatMsg, View view, ImageView imageView) {
        //查看大图
        zoomImageFromThumb(imageView, chatMsg.getContent());
    }

    @Override
    public void onItemLongClick(ChatMsg chatMsg, View v) {

    }

    @Override
    public void onAudioMsgClick(final ChatMsg chatMsg, final int position, View view, final ImageView imageView) {
        try {
            final String username = Config.getLoginInfo("username", String.class, "");
            if (audioRecorderUtils.isPlaying()) {
                audioRecorderUtils.stopMediaPlayer();
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The position stored by the previous play, not the tapped one, so the
                        // icon that gets reset is the old row's.
                        ChatMsg chatMsg = chatMsgAdapter.getItem(audioRecorderUtils.getPosition());
                        if (chatMsg.getSendID().equals(username)) {
                            audioRecorderUtils.getAudioView().setBackgroundResource(R.drawable.audio_play_send_4);
                        } else {
                            audioRecorderUtils.getAudioView().setBackgroundResource(R.drawable.audio_play_receive_4);
                        }
                    }
                });
            }
            audioRecorderUtils.setAudioView(imageView);
            audioRecorderUtils.setPosition(position);
            final boolean isUser = chatMsg.getSendID().equals(username);
            if (isUser) {
                imageView.setBackgroundResource(R.drawable.audio_animation_send_list);
            } else {
                imageView.setBackgroundResource(R.drawable.audio_animation_receive_list);
            }
            if (drawable != null) {
                drawable.stop();
                drawable = null;
            }
            // The cast holds because the background set just above is an animation list, which
            // makes getBackground return an AnimationDrawable.
            drawable = (AnimationDrawable) imageView.getBackground();
            drawable.start();
            MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isUser) {
                        imageView.setBackgroundResource(R.drawable.audio_play_send_4);
                    } else {
                        imageView.setBackgroundResource(R.drawable.audio_play_receive_4);
                    }
                }
            };
            MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    audioRecorderUtils.stopMediaPlayer();
                    return true;
                }
            };
            audioRecorderUtils.doPlay(chatMsg.getContent(), onCompletionListener, onErrorListener);
        } catch (Exception e) {
            e.printStackTrace();
            logger.warn(Lib.getTrace(e));
        }
    }

    @Override
    public void onVideoMsgClick(ChatMsg chatMsg, int position, View view) {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("content", chatMsg.getContent());
        startActivity(intent);
    }

    /**
     * Does nothing unless the panel is on screen; when it is, the panel is hidden and the keyboard
     * opened only if showSoftInput is true.
     */
    public void hideBottomLayout(boolean showSoftInput) {
        if (relativeMenu.isShown()) {
            relativeMenu.setVisibility(View.GONE);
            if (showSoftInput)
                showSoftInput();
        }
    }

    /**
     * Shows the stored picture in a window-sized dialog; a tap on the picture dismisses it.
     */
    private void showFullImage(String content) {
        dialog = new Dialog(this, R.style.WifiTheme);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(attributes);
        ImageView imageView = new ImageView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageBitmap(FileUtils.getInstance().getLoacalBitmap(Utils.getUserFilePath() + content));
        dialog.setContentView(imageView);
        dialog.show();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Grows a copy of the thumbnail from its place to fill the container. Both rectangles are
     * taken in screen space and shifted into the container's space. The start rectangle is then
     * widened or heightened to match the container's aspect, so one scale factor serves both axes.
     * Example: a 200x200 thumbnail and a 1000x2000 container give 0.5 against 1.0, so the else
     * branch runs: startScale = 200/1000 = 0.2, startHeight = 0.2*2000 = 400, and deltaHeight =
     * 100 moves top up 100 and bottom down 100, giving 200x400.
     */
    private void zoomImageFromThumb(final ImageView imageChat, String content) {

        // A zoom still running is cancelled so that two animator sets never move the same view.
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        // The picture is set at once from the file, and Glide then loads the same path into the
        // view with a loading placeholder.
        imageChatZoom.setImageBitmap(FileUtils.getInstance().getLoacalBitmap(Utils.getUserFilePath() + content));
        Glide.with(this).load(Utils.getUserFilePath() + content).placeholder(R.drawable.loading).into(imageChatZoom);

        shortAnimatorDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // 动画开始的位置
        final Rect startBounds = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();

        imageChat.getGlobalVisibleRect(startBounds);
        findViewById(R.id.container).getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            // startBounds  为按照centerCrop的width+=height/width  deltaWidth 为中心裁剪的部分
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }
        // The thumbnail is hidden while the copy is zoomed, so only one image is seen; both end
        // paths of the zoom-out set its alpha back to 1.
        imageChat.setAlpha(0f);
        imageChatZoom.setVisibility(View.VISIBLE);

        // 设置为旋转和X轴和y轴变化时的焦点
        imageChatZoom.setPivotX(0f);
        imageChatZoom.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(imageChatZoom, View.X, startBounds.left,
                        finalBounds.left)).with(ObjectAnimator.ofFloat(imageChatZoom, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(imageChatZoom, View.SCALE_X, startScale, 1f)).
                with(ObjectAnimator.ofFloat(imageChatZoom, View.SCALE_Y, startScale, 1f));
        set.setDuration(shortAnimatorDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimator = null;
            }
        });
        set.start();
        // Stored after start so a tap during the zoom-in can cancel it.
        currentAnimator = set;

        final float startScaleFinal = startScale;
        // 点击放大图片消失
        imageChatZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentAnimator != null) {
                    currentAnimator.cancel();
                }
                AnimatorSet set = new AnimatorSet();
                set
                        .play(ObjectAnimator.ofFloat(imageChatZoom, View.X, startBounds.left))
                        .with(ObjectAnimator.ofFloat(imageChatZoom, View.Y, startBounds.top))
                        .with(ObjectAnimator.ofFloat(imageChatZoom, View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator.ofFloat(imageChatZoom, View.SCALE_Y, startScaleFinal));
                set.setDuration(shortAnimatorDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        imageChat.setAlpha(1f);
                        imageChatZoom.setVisibility(View.GONE);
                        currentAnimator = null;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imageChat.setAlpha(1f);
                        imageChatZoom.setVisibility(View.GONE);
                        currentAnimator = null;
                    }
                });
                set.start();
                currentAnimator = set;
            }
        });
    }

    /**
     * Only the update-remark item acts: it opens SettingRemarkActivity with this room's friend
     * data for the logged-in user, and the new remark comes back under REQUEST_UPDATE_REMARK.
     * Returning false leaves the click unconsumed.
     */
    private void showChatPopMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.personal_chat_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.update_remark) {
                    try {
                        /**
                         * 通过intent携带FriendsData对象数据;
                         */
                        Intent intent = new Intent(ChatActivity.this, SettingRemarkActivity.class);
                        String username = Config.getLoginInfo("username", String.class, "");
                        intent.putExtra("friendData", mChatRoomInfo.getFriendData(username));
                        startActivityForResult(intent, REQUEST_UPDATE_REMARK);
                    } catch (Exception e) {
                        logger.warn(Lib.getTrace(e));
                    }
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * The popup and its three handlers are built only on the first call; every call shows it at
     * the bottom of linear_chat.
     */
    private void showPopupCamera() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View popupView = View.inflate(this, R.layout.popup_camera, null);
            popupWindow.setContentView(popupView);
            popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(R.style.PopFromBottom);
            // 点击外部时关闭
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupWindow.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            // 拍照
            LinearLayout linearCameraPhoto = popupView.findViewById(R.id.camera_photo);
            linearCameraPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    // With the camera already allowed, the photo is taken now; otherwise the
                    // answer comes back through permissionSuccess or permissionFail with
                    // CAMERA_REQUEST_CODE.
                    if (checkAndRequestPermission(ChatActivity.this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE)) {
                        takePhoto();
                    }
                    popupWindow.dismiss();
                }
            });
            // 视频
            LinearLayout linearCameraVideo = popupView.findViewById(R.id.camera_video);
            // VideoActivity records the clip, and its "fileName" result is handled under
            // VIDEO_REQUEST_CODE.
            linearCameraVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatActivity.this, VideoActivity.class);
                    startActivityForResult(intent, VIDEO_REQUEST_CODE);
                    popupWindow.dismiss();
                }
            });
            //取消
            LinearLayout linearCameraCancel = popupView.findViewById(R.id.camera_cancel);
            linearCameraCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
        }
        popupWindow.showAtLocation((View) findViewById(R.id.linear_chat), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void permissionFail(int requestCode) {
        super.permissionFail(requestCode);
        if (requestCode == CAMERA_REQUEST_CODE) {
            showWarningDialog();
        }
    }

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        if (requestCode == CAMERA_REQUEST_CODE) {
            takePhoto();
        }
    }

    /**
     * Builds a warning dialog from a JSON spec with a cancel button; PermissionWarningDialog
     * decides what its two buttons do. A failure while building is only logged.
     */
    private void showWarningDialog() {
        try {
            JSONObject data = new JSONObject();
            data.put("status", "warn");
            data.put("content", "使用该功能需要拍照权限，请前往系统设置开启权限");
            data.put("hascancel", true);
            StatusDialog statusDialog = DialogBuild.build(this, data);
            statusDialog.SetInterface(new PermissionWarningDialog(statusDialog));
            statusDialog.SetCancleName("取消");
            statusDialog.SetConfirmName("去设置");
            statusDialog.show();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * The confirm button opens this app's system settings page with request code 2; on return,
     * onActivityResult checks the camera permission again and takes the photo if it is now
     * granted. The cancel button dismisses the dialog.
     */
    private class PermissionWarningDialog implements DialogBuildInterface {

        private StatusDialog dialog;

        PermissionWarningDialog(StatusDialog statusDialog) {
            dialog = statusDialog;
        }

        @Override
        public void exec_ok(JSONObject data) {
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivityForResult(intent, 2);
        }

        @Override
        public void exec_cancel(JSONObject data) {
            dialog.dismiss();
        }
    }

    /**
     * 调用手机相机
     */
    private void takePhoto() {
        imageFileName = Utils.getRandomName("photo.jpg");
        File imageFile = new File(Utils.getUserFilePath(), imageFileName);
        if (imageFile.exists()) {
            imageFile.delete();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "hl.doctor.fileprovider", imageFile);
        } else {
            uri = Uri.fromFile(imageFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    /**
     * Runs on a worker thread and passes what it finds to the handler rather than touching the
     * list or adapter itself. Each outcome it posts makes the handler stop the refresh indicator.
     */
    private void addChatMsgHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The number of messages already loaded is the read offset, so each refresh
                    // continues with the next five older ones. Each is inserted at index 0 of a
                    // new list, which the handler puts above what is already shown.
                    int cursor = chatMsgList.size();
                    JSONArray jsonArray = ChatMsgUtils.readFileData(cursor, 5, mChatRoomInfo.getId());
                    if (jsonArray != null && jsonArray.length() > 0) {
                        List<ChatMsg> older = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Records with no "content" are skipped. The id is optional, and a
                            // missing status becomes MSG_STATUS_DEFAULT.
                            if (jsonObject.has("content")) {
                                ChatMsg chatMsg = new ChatMsg();
                                chatMsg.setMsgID(jsonObject.optString("id", null));
                                chatMsg.setSendID(jsonObject.getString("sender"));
                                chatMsg.setType(jsonObject.getInt("type"));
                                chatMsg.setTime(jsonObject.getString("time"));
                                chatMsg.setReceiveID(jsonObject.getString("chatid"));
                                chatMsg.setContent(jsonObject.getString("content"));
                                if (jsonObject.has("status")) {
                                    chatMsg.setStatus(jsonObject.getInt("status"));
                                } else {
                                    chatMsg.setStatus(ConstantUtils.MSG_STATUS_DEFAULT);
                                }
                                older.add(0, chatMsg);
                            }
                        }
                        Message done = getHandlerMessage("history", "ok");
                        done.obj = older;
                        handler.sendMessage(done);
                    } else {
                        // An empty or null page is sent as a failure whose text is not "ok", so
                        // the handler's "history" failure branch shows the all-loaded toast.
                        handler.sendMessage(getHandlerMessage("history", "无本地聊天记录！"));
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }

    /**
     * 获得所有未读消息
     */
    private void getNoReadChatMsg() {
        // The list is cleared on the UI thread; the loader thread fills a new list, which the
        // handler adds to it.
        chatMsgList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ChatMsg> loaded = new ArrayList<>();
                    List<JSONObject> jsonObjectList = ChatMsgUtils.getNoReadChatMsgList(mChatRoomInfo.getId());
                    // Records with no "content" are skipped. Unlike the history loader, status is
                    // read with getInt here, so a record that lacks it throws and ends this whole
                    // load in the catch, and nothing is posted.
                    for (JSONObject jsonObject : jsonObjectList) {
                        if (!jsonObject.has("content")) {
                            continue;
                        }
                        ChatMsg chatMsg = new ChatMsg();
                        chatMsg.setMsgID(jsonObject.optString("id", null));
                        chatMsg.setType(jsonObject.getInt("type"));
                        chatMsg.setContent(jsonObject.getString("content"));
                        chatMsg.setReceiveID(jsonObject.getString("chatid"));
                        chatMsg.setSendID(jsonObject.getString("sender"));
                        chatMsg.setStatus(jsonObject.getInt("status"));
                        chatMsg.setTime(jsonObject.getString("time"));
                        loaded.add(chatMsg);

                        // For any type other than text and system, the content is a file name; if
                        // that file is not in the user folder, a "find_file" event makes the
                        // handler ask netserv for it.
                        if (chatMsg.getType() != ConstantUtils.TYPE_CONTENT_TEXT
                                && chatMsg.getType() != ConstantUtils.TYPE_CONTENT_SYSTEM) {
                            File audioFile = new File(Utils.getUserFilePath() + chatMsg.getContent());
                            if (!audioFile.exists()) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("data", chatMsg);
                                handler.sendMessage(getHandlerMessage(bundle, "find_file", "ok"));
                            }
                        }
                    }

                    // The doctor-info greeting is added only for a user whose persontype is not
                    // doctor, in a non-system room, with remarks on. It is added when nothing
                    // unread was loaded, or when Utils.checkIsOneDayAgo returns true for the last
                    // message's time. It is sent as the first member's name and saved, so it is
                    // kept like any other message.
                    if (Config.getLoginInfo("persontype", Integer.class, -1)
                            != ConstantUtils.STATUS_DOCTOR
                            && mChatRoomInfo.getType() != ConstantUtils.CHAT_ROOM_SYSTEM
                            && isShowRemark) {
                        if (loaded.size() <= 0 || Utils.checkIsOneDayAgo(loaded.get(loaded.size() - 1).getTime())) {
                            ChatMsg chatMsg = new ChatMsg();
                            chatMsg.setType(ConstantUtils.TYPE_CONTENT_TEXT);
                            chatMsg.setContent(mChatRoomInfo.getDoctorInfo());
                            chatMsg.setSendID(mChatRoomInfo.getMembers().get(0).getName());
                            chatMsg.setReceiveID(mChatRoomInfo.getId());
                            chatMsg.setTime(Utils.getNowTime());
                            loaded.add(chatMsg);
                            saveChatMsg(chatMsg);
                        }
                    }
                    // Posted even when the list is empty, so the handler still runs
                    // updateAllChatMessage.
                    Message done = getHandlerMessage("load", "ok");
                    done.obj = loaded;
                    handler.sendMessage(done);
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }

    /**
     * Writes the stored record under the message's receive id, with isread always true, since
     * messages saved from this screen have been seen.
     */
    private void saveChatMsg(ChatMsg chatMsg) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("opt", "message");
        jsonObject.put("id", chatMsg.getMsgID());
        jsonObject.put("chatid", chatMsg.getReceiveID());
        jsonObject.put("type", chatMsg.getType());
        jsonObject.put("content", chatMsg.getContent());
        jsonObject.put("sender", chatMsg.getSendID());
        jsonObject.put("time", chatMsg.getTime());
        jsonObject.put("status", chatMsg.getStatus());
        jsonObject.put("isread", true);
        ChatMsgUtils.saveChatMsg(jsonObject.getString("chatid"), jsonObject);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            ChatMsgUtils.modifyAllChatMsg(mChatRoomInfo.getId(), Config.Conf.getString("uuid"),
                    Config.getLoginInfo("username", String.class, ""));
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The unregister pairs with the registration in init_views; after this no broadcast reaches
     * the handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        audioRecorderUtils = null;
        unregisterReceiver(chatMsgBroadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_send_msg:
                if (TextUtils.isEmpty(editMessage.getText()) || editMessage.getText().toString().trim().length() <= 0) {
                    Toast.makeText(ChatActivity.this, "发送消息不能为空！", Toast.LENGTH_SHORT).show();
                    editMessage.setText("");
                } else {
                    // The message is shown and the field cleared here, on the UI thread. The
                    // network send blocks, so it runs off the UI thread.
                    final ChatMsg chatMsg = composeChatMsg(editMessage.getText().toString(), ConstantUtils.TYPE_CONTENT_TEXT);
                    editMessage.setText("");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendChatMsg(chatMsg);
                        }
                    }).start();
                }
                break;
        }
    }

    /**
     * Built with no looper argument while the activity is constructed, so it runs on the main
     * thread; every worker thread here reports through it. Each message first stops the refresh
     * indicator, then branches on "error" and "opt": "ok" dispatches by opt, and any other text is
     * treated as a failure message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            try {
                ChatActivity.this.swipeRefreshLayout.setRefreshing(false);
                if (data.containsKey("error")) {
                    String ret = data.getString("error", "");
                    if (ret.equals("ok")) {
                        if (data.containsKey("opt")) {
                            String opt = data.getString("opt", "");
                            // "message" redraws a single row; sends, failed sends and finished
                            // downloads all post it.
                            if (opt.equals("message")) {
                                ChatMsg chatMsg = data.getParcelable("chatMsg");
                                chatMsgAdapter.updateChatMsg(chatMsg);
                            } else if (opt.equals("load")) {
                                // The loaded messages (obj) go into the list here, on the main
                                // thread, ahead of any that arrived meanwhile.
                                chatMsgList.addAll(0, (List<ChatMsg>) msg.obj);
                                updateAllChatMessage();
                            } else if (opt.equals("history")) {
                                // The older messages (obj) go on top here, on the main thread.
                                chatMsgList.addAll(0, (List<ChatMsg>) msg.obj);
                                updateHistoryChatMessage();
                            } else if (opt.equals("send_msg")) {
                                ChatMsg chatMsg = composeChatMsg(data.getString("fileName"), ConstantUtils.TYPE_CONTENT_PICTURE);
                                updateChatMessage(chatMsg);
                            } else if (opt.equals("request_file")) {
                                ChatMsg chatMsg = data.getParcelable("chatMsg");
                                ChatActivity.this.chatMsgAdapter.updateChatMsg(chatMsg);
                            } else if (opt.equals("find_file")) {
                                ChatMsg chatMsg = data.getParcelable("data");
                                // The file request is made here on the main thread, one request
                                // per missing file found by getNoReadChatMsg.
                                MainActivity.netserv.sendRequestChatMsgFile(chatMsg);
                            }
                        }
                    } else {
                        // On failure, "history" means no older messages remain; "request_file"
                        // still redraws the row; "message" clears the field and shows the error
                        // text; any other opt shows the text, and a missing opt prefixes it.
                        if (data.containsKey("opt")) {
                            String opt = data.getString("opt", "");
                            if (opt.equals("history")) {
                                Toast.makeText(ChatActivity.this, "已加载所有的消息记录", Toast.LENGTH_SHORT).show();
                            } else if (opt.equals("request_file")) {
                                ChatMsg chatMsg = data.getParcelable("chatMsg");
                                ChatActivity.this.chatMsgAdapter.updateChatMsg(chatMsg);
                            } else if (opt.equals("message")) {
                                ChatActivity.this.editMessage.setText("");
                                DialogBuild.build(getApplicationContext(), ret);
                            } else {
                                DialogBuild.build(getApplicationContext(), ret);
                            }
                        } else {
                            DialogBuild.build(getApplicationContext(), "出错：" + ret);
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.chat_button_audio:
                if (checkAndRequestPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    event.getY();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startMillis = System.currentTimeMillis();
                        audioRecorderUtils.startRecord(this);
                        audioRecorderUtils.showAudioDialog(view);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        String fileName = audioRecorderUtils.stopRecord();
                        audioRecorderUtils.dismissAudioDialog();
                        // 时间小于1秒
                        if (System.currentTimeMillis() - startMillis < 1000) {
                            Toast.makeText(this, "录音时间太短！", Toast.LENGTH_SHORT).show();
                        } else {
                            if (fileName != null && Utils.isFileExist(Utils.getUserFilePath() + fileName)) {
                                sendMsgList(composeChatMsg(fileName, ConstantUtils.TYPE_CONTENT_AUDIO));
                            }
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A stored room name wins. Otherwise a private room takes the name of the last member whose
     * tel differs from the configured username, and group and system rooms get fixed labels. The
     * result is written back into mChatRoomInfo so later uses see it; an unknown type gives an
     * empty title.
     */
    private void setChatRoomTitle() {
        String roomName = "";
        if (mChatRoomInfo.getRoomName() != null) {
            roomName = mChatRoomInfo.getRoomName();
        } else if (mChatRoomInfo.getType() == ConstantUtils.CHAT_ROOM_PRIVATE) {
            for (FriendsData friendsData : mChatRoomInfo.getMembers()) {
                try {
                    if (!friendsData.getTel().equals(Config.Conf.getString(getString(R.string.app_username)))) {
                        roomName = friendsData.getName();
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        } else if (mChatRoomInfo.getType() == ConstantUtils.CHAT_ROOM_GROUP) {
            roomName = "群聊";
        } else if (mChatRoomInfo.getType() == ConstantUtils.CHAT_ROOM_SYSTEM) {
            roomName = "系统消息";
        }
        textChatTitle.setText(roomName);
        mChatRoomInfo.setRoomName(roomName);
    }

    /**
     * Builds the message and shows it at once, with status 1 unless the type is 5, before any
     * sending happens. Callers then send it. UI thread only, as it adds to chatMsgList. It gets
     * an id at once, so its row can be refreshed by id even when the send fails before
     * sendChatMsg gives it the id it is sent under.
     */
    private ChatMsg composeChatMsg(String message, int type) {
        ChatMsg chatMsg = new ChatMsg();
        try {
            // The dashes are removed from a random UUID, which leaves 32 hex characters out of its
            // 36.
            chatMsg.setMsgID(UUID.randomUUID().toString().replace("-", ""));
            chatMsg.setReceiveID(mChatRoomInfo.getId());
            chatMsg.setContent(message);
            chatMsg.setSendID(Config.getLoginInfo("username", String.class, ""));
            chatMsg.setType(type);
            chatMsg.setTime(Utils.getNowTime());
            if (type != ConstantUtils.TYPE_CONTENT_SYSTEM) {
                chatMsg.setStatus(ConstantUtils.MSG_STATUS_ING);
            }
            chatMsgList.add(chatMsg);
            updateChatMessage(chatMsg);

        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        return chatMsg;
    }

    /**
     * Builds the outgoing JSON with a new random id on every call, not the one composeChatMsg
     * gave; sendChatMsg copies this id back onto the message after sending. The full member list
     * goes with each message.
     */
    private JSONObject composeMessageJSON(ChatMsg chatMsg) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("opt", "message");
        jsonObject.put("chatid", chatMsg.getReceiveID());
        jsonObject.put("type", chatMsg.getType());
        jsonObject.put("content", chatMsg.getContent());
        jsonObject.put("sender", chatMsg.getSendID());
        jsonObject.put("member", mChatRoomInfo.getMembersJson());
        jsonObject.put("id", UUID.randomUUID().toString().replace("-", ""));
        return jsonObject;
    }

    /**
     * Blocking network call, so it must run off the main thread. Status becomes 2 when the
     * response has "error" or the send throws, otherwise 3. The message is saved either way,
     * then the handler refreshes its row.
     */
    private void sendChatMsg(ChatMsg chatMsg) {
        try {
            JSONObject jsonObject = composeMessageJSON(chatMsg);
            JSONObject responseJson = MainActivity.netserv.sendjson(jsonObject);
            Bundle bundle = new Bundle();
            // From here on the message carries the id that went out in the JSON, and that is the
            // id it is saved with.
            chatMsg.setMsgID(jsonObject.getString("id"));
            if (responseJson.has("error")) {
                chatMsg.setStatus(ConstantUtils.MSG_STATUS_FAILED);
            } else {
                chatMsg.setStatus(ConstantUtils.MSG_STATUS_FINISH);
            }
            saveChatMsg(chatMsg);
            bundle.putParcelable("chatMsg", chatMsg);
            handler.sendMessage(getHandlerMessage(bundle, "message", "ok"));
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
            // Ends as a failed send does.
            saveFailedChatMsg(chatMsg);
        }
    }

    /** Saves the message with status 2 (failed) and has the handler refresh its row. */
    private void saveFailedChatMsg(ChatMsg chatMsg) {
        try {
            chatMsg.setStatus(ConstantUtils.MSG_STATUS_FAILED);
            saveChatMsg(chatMsg);
            Bundle bundle = new Bundle();
            bundle.putParcelable("chatMsg", chatMsg);
            handler.sendMessage(getHandlerMessage(bundle, "message", "ok"));
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Reads the media file, splits it with JsonPackUtils and uploads it with a 20 000 ms timeout.
     * The message JSON is sent only when the upload response has no "error". A failed upload, or
     * one that throws, leaves the message failed (status 2).
     */
    private void sendMsgList(ChatMsg chatMsg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(Utils.getUserFilePath(), chatMsg.getContent());
                    FileInputStream fileInputStream = new FileInputStream(file);
                    // The whole file is read into one buffer whose size comes from available(),
                    // then handed to JsonPackUtils.
                    byte[] datas = new byte[fileInputStream.available()];
                    fileInputStream.read(datas);
                    fileInputStream.close();
                    List<JSONObject> jsonObjectList = JsonPackUtils.getJsonList(datas, chatMsg.getContent());
                    JSONObject jsonObject = MainActivity.netserv.sendJsonList(jsonObjectList, 20 * 1000);
                    logger.warn(jsonObject.toString());
                    if (jsonObject.has("error")) {
                        chatMsg.setStatus(ConstantUtils.MSG_STATUS_FAILED);
                        saveChatMsg(chatMsg);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("chatMsg", chatMsg);
                        handler.sendMessage(getHandlerMessage(bundle, "message", "ok"));
                    } else {
                        // The upload succeeded, so the message JSON is sent on this same worker
                        // thread, after the file.
                        sendChatMsg(chatMsg);
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                    // Ends as a failed upload does.
                    saveFailedChatMsg(chatMsg);
                }
            }
        }).start();
    }

    /**
     * The adapter is given the whole list, then jumps without animation to the last row; with one
     * row or none there is no jump.
     */
    private void updateAllChatMessage() {
        chatMsgAdapter.addChatMsgList(chatMsgList);
        if (chatMsgAdapter.getItemCount() > 1) {
            chatMsgRecyclerView.scrollToPosition(chatMsgAdapter.getItemCount() - 1);
        }
    }

    /**
     * Can be called from any thread: runOnUiThread queues the work from a worker and runs it at
     * once on the main thread. The scroll target is the item count, one past the last index.
     */
    private void updateChatMessage(final ChatMsg chatMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMsgAdapter.addChatMsg(chatMsg);
                chatMsgRecyclerView.smoothScrollToPosition(chatMsgAdapter.getItemCount());
            }
        });
    }

    /**
     * Gives the adapter the whole list after older messages were put at the front; unlike the
     * other update methods, it does not scroll.
     */
    private void updateHistoryChatMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMsgAdapter.addChatMsgList(chatMsgList);
            }
        });
    }

    /**
     * The picked image's Uri comes back under ALBUM_REQUEST_CODE.
     */
    private void goPhotoAlbum() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, ALBUM_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen's return is checked before the result-code test, so the camera check
        // runs whatever result that screen reports.
        if (requestCode == 2) {
            if (checkSinglePermission(this, Manifest.permission.CAMERA)) {
                takePhoto();
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ALBUM_REQUEST_CODE) {
                Uri uri = data.getData();
                String imagePath = Utils.getFilePathByUri(getApplicationContext(), uri);
                File imageFile = new File(imagePath);
                String fileName = Utils.getRandomName(imageFile.getName());
                if (imageFile.exists()) {
                    // Only a ".jpg" ending is accepted, and the check is case-sensitive: "a.png"
                    // gives ".png" and is rejected, and so is ".JPG".
                    if (!fileName.substring(fileName.lastIndexOf(".")).equals(".jpg")) {
                        DialogBuild.build(ChatActivity.this, "暂不支持此图片格式");
                        return;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    Bitmap tmpPhotoBit = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                    Matrix matrix = new Matrix();
                    // Scales the picture to a height of 2048 pixels: a 4000x3000 photo gives
                    // 2048/3000 ≈ 0.683 and about 2731x2048. Smaller pictures are enlarged, so a
                    // height of 1024 gives a factor of 2.0.
                    float scaleRatio = 2048.0F / options.outHeight;
                    matrix.postScale(scaleRatio, scaleRatio);
                    Bitmap newbitmap = Bitmap.createBitmap(tmpPhotoBit, 0, 0, options.outWidth, options.outHeight, matrix, true);
                    // Turned by the angle Utils.getBitmapDegree reads from the original file, then
                    // saved under the new random name in the user folder before it is shown and
                    // uploaded.
                    newbitmap = Utils.rotateBitmap(newbitmap, Utils.getBitmapDegree(imageFile.getPath()));
                    File newImageFile = new File(Utils.getUserFilePath(), fileName);
                    savebitmap(newImageFile, newbitmap);
                    sendMsgList(composeChatMsg(fileName, ConstantUtils.TYPE_CONTENT_PICTURE));
                } else {
                    DialogBuild.build(getApplicationContext(), "图片不存在！");
                }
            } else if (requestCode == CAMERA_REQUEST_CODE) {
                // Same scale and rotation as the album case, but the captured file is overwritten
                // in place and sent under imageFileName.
                File imageFile = new File(Utils.getUserFilePath(), imageFileName);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                Bitmap tmpPhotoBit = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                Matrix matrix = new Matrix();
                float scaleRatio = 2048.0F / options.outHeight;
                matrix.postScale(scaleRatio, scaleRatio);
                Bitmap newbitmap = Bitmap.createBitmap(tmpPhotoBit, 0, 0, options.outWidth, options.outHeight, matrix, true);
                newbitmap = Utils.rotateBitmap(newbitmap, Utils.getBitmapDegree(imageFile.getPath()));

                savebitmap(imageFile, newbitmap);
                sendMsgList(composeChatMsg(imageFileName, ConstantUtils.TYPE_CONTENT_PICTURE));
            } else if (requestCode == VIDEO_REQUEST_CODE) {
                // A name in the user folder, or its full path: only the name is sent.
                String fileName = new File(data.getStringExtra("fileName")).getName();
                // Only a file that is found in the user folder is shown and sent.
                if (Utils.isFileExist(Utils.getUserFilePath() + fileName)) {
                    sendMsgList(composeChatMsg(fileName, ConstantUtils.TYPE_CONTENT_VIDEO));
                }
            } else if (requestCode == REQUEST_UPDATE_REMARK) {
                // A non-empty remark becomes the title. An empty one rebuilds the default title,
                // but unlike setChatRoomTitle it ignores the stored room name and compares each
                // tel with the login username; mChatRoomInfo is left unchanged.
                String remark = data.getStringExtra("remark");
                if (!TextUtils.isEmpty(remark)) {
                    textChatTitle.setText(remark);
                } else {
                    String title = "";
                    if (mChatRoomInfo.getType() == ConstantUtils.CHAT_ROOM_PRIVATE) {
                        for (FriendsData friendsData : mChatRoomInfo.getMembers()) {
                            try {
                                if (!friendsData.getTel().equals(Config.getLoginInfo("username", String.class, ""))) {
                                    title = friendsData.getName();
                                }
                            } catch (Exception e) {
                                logger.warn(Lib.getTrace(e));
                            }
                        }
                    } else if (mChatRoomInfo.getType() == ConstantUtils.CHAT_ROOM_GROUP) {
                        title = "群聊";
                    } else if (mChatRoomInfo.getType() == ConstantUtils.CHAT_ROOM_SYSTEM) {
                        title = "系统消息";
                    }
                    textChatTitle.setText(title);
                }
            }
        }
    }

    /**
     * An existing file is deleted first, and the FileOutputStream creates it again. The picture is
     * written as JPEG at quality 50, and errors are only logged.
     */
    private void savebitmap(File file, Bitmap newbitmap) {
        try {
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            if (newbitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
        }
    }

    /**
     * Reads byte pairs as little-endian 16-bit values: {0x01, 0x02} gives 0x0201 = 513. An odd
     * last byte is dropped, so 5 bytes give 2 shorts; null input gives null.
     */
    private short[] bytesToShort(byte[] bytes) {
        if (bytes == null)
            return null;
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    /**
     * Clears the field's focus, then asks the input method to hide for the field's window.
     */
    public void hideSoftInput() {
        editMessage.clearFocus();
        mInputManager.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
    }

    /**
     * The focus request comes first; the show call is posted so it runs after that request has
     * been handled, and it also closes the panel.
     */
    public void showSoftInput() {
        editMessage.requestFocus();
        editMessage.post(new Runnable() {
            @Override
            public void run() {
                relativeMenu.setVisibility(View.GONE);
                mInputManager.showSoftInput(editMessage, 0);
            }
        });
    }

    /**
     * 获取软件盘的高度
     */
    private int getSupportSoftInputHeight() {
        Rect r = new Rect();
        /*
         * decorView是window中的最顶层view，可以从window中通过getDecorView获取到decorView。
         * 通过decorView获取到程序显示的区域，包括标题栏，但不包括状态栏。
         */
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        //获取屏幕的高度
        int screenHeight = getWindow().getDecorView().getRootView().getHeight();
        //计算软件盘的高度
        int softInputHeight = screenHeight - r.bottom;

        /* If a soft navigation bar is present, subtract its height too. */
        if (isNavigationBarExist(this)) {
            // Example: a root height of 2340 and a visible bottom of 1500 give 840; a 126-pixel
            // navigation bar then leaves 714 for the keyboard.
            int navigationBarHeight = getNavigationHeight(this);
            softInputHeight -= navigationBarHeight;
        }
        if (softInputHeight > 0) {
            logger.warn("Input Height: \t" + softInputHeight);
        }
        return softInputHeight;
    }

    /**
     * Looks for a decor child whose resource entry name is NAVIGATION. Children with NO_ID are
     * skipped, because getResourceEntryName throws for an id that names no resource.
     */
    public boolean isNavigationBarExist(Activity activity) {
        ViewGroup vp = (ViewGroup) activity.getWindow().getDecorView();
        if (vp != null) {
            for (int i = 0; i < vp.getChildCount(); i++) {
                vp.getChildAt(i).getContext().getPackageName();
                if (vp.getChildAt(i).getId() != View.NO_ID && NAVIGATION.equals(activity.getResources().getResourceEntryName(vp.getChildAt(i).getId()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the platform dimen "navigation_bar_height". getIdentifier returns 0 when it is not
     * found, and then 0 is returned, as it is for a null context.
     */
    public int getNavigationHeight(Context activity) {
        if (activity == null)
            return 0;
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        //获取NavigationBar的高度
        int height = 0;
        if (resourceId > 0)
            height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    /**
     * Only two actions do anything: "hl.doctor.message" appends a message for this room, and
     * "hl.doctor.file.download.finish" posts a "message" event so the handler redraws the
     * downloaded message's row. The notice and short-video actions are received but ignored.
     */
    class ChatMsgBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hl.doctor.notice")) {

            } else if (intent.getAction().equals("hl.doctor.message")) {
                ChatMsg chatMsg = intent.getParcelableExtra("data");
                // Messages for other rooms are dropped; one for this room is added to the list and
                // shown, and netserv's message count is cleared.
                if (!chatMsg.getReceiveID().equals(mChatRoomInfo.getId()))
                    return;
                logger.warn("get chatMSg:\t" + chatMsg.getContent());
                chatMsgList.add(chatMsg);
                updateChatMessage(chatMsg);
                MainActivity.netserv.clearMessageCount();
            } else if (intent.getAction().equals("hl.doctor.short.video")) {

            } else if (intent.getAction().equals("hl.doctor.file.download.finish")) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("chatMsg", intent.getParcelableExtra("data"));
                handler.sendMessage(getHandlerMessage(bundle, "message", "ok"));
            }
        }
    }
}
