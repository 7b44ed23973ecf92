/*
 * Holds shared int and string constants grouped by use: user roles, notice levels, chat room
 * kinds, dialog kinds, online state, adapter kinds, broadcast action names, content types and send
 * states, withdrawal states and account types, SOS and connection states, and phone modes. The
 * values are plain ints and strings, so codes from different groups can be equal (ONLINE and
 * CHAT_ROOM_PRIVATE are both 1), and nothing stops one group's constant from being passed where
 * another's is meant.
 */
package hl.doctor.utils;

public class ConstantUtils {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String APP_SECRET = "";

    //用户角色
    public static final int STATUS_USER = 0;
    /**
     * Role codes run from 0 with STATUS_USER to 4, each distinct, so a role is told apart by its
     * exact value.
     */
    public static final int STATUS_VOLUNTEER = 1;
    public static final int STATUS_DOCTOR = 2;
    public static final int STATUS_TOURIST = 3;
    public static final int STATUS_SYSTEM = 4;

    //通知级别
    public static final int NOTICE_LEVEL_HIGH = 1;
    /**
     * A smaller number is the more urgent level: NOTICE_LEVEL_HIGH is 1 and NOTICE_LEVEL_LOW is 3.
     */
    public static final int NOTICE_LEVEL_MIDDLE = 2;
    public static final int NOTICE_LEVEL_LOW = 3;

    /**
     * Room kinds are declared out of numeric order: PRIVATE is 1 and GROUP is 2, and the four
     * values 1 to 4 are distinct.
     */
    public static final int CHAT_ROOM_GROUP = 2;
    public static final int CHAT_ROOM_PRIVATE = 1;
    public static final int CHAT_ROOM_SYSTEM = 3;
    public static final int CHAT_ROOM_SOS = 4;

    /**
     * Dialog kinds are strings, so comparisons need equals rather than ==.
     */
    public static final String DIALOG_TYPE_TIPS = "tips";
    public static final String DIALOG_TYPE_WARN = "warn";
    public static final String DIALOG_TYPE_INFO = "info";

    //上线\下线
    public static final int ONLINE = 1;
    /**
     * OFFLINE is 0, so an int field left at its default reads as offline.
     */
    public static final int OFFLINE = 0;

    /**
     * Adapter kinds run from 1 to 4, and none is 0.
     */
    public static final int ADAPTER_TYPE_CHAT = 1;
    public static final int ADAPTER_TYPE_SEARCH = 2;
    public static final int ADAPTER_TYPE_FRIENDS = 3;
    public static final int ADAPTER_TYPE_NOTICE = 4;

    /**
     * Broadcast action names share the hl.doctor prefix and are matched as whole strings, so
     * sender and receiver need the same constant. The two video chat names carry an extra segment
     * that the audio ones lack.
     */
    public static final String BROADCAST_MESSAGE = "hl.doctor.message";
    public static final String BROADCAST_NOTICE = "hl.doctor.notice";
    public static final String BROADCAST_NOTIFICATION = "hl.doctor.notification";
    public static final String BROADCAST_NOTIFICATION_MESSAGE = "hl.doctor.notification.message";
    public static final String BROADCAST_NOTIFICATION_KNOWLEDGE = "hl.doctor.notification.knowledge";
    public static final String BROADCAST_NOTIFICATION_SOS = "hl.doctor.notification.sos";
    public static final String BROADCAST_PERSON = "hl.doctor.person";
    public static final String BROADCAST_VIDEO_CHAT = "hl.doctor.codetest.video.chat";
    public static final String BROADCAST_VIDEO_CHAT_CANCEL = "hl.doctor.codetest.video.chat.cancel";
    public static final String BROADCAST_AUDIO_CHAT = "hl.doctor.audio.chat";
    public static final String BROADCAST_AUDIO_CHAT_CANCEL = "hl.doctor.audio.chat.cancel";
    public static final String BROADCAST_SHORT_VIDEO = "hl.doctor.short.video";
    public static final String BROADCAST_SOS = "hl.doctor.sos";
    public static final String BROADCAST_CANCEL_SOS = "hl.doctor.cancel.sos";
    public static final String BROADCAST_RESPOND_SOS = "hl.doctor.respond.sos";
    public static final String BROADCAST_NETSERV_CONNECTED = "hl.doctor.netserv.connected";
    public static final String BROADCAST_NETSERV_DISCONNECT = "hl.doctor.netserv.disconnect";
    public static final String BROADCAST_NETSERV_TIME_OUT = "hl.doctor.netserv.time.out";
    public static final String BROADCAST_FILE_DOWNLOAD_FINISH = "hl.doctor.file.download.finish";
    public static final String BROADCAST_LOCATION_CHANGED = "hl.doctor.location.changed";
    public static final String BROADCAST_PAY_SUCCESS = "hl.doctor.pay.result.ok";
    public static final String BROADCAST_PAY_FAILED = "hl.doctor.pay.result.failed";
    public static final String BROADCAST_KNOWLEDGE_UPDATE = "hl.doctor.broadcast.knowledge.update";
    public static final String BROADCAST_ARRIVE = "hl.doctor.arrive";
    public static final String BROADCAST_APPLY = "hl.doctor.notice.apply";
    public static final String BROADCAST_UPDATE_FIXLIST = "hl.doctor.update.fixlist";
    /**
     * CHANNEL_NAME holds the same string as BROADCAST_NOTIFICATION. They are separate constants, so
     * changing one leaves the other as it is.
     */
    public static final String CHANNEL_NAME = "hl.doctor.notification";
    /**
     * CHANNEL_ID differs from CHANNEL_NAME only by its .id suffix.
     */
    public static final String CHANNEL_ID = "hl.doctor.notification.id";

