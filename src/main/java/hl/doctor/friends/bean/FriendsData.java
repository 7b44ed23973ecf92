/*
 * Holds one person or notice as plain fields with getters and setters, and can pass between
 * Android components as a Parcelable. writeToParcel writes every field, and the Parcel constructor
 * reads them back in the same order. That order is the format, so adding, removing or reordering a
 * field means changing both places together. Each boolean goes as one byte, 1 for true, and any
 * nonzero byte reads back as true.
 */
package hl.doctor.friends.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person in friend lists, chat rooms, friend requests, SOS helper lists and system notices.
 */
public class FriendsData implements Parcelable {
    private String tel; // 用户名(手机号); for a system notice, the notice text
    private String name; // 显示名称
    private int status; // 身份: 0 user, 1 volunteer, 2 doctor, 3 tourist, 4 system
    private String id; // sos_id or notice id
    private String remark; // 备注
    private String imageUrl; // 头像地址
    private boolean friend; // 申请人是否已是好友
    private int agree; // 好友申请的答复: 0 unanswered, FriendAdapter.AGREE or FriendAdapter.REFUSE
    private boolean online; // 是否在线
    private boolean read; // 通知是否已读
    private String pos; // 职称
    private String hospital; // 医院
    private String dep; // 科室
    private String major; // 专长
    private String intro; // 简介

    /**
     * Used by code that fills fields one at a time through the setters, as the search reply
     * parsing does.
     */
    public FriendsData() {
    }

    /**
     * Reached through CREATOR. The reads must match writeToParcel one for one in type and order,
     * or later fields get wrong values.
     */
    protected FriendsData(Parcel in) {
        tel = in.readString();
        name = in.readString();
        status = in.readInt();
        id = in.readString();
        remark = in.readString();
        imageUrl = in.readString();
        friend = in.readByte() != 0;
        agree = in.readInt();
        online = in.readByte() != 0;
        read = in.readByte() != 0;
        pos = in.readString();
        hospital = in.readString();
        dep = in.readString();
        major = in.readString();
        intro = in.readString();
    }

    /**
     * flags is unused; every field is written regardless of it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tel);
        dest.writeString(name);
        dest.writeInt(status);
        dest.writeString(id);
        dest.writeString(remark);
        dest.writeString(imageUrl);
        dest.writeByte((byte) (friend ? 1 : 0));
        dest.writeInt(agree);
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeString(pos);
        dest.writeString(hospital);
        dest.writeString(dep);
        dest.writeString(major);
        dest.writeString(intro);
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable classes need a public static CREATOR field, which Android uses to rebuild objects
     * and arrays from a parcel.
     */
    public static final Creator<FriendsData> CREATOR = new Creator<FriendsData>() {
        @Override
        public FriendsData createFromParcel(Parcel in) {
            return new FriendsData(in);
        }

        @Override
        public FriendsData[] newArray(int size) {
            return new FriendsData[size];
        }
    };

    /**
     * For a system notice this returns the notice text rather than a phone number.
     */
    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    /**
     * Compared with FriendAdapter.AGREE when a request row is shown; 0 means unanswered.
     */
    public int getAgree() {
        return agree;
    }

    public void setAgree(int agree) {
        this.agree = agree;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getHospital() {
        return hospital;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public String getDep() {
        return dep;
    }

    public void setDep(String dep) {
        this.dep = dep;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }
}
