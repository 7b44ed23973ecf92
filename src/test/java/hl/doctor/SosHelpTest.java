/*
 * Drives the app as a volunteer who receives an SOS from a simulated sender, a Peer placed near
 * the user, through the SosBase helpers. The sender's callSos reaches the app, a dialog asks
 * whether to help, and the answer returns to the sender as a result_sos push. The tests check what
 * each choice does to the SOS marker and its info window, to Config.USER_SOS_STATUS and to the
 * pushes the sender receives. The asserted states are 2 while helping, 1 with an SOS of one's own
 * and 0 otherwise. Between rounds the cancel helper closes the previous SOS on the sender's side.
 */
package hl.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.amap.api.navi.AmapRouteActivity;

import hl.doctor.chat.ChatActivity;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.lib.Config;
import hl.doctor.manager.SystemActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The helper's side of an SOS: receiving, answering, chatting, arriving, cancelling. */
public class SosHelpTest extends SosBase {
    static final String OWNER = "13900000001";

    /**
     * Reads the text of one TextView in the SOS marker's info window, so the assertions compare
     * plain strings.
     */
    static String info(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void helperAcceptsJoinsChatNavigatesAndArrives() throws Exception {
        open(1, "王志愿");
        server.addAed("湖滨AED", "湖滨路", LAT + 0.0005, LON);
        Peer owner = near(OWNER, "张三", 0);
        menu(R.id.sos_helper); // fetches the helpers and AEDs near by; none held yet
        // Before the first fetch no helpers are known, so the platform question appears; declining
        // it leaves only the fetched AEDs, whose markers carry the object "fs".
        awaitDialog("附近没有可以呼叫的志愿者或医护人员，是否直接申请平台调配？", 5000);
        pressDialog(false);
        assertTrue(waitUntil(() -> marker("fs") != null, 10000));

        String sosId = callSos(owner, OWNER);
        // 111.19 m is the length of 0.001° of latitude on a sphere of radius 6371 km:
        // 2π·6371000/360·0.001 ≈ 111.19.
        awaitDialog("距离您111.19米处，有人发出了求救信号，是否前往救助？", 10000);
        assertTrue("SOS marker with its window", waitUntil(() -> marker(sosId) != null && infoWindow() != null, 2000));
        View window = infoWindow();
        assertEquals("张三", info(window, R.id.text_sos_info_name));
        assertEquals("断桥", info(window, R.id.text_sos_info_address));
        assertEquals(OWNER, info(window, R.id.text_sos_info_telephone));
        assertEquals("未知", info(window, R.id.text_sos_info_blood));

        // Accepting sends result_sos to the sender with the helper's phone ME and result true,
        // then sets the helping state 2.
        pressDialog(true);
        JSONObject answer = pushTo(owner, "result_sos", 10000);
        assertEquals(ME, answer.getString("tel"));
        assertTrue(answer.getBoolean("result"));
        assertTrue(waitUntil(() -> ShadowToast.showedToast("已接受求救信号，请尽快前往救助！"), 10000));
        assertEquals(2, Config.USER_SOS_STATUS);

        // joined to the sender's chat room: the sender's messages there are counted on the tab
        assertTrue(waitUntil(() -> get(sos, "chatRoomID") != null, 10000));
        // The sender opens a type-4 chat with both users and gets back the id of the room the app
        // has already joined; one text message from the sender must raise the tab prompt to one.
        String chatId = owner.request(new JSONObject().put("opt", "chat").put("username", new JSONArray().put(OWNER).put(ME))
                .put("type", 4).put("creator", OWNER)).getString("chatid");
        owner.request(new JSONObject().put("opt", "message").put("chatid", chatId).put("type", 1).put("content", "快来"));
        assertTrue(waitUntil(() -> "收到1条求救者发来的消息".equals(text(R.id.text_sos_chat_message_prompt)), 10000));

        window.findViewById(R.id.sos_info_tel).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + OWNER, call.getDataString());
        // The chat button opens ChatActivity on that same room; waiting until it is destroyed puts
        // the test back on the main screen before the next click.
        window.findViewById(R.id.sos_info_chat).performClick();
        ChatActivity chat = follow(ChatActivity.class, 10000);
        assertEquals(chatId, ((ChatRoomData) chat.getIntent().getParcelableExtra("chat_room")).getId());
        chat.finish();
        assertTrue(waitUntil(chat::isDestroyed, 3000));

        // route through the nearest AED to the sender; Baidu gets the AED as its via point
        window.findViewById(R.id.sos_info_navigation).performClick();
        // The in-app route screen lists the user's position as start, the AED as via point and the
        // sender as end; the back press and the wait for destruction return to the map.
        popupClick(R.id.navigation_menu_local);
        AmapRouteActivity route = follow(AmapRouteActivity.class, 3000);
        String plan = texts(route.getWindow().getDecorView());
        assertTrue(plan, plan.contains("起点：我的位置") && plan.contains("途经点：AED包") && plan.contains("终点：求救者位置"));
        route.onBackPressed();
        assertTrue(waitUntil(route::isDestroyed, 3000));
        // The Baidu entry becomes usable only with the package installed, and it starts an outside
        // intent instead of a screen.
        installApp("com.baidu.BaiduMap");
        window.findViewById(R.id.sos_info_navigation).performClick();
        popupClick(R.id.navigation_menu_baidu);
        String baidu = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(baidu, baidu.startsWith("baidumap://map/walknavi?") && baidu.contains("&viaPoints="));

        // Marking arrival pushes arrive with the SOS id to the sender, shows the arrival dialog
        // and toast, removes the SOS marker and resets the state to 0.
        window.findViewById(R.id.sos_info_location).performClick(); // arrived
        assertEquals(sosId, pushTo(owner, "arrive", 10000).getString("sos_id"));
        awaitDialog("已抵达！", 10000);
        assertTrue(ShadowToast.showedToast("已发送抵达信息！"));
        assertNull(marker(sosId));
        assertEquals("helping ends", 0, Config.USER_SOS_STATUS);
    }

