/*
 * Drives the chat screens as user A (张三) while a Peer connection acts as B (王五). History and
 * notices are seeded directly through ChatMsgUtils and NoticeDataUtils. loginWithPeer runs
 * newRoom, which stores the server's chatid in chatId; message, peerSays and the history paths all
 * depend on that value. Rows are read through helpers that look only at laid-out, shown views, and
 * every check polls with waitUntil, because replies, downloads and file writes finish on other
 * threads. Media results reach the screen through Robolectric's activity-for-result shadows.
 * Uploads are compared byte for byte with the server's stored resources.
 */
package hl.doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import hl.doctor.chat.ChatActivity;
import hl.doctor.chat.ChatListActivity;
import hl.doctor.chat.SettingRemarkActivity;
import hl.doctor.chat.SystemChatMsgActivity;
import hl.doctor.chat.VideoActivity;
import hl.doctor.chat.adapter.ChatMsgAdapter;
import hl.doctor.chat.bean.ChatMsg;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.Config;
import hl.doctor.utils.ChatMsgUtils;
import hl.doctor.utils.NoticeDataUtils;
import hl.doctor.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Chat jobs: the chat tab, a conversation with another user (the peer), media, the
 * doctor card, system notices, a friend's remark and the older room list.
 */
public class ChatTest extends AppTest {
    /**
     * A is the app's account and B the peer's. Both are also the usernames that room and message
     * frames use.
     */
    private static final String A = "13900000021", B = "13900000022";
    /**
     * One day in milliseconds, 86,400,000, used to date records relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Null until loginWithPeer or a test calls peer(B, ...). newRoom, peerSays, message and
     * awaitSent all need it.
     */
    private Peer b;
    /**
     * Written by newRoom from the server's reply; used as the room id and as the name of the
     * history file.
     */
    private String chatId;

    // ---- the chat tab ----

    @Test
    public void chatTabListsRoomOpensItSendsReceivesAndDeletesHistory() throws Exception {
        MainActivity main = loginWithPeer();
        RecyclerView rooms = chatTab(main).findViewById(R.id.chat_room_recycler_view);
        // The room comes from the server's room list. text returns null until its row is laid out
        // and shown.
        assertTrue("room from chat_list", waitUntil(() -> "王五".equals(text(rooms, 0, R.id.chat_text_title)), 10000));
        // Null means the last-message view is hidden.
        assertEquals("no message yet", null, text(rooms, 0, R.id.text_new_message));
        // The room list is written to cacheDir/A/chatListCache. The cache-fallback test below
        // depends on that file.
        assertTrue("cached", waitUntil(() -> new File(app.getCacheDir(), A + "/" + Config.chatListCache).exists(), 3000));

        peerSays(1, "在吗");
        assertTrue("a new message refreshes the list", waitUntil(() -> "在吗".equals(text(rooms, 0, R.id.text_new_message)), 10000));
        // Non-null means the unread mark is shown.
        assertNotNull("unread mark", text(rooms, 0, R.id.text_mark_new_message));
        // A message from today shows a clock time such as 14:05.
        assertTrue(text(rooms, 0, R.id.chat_room_text_msg_time).matches("\\d\\d:\\d\\d"));

        row(rooms, 0).findViewById(R.id.linear_chat_room).performClick();
        ChatActivity chat = follow(ChatActivity.class, 3000);
        assertEquals("王五", ((TextView) chat.findViewById(R.id.chat_friend_name)).getText().toString());
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        // Exactly one row, the received message.
        assertTrue(waitUntil(() -> count(list) == 1 && "在吗".equals(text(list, 0, R.id.text_receive_msg)), 5000));

        EditText edit = chat.findViewById(R.id.chat_edit_msg);
        // Whitespace-only text is refused with a toast, and nothing reaches the peer.
        edit.setText("  ");
        chat.findViewById(R.id.chat_send_msg).performClick();
        assertEquals("发送消息不能为空！", ShadowToast.getTextOfLatestToast());
        edit.setText("你好，我在");
        chat.findViewById(R.id.chat_send_msg).performClick();
        // The pushed frame carries the typed text and A as sender.
        JSONObject got = b.awaitPush("message", 10000);
        assertEquals("你好，我在", got.getString("content"));
        assertEquals(A, got.getString("sender"));
        // Status 3 is the sent state: the text is shown, while the spinner and the failure mark
        // are hidden.
        assertTrue("sent: no spinner, no failure mark", waitUntil(() -> count(list) == 2 && item(list, 1).getStatus() == 3
                && shown(list, 1, R.id.text_send_msg) && !shown(list, 1, R.id.chat_item_progress_send)
                && !shown(list, 1, R.id.chat_item_send_fail), 10000));
        // The edit box is emptied after a successful send.
        assertEquals("", edit.getText().toString());

        peerSays(1, "好的");
        assertTrue("received live", waitUntil(() -> count(list) == 3 && "好的".equals(text(list, 2, R.id.text_receive_msg)), 10000));
        chat.findViewById(R.id.chat_return).performClick();
        // Leaving the chat marks it read: the row keeps the last message and loses its unread
        // mark.
        assertTrue("back on the list: last message, read on leaving", waitUntil(() -> current() == main
                && "好的".equals(text(rooms, 0, R.id.text_new_message)) && text(rooms, 0, R.id.text_mark_new_message) == null, 10000));

        // History lives in the user's file directory, in a file named after the room id.
        File history = new File(Utils.getUserFilePath() + chatId);
        assertTrue(history.exists());
        row(rooms, 0).findViewById(R.id.linear_chat_room).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow hands out the long-press popup's listener, which is then called with the
        // delete item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.chat_room_delete));
        assertEquals("是否要清除聊天记录（注：此操作不可逆！）？", dialogText());
        pressDialog(true);
        assertFalse("history deleted", history.exists());
        // After deletion, the row still has its title but no last message.
        assertTrue(waitUntil(() -> text(rooms, 0, R.id.text_new_message) == null && text(rooms, 0, R.id.chat_text_title) != null, 3000));
    }

