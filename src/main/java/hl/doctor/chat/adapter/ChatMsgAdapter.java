/*
 * Renders a chat conversation in a RecyclerView, using one item layout per message that holds both
 * the sent and the received side and every content kind. onBindViewHolder picks the side with
 * ChatMsg.receiveOrSend(localTel), then sets the avatar, the status indicator and the content
 * view, and hides the rest through the show* helpers. Taps are forwarded to an optional
 * ChatMsgInterface. The message list is shared with the caller until addChatMsgList swaps in a
 * copy, and the add and update methods change it and notify the matching rows so the views stay in
 * step.
 */
package hl.doctor.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import hl.doctor.R;
import hl.doctor.chat.bean.ChatMsg;
import hl.doctor.lib.Config;
import hl.doctor.lib.Lib;
import hl.doctor.lib.MyClickListener;
import hl.doctor.utils.AudioRecorderUtils;
import hl.doctor.utils.ConstantUtils;
import hl.doctor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ChatMsgAdapter extends RecyclerView.Adapter<ChatMsgAdapter.ViewHolder> {

    private static Logger logger = Logger.getLogger(ChatMsgAdapter.class);

    /**
     * Backing list, held by reference from the constructor, so changes made outside appear only
     * after a notify call; addChatMsgList replaces it with the adapter's own copy.
     */
    private List<ChatMsg> mChatMsgList;

    private Context mContext;

    /**
     * Optional tap receiver; every click handler checks it for null at click time, so it may be
     * set after rows are already bound.
     */
    private ChatMsgInterface listener;

    /**
     * Number passed to ChatMsg.receiveOrSend on each bind; a true result puts the message on the
     * sent side with the user's own avatar.
     */
    private String localTel;

    /**
     * Drawable id for received-message avatars; -1 means none was set, and the avatar then follows
     * the login persontype instead.
     */
    private int friend_header_id = -1;

    /**
     * Holds every view of item_chat_msg for both sides and all content kinds; binding shows the
     * needed ones and hides the others, so the holder itself never depends on the message kind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        CircleImageView imageFriendAvatar, imageUserAvatar;

        TextView textFriendContent, textUserContent, textTime;

        LinearLayout timeLayout;

        LinearLayout receiveLayout, sendLayout;

        ImageView imageFriendContent, imageUserContent, audioFriendContent, audioUserContent;

        LinearLayout audioFriendLayout, audioUserLayout;

        TextView audioFriendTextTime, audioUserTextTime;

        LinearLayout videoFriendLayout, videoUserLayout;

        SurfaceView surfaceUserContent, surfaceFriendContent;

        ImageView imageReceiveFailed;

        ImageView imageSendFailed;

        ProgressBar progressBarSend;

        ProgressBar progressBarReceive;

        public ViewHolder(View itemView) {
            super(itemView);
            imageFriendAvatar = itemView.findViewById(R.id.image_receive);
            imageUserAvatar = itemView.findViewById(R.id.image_sender);
            textFriendContent = itemView.findViewById(R.id.text_receive_msg);
            textUserContent = itemView.findViewById(R.id.text_send_msg);
            textTime = itemView.findViewById(R.id.text_msg_time);
            timeLayout = itemView.findViewById(R.id.linear_msg_time);
            receiveLayout = itemView.findViewById(R.id.linear_receive_msg);
            sendLayout = itemView.findViewById(R.id.linear_send_msg);
            imageFriendContent = itemView.findViewById(R.id.image_receive_msg);
            imageUserContent = itemView.findViewById(R.id.image_send_msg);
            audioFriendContent = itemView.findViewById(R.id.image_audio_receive_msg);
            audioUserContent = itemView.findViewById(R.id.image_audio_send_msg);
            audioFriendLayout = itemView.findViewById(R.id.linear_audio_receive);
            audioUserLayout = itemView.findViewById(R.id.linear_audio_send);
            audioFriendTextTime = itemView.findViewById(R.id.text_audio_receive_msg);
            audioUserTextTime = itemView.findViewById(R.id.text_audio_send_msg);
            videoFriendLayout = itemView.findViewById(R.id.linear_chat_video_receive);
            videoUserLayout = itemView.findViewById(R.id.linear_chat_video_send);
            surfaceUserContent = itemView.findViewById(R.id.video_send_msg);
            surfaceFriendContent = itemView.findViewById(R.id.video_receive_msg);
            imageReceiveFailed = itemView.findViewById(R.id.chat_item_receive_fail);
            imageSendFailed = itemView.findViewById(R.id.chat_item_send_fail);
            progressBarSend = itemView.findViewById(R.id.chat_item_progress_send);
            progressBarReceive = itemView.findViewById(R.id.chat_item_progress_receive);
        }

        /**
         * Exposes the received-side audio icon, which is also the view handed to onAudioMsgClick
         * for received audio.
         */
        public ImageView getAudioFriendContent() {
            return audioFriendContent;
        }

        public ImageView getAudioUserContent() {
            return audioUserContent;
        }
    }

    /**
     * Keeps the given list without copying it, so the caller and the adapter work on the same
     * list.
     */
    public ChatMsgAdapter(Context mContext, List<ChatMsg> mChatMsgList, String localTel) {
        this.mContext = mContext;
        this.mChatMsgList = mChatMsgList;
        this.localTel = localTel;
    }

    public void setFriend_header_id(int friend_header_id) {
        this.friend_header_id = friend_header_id;
    }

    public void setChatMsgListener(ChatMsgInterface listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_chat_msg, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        // Read outside the try, so a bad position throws to RecyclerView instead of being logged.
        final ChatMsg chatMsg = mChatMsgList.get(position);
        try {
            // Both time views are made visible first, because a recycled row may have hidden the
            // label on an earlier bind.
            viewHolder.timeLayout.setVisibility(View.VISIBLE);
            viewHolder.textTime.setVisibility(View.VISIBLE);
            // Row 0 always shows its time; a later row hides it when Utils.compareTime returns
            // true for the previous message's time and this one's.
            if (position > 0 && position < mChatMsgList.size())
                if (Utils.compareTime(mChatMsgList.get(position - 1).getTime(), chatMsg.getTime()))
                    viewHolder.textTime.setVisibility(View.GONE);
            viewHolder.textTime.setText(Utils.getTimeNoSecond(chatMsg.getTime()));
            // The own avatar file and the media file both sit under the user file path; for
            // pictures and audio the content field is used as a file name there.
            File file = new File(Utils.getUserFilePath() + "header.jpg");
            File contentFile = new File(Utils.getUserFilePath() + chatMsg.getContent());
            int status = chatMsg.getStatus();

            // Login persontype, -1 when absent; with -1 the own avatar falls back to the user
            // drawable and the friend avatar to the doctor drawable.
            int identity = Config.getLoginInfo("persontype", Integer.class, -1);
            // Type 5 rows get no progress or failure indicator. Status 1 shows progress, 2 shows
            // the failure icon, and 0 or 3 show neither. All are hidden first, because a recycled
            // row may still show one from an earlier bind.
            viewHolder.progressBarSend.setVisibility(View.GONE);
            viewHolder.imageSendFailed.setVisibility(View.GONE);
            viewHolder.progressBarReceive.setVisibility(View.GONE);
            viewHolder.imageReceiveFailed.setVisibility(View.GONE);
            if (chatMsg.getType() != ConstantUtils.TYPE_CONTENT_SYSTEM) {
                if (chatMsg.receiveOrSend(localTel)) {
                    switch (status) {
                        case ConstantUtils.MSG_STATUS_DEFAULT:
                            break;
                        case ConstantUtils.MSG_STATUS_ING:
                            viewHolder.progressBarSend.setVisibility(View.VISIBLE);
                            viewHolder.imageSendFailed.setVisibility(View.GONE);
                            break;
                        case ConstantUtils.MSG_STATUS_FAILED:
                            viewHolder.progressBarSend.setVisibility(View.GONE);
                            viewHolder.imageSendFailed.setVisibility(View.VISIBLE);
                            break;
                        case ConstantUtils.MSG_STATUS_FINISH:
                            viewHolder.progressBarSend.setVisibility(View.GONE);
                            viewHolder.imageSendFailed.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    switch (status) {
                        case ConstantUtils.MSG_STATUS_DEFAULT:
                            break;
                        case ConstantUtils.MSG_STATUS_ING:
                            viewHolder.progressBarReceive.setVisibility(View.VISIBLE);
                            viewHolder.imageReceiveFailed.setVisibility(View.GONE);
                            break;
                        case ConstantUtils.MSG_STATUS_FAILED:
                            viewHolder.progressBarReceive.setVisibility(View.GONE);
                            viewHolder.imageReceiveFailed.setVisibility(View.VISIBLE);
                            break;
                        case ConstantUtils.MSG_STATUS_FINISH:
                            viewHolder.progressBarReceive.setVisibility(View.GONE);
                            viewHolder.imageReceiveFailed.setVisibility(View.GONE);
                            break;
                    }
                }
            }
            // This second receiveOrSend call picks the side layout; unlike the status block above,
            // system-type messages also pass through here.
            if (chatMsg.receiveOrSend(localTel)) {  // 消息是自己发送的
                showSendLayout(viewHolder);
                // header.jpg goes through Glide only when it exists; otherwise a built-in drawable
                // that matches the login role is set directly.
                if (file.exists()) {
                    Glide.with(mContext)
                            .load(Utils.getUserFilePath() + "header.jpg")
                            .placeholder(R.drawable.user)
                            .fitCenter()
                            .error(R.drawable.user)
                            .into(viewHolder.imageUserAvatar);
                } else {
                    if (identity == ConstantUtils.STATUS_DOCTOR) {
                        viewHolder.imageUserAvatar.setImageResource(R.drawable.doctor);
                    } else if (identity == ConstantUtils.STATUS_VOLUNTEER) {
                        viewHolder.imageUserAvatar.setImageResource(R.drawable.volunteer);
                    } else {
                        viewHolder.imageUserAvatar.setImageResource(R.drawable.user);
                    }
                }
                // The content type selects the view, and the show* helper runs before the fill so
                // only that kind stays visible.
                if (chatMsg.getType() == ConstantUtils.TYPE_CONTENT_TEXT) {
                    showText(viewHolder);
                    // Concatenating with an empty string turns a null content into the text null
                    // instead of throwing.
                    viewHolder.textUserContent.setText("" + chatMsg.getContent());
                } else if (chatMsg.getType() == ConstantUtils.TYPE_CONTENT_PICTURE) {
                    showImage(viewHolder);
                    // When the local file is missing, login_header is shown rather than an empty
                    // image view.
                    if (contentFile.exists()) {
                        Glide.with(mContext)
                                .load(Utils.getUserFilePath() + chatMsg.getContent())
                                .fitCenter()
                                .into(viewHolder.imageUserContent);
                    } else {
                        viewHolder.imageUserContent.setImageResource(R.drawable.login_header);
                    }
                    // The picture tap is wrapped in MyClickListener, which calls onAntiClick; the
                    // callback gets the message, the tapped view and the picture view.
                    viewHolder.imageUserContent.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
                        @Override
                        public void onAntiClick(View view) {
                            if (listener != null) {
                                listener.onItemClick(chatMsg, view, viewHolder.imageUserContent);
                            }
                        }
                    }));
                } else if (chatMsg.getType() == ConstantUtils.TYPE_CONTENT_AUDIO) {
                    showAudioImage(viewHolder);
                    if (contentFile.exists()) {
                        // The duration is read using the content file name and shown with a
                        // trailing double quote, so 12 becomes 12".
                        viewHolder.audioUserTextTime.setText(String.format("%d\"", AudioRecorderUtils.getFileDuration(chatMsg.getContent())));
                        // The click captures this bind's message and position, which
                        // onAudioMsgClick receives along with the sent-side audio icon.
                        viewHolder.audioUserLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onAudioMsgClick(chatMsg, position, v, viewHolder.audioUserContent);
                                }
                            }
                        });
                    } else {
                        viewHolder.audioUserTextTime.setText("");
                        // No file to play: a recycled row's listener would play another message.
                        viewHolder.audioUserLayout.setOnClickListener(null);
                    }
                } else if (chatMsg.getType() == ConstantUtils.TYPE_CONTENT_VIDEO) {
                    // Sent video only switches to the video views; no surface click handler is set
                    // on this side.
                    showVideoView(viewHolder);
                }
            } else {
                showReceiveLayout(viewHolder);
                // When friend_header_id is set it wins over the role rule: a doctor login shows
                // received avatars as user, any other login shows them as doctor.
                if (friend_header_id != -1) {
                    viewHolder.imageFriendAvatar.setImageResource(friend_header_id);
                } else {
                    if (identity == ConstantUtils.STATUS_DOCTOR) {
                        viewHolder.imageFriendAvatar.setImageResource(R.drawable.user);
                    } else {
                        viewHolder.imageFriendAvatar.setImageResource(R.drawable.doctor);
                    }
                }
                if (chatMsg.getType() == ConstantUtils.TYPE_CONTENT_TEXT) {
                    showText(viewHolder);
                    viewHolder.textFriendContent.setText("" + chatMsg.getContent());
                } else if (chatMsg.getType() == ConstantUtils.TYPE_CONTENT_PICTURE) {
                    showImage(viewHolder);
                    // Received pictures load from disk only at finish status; otherwise the
                    // loading drawable is played as a GIF in their place.
                    if (status == ConstantUtils.MSG_STATUS_FINISH) {
                        Glide.with(mContext)
                                .load(Utils.getUserFilePath() + chatMsg.getContent())
                                .fitCenter()
                                .into(viewHolder.imageFriendContent);
                    } else {
                        Glide.with(mContext)
                                .asGif()
                                .load(R.drawable.loading)
                                .into(viewHolder.imageFriendContent);
                    }
                    viewHolder.imageFriendContent.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
                        @Override
                        public void onAntiClick(View view) {
                            if (listener != null) {
                                listener.onItemClick(chatMsg, view, viewHolder.imageFriendContent);
                            }
                        }
                    }));
                } else if (chatMsg.getType() == ConstantUtils.TYPE_CONTENT_AUDIO) {
                    showAudioImage(viewHolder);
                    // The duration and the playback click are set only once the received audio has
                    // status 3; otherwise the duration text and the click are cleared.
                    if (status == ConstantUtils.MSG_STATUS_FINISH) {
                        viewHolder.audioFriendTextTime.setText(String.format("%d\"", AudioRecorderUtils.getFileDuration(chatMsg.getContent())));
                        viewHolder.audioFriendLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onAudioMsgClick(chatMsg, position, v, viewHolder.audioFriendContent);
                                }
                            }
                        });
                    } else {
                        viewHolder.audioFriendTextTime.setText("");
                        viewHolder.audioFriendLayout.setOnClickListener(null);
                    }
                } else if (chatMsg.getType() == ConstantUtils.TYPE_CONTENT_VIDEO) {  // 消息是视频类型
                    showVideoView(viewHolder);  // 显示视频的界面
                    // The surface click reports the message and the position captured at this
                    // bind.
                    viewHolder.surfaceFriendContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onVideoMsgClick(chatMsg, position, v);
                            }
                        }
                    });
                } else if (chatMsg.getType() == ConstantUtils.TYPE_CONTENT_SYSTEM) {
                    showText(viewHolder);
                    Glide.with(mContext)
                            .load(R.drawable.system_header)
                            .placeholder(R.drawable.system_header)
                            .fitCenter()
                            .error(R.drawable.system_header)
                            .into(viewHolder.imageFriendAvatar);
                    viewHolder.textFriendContent.setText("" + chatMsg.getContent());
                }
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Only one side's container is visible at a time; the content helpers below toggle both sides'
     * views, which has no visible effect on the hidden side.
     */
    private void showReceiveLayout(ViewHolder viewHolder) {
        viewHolder.receiveLayout.setVisibility(View.VISIBLE);
        viewHolder.sendLayout.setVisibility(View.GONE);
    }

    private void showSendLayout(ViewHolder viewHolder) {
        viewHolder.receiveLayout.setVisibility(View.GONE);
        viewHolder.sendLayout.setVisibility(View.VISIBLE);
    }

    private void showText(ViewHolder viewHolder) {
        viewHolder.textUserContent.setVisibility(View.VISIBLE);
        viewHolder.textFriendContent.setVisibility(View.VISIBLE);
        viewHolder.imageFriendContent.setVisibility(View.GONE);
        viewHolder.imageUserContent.setVisibility(View.GONE);
        viewHolder.audioUserLayout.setVisibility(View.GONE);
        viewHolder.audioFriendLayout.setVisibility(View.GONE);
        viewHolder.videoFriendLayout.setVisibility(View.GONE);
        viewHolder.videoUserLayout.setVisibility(View.GONE);
    }

    private void showImage(ViewHolder viewHolder) {
        viewHolder.textUserContent.setVisibility(View.GONE);
        viewHolder.textFriendContent.setVisibility(View.GONE);
        viewHolder.imageFriendContent.setVisibility(View.VISIBLE);
        viewHolder.imageUserContent.setVisibility(View.VISIBLE);
        viewHolder.audioUserLayout.setVisibility(View.GONE);
        viewHolder.audioFriendLayout.setVisibility(View.GONE);
        viewHolder.videoFriendLayout.setVisibility(View.GONE);
        viewHolder.videoUserLayout.setVisibility(View.GONE);
    }

    private void showAudioImage(ViewHolder viewHolder) {
        viewHolder.textUserContent.setVisibility(View.GONE);
        viewHolder.textFriendContent.setVisibility(View.GONE);
        viewHolder.imageFriendContent.setVisibility(View.GONE);
        viewHolder.imageUserContent.setVisibility(View.GONE);
        viewHolder.audioUserLayout.setVisibility(View.VISIBLE);
        viewHolder.audioFriendLayout.setVisibility(View.VISIBLE);
        viewHolder.videoFriendLayout.setVisibility(View.GONE);
        viewHolder.videoUserLayout.setVisibility(View.GONE);
    }

    private void showVideoView(ViewHolder viewHolder) {
        viewHolder.textUserContent.setVisibility(View.GONE);
        viewHolder.textFriendContent.setVisibility(View.GONE);
        viewHolder.imageFriendContent.setVisibility(View.GONE);
        viewHolder.imageUserContent.setVisibility(View.GONE);
        viewHolder.audioUserLayout.setVisibility(View.GONE);
        viewHolder.audioFriendLayout.setVisibility(View.GONE);
        viewHolder.videoFriendLayout.setVisibility(View.VISIBLE);
        viewHolder.videoUserLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public ChatMsg getItem(int position) {
        return mChatMsgList.get(position);
    }

    @Override
    public int getItemCount() {
        return mChatMsgList.size();
    }

    /**
     * Appends to the shared list and notifies the new last index; with 4 messages, the new one is
     * inserted at index 4.
     */
    public void addChatMsg(ChatMsg chatMsg) {
        mChatMsgList.add(chatMsg);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Replaces the whole list rather than appending: a fresh ArrayList copy becomes the backing
     * list, which detaches the caller's list, and every row is rebound.
     */
    public void addChatMsgList(List<ChatMsg> chatMsgList) {
        mChatMsgList = new ArrayList<>();
        mChatMsgList.addAll(chatMsgList);
        notifyDataSetChanged();
    }

    /**
     * Replaces one entry in place and rebinds only that row.
     */
    private void updateChatMsg(ChatMsg chatMsg, int position) {
        mChatMsgList.set(position, chatMsg);
        notifyItemChanged(position);
    }

    /**
     * Finds the message by msgID with a full scan that keeps the last match, so IDs [a, b, a]
     * updated with a give index 2; with no match the list is left unchanged. The incoming msgID
     * must be non-null, because equals is called on it.
     */
    public void updateChatMsg(ChatMsg chatMsg) {
        int index = -1;
        for (int i = 0; i < mChatMsgList.size(); i++) {
            if (chatMsg.getMsgID().equals(mChatMsgList.get(i).getMsgID()))
                index = i;
        }
        if (index != -1)
            updateChatMsg(chatMsg, index);
    }
}
