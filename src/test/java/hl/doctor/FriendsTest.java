/*
 * Robolectric tests that drive the friend screens of the app against a running test server, while
 * `Peer` connections act as the other two members. Each test follows the same order. It first
 * registers the members. It then sets up friendships or requests over `Peer` before logging the
 * app in. Finally it launches `FriendListActivity`. Assertions check two things: the rows the list
 * views render, looked up by the name text in each row, and the server's own state through
 * `friend_list` and `chat_list` queries. Status dialogs are matched to the screen that owns them,
 * and a pull to refresh is fired by calling the layout's listener directly.
 */
package hl.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hl.doctor.chat.ChatActivity;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.friends.FriendListActivity;
import hl.doctor.friends.FriendNoticeActivity;
import hl.doctor.friends.SearchFriendActivity;
import hl.doctor.lib.StatusDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends jobs: list, chat, delete, search and request, requests answered, the new-request marker. */
public class FriendsTest extends AppTest {
    /**
     * Usernames of the three members. `ME` is the account the app logs in as, and `B` and `C` act
     * through their own `Peer` connections.
     */
    private static final String ME = "13900000141", B = "13900000142", C = "13900000143";

    /**
     * Registers all three members with the same password. Each test calls it before any
     * `peer(...)` or `login(...)` with these accounts.
     */
    private void users() throws Exception {
        addMember(ME, "pw", "张一");
        addMember(B, "pw", "钱二");
        addMember(C, "pw", "孙三");
    }

    /**
     * Builds a two-field request whose data is the target username. For example, `B` sending
     * `req("apply", ME)` asks `ME` for friendship.
     */
    private static JSONObject req(String opt, String data) throws Exception {
        return new JSONObject().put("opt", opt).put("data", data);
    }