    @Test
    public void burstOfMessagesListsEachRoomOnce() throws Exception {
        String c = "13900000023";
        addMember(A, "pa", "张三");
        addMember(B, "pb", "王五");
        addMember(c, "pc", "周芷若");
        b = peer(B, "pb");
        newRoom();
        // A second room, created by c with A, so the list must show two distinct rooms.
        peer(c, "pc").request(new JSONObject().put("opt", "chat").put("username", new JSONArray().put(c).put(A))
                .put("type", 1).put("creator", c));
        MainActivity main = autoLogin(A, "pa");
        assertTrue(waitUntil(() -> server.isOnline(A), 10000));
        // Seven frames are sent without waiting for replies, so the room-list fetches they trigger
        // can overlap.
        for (int i = 1; i <= 7; i++) b.send(message(1, "第" + i + "条")); // a burst, not waiting for replies: each starts a fetch
        RecyclerView rooms = chatTab(main).findViewById(R.id.chat_room_recycler_view);
        // Exactly two rows: B's room on top with its seventh message, then c's room.
        BooleanSupplier once = () -> count(rooms) == 2 && "王五".equals(text(rooms, 0, R.id.chat_text_title))
                && "第7条".equals(text(rooms, 0, R.id.text_new_message)) && "周芷若".equals(text(rooms, 1, R.id.chat_text_title));
        assertTrue("each room once, with its last message", waitUntil(once, 15000));
        // A late fetch that added a room twice would break the condition, so it is checked once
        // more after things settle.
        pause(5000); // the last fetches land
        assertTrue("and it stays so", once.getAsBoolean());
    }

    @Test
    public void roomListFallsBackToCacheWhenServerFails() throws Exception {
        MainActivity main = loginWithPeer();
        // a picture from yesterday, stored by an earlier session
        ChatMsgUtils.saveChatMsg(chatId, record("p1", chatId, 2, "x.jpg", B, at(System.currentTimeMillis() - DAY), true));
        RecyclerView rooms = chatTab(main).findViewById(R.id.chat_room_recycler_view);
        assertTrue(waitUntil(() -> "[图片]".equals(text(rooms, 0, R.id.text_new_message)), 10000));
        assertEquals("昨天", text(rooms, 0, R.id.chat_room_text_msg_time));
        assertEquals(null, text(rooms, 0, R.id.text_mark_new_message));

        main.finish();
        // No activity remains, so the next launch starts cold.
        assertTrue(waitUntil(() -> current() == null, 5000));
        // With the server down, the relaunched app can fill its room list only from the cache
        // written earlier.
        server.stop();
        startApp();
        View tab = chatTab(follow(MainActivity.class, 10000));
        RecyclerView cached = tab.findViewById(R.id.chat_room_recycler_view);
        assertTrue("rooms from the cache", waitUntil(() -> "王五".equals(text(cached, 0, R.id.chat_text_title)), 10000));
        SwipeRefreshLayout swipe = tab.findViewById(R.id.chat_room_swipe_refresh);
        // A pull while offline must still end the refresh and show the cached room again.
        pull(swipe);
        assertTrue("pull: the cache again, spinner stops", waitUntil(() -> !swipe.isRefreshing()
                && "王五".equals(text(cached, 0, R.id.chat_text_title)), 10000));
    }

