/*
 * Callbacks the message adapter calls when a row's picture, audio or video is tapped, passing the
 * message and the tapped views.
 */
package hl.doctor.chat.adapter;

import android.view.View;
import android.widget.ImageView;

import hl.doctor.chat.bean.ChatMsg;

public interface ChatMsgInterface {
    void onItemClick(ChatMsg chatMsg, View view, ImageView imageContent);
    void onItemLongClick(ChatMsg chatMsg, View view);
    void onAudioMsgClick(ChatMsg chatMsg, int position, View view, ImageView audioContent);
    void onVideoMsgClick(ChatMsg chatMsg, int position, View view);
}