    /** The friends a user has on the stand-in (own entry left out). */
    private static List<String> friendsOf(Peer p, String self) throws Exception {
        // Asks the server for `self`'s friends and keeps every username in `content` except
        // `self`. For example, `C` with one friend `ME` yields `[ME]`.
        JSONArray a = p.request(new JSONObject().put("opt", "friend_list").put("username", self)).getJSONArray("content");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            if (!a.getJSONObject(i).getString("username").equals(self)) out.add(a.getJSONObject(i).getString("username"));
        }
        return out;
    }

    /** The names the list shows, in order. */
    private static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        // Counts only the rows laid out as children of the list, so the result is what is on
        // screen rather than the adapter's full contents.
        for (int i = 0; i < lv.getChildCount(); i++) {
            out.add(((TextView) lv.getChildAt(i).findViewById(R.id.text_friend_info_name)).getText().toString());
        }
        return out;
    }

    private static View row(ListView lv, String name) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            // Compares the `CharSequence` directly; the `AssertionError` lists the shown names so
            // a failed lookup tells what was there.
            if (name.contentEquals(((TextView) v.findViewById(R.id.text_friend_info_name)).getText())) return v;
        }
        throw new AssertionError("no row " + name + " in " + names(lv));
    }

    private static String state(ListView lv, String name) {
        TextView t = row(lv, name).findViewById(R.id.text_friend_info_state);
        // A state view that is not `VISIBLE` reads as `""`, so hidden leftover text never matches
        // a state.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** The text of a StatusDialog that screen shows, or null (MainActivity below shows its own prompts). */
    private static String dialogOn(Activity a) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && c != a) c = ((ContextWrapper) c).getBaseContext();
            // Only a showing `StatusDialog` counts; `AlertDialog` confirmations are skipped.
            if (c == a && d.isShowing() && d instanceof StatusDialog) {
                return ((TextView) d.findViewById(R.id.alarm_context)).getText().toString();
            }
        }
        return null;
    }

    /** Pull to refresh: what SwipeRefreshLayout calls when a pull ends. */
    private static void pull(Activity a) throws Exception {
        // Reads `SwipeRefreshLayout`'s private listener field and calls `onRefresh`, as a finished
        // pull would, without simulating a gesture. If the field is absent, `getDeclaredField`
        // throws `NoSuchFieldException`.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.friend_notice_swiperefresh))).onRefresh();
    }

    @Test
    public void friendListOpensChatAndDeletesAfterConfirm() throws Exception {
        users();
        Peer b = peer(B, "pw"), c = peer(C, "pw");
        try (Peer me = new Peer(server.getLongPort())) { // friends made on the stand-in before the app starts
            me.login(ME, "pw");
            for (Peer p : new Peer[]{b, c}) {
                // Each friend applies to `ME`, then `ME` agrees with status 1, naming the
                // applicant; `p == b` picks which username.
                p.request(req("apply", ME));
                me.request(new JSONObject().put("opt", "agree").put("status", 1).put("reusername", p == b ? B : C));
            }
        }
        login(ME, "pw");
        FriendListActivity list = launch(FriendListActivity.class);
        ListView lv = list.findViewById(R.id.friend_list);
        assertTrue("friends listed, own entry kept apart", waitUntil(() -> names(lv).equals(List.of("钱二", "孙三")), 10000));
        // The subtitle shows the friend's username, which is the phone number.
        assertEquals(B, ((TextView) row(lv, "钱二").findViewById(R.id.text_friend_info_subtitle)).getText().toString());

        row(lv, "钱二").performClick();
        ChatActivity chat = follow(ChatActivity.class, 10000);
        ChatRoomData room = chat.getIntent().getParcelableExtra("chat_room");
        // The first entry of `B`'s room list must be the room the app opened, with `ME` as the
        // other member.
        JSONArray rooms = b.request(new JSONObject().put("opt", "chat_list")).getJSONArray("content");
        assertEquals("the friend has the same room", room.getId(), rooms.getJSONObject(0).getString("chatid"));
        assertEquals(ME, rooms.getJSONObject(0).getJSONObject("member").getString("username"));
        chat.finish();
        assertTrue(waitUntil(() -> current() == list, 3000));

        row(lv, "孙三").findViewById(R.id.button_friend_info_delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提醒", shadowOf(ask).getTitle().toString());
        assertEquals("是否确认删除此好友?", shadowOf(ask).getMessage().toString());
        // The negative button closes the dialog with no request to wait for, hence the fixed pause
        // before checking that `C` still has `ME`.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pause(500);
        assertEquals("取消 deletes nothing", List.of(ME), friendsOf(c, C));

        row(lv, "孙三").findViewById(R.id.button_friend_info_delete).performClick();
        // Confirming shows a toast, then reloads the list without `C`. `B`'s friendship with `ME`
        // is untouched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue("reloaded", waitUntil(() -> names(lv).equals(List.of("钱二")), 10000));
        assertEquals(List.of(), friendsOf(c, C));
        assertEquals(List.of(ME), friendsOf(b, B));

        server.stop(); // a failed request shows its error
        // With the server stopped, the delete fails. Either the connection-lost or the timeout
        // message is accepted, since which one appears depends on timing. The list keeps its row.
        row(lv, "钱二").findViewById(R.id.button_friend_info_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(() -> dialogOn(list) != null, 10000));
        assertTrue(dialogOn(list), dialogOn(list).matches("与服务器连接断开，请检查网络|请求服务器超时，请重试"));
        assertEquals(List.of("钱二"), names(lv));
    }

    @Test
    public void searchSendsRequestAndMarkerShowsNewRequest() throws Exception {
        users();
        Peer b = peer(B, "pw"), c = peer(C, "pw");
        login(ME, "pw");
        FriendListActivity list = launch(FriendListActivity.class);
        TextView mark = list.findViewById(R.id.text_notice_friend_mark);
        list.findViewById(R.id.friend_add_friend).performClick();
        SearchFriendActivity search = follow(SearchFriendActivity.class, 3000);
        EditText phone = search.findViewById(R.id.search_friend_edit);
        View go = search.findViewById(R.id.search_friend_button);
        ListView lv = search.findViewById(R.id.search_friend_list);

        // An empty number is rejected with a dialog before any request.
        go.performClick();
        assertEquals("手机号不能为空！", dialogText());
        pressDialog(true);
        // A number no member has, so the server finds no user.
        phone.setText("13900009999");
        go.performClick();
        assertTrue(waitUntil(() -> "未找到该用户！".equals(dialogText()), 10000));
        pressDialog(true);

        phone.setText(B);
        go.performClick();
        assertTrue(waitUntil(() -> names(lv).equals(List.of("钱二")), 10000));
        row(lv, "钱二").findViewById(R.id.button_friend_info_add).performClick();
        assertTrue(waitUntil(() -> "好友申请已发送！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // `B` must get a `notice_apply` push carrying `ME`'s username and name within 1000 ms.
        JSONObject notice = b.awaitPush("notice_apply", 1000);
        assertEquals(ME, notice.getString("username"));
        assertEquals("张一", notice.getString("name"));

        // the server's refusal is shown as it comes
        b.request(new JSONObject().put("opt", "agree").put("status", 1).put("reusername", ME));
        // After `B` agreed, a second request is refused, and the dialog must show the server's
        // message text.
        row(lv, "钱二").findViewById(R.id.button_friend_info_add).performClick();
        assertTrue(waitUntil(() -> "对方已是您的好友".equals(dialogText()), 10000));
        pressDialog(true);

        search.findViewById(R.id.search_friend_return).performClick();
        assertTrue(waitUntil(() -> current() == list, 3000));
        // The marker is hidden on return and must turn visible when `C`'s request arrives while
        // the list is shown.
        assertEquals(View.INVISIBLE, mark.getVisibility());
        c.request(req("apply", ME)); // a request from another user while the list shows
        assertTrue("new-request marker", waitUntil(() -> mark.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void requestsAnsweredMakeFriendsOrNot() throws Exception {
        users();
        Peer b = peer(B, "pw"), c = peer(C, "pw");
        // Both requests exist before login, so the notice screen finds them pending on its first
        // load, in the order they were sent.
        b.request(req("apply", ME));
        c.request(req("apply", ME));
        login(ME, "pw");
        FriendListActivity list = launch(FriendListActivity.class);
        list.findViewById(R.id.linear_new_friends).performClick();
        FriendNoticeActivity notice = follow(FriendNoticeActivity.class, 3000);
        ListView lv = notice.findViewById(R.id.friend_notice_list);
        assertTrue("pending requests", waitUntil(() -> names(lv).equals(List.of("钱二", "孙三")), 15000));
        pause(500);
        assertNull("no apply.dat yet is no error", dialogOn(notice));
        assertEquals(View.VISIBLE, row(lv, "钱二").findViewById(R.id.button_friend_info_agree).getVisibility());

        row(lv, "钱二").findViewById(R.id.button_friend_info_agree).performClick();
        // Agreeing reloads the list with `B` moved after the still-pending `C`, and `B`'s row
        // showing the agreed state.
        assertTrue(waitUntil(() -> names(lv).equals(List.of("孙三", "钱二")) && state(lv, "钱二").equals("已同意"), 20000));
        // Refusing `C` leaves both requests answered, listed `B` then `C`, each row with its own
        // state text.
        row(lv, "孙三").findViewById(R.id.button_friend_info_refuse).performClick();
        assertTrue("answered ones from apply.dat", waitUntil(() -> names(lv).equals(List.of("钱二", "孙三"))
                && state(lv, "孙三").equals("已拒绝") && state(lv, "钱二").equals("已同意"), 20000));
        assertNull(dialogOn(notice));
        // Two pulls back to back, the second while the first pull's load still runs. The test
        // checks that this does not list any request twice.
        pull(notice);
        pull(notice); // while the first pull's load still runs
        // The result is ignored. This waits up to 3000 ms for a duplicate to appear, so the next
        // assertion is meaningful only after that window.
        waitUntil(() -> names(lv).size() > 2, 3000);
        assertEquals("each listed once", List.of("钱二", "孙三"), names(lv));
        // Server side, agreeing made `B` and `ME` friends, while refusing left `C` with none.
        assertEquals(List.of(ME), friendsOf(b, B));
        assertEquals(List.of(), friendsOf(c, C));

        notice.findViewById(R.id.friend_notice_return).performClick();
        // Returning from the notice screen must reload the friend list with `B`, now a friend.
        ListView friends = list.findViewById(R.id.friend_list);
        assertTrue("the list reloads on return", waitUntil(() -> names(friends).equals(List.of("钱二")), 10000));
    }
}
