/*
 * Holds one chat message and passes it between Android components as a Parcelable. The Parcel
 * constructor reads back exactly the fields writeToParcel writes, in the same order, and Android
 * rebuilds instances through CREATOR. receiveOrSend tells whether the own username sent it.
 */
package hl.doctor.chat.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聊天消息. type: 1 text, 2 picture, 3 voice, 4 video, 5 system; status: 0 default, 1 sending,
 * 2 failed, 3 done (ConstantUtils). In JSON: id = msgID, chatid = receiveID, sender = sendID.
 */
public class ChatMsg implements Parcelable {

    private String msgID;
    private int type;
    private String time;
    private String sendID;
    private String receiveID;
    private String content;
    /**
     * 0 unless set or restored from a Parcel.
     */
    private int status = 0;

    public ChatMsg() {
    }

    /**
     * Must read in writeToParcel's order (msgID, type, time, sendID, receiveID, content, status);
     * a new field goes into both at the same position.
     */
    protected ChatMsg(Parcel in) {
        msgID = in.readString();
        type = in.readInt();
        time = in.readString();
        sendID = in.readString();
        receiveID = in.readString();
        content = in.readString();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgID);
        dest.writeInt(type);
        dest.writeString(time);
        dest.writeString(sendID);
        dest.writeString(receiveID);
        dest.writeString(content);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public static final Creator<ChatMsg> CREATOR = new Creator<ChatMsg>() {
        @Override
        public ChatMsg createFromParcel(Parcel in) {
            return new ChatMsg(in);
        }

        @Override
        public ChatMsg[] newArray(int size) {
            return new ChatMsg[size];
        }
    };

    /**
     * 是否为自己发送的消息
     *
     * @param localTel 自己的用户名
     */
    public boolean receiveOrSend(String localTel) {
        // False for a null localTel, and also for a null sendID, because equals on a non-null
        // string returns false for null.
        return localTel != null && localTel.equals(sendID);
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSendID() {
        return sendID;
    }

    public void setSendID(String sendID) {
        this.sendID = sendID;
    }

    public String getReceiveID() {
        return receiveID;
    }

    public void setReceiveID(String receiveID) {
        this.receiveID = receiveID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