    @Test
    public void systemNoticesListReadOneAndRefreshOnPush() throws Exception {
        addMember(A, "pa", "张三");
        MainActivity main = autoLogin(A, "pa");
        assertTrue(waitUntil(() -> server.isOnline(A), 10000));
        chatTab(main).findViewById(R.id.linear_chat_room_system_msg).performClick();
        SystemChatMsgActivity sys = follow(SystemChatMsgActivity.class, 3000);
        ListView notices = sys.findViewById(R.id.chat_system_msg_list);
        assertTrue("empty", waitUntil(() -> sys.findViewById(R.id.linear_list_empty).getVisibility() == View.VISIBLE, 3000));

        assertEquals(1, server.pushNotice(A, "今晚22点系统维护"));
        // Checks both the adapter count and the child count, so the row is laid out as well as
        // counted.
        assertTrue("the open list refreshes", waitUntil(() -> notices.getAdapter().getCount() == 1 && notices.getChildCount() == 1, 5000));
        View item = notices.getChildAt(0);
        assertEquals("今晚22点系统维护", ((TextView) item.findViewById(R.id.text_friend_info_subtitle)).getText().toString());
        // The state view is shown while the notice is unread.
        assertEquals(View.VISIBLE, item.findViewById(R.id.text_friend_info_state).getVisibility());
        // A tap opens the notice text in a dialog and marks that notice read in the notice file.
        notices.performItemClick(item, 0, 0);
        assertEquals("今晚22点系统维护", dialogText());
        assertTrue("marked read in the file", waitUntil(() -> NoticeDataUtils.getInstance().getNoticeData(Config.noticeFileName)
                .get(0).optBoolean("isread"), 3000));
    }

    @Test
    public void noticeHoldingASemicolonIsListedAndKept() throws Exception {
        addMember(A, "pa", "张三");
        MainActivity main = autoLogin(A, "pa");
        assertTrue(waitUntil(() -> server.isOnline(A), 10000));
        // stored as NetServ stores a pushed notice
        NoticeDataUtils.getInstance().saveNoticeData(new JSONObject().put("opt", "notice").put("id", "n1")
                .put("data", "22:00维护;请先保存").put("time", Utils.getNowTime()).put("isread", false), Config.noticeFileName);
        chatTab(main).findViewById(R.id.linear_chat_room_system_msg).performClick();
        ListView notices = follow(SystemChatMsgActivity.class, 3000).findViewById(R.id.chat_system_msg_list);
        assertEquals(1, server.pushNotice(A, "维护完成"));
        // The stored notice and the pushed one are both listed.
        assertTrue("both listed", waitUntil(() -> notices.getAdapter().getCount() == 2 && notices.getChildCount() == 2, 5000));
        // Position 1 is the pushed notice. Afterwards the file must still hold two entries, the
        // second one read, and the first must keep its full text with the semicolon.
        notices.performItemClick(notices.getChildAt(1), 1, 0);
        assertTrue("the other marked read, both kept", waitUntil(() -> {
            List<JSONObject> kept = NoticeDataUtils.getInstance().getNoticeData(Config.noticeFileName);
            return kept.size() == 2 && kept.get(1).optBoolean("isread") && "22:00维护;请先保存".equals(kept.get(0).optString("data"));
        }, 3000));
    }

    // ---- a conversation ----