    /**
     * Content types run from 1 to 5, so zero is not a content type.
     */
    public static final int TYPE_CONTENT_TEXT = 1;
    public static final int TYPE_CONTENT_PICTURE = 2;
    public static final int TYPE_CONTENT_AUDIO = 3;
    public static final int TYPE_CONTENT_VIDEO = 4;
    public static final int TYPE_CONTENT_SYSTEM = 5;

    public static final int MSG_STATUS_DEFAULT = 0;             //默认
    public static final int MSG_STATUS_ING = 1;                 //发送中
    public static final int MSG_STATUS_FAILED = 2;              //发送失败
    public static final int MSG_STATUS_FINISH = 3;              //已发送

    /**
     * Package names of map apps, compared as exact strings.
     */
    public static final String PACKAGE_NAME_TENCENT_MAP = "com.tencent.map";
    public static final String PACKAGE_NAME_BAIDU_MAP = "com.baidu.BaiduMap";
    public static final String PACKAGE_NAME_GAODE_MAP = "com.autonavi.minimap";
    public static final String PACKAGE_NAME_GOOGLE_MAP = "com.google.android.apps.maps";
    /**
     * Audio chat codes 1 and 2, written in hex; the hex form does not change the value.
     */
    public static final int AUDIO_CHAT_REQUEST = 0x01;
    public static final int AUDIO_CHAT_APPLY = 0x02;

    /**
     * Withdrawal states start at 0 while the account types below start at 1, so the two groups
     * overlap in the values 1 to 3.
     */
    public static final int WITHDRAW_STATUS_APPLY = 0x00;     //提现申请
    public static final int WITHDRAW_STATUS_ING = 0x01;           //提现处理中
    public static final int WITHDRAW_STATUS_PAYED = 0x02;         //已支付
    public static final int WITHDRAW_STATUS_REFUSE = 0x03;         //拒绝

    public static final int WITHDRAW_ACCOUNT_TYPE_CARD = 0x01;          //银行卡
    public static final int WITHDRAW_ACCOUNT_TYPE_ALIPAY = 0x02;        //支付宝
    public static final int WITHDRAW_ACCOUNT_TYPE_WECHAT = 0x03;        //微信

    /**
     * SOS states run from 0 to 2, with USER_NORMAL 0 meaning no SOS.
     */
    public static final int USER_NORMAL = 0;
    public static final int USER_SOS_CALL_FOR_HELP = 1;
    public static final int USER_SOS_ACCEPT_HELP = 2;

    /**
     * Connection states start at 1, so 0 is not a valid UDP state.
     */
    public static final int UDP_STATE_CONNECTING = 0x01;
    public static final int UDP_STATE_CONNECTED = 0x02;
    public static final int UDP_STATE_DISCONNECT = 0x03;

    /**
     * Phone modes 1 to 3 share their values with the UDP states above but are unrelated to them.
     */
    public static final int PHONE_MODE_NORMAL = 0x01;
    public static final int PHONE_MODE_AUDIO = 0x02;
    public static final int PHONE_MODE_VIDEO = 0x03;
}
