package hl.doctor.friends.adapter;

import hl.doctor.friends.bean.FriendsData;

/**
 * 好友列表条目的回调, called by FriendAdapter's row buttons.
 */
public interface FriendInterface {
    /**
     * 发送好友申请 (search results)
     */
    void sendApplyFriendNotice(FriendsData friendsData);

    /**
     * 答复好友申请, apply being FriendAdapter.AGREE or FriendAdapter.REFUSE
     */
    void sendAgreeFriendNotice(FriendsData friendsData, int apply);

    /**
     * 删除好友
     */
    void sendDeleteFriendNotice(FriendsData friendsData);

    /**
     * 进入与好友的聊天室
     */
    void jumpChatRoom(FriendsData friendsData);
}