    /**
     * The prompt a helper in the foreground gets for this sender; the background prompt in the
     * third test rounds the same distance to 111.2.
     */
    static final String ASK = "距离您111.19米处，有人发出了求救信号，是否前往救助？";

    /**
     * Sends cancel_sos for the SOS id as the sender would, closing it on the server.
     */
    static void cancel(Peer owner, String sosId) throws Exception {
        owner.request(new JSONObject().put("opt", "cancel_sos").put("sos_id", sosId).put("username", OWNER));
    }

    @Test
    public void helperRefusesTimesOutAndEitherSideCancels() throws Exception {
        open(1, "王志愿");
        Peer owner = near(OWNER, "张三", 0);
        String first = callSos(owner, OWNER);
        awaitDialog(ASK, 10000);
        // Round one: declining returns result false to the sender and drops the SOS marker.
        pressDialog(false);
        assertFalse(pushTo(owner, "result_sos", 10000).getBoolean("result"));
        assertTrue(waitUntil(() -> marker(first) == null, 3000));
        cancel(owner, first);

        String second = callSos(owner, OWNER);
        awaitDialog(ASK, 10000);
        // Round two: after 30 s the dialog closes itself and the app answers false on the helper's
        // behalf.
        later(30000); // left unanswered
        assertTrue(dialogs().isEmpty());
        assertFalse("refused for the helper", pushTo(owner, "result_sos", 10000).getBoolean("result"));
        assertTrue(waitUntil(() -> marker(second) == null, 3000));
        cancel(owner, second);

        String third = callSos(owner, OWNER);
        awaitDialog(ASK, 10000);
        // Round three: the helper accepts and then the sender cancels; the helper sees a toast
        // naming the sender, the marker goes and the state drops from 2 to 0.
        pressDialog(true);
        assertTrue(pushTo(owner, "result_sos", 10000).getBoolean("result"));
        assertTrue(waitUntil(() -> Config.USER_SOS_STATUS == 2, 10000));
        cancel(owner, third); // the sender calls it off
        assertTrue(waitUntil(() -> ShadowToast.showedToast("张三已取消求救信号"), 10000));
        assertNull(marker(third));
        assertEquals(0, Config.USER_SOS_STATUS);

        String fourth = callSos(owner, OWNER);
        awaitDialog(ASK, 10000);
        pressDialog(true);
        assertTrue(waitUntil(() -> Config.USER_SOS_STATUS == 2, 10000));
        assertTrue(waitUntil(() -> infoWindow() != null, 2000));
        // Round four: the helper cancels from the info window after a confirmation, so the sender
        // receives cancel_sos with this SOS id.
        infoWindow().findViewById(R.id.sos_info_cancel).performClick();
        awaitDialog("是否确认取消救助？", 2000);
        pressDialog(true);
        assertEquals(fourth, pushTo(owner, "cancel_sos", 10000).getString("sos_id"));
        assertTrue(waitUntil(() -> ShadowToast.showedToast("已取消接受的求救信号"), 10000));
        assertNull(marker(fourth));
        cancel(owner, fourth);

        menu(R.id.sos_helper); // an SOS of the helper's own, through the platform
        pressDialog(true);
        assertTrue(waitUntil(() -> Config.USER_SOS_STATUS == 1, 15000));
        callSos(owner, OWNER);
        awaitDialog(ASK, 10000);
        pressDialog(true);
        // Yes to the platform question sent the helper's own SOS (state 1), so accepting another
        // SOS asks a second confirmation; only after that second yes does the sender receive
        // result true.
        assertEquals("接受此求救信号将取消您之前自己发出的求救信号，是否确认接受此求救信号？", dialogText());
        pressDialog(true);
        assertTrue(pushTo(owner, "result_sos", 10000).getBoolean("result"));
    }

