/*
 * Describes one chat room and its members, passed between screens as a Parcelable. From the member
 * list it derives the username array for requests, the chat partner and a doctor info text. Each
 * helper skips null members and gives an empty or null result when members is null.
 */
package hl.doctor.chat.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import hl.doctor.friends.bean.FriendsData;

import java.util.List;

import org.json.JSONArray;

/**
 * 聊天室. id is the server chatid and also the chat file name; type: 1 single, 2 group,
 * 3 system, 4 SOS. members may hold null entries (an own entry that was never loaded).
 */
public class ChatRoomData implements Parcelable {

    private String id;
    private int type;
    private List<FriendsData> members;
    private String roomName;

    public ChatRoomData() {
    }

    protected ChatRoomData(Parcel in) {
        id = in.readString();
        type = in.readInt();
        // Members are written with writeTypedList and read back through FriendsData.CREATOR, in
        // the same position as in writeToParcel.
        members = in.createTypedArrayList(FriendsData.CREATOR);
        roomName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeTypedList(members);
        dest.writeString(roomName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChatRoomData> CREATOR = new Creator<ChatRoomData>() {
        @Override
        public ChatRoomData createFromParcel(Parcel in) {
            return new ChatRoomData(in);
        }

        @Override
        public ChatRoomData[] newArray(int size) {
            return new ChatRoomData[size];
        }
    };

    /**
     * 成员用户名数组, as the chat request sends them, without null members.
     */
    public JSONArray getMembersJson() {
        // Entries without a tel are skipped as well: members [Ann with tel "a", null, Bob with
        // null tel] give ["a"], and a null list gives [].
        JSONArray jsonArray = new JSONArray();
        if (members != null) {
            for (FriendsData friendsData : members) {
                if (friendsData != null && friendsData.getTel() != null) {
                    jsonArray.put(friendsData.getTel());
                }
            }
        }
        return jsonArray;
    }

    /**
     * 聊天对象: the first member that is not the given (own) username; null if there is none.
     */
    public FriendsData getFriendData(String username) {
        if (members != null) {
            for (FriendsData friendsData : members) {
                // TextUtils.equals counts two nulls as equal, so when username is null a member
                // with a null tel is skipped too.
                if (friendsData != null && !TextUtils.equals(friendsData.getTel(), username)) {
                    return friendsData;
                }
            }
        }
        return null;
    }

    /**
     * 医生信息卡片的文字, built from the first doctor member (the first member when none is a
     * doctor). Empty fields are left out.
     */
    public String getDoctorInfo() {
        FriendsData doctor = null;
        if (members != null) {
            for (FriendsData friendsData : members) {
                // A later member replaces the current pick only while that pick is not status 2
                // and the newcomer is: for statuses [1, 2, 2] the second member wins, for [1, 1]
                // the first.
                if (friendsData != null && (doctor == null || (doctor.getStatus() != 2 && friendsData.getStatus() == 2))) {
                    doctor = friendsData;
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        if (doctor != null) {
            appendLine(builder, "医生", doctor.getName());
            appendLine(builder, "职称", doctor.getPos());
            appendLine(builder, "医院", doctor.getHospital());
            appendLine(builder, "科室", doctor.getDep());
            appendLine(builder, "专长", doctor.getMajor());
            appendLine(builder, "简介", doctor.getIntro());
        }
        return builder.toString();
    }

    private void appendLine(StringBuilder builder, String title, String value) {
        if (!TextUtils.isEmpty(value)) {
            // The newline goes only between lines, so none leads; with every field empty the
            // result is "".
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(title).append("：").append(value);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the held list itself, and VideoChatActivity removes entries from it directly.
     */
    public List<FriendsData> getMembers() {
        return members;
    }

    public void setMembers(List<FriendsData> members) {
        this.members = members;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }
}
