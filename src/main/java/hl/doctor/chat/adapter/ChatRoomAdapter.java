/*
 * Shows the list of chat rooms. Each row gets the room name, an avatar chosen from the login
 * persontype and the room type, and a preview built from the record that
 * ChatMsgUtils.getNoReadChatMsg returns for the room, with an unread mark and a time. Taps and
 * long presses hand the row's ChatRoomData to a RecyclerViewInterface, which can be given in the
 * constructor or set later. The room list is shared with the caller, who changes it and then calls
 * updateData to rebind every row.
 */
package hl.doctor.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import hl.doctor.R;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.Config;
import hl.doctor.lib.Lib;
import hl.doctor.lib.MyClickListener;
import hl.doctor.utils.ChatMsgUtils;
import hl.doctor.utils.ConstantUtils;
import hl.doctor.utils.Utils;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ChatRoomAdapter extends RecyclerView.Adapter<ChatRoomAdapter.ViewHolder> {

    private static Logger logger = Logger.getLogger(ChatRoomAdapter.class);

    /**
     * Held by reference, so the caller's changes appear after updateData.
     */
    List<ChatRoomData> mChatRoomList;

    private Context mContext;

    /**
     * May be null; taps are then ignored, while long presses are still consumed.
     */
    RecyclerViewInterface clickListener;

    /**
     * Constructor without a listener; setClickListener can add one afterwards.
     */
    public ChatRoomAdapter(Context mContext, List<ChatRoomData> mChatRoomList) {
        this.mContext = mContext;
        this.mChatRoomList = mChatRoomList;
    }

    public ChatRoomAdapter(Context mContext, List<ChatRoomData> mChatRoomList, RecyclerViewInterface clickListener) {
        this.mContext = mContext;
        this.mChatRoomList = mChatRoomList;
        this.clickListener = clickListener;
    }

    public void setClickListener(RecyclerViewInterface listener) {
        clickListener = listener;
    }

    /**
     * Views of item_chat_room, looked up once per holder and reused across binds.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout linearTime, linearChatRoom;

        ImageView imageChatHeader;

        TextView textTitle, textSubtitle, textTitleMark, textTime;

        public ViewHolder(View itemView) {
            super(itemView);
            linearTime = itemView.findViewById(R.id.chat_room_msg_time);
            linearChatRoom = itemView.findViewById(R.id.linear_chat_room);
            imageChatHeader = itemView.findViewById(R.id.image_chat_room_header);
            textTitle = itemView.findViewById(R.id.chat_text_title);
            textSubtitle = itemView.findViewById(R.id.text_new_message);
            textTitleMark = itemView.findViewById(R.id.text_mark_new_message);
            textTime = itemView.findViewById(R.id.chat_room_text_msg_time);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_chat_room, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // Read outside the try, so a position past the end of the list throws instead of being
        // logged.
        ChatRoomData chatRoomData = mChatRoomList.get(position);
        try {
            // Prefixing an empty string shows a null room name as the text null.
            viewHolder.textTitle.setText("" + chatRoomData.getRoomName());
            // Persontype is -1 when absent, and that value takes the non-doctor branch below.
            int identity = Config.getLoginInfo("persontype", Integer.class, -1);
            // For non-doctor logins only room type 3 gets the system avatar. Other rooms take
            // their first member as the peer; with no member the room shows as offline.
            if (identity != ConstantUtils.STATUS_DOCTOR) {
                if (chatRoomData.getType() == ConstantUtils.CHAT_ROOM_SYSTEM)
                    viewHolder.imageChatHeader.setImageResource(R.drawable.system_header);
                else {
                    List<FriendsData> members = chatRoomData.getMembers();
                    // isEmpty is checked first so that get(0) cannot throw on a room with no
                    // members.
                    if (!members.isEmpty() && members.get(0).isOnline())
                        viewHolder.imageChatHeader.setImageResource(R.drawable.doctor);
                    else
                        viewHolder.imageChatHeader.setImageResource(R.drawable.doctor_offline);
                }
            } else {  // 是医生的登录
                if (chatRoomData.getType() == ConstantUtils.CHAT_ROOM_SYSTEM)
                    viewHolder.imageChatHeader.setImageResource(R.drawable.system_header);
                else if (chatRoomData.getType() == ConstantUtils.CHAT_ROOM_PRIVATE) {
                    // For doctor logins in type-1 rooms, the avatar comes from the status of the
                    // entry returned for the logged-in username: 1 gives volunteer, anything else
                    // (or no such entry) gives user.
                    FriendsData friendsData = chatRoomData.getFriendData(Config.getLoginInfo("username", String.class, ""));
                    int personType = friendsData == null ? 0 : friendsData.getStatus();
                    if (personType == ConstantUtils.STATUS_VOLUNTEER) {  // 志愿者
                        viewHolder.imageChatHeader.setImageResource(R.drawable.volunteer);
                    } else {  // 老人
                        viewHolder.imageChatHeader.setImageResource(R.drawable.user);
                    }
                } else {
                    // Under a doctor login, any room type other than system or private shows the
                    // user avatar.
                    viewHolder.imageChatHeader.setImageResource(R.drawable.user);
                }
            }
            // Handlers are rebuilt on every bind, so each one captures this row's ChatRoomData
            // rather than that of a recycled row.
            viewHolder.linearChatRoom.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
                @Override
                public void onAntiClick(View view) {
                    if (clickListener != null) {
                        clickListener.onItemClick(chatRoomData);
                    }
                }
            }));
            // Returns true even when there is no listener, so the long press is consumed and no
            // click follows it.
            viewHolder.linearChatRoom.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemLongClick(chatRoomData, v);
                    }
                    return true;
                }
            });
            // The record is looked up by room id, the uuid from Config.Conf and the logged-in
            // username; null means there is nothing to preview, and the row then hides the
            // preview, the mark and the time.
            JSONObject noReadChatMsg = ChatMsgUtils.getNoReadChatMsg(chatRoomData.getId(),
                    Config.Conf.getString("uuid"), Config.getLoginInfo("username", String.class, ""));
            if (noReadChatMsg != null) {
                viewHolder.textSubtitle.setVisibility(View.VISIBLE);
                // getBoolean throws JSONException when isread is missing; the catch below logs it,
                // and the rest of the row stays as it was.
                if (!noReadChatMsg.getBoolean("isread"))
                    viewHolder.textTitleMark.setVisibility(View.VISIBLE);
                else
                    viewHolder.textTitleMark.setVisibility(View.GONE);
                int messageType = noReadChatMsg.getInt("type");
                // The preview is set only when the record has content. Non-text types show a
                // bracketed label instead of the content. It is cleared first, so a record without
                // content or of another type shows no earlier room's preview.
                viewHolder.textSubtitle.setText("");
                if (noReadChatMsg.has("content"))
                    if (messageType == ConstantUtils.TYPE_CONTENT_TEXT)
                        viewHolder.textSubtitle.setText(noReadChatMsg.getString("content"));
                    else if (messageType == ConstantUtils.TYPE_CONTENT_PICTURE)
                        viewHolder.textSubtitle.setText("[图片]");
                    else if (messageType == ConstantUtils.TYPE_CONTENT_AUDIO)
                        viewHolder.textSubtitle.setText("[语音消息]");
                    else if (messageType == ConstantUtils.TYPE_CONTENT_VIDEO)
                        viewHolder.textSubtitle.setText("[视频消息]");
                    else if (messageType == ConstantUtils.TYPE_CONTENT_SYSTEM)
                        viewHolder.textSubtitle.setText("[系统通知]");
                // The time row is shown whenever a record exists, but its text is set through
                // Utils.getChatRoomMsgTime only when the record has a time.
                viewHolder.linearTime.setVisibility(View.VISIBLE);
                if (noReadChatMsg.has("time")) {
                    viewHolder.textTime.setText(Utils.getChatRoomMsgTime(noReadChatMsg.getString("time")));
                }
            } else {
                viewHolder.textTitleMark.setVisibility(View.GONE);
                viewHolder.textSubtitle.setText("");  // 最新消息为空
                viewHolder.linearTime.setVisibility(View.GONE);
                viewHolder.textSubtitle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Binding errors are logged at error level, and the row keeps whatever was set before
            // the failure.
            logger.error(Lib.getTrace(e));
        }
    }

    /**
     * Rebinds every row for callers that changed the shared list directly; no per-item
     * notifications are sent.
     */
    public void updateData() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mChatRoomList.size();
    }
}