    @Test
    public void conversationOpensAtNewestPagesOlderAndMarksFailedSend() throws Exception {
        addMember(A, "pa", "张三");
        autoLogin(A, "pa");
        assertTrue(waitUntil(() -> server.isOnline(A), 10000));
        // 8 read records of two days ago, then 15 unread ones; the last two in one minute
        long now = System.currentTimeMillis();
        // Twenty minutes ago, but never before midnight, so the unread records are all dated
        // today. At 09:00, for example, base is 08:40 and the records fall from 08:41 to 08:54.
        long base = Math.max(now - 20 * 60000, startOfToday());
        for (int i = 1; i <= 8; i++) {
            ChatMsgUtils.saveChatMsg("h1", record("o" + i, "h1", 1, "旧" + i, B, at(now - 2 * DAY + i * 60000), true));
        }
        for (int i = 1; i <= 15; i++) {
            // Math.min(i, 14) places records 14 and 15 in the same minute, base + 14 min.
            ChatMsgUtils.saveChatMsg("h1", record("n" + i, "h1", 1, "新" + i, B, at(base + Math.min(i, 14) * 60000), false));
        }
        ChatActivity chat = open(room("h1", 1, "王五", 0));
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        // With unread records present, only those 15 load, and the list scrolls to position 14.
        assertTrue("unread, scrolled to the newest", waitUntil(() -> count(list) == 15 && lm.findLastVisibleItemPosition() == 14, 5000));
        assertTrue("longer than the screen", lm.findFirstVisibleItemPosition() > 0);
        // Row 14 shares its minute with row 13, so its time is hidden.
        assertEquals("same minute: time hidden", null, text(list, 14, R.id.text_msg_time));
        // Row 12 is record 13, at base + 13 min, and shows that minute's time.
        assertEquals(Utils.getTimeNoSecond(at(base + 13 * 60000)), text(list, 12, R.id.text_msg_time));

        // the server knows no room h1: the send fails
        ((EditText) chat.findViewById(R.id.chat_edit_msg)).setText("晚上好");
        chat.findViewById(R.id.chat_send_msg).performClick();
        // The failed send is row 15, with status 2 and the failure mark shown.
        assertTrue("failed mark", waitUntil(() -> count(list) == 16 && item(list, 15).getStatus() == 2
                && shown(list, 15, R.id.chat_item_send_fail) && !shown(list, 15, R.id.chat_item_progress_send), 10000));

        SwipeRefreshLayout swipe = chat.findViewById(R.id.chat_msg_swipe_refresh);
        pull(swipe);
        // Each pull prepends a page of up to five older records: 16 + 5 = 21, and then the 3 that
        // remain give 24.
        assertTrue(waitUntil(() -> count(list) == 21, 3000));
        pull(swipe);
        assertTrue(waitUntil(() -> count(list) == 24, 3000));
        List<String> all = new ArrayList<>();
        for (int i = 1; i <= 8; i++) all.add("旧" + i);
        for (int i = 1; i <= 15; i++) all.add("新" + i);
        all.add("晚上好");
        // The 8 old records, the 15 new ones and the failed send, in file order and each exactly
        // once.
        assertEquals("every record once, oldest first", all, contents(list));
        pull(swipe);
        // A pull with nothing older left only shows the toast, and the count stays at 24.
        assertTrue(waitUntil(() -> "已加载所有的消息记录".equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertEquals(24, count(list));

        chat.findViewById(R.id.chat_return).performClick();
        ChatActivity again = open(room("h1", 1, "王五", 0));
        RecyclerView list2 = again.findViewById(R.id.chat_msg_list);
        // Everything is now read, so reopening loads the latest five of all 24: 新12 to 新15 and
        // 晚上好, which are indices 19 to 23.
        assertTrue("all read on leaving: the latest five of today", waitUntil(() -> count(list2) == 5, 5000));
        assertEquals(all.subList(19, 24), contents(list2));
    }

    @Test
    public void doctorCardAndReadOnlySystemRoom() throws Exception {
        addMember(A, "pa", "张三");
        autoLogin(A, "pa");
        assertTrue(waitUntil(() -> server.isOnline(A), 10000));
        // The card's lines come from the member's name, hospital and department.
        ChatRoomData doctor = doctorRoom("d1");
        String card = "医生：李医生\n医院：市一医院\n科室：心内科";
        RecyclerView list = open(doctor).findViewById(R.id.chat_msg_list);
        assertTrue("an empty chat gets the card", waitUntil(() -> card.equals(text(list, 0, R.id.text_receive_msg)), 5000));
        current().finish();
        RecyclerView list2 = open(doctor).findViewById(R.id.chat_msg_list);
        // The card is stored as a record, so reopening on the same day still shows one row, whose
        // content is the card.
        assertTrue("saved, and not added again the same day", waitUntil(() -> count(list2) == 1 && card.equals(item(list2, 0).getContent()), 5000));

        current().finish();
        // The room's only message is two days old, so opening appends a fresh card after it, as
        // row 1.
        ChatMsgUtils.saveChatMsg("d2", record("m1", "d2", 1, "上次的问题", B, at(System.currentTimeMillis() - 2 * DAY), false));
        RecyclerView list3 = open(doctorRoom("d2")).findViewById(R.id.chat_msg_list);
        assertTrue("last message a day old: a new card", waitUntil(() -> count(list3) == 2 && card.equals(item(list3, 1).getContent()), 5000));

        current().finish();
        // A type-5 record from "system". It is opened below in a type-3 room whose member has
        // status 4.
        ChatMsgUtils.saveChatMsg("s1", record("s1m", "s1", 5, "系统升级通知", "system", Utils.getNowTime(), false));
        ChatActivity sys = open(room("s1", 3, "系统消息", 4));
        RecyclerView list4 = sys.findViewById(R.id.chat_msg_list);
        assertTrue(waitUntil(() -> count(list4) == 1 && "系统升级通知".equals(text(list4, 0, R.id.text_receive_msg)), 5000));
        // The input bar and the menu are gone, so nothing can be sent from this room.
        assertEquals("read-only", View.GONE, sys.findViewById(R.id.linear_chat_msg_win).getVisibility());
        assertEquals(View.GONE, sys.findViewById(R.id.chat_menu).getVisibility());
    }

    @Test
    public void sendsAlbumPictureCameraPhotoVideoAndVoice() throws Exception {
        // Every player reports 1500 ms, which is why voice rows read 1".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        loginWithPeer();
        ChatActivity chat = open(room(chatId, 1, "王五", 0));
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        // The card is row 0, so the sends start at row 1.
        assertTrue("the doctor card", waitUntil(() -> count(list) == 1, 5000));
        String dir = Utils.getUserFilePath();

        File png = image(new File(app.getCacheDir(), "a.png"));
        chat.findViewById(R.id.chat_menu_photo_album).performClick();
        answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // A PNG is refused with a dialog, and nothing is sent.
        assertEquals("暂不支持此图片格式", dialogText());
        statusDialog().dismiss();
        File jpg = image(new File(app.getCacheDir(), "b.jpg"));
        chat.findViewById(R.id.chat_menu_photo_album).performClick();
        answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        // The picture is saved under a new name that starts with b_ and keeps .jpg; that name goes
        // out as the type-2 content.
        String album = awaitSent(2).getString("content");
        assertTrue(album.startsWith("b_") && album.endsWith(".jpg"));
        // The uploaded bytes match the copy saved in the user's directory.
        assertArrayEquals("uploaded as saved", Files.readAllBytes(new File(dir, album).toPath()), server.getResource(album));

        // the camera: refused, then allowed in the settings
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        chat.findViewById(R.id.chat_menu_camera).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.camera_photo).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        // Denies the request; the dialog that follows offers to open the system settings.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("使用该功能需要拍照权限，请前往系统设置开启权限", dialogText());
        pressDialog(true); // 去设置
        ShadowActivity.IntentForResult settings = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The return from settings, now with the permission granted, starts the capture intent
        // checked next.
        shadowOf(chat).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture writes to this output URI. The test creates a picture under the same name in
        // the user's directory, as the camera would.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(dir, out.getLastPathSegment()));
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The sent content is the output file's name.
        assertEquals(out.getLastPathSegment(), awaitSent(2).getString("content"));

        // a short video: VideoActivity hands back the file it recorded
        chat.findViewById(R.id.chat_menu_camera).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.camera_video).performClick();
        ShadowActivity.IntentForResult recorder = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), recorder.intent.getComponent().getClassName());
        // Only the bytes are compared after upload, so a few are enough.
        File video = new File(dir, "muxermuxer_1.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        shadowOf(chat).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().putExtra("fileName", video.getPath()));
        // The clip goes out as type 4 under its file name.
        assertEquals(video.getName(), awaitSent(4).getString("content"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), server.getResource(video.getName()));

        // voice: hold to talk
        chat.findViewById(R.id.image_audio_msg).performClick();
        View talk = chat.findViewById(R.id.chat_button_audio);
        assertEquals(View.VISIBLE, talk.getVisibility());
        int before = count(list);
        // A 1200 ms hold counts as a recording. Its type-3 row appears at once with a spinner.
        press(talk, 1200);
        assertTrue("shown at once, spinner while uploading", waitUntil(() -> count(list) == before + 1
                && item(list, before).getType() == 3 && shown(list, before, R.id.chat_item_progress_send), 2000));
        assertTrue(awaitSent(3).getString("content").endsWith(".m4a"));
        assertTrue("sent", waitUntil(() -> item(list, before).getStatus() == 3 && !shown(list, before, R.id.chat_item_progress_send)
                && "1\"".equals(text(list, before, R.id.text_audio_send_msg)), 10000));
        // A 100 ms hold is too short: a toast appears and no row is added.
        press(talk, 100);
        assertEquals("录音时间太短！", ShadowToast.getTextOfLatestToast());
        pause(300);
        assertEquals("not sent", before + 1, count(list));
        // Every row after the card, from index 1 on, ended in status 3 (sent).
        for (int i = 1; i < count(list); i++) {
            assertEquals("row " + i, 3, item(list, i).getStatus());
        }
    }

    @Test
    public void receivedMediaFetchedThenZoomedPlayedOrOpened() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        loginWithPeer();
        // B's uploads; one picture arrived before and its file is missing here
        File picture = image(new File(app.getCacheDir(), "p.jpg"));
        server.putResource("b_old.jpg", Files.readAllBytes(picture.toPath()));
        // Unread, status 0, and its file is missing locally, so opening the chat fetches it.
        ChatMsgUtils.saveChatMsg(chatId, record("e1", chatId, 2, "b_old.jpg", B, Utils.getNowTime(), false));
        ChatActivity chat = open(room(chatId, 1, "王五", 0));
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        // The stored record reaches status 3 once the file is fetched, and the spinner is gone.
        assertTrue("missing file fetched on open, stored as fetched", waitUntil(() -> count(list) == 1
                && new File(Utils.getUserFilePath(), "b_old.jpg").exists()
                && ChatMsgUtils.getNoReadChatMsg(chatId, "", "").optInt("status") == 3 && !shown(list, 0, R.id.chat_item_progress_receive), 10000));
        server.putResource("b_pic.jpg", Files.readAllBytes(picture.toPath()));
        server.putResource("b_voice.m4a", new byte[]{1, 2, 3, 4});
        server.putResource("b_clip.mp4", new byte[]{5, 6, 7});
        EditText edit = chat.findViewById(R.id.chat_edit_msg);
        // A draft typed before the downloads must survive the row refreshes they cause.
        edit.setText("草稿");
        peerSays(2, "b_pic.jpg");
        peerSays(3, "b_voice.m4a");
        peerSays(4, "b_clip.mp4");
        // Rows 1 to 3 are the picture, the voice clip and the video, each fetched to status 3. The
        // voice row shows the 1500 ms clip as 1".
        assertTrue("fetched by getresource, rows refreshed", waitUntil(() -> count(list) == 4
                && item(list, 1).getStatus() == 3 && item(list, 2).getStatus() == 3 && item(list, 3).getStatus() == 3
                && !shown(list, 1, R.id.chat_item_progress_receive) && "1\"".equals(text(list, 2, R.id.text_audio_receive_msg)), 15000));
        assertEquals("downloads keep the draft", "草稿", edit.getText().toString());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(Utils.getUserFilePath(), "b_pic.jpg").toPath()));

        // Tapping the video opens VideoActivity, passing the file name as "content".
        row(list, 3).findViewById(R.id.video_receive_msg).performClick();
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("b_clip.mp4", video.getStringExtra("content"));

        // Tapping the picture shows it enlarged in the zoom view.
        row(list, 1).findViewById(R.id.image_receive_msg).performClick();
        View zoom = chat.findViewById(R.id.image_chat_zoom);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        pause(600);
        zoom.performClick();
        assertTrue("tap shrinks it back", waitUntil(() -> zoom.getVisibility() == View.GONE, 3000));

        View voice = row(list, 2).findViewById(R.id.linear_audio_receive);
        ImageView icon = row(list, 2).findViewById(R.id.image_audio_receive_msg);
        voice.performClick();
        assertTrue("playing", icon.getBackground() instanceof AnimationDrawable);
        pause(300);
        voice.performClick(); // the playing clip is stopped first, then played again
        assertTrue(icon.getBackground() instanceof AnimationDrawable && ((AnimationDrawable) icon.getBackground()).isRunning());
        // The 1500 ms clip ends, and the icon goes back to a still image.
        assertTrue("still again at the end", waitUntil(() -> !(icon.getBackground() instanceof AnimationDrawable), 5000));

        // a clip that fails to play leaves no released player behind, which a phone's isPlaying refuses
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Opening this file now throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Utils.getUserFilePath() + "b_voice.m4a"), new IOException("unreadable"));
        voice.performClick();
        ShadowMediaPlayer.resetStaticState(); // readable again
        // resetStaticState also cleared the media info provider, so it is set again.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        voice.performClick();
        assertTrue("the next tap plays it to the end", waitUntil(() -> !(icon.getBackground() instanceof AnimationDrawable), 5000));
    }

    @Test
    public void pictureWhoseUploadFailsIsMarkedFailed() throws Exception {
        addMember(A, "pa", "张三");
        autoLogin(A, "pa");
        assertTrue(waitUntil(() -> server.isOnline(A), 10000));
        ChatActivity chat = open(room("h1", 1, "王五", 0));
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        assertTrue("the doctor card", waitUntil(() -> count(list) == 1, 5000));
        // uploads go to a listener that never answers: the upload fails when it closes
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Points uploads at the silent listener's port.
        Config.Conf.put(Config.data_domain_short_port, silent.getLocalPort());
        File jpg = image(new File(app.getCacheDir(), "b.jpg"));
        chat.findViewById(R.id.chat_menu_photo_album).performClick();
        answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        assertTrue("spinner", waitUntil(() -> count(list) == 2 && shown(list, 1, R.id.chat_item_progress_send), 5000));
        // Closing the listener drops the upload that is waiting, so the row must end in status 2.
        silent.close();
        assertTrue("failed mark, no spinner", waitUntil(() -> count(list) == 2 && item(list, 1).getStatus() == 2
                && shown(list, 1, R.id.chat_item_send_fail) && !shown(list, 1, R.id.chat_item_progress_send), 10000));
    }

    @Test
    public void recycledRowsShowNoStaleMarkAndPlayNoOtherClip() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        addMember(A, "pa", "张三");
        autoLogin(A, "pa");
        assertTrue(waitUntil(() -> server.isOnline(A), 10000));
        String dir = Utils.getUserFilePath(), now = Utils.getNowTime();
        // Only the two _ok clips exist locally. The _gone ones exist neither here nor on the
        // server.
        Files.write(new File(dir, "b_ok.m4a").toPath(), new byte[]{1});
        Files.write(new File(dir, "a_ok.m4a").toPath(), new byte[]{1});
        // B's and A's clips, one fetched and one missing here and on the server, and a text
        ChatMsgUtils.saveChatMsg("h1", record("r1", "h1", 3, "b_ok.m4a", B, now, false).put("status", 3));
        ChatMsgUtils.saveChatMsg("h1", record("r2", "h1", 3, "b_gone.m4a", B, now, false));
        ChatMsgUtils.saveChatMsg("h1", record("r3", "h1", 1, "好", B, now, false));
        ChatMsgUtils.saveChatMsg("h1", record("r4", "h1", 3, "a_ok.m4a", A, now, false).put("status", 3));
        ChatMsgUtils.saveChatMsg("h1", record("r5", "h1", 3, "a_gone.m4a", A, now, false));
        RecyclerView list = open(room("h1", 1, "王五", 0)).findViewById(R.id.chat_msg_list);
        // Rows 1 and 4 hold the missing clips of B and A; each shows its own failure mark.
        assertTrue("missing clips fail", waitUntil(() -> count(list) == 5 && shown(list, 1, R.id.chat_item_receive_fail)
                && shown(list, 4, R.id.chat_item_send_fail), 15000));
        // rows rebound as RecyclerView reuses them: the failure mark's row for the text, ready clips' rows for missing ones
        ChatMsgAdapter adapter = (ChatMsgAdapter) list.getAdapter();
        // The failed clip's holder is rebound to row 2, the text, so its failure mark must be
        // hidden.
        ChatMsgAdapter.ViewHolder failed = (ChatMsgAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        adapter.bindViewHolder(failed, 2);
        assertEquals(View.GONE, failed.itemView.findViewById(R.id.chat_item_receive_fail).getVisibility());
        // Each entry gives the position of a ready clip's holder, the missing clip's position to
        // bind it to, the view to tap and the icon to check.
        int[][] rows = {{0, 1, R.id.linear_audio_receive, R.id.image_audio_receive_msg}, {3, 4, R.id.linear_audio_send, R.id.image_audio_send_msg}};
        for (int[] r : rows) {
            ChatMsgAdapter.ViewHolder h = (ChatMsgAdapter.ViewHolder) list.findViewHolderForAdapterPosition(r[0]);
            adapter.bindViewHolder(h, r[1]);
            h.itemView.findViewById(r[2]).performClick();
            assertFalse("row " + r[1] + " plays nothing", h.itemView.findViewById(r[3]).getBackground() instanceof AnimationDrawable);
        }
    }

    // ---- remark and the older room list ----

    @Test
    public void remarkFromPersonalMenuRetitlesTheChat() throws Exception {
        loginWithPeer();
        ChatActivity chat = open(room(chatId, 1, "王五", 0));
        View personal = chat.findViewById(R.id.linear_chat_personal_menu);
        // The personal menu is shown for this two-person room.
        assertEquals(View.VISIBLE, personal.getVisibility());
        personal.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.update_remark));
        SettingRemarkActivity remark = follow(SettingRemarkActivity.class, 3000);
        ((EditText) remark.findViewById(R.id.edit_remark)).setText("老王");
        assertEquals(View.VISIBLE, remark.findViewById(R.id.image_remark_edit_clear).getVisibility());
        tap(remark.findViewById(R.id.text_remark_complete));
        TextView title = chat.findViewById(R.id.chat_friend_name);
        // Back on the same chat screen, the title shows the new remark.
        assertTrue("back with the new remark", waitUntil(() -> current() == chat && "老王".contentEquals(title.getText()), 10000));
        assertEquals("修改完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderRoomListOpensTheRoom() throws Exception {
        addMember(A, "pa", "张三");
        addMember(B, "pb", "王五");
        b = peer(B, "pb");
        newRoom();
        login(A, "pa"); // ChatListActivity uses the account form's name and connection
        ChatListActivity older = launch(ChatListActivity.class);
        RecyclerView rooms = older.findViewById(R.id.chat_room_recycler_view);
        // The room list arrives over A's connection, which gets 15 s.
        assertTrue(waitUntil(() -> "王五".equals(text(rooms, 0, R.id.chat_text_title)), 15000));
        row(rooms, 0).findViewById(R.id.linear_chat_room).performClick();
        ChatActivity chat = follow(ChatActivity.class, 3000);
        assertEquals("王五", ((TextView) chat.findViewById(R.id.chat_friend_name)).getText().toString());
    }

    // ---- helpers ----

    /** A and B (王五) members, B on its own connection with a room for both; the app logged in as A. */
    private MainActivity loginWithPeer() throws Exception {
        addMember(A, "pa", "张三");
        addMember(B, "pb", "王五");
        // B connects first, because newRoom sends its request through b.
        b = peer(B, "pb");
        newRoom();
        MainActivity main = autoLogin(A, "pa");
        assertTrue(waitUntil(() -> server.isOnline(A), 10000));
        return main;
    }

    private void newRoom() throws Exception {
        // A type-1 room with B and A, created by B. The reply's chatid becomes the room id; a
        // reply without chatid throws.
        chatId = b.request(new JSONObject().put("opt", "chat").put("username", new JSONArray().put(B).put(A))
                .put("type", 1).put("creator", B)).getString("chatid");
    }

    private void peerSays(int type, String content) throws Exception {
        JSONObject r = b.request(message(type, content));
        // Fails with the server's reply whenever it holds an "error" field.
        assertFalse(r.toString(), r.has("error"));
    }

    /** B's message frame for the room. */
    private JSONObject message(int type, String content) throws Exception {
        return new JSONObject().put("opt", "message").put("chatid", chatId).put("type", type)
                .put("content", content).put("sender", B).put("member", new JSONArray().put(A));
    }

    private JSONObject awaitSent(int type) throws Exception {
        // Waits up to 20 s for B to receive a message frame of the given type: 2 is a picture, 3
        // voice and 4 video.
        return b.await(f -> "message".equals(f.optString("opt")) && f.optInt("type") == type, 20000, "message type " + type);
    }

    private View chatTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(0).select();
        return main.chatFragment.getView();
    }

    /** A room as the chat list builds it: B as the one member. */
    private static ChatRoomData room(String id, int type, String name, int status) {
        // status is handed to the member: doctorRoom uses 2, and the system room uses 4.
        FriendsData f = new FriendsData();
        f.setTel(B);
        f.setName(name);
        f.setStatus(status);
        ChatRoomData r = new ChatRoomData();
        r.setId(id);
        r.setType(type);
        r.setMembers(new ArrayList<>(List.of(f)));
        r.setRoomName(name);
        return r;
    }

    private static ChatRoomData doctorRoom(String id) {
        // Hospital and department go on the one member, from which the card text is built.
        ChatRoomData r = room(id, 1, "李医生", 2);
        r.getMembers().get(0).setHospital("市一医院");
        r.getMembers().get(0).setDep("心内科");
        return r;
    }

    private ChatActivity open(ChatRoomData room) {
        // Launches the chat with the room in the "chat_room" extra, as the chat list does.
        return (ChatActivity) launch(new Intent(app, ChatActivity.class).putExtra("chat_room", room));
    }

    /** A chat file record as NetServ stores a received message. */
    private static JSONObject record(String id, String chat, int type, String content, String sender, String time, boolean read)
            throws Exception {
        // Status starts at 0. Tests that need a fetched record put status 3 over it.
        return new JSONObject().put("opt", "message").put("id", id).put("chatid", chat).put("type", type).put("content", content)
                .put("sender", sender).put("time", time).put("status", 0).put("isread", read);
    }

    private static String at(long ms) {
        // Formats in the default time zone as yyyy-MM-dd HH:mm:ss, the form that Utils.getNowTime
        // records use.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private static long startOfToday() {
        // Local midnight of today. It keeps base in
        // conversationOpensAtNewestPagesOlderAndMarksFailedSend from falling on the day before.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static File image(File f) throws Exception {
        String format = f.getName().endsWith(".png") ? "png" : "jpg";
        // Writes a blank 60x80 picture. The format comes from the file name, so only .png gives
        // PNG; ImageIO.write returns false when no writer exists, which the assert catches.
        assertTrue(ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), format, f));
        return f;
    }

    /** Answers the screen's latest request for a result (album, camera, recorder). */
    private void answer(Activity a, int resultCode, Intent data) {
        // Fails when the screen started no activity for a result.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(asked);
        shadowOf(a).receiveResult(asked.intent, resultCode, data);
    }

    /** Holds a finger on the view for ms of real time (the app times a hold by the wall clock). */
    private void press(View v, long ms) throws InterruptedException {
        // Both events share the down time t. The up event is stamped t + ms, so the hold lasts ms
        // by the event clock too.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Holds under 1000 ms use Thread.sleep, longer ones pause: press(talk, 100) sleeps, while
        // press(talk, 1200) pauses.
        if (ms < 1000) {
            Thread.sleep(ms); // a quick tap: the screen does nothing meanwhile
        } else {
            pause(ms);
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Pull to refresh: the spinner shows and the listener is told. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // setRefreshing does not call the listener, so the private mListener is read by reflection
        // and called, as a drag would.
        swipe.setRefreshing(true);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    private static int count(RecyclerView rv) {
        // Counts adapter items, whether or not they are laid out.
        return rv.getAdapter().getItemCount();
    }

    private static ChatMsg item(RecyclerView rv, int pos) {
        return ((ChatMsgAdapter) rv.getAdapter()).getItem(pos);
    }

    private static List<String> contents(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(rv); i++) out.add(item(rv, i).getContent());
        return out;
    }

    private View row(RecyclerView rv, int pos) {
        // Scrolls first, because a holder exists only for laid-out rows. The check fails after 3
        // s.
        rv.scrollToPosition(pos);
        assertTrue("row " + pos, waitUntil(() -> rv.findViewHolderForAdapterPosition(pos) != null, 3000));
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Whether the row is laid out and its view shown. */
    private static boolean shown(RecyclerView rv, int pos, int id) {
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        // isShown needs the view and all its ancestors visible. Without a holder, the row counts
        // as not shown.
        return h != null && h.itemView.findViewById(id).isShown();
    }

    /** The text of a view shown in a laid-out row; null when hidden or not laid out. */
    private static String text(RecyclerView rv, int pos, int id) {
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        View v = h == null ? null : h.itemView.findViewById(id);
        // Returns null for a hidden view, so assertEquals(null, ...) checks that a view is hidden.
        return v != null && v.isShown() ? ((TextView) v).getText().toString() : null;
    }
}