    @Test
    public void sosInBackgroundShowsOverlayRingAndNotice() throws Exception {
        open(1, "王志愿");
        Peer owner = near(OWNER, "张三", 0);
        // Opening SystemActivity puts the main screen in the background, which Config.isMainShow
        // records as false; an SOS then gets the background handling.
        v(R.id.helper_config).performClick();
        follow(SystemActivity.class, 3000);
        assertFalse(Config.isMainShow);

        String first = callSos(owner, OWNER);
        // In the background the prompt names the sender and offers to view the SOS, with the
        // distance rounded to one decimal (111.19 → 111.2); the network service loops a ringtone
        // and posts notification id 1.
        awaitDialog("距离您111.2米处，张三发出了求救信号，是否查看", 10000);
        MediaPlayer ring = (MediaPlayer) field(MainActivity.netserv, "mediaplayer");
        assertTrue(ring.isPlaying() && ring.isLooping());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("您收到了一条求救信号！请迅速查看",
                shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("查看", ((TextView) statusDialog().findViewById(R.id.alarm_confirm)).getText().toString());
        // Declining answers false to the sender and stops the ring, setting the service's
        // mediaplayer field back to null.
        pressDialog(false);
        assertFalse(pushTo(owner, "result_sos", 10000).getBoolean("result"));
        assertNull("ring stopped", field(MainActivity.netserv, "mediaplayer"));
        cancel(owner, first);

        String second = callSos(owner, OWNER);
        awaitDialog("距离您111.2米处，张三发出了求救信号，是否查看", 10000);
        // An unanswered background prompt also closes itself after 30 s.
        later(30000);
        assertTrue("closes itself", dialogs().isEmpty());
        cancel(owner, second);

        callSos(owner, OWNER);
        awaitDialog("距离您111.2米处，张三发出了求救信号，是否查看", 10000);
        // Choosing 查看 brings back the same MainActivity instance, which then shows the regular
        // foreground prompt for the same SOS.
        pressDialog(true); // 查看
        assertEquals(main, follow(MainActivity.class, 3000));
        awaitDialog(ASK, 10000);
    }
}
