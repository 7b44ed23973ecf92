package hl.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AmapRouteActivity;

import hl.doctor.chat.ChatActivity;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.helper.HelperData;
import hl.doctor.lib.Config;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.services.AmapServ;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The SOS tab and sending an SOS: map, radius, counts, AEDs, the menu, the helper list, waiting. */
public class SosTest extends SosBase {
    /**
     * Phones of the simulated doctor and volunteer; the screens mask them to 139****0002 and
     * 139****0003, keeping the first three and last four digits.
     */
    static final String DOC = "13900000002", VOL = "13900000003";
    /**
     * Shown whenever the app knows nobody near; yes asks the platform to dispatch, and no just
     * closes the dialog.
     */
    static final String NO_HELPER = "附近没有可以呼叫的志愿者或医护人员，是否直接申请平台调配？";

    @Test
    public void tabShowsPlaceRadiusCountsAndAedsAndNavigates() throws Exception {
        // The nearer AED is 0.001° north, about 111 m, inside the starting 500 m ring; the far one
        // at 0.007° (≈778 m) falls outside it.
        server.addAed("湖滨AED", "湖滨路", LAT + 0.001, LON);
        server.addAed("远处AED", "北山路", LAT + 0.007, LON); // about 780 m away
        // Added only on the server and not as a connected Peer, so the doctor counts as registered
        // but not online.
        server.addUser(DOC, PW, "李医生", 2, LAT, LON + 0.001); // registered near by, offline
        open(0, "赵会员");
        assertEquals("the search ring has the radius", 500.0, ringRadius(), 0);
        near(VOL, "孙志愿", 1);
        assertEquals(View.GONE, v(R.id.button_add_aed).getVisibility()); // members add no AEDs
        streetAddress("浙江省杭州市西湖区湖滨路1号");
        assertTrue(waitUntil(() -> text(R.id.helper_address).equals("浙江省杭州市西湖区湖滨路1号"), 15000));

        // After a pan, the position button must bring the camera target back to the user's
        // latitude; with no fix (latest_latlon null) the button shows 暂未定位！ instead.
        AMap map = (AMap) field(sos, "amap");
        map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(LAT + 1, LON))); // the user pans away
        v(R.id.helper_postion).performClick();
        assertEquals(LAT, ((LatLng) field(map, "target")).latitude, 1e-9);
        AmapServ.latest_latlon = null;
        v(R.id.helper_postion).performClick();
        assertEquals("暂未定位！", dialogText());
        pressDialog(true);

        menu(R.id.sos_helper); // the first tap fetches the people and AEDs near by
        awaitDialog(NO_HELPER, 5000);
        pressDialog(false);
        // After the fetch the counts show one AED inside 500 m, one registered offline doctor and
        // one online volunteer near by.
        assertTrue(waitUntil(() -> "1".equals(text(R.id.aid_online)), 10000));
        assertEquals("1", text(R.id.doctor_register));
        assertEquals("0", text(R.id.doctor_online));
        assertEquals("1", text(R.id.volunteer_register));
        assertEquals("1", text(R.id.volunteer_online));

        // Each tap moves the radius one step in the cycle 500m → 1km → 2km → 3km → 500m and shows
        // a DoingDialog spinner until the change settles; four taps end at 500, so the next tap
        // gives 1000.
        String[] radii = {"1km", "2km", "3km", "500m"};
        for (String r : radii) {
            v(R.id.helper_distance).performClick();
            assertEquals(r, text(R.id.helper_distance_num));
            assertTrue("spinner", ShadowDialog.getLatestDialog() instanceof DoingDialog);
            assertTrue(waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000));
        }
        assertEquals(500, Config.distance);
        v(R.id.helper_distance).performClick();
        assertTrue(waitUntil(() -> ringRadius() == 1000, 3000));
        pause(3500); // the heartbeat tells the server the new radius
        // Up to three menu taps, each waiting 4 s without failing, since the AED count changes
        // only once the server has the new radius; the assertion after the loop decides the
        // outcome.
        for (int i = 0; i < 3 && !"2".equals(text(R.id.aid_online)); i++) {
            menu(R.id.sos_helper); // a volunteer is near: the helper list
            waitUntil(() -> "2".equals(text(R.id.aid_online)), 4000);
        }
        assertEquals("the AED 780 m away counts within 1 km", "2", text(R.id.aid_online));
        tap(v(R.id.map_view)); // a tap on the map closes the list and its countdown
        assertEquals(View.GONE, v(R.id.helper_list_show).getVisibility());

        // Picks the near AED's marker by its title; AED markers carry the object "fs".
        Marker aed = null;
        for (Marker m : markers()) {
            if ("湖滨AED".equals(m.getTitle())) aed = m;
        }
        assertNotNull(aed);
        assertEquals("fs", aed.getObject());
        tapMarker(aed);
        assertTrue(waitUntil(() -> infoWindow() != null, 1000));
        // The info window shows the AED's name and address, one per line.
        assertEquals("湖滨AED\n湖滨路\n", texts(infoWindow()));
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        // Neither map app is installed yet, so the popup hides the Gaode and Baidu entries and
        // leaves only the in-app route.
        assertEquals(View.GONE, menu.findViewById(R.id.navigation_menu_gaode).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.navigation_menu_baidu).getVisibility());
        popupClick(R.id.navigation_menu_local);
        AmapRouteActivity route = follow(AmapRouteActivity.class, 3000);
        String plan = texts(route.getWindow().getDecorView());
        assertTrue(plan, plan.contains("起点：我的位置") && plan.contains("终点：AED包:湖滨AED"));
        route.onBackPressed();
        assertTrue(waitUntil(route::isDestroyed, 3000));

        // With both packages installed, each entry starts an outside intent; each entry needs a
        // second tap on the marker to bring the popup back.
        installApp("com.autonavi.minimap");
        installApp("com.baidu.BaiduMap");
        tapMarker(aed); // closes its window
        tapMarker(aed);
        popupClick(R.id.navigation_menu_gaode);
        String amapUri = shadowOf(app).getNextStartedActivity().getDataString();
        // Gaode's route-plan URI names the AED as its destination.
        assertTrue(amapUri, amapUri.startsWith("amapuri://route/plan/?") && amapUri.contains("dname=AED包：湖滨AED"));
        tapMarker(aed);
        tapMarker(aed);
        popupClick(R.id.navigation_menu_baidu);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("baidumap://map/walknavi?origin="));
    }

    /** Opens the helper list: the first "call helpers" only fetches who is near (and asks about the platform). */
    ListView helperList(String doctorsOnline) {
        menu(R.id.sos_helper);
        awaitDialog(NO_HELPER, 5000);
        pressDialog(false);
        // Waits until the fetched doctor count equals the given one, after which the second tap
        // shows the list.
        assertTrue(waitUntil(() -> doctorsOnline.equals(text(R.id.doctor_online)), 10000));
        menu(R.id.sos_helper);
        assertEquals(View.VISIBLE, v(R.id.helper_list_show).getVisibility());
        return v(R.id.helper_list);
    }

    /**
     * Builds row i through the adapter with old as the recycled view and returns one TextView's
     * text; the tests pass another row's view to check recycling.
     */
    static String row(ListView list, int i, View old, int id) {
        return ((TextView) list.getAdapter().getView(i, old, list).findViewById(id)).getText().toString();
    }

    @Test
    public void helperListAutoSendsThenCountsUntilNobodyAnswered() throws Exception {
        open(0, "赵会员");
        Peer doc = near(DOC, "李医生", 2);
        Peer vol = near(VOL, "孙志愿", 1);
        ListView list = helperList("1");
        // The list starts in the call-all state, with doctors sorted before volunteers and rows
        // showing masked names and phones.
        assertEquals(app.getString(R.string.sos_dialog_title_call_helper_all), text(R.id.text_sos_state_info));
        assertEquals("doctors first", "doc", ((HelperData) list.getAdapter().getItem(0)).type);
        assertEquals("李***", row(list, 0, null, R.id.helper_user));
        assertEquals("139****0003", row(list, 1, null, R.id.helper_tel));
        Marker volunteer = marker("volunteer");
        assertNotNull(marker("doctor"));
        // Tapping the volunteer marker opens its window while the single-digit countdown to the
        // automatic send keeps running.
        tapMarker(volunteer);
        assertTrue(volunteer.isInfoWindowShown());
        assertTrue(waitUntil(() -> text(R.id.helper_timer).matches("[0-9]秒后自动求救"), 3000));

        assertEquals(ME, pushTo(doc, "request_sos", 15000).getString("username")); // sent to all after 10 s
        pushTo(vol, "request_sos", 5000);
        assertTrue(waitUntil(() -> ShadowToast.showedToast("已发送求救信号！"), 5000));
        assertEquals("已发送求救信号,请等待救援", text(R.id.text_sos_state_info));
        // After the send both helpers count as received and unanswered, and a resend countdown of
        // 10–29 s keeps the call-all button disabled.
        assertEquals("已有2人收到了求救信号：", text(R.id.text_receive_sos_count));
        assertEquals("未响应：2人", text(R.id.text_no_respond_sos_count));
        assertEquals("已拒绝：0人", text(R.id.text_refuse_sos_count));
        assertTrue(waitUntil(() -> text(R.id.helper_timer).matches("[12][0-9]秒后可以再次发送"), 3000));
        assertFalse(v(R.id.helper_all).isEnabled());

        // The volunteer refuses, which moves one count from unanswered to refused; the doctor
        // never answers, so within 35 s the app reports no response, counts him as timed out and
        // enables call-all again.
        vol.send(new JSONObject().put("opt", "result_sos").put("username", ME).put("helper_username", VOL)
                .put("result", false).put("sos_id", sos.send_sos_id));
        assertTrue(waitUntil(() -> text(R.id.text_refuse_sos_count).equals("已拒绝：1人"), 5000));
        assertEquals("未响应：1人", text(R.id.text_no_respond_sos_count));
        awaitDialog("无人响应您的求救信号！", 35000);
        assertEquals("已超时：1人", text(R.id.text_no_respond_sos_count));
        assertEquals("无人响应，建议重新发送求救信号", text(R.id.text_sos_state_info));
        assertTrue(v(R.id.helper_all).isEnabled());
    }

    @Test
    public void senderSeesResponderChatsCallsLocatesAndMarksArrival() throws Exception {
        open(0, "赵会员");
        Peer doc = near(DOC, "李医生", 2);
        near(VOL, "孙志愿", 1);
        ListView list = helperList("1");
        // Row 1 is built first and then handed to getView for row 0, so the recycled view must
        // switch to the doctor icon.
        View volunteerRow = list.getAdapter().getView(1, null, list);
        ImageView icon = list.getAdapter().getView(0, volunteerRow, list).findViewById(R.id.helper_type);
        assertEquals("a recycled row shows its own icon", R.drawable.doctor, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The volunteer row's position button centres the map on that helper, 0.001° north, and
        // stops the auto-send countdown, so sending is done by hand.
        list.getAdapter().getView(1, null, list).findViewById(R.id.helper_postion).performClick();
        assertEquals(LAT + 0.001, ((LatLng) get(get(sos, "amap"), "target")).latitude, 1e-9);
        assertEquals("the countdown stops", View.GONE, v(R.id.helper_timer).getVisibility());
        v(R.id.helper_all).performClick();
        String sosId = pushTo(doc, "request_sos", 15000).getString("sos_id");

        // The doctor accepts: the panel shows his masked name and phone, his row gains the chat
        // button, and reusing that row for the volunteer hides the button and clears the
        // background.
        doc.send(new JSONObject().put("opt", "result_sos").put("username", ME).put("helper_username", DOC)
                .put("result", true).put("sos_id", sosId));
        assertTrue(waitUntil(() -> v(R.id.linear_sos_helper).getVisibility() == View.VISIBLE, 10000));
        assertEquals("医护人员信息：", text(R.id.text_sos_helper_info));
        assertEquals("李**", text(R.id.text_sos_helper_name));
        assertEquals("139****0002", text(R.id.text_sos_helper_phone));
        assertEquals("已有人响应您的求救信号", text(R.id.text_receive_sos_count));
        View responder = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, responder.findViewById(R.id.helper_chat).getVisibility());
        View other = list.getAdapter().getView(1, responder, list);
        assertEquals("a recycled row drops the responder's buttons", View.GONE, other.findViewById(R.id.helper_chat).getVisibility());
        assertNull(other.getBackground());

        assertTrue(waitUntil(() -> get(sos, "sosBundle") != null, 10000)); // the chat room with the responder
        v(R.id.relative_sos_helper_chat).performClick();
        ChatActivity chat = follow(ChatActivity.class, 3000);
        String chatId = ((ChatRoomData) chat.getIntent().getParcelableExtra("chat_room")).getId();
        chat.finish();
        assertTrue(waitUntil(chat::isDestroyed, 3000)); // back on the tab, the unread count cleared
        // A message from the doctor after the chat is left raises the chat badge to 1.
        doc.request(new JSONObject().put("opt", "message").put("chatid", chatId).put("type", 1).put("content", "马上到"));
        assertTrue(waitUntil(() -> "1".equals(text(R.id.text_badge_sos_helper_chat)), 10000));
        v(R.id.relative_sos_helper_tel).performClick();
        assertEquals("tel:" + DOC, shadowOf(app).getNextStartedActivity().getDataString());
        // Locating the responder adds one more marker tagged "doctor" for him.
        int doctors = count("doctor");
        v(R.id.relative_sos_helper_position).performClick();
        assertEquals("the responder is marked", doctors + 1, count("doctor"));

        // Confirming arrival pushes arrive to the doctor, closes the panel and ends the sender's
        // SOS state.
        v(R.id.button_sos_helper_arrive).performClick();
        awaitDialog("是否确认救援者已抵达救援点？", 2000);
        pressDialog(true);
        assertEquals(sosId, pushTo(doc, "arrive", 10000).getString("sos_id"));
        awaitDialog("已抵达！", 10000);
        assertTrue(ShadowToast.showedToast("已发送抵达信息！"));
        assertEquals(View.GONE, v(R.id.linear_sos_helper).getVisibility());
        assertEquals("no SOS of mine any more", 0, Config.USER_SOS_STATUS);
    }

    @Test
    public void responderMissingFromTheListStillFillsThePanel() throws Exception {
        open(0, "赵会员");
        Peer doc = near(DOC, "李医生", 2);
        menu(R.id.sos_helper); // nobody listed yet: the platform dispatch, which reaches the doctor
        awaitDialog(NO_HELPER, 5000);
        pressDialog(true);
        // The doctor accepts an SOS sent without any list; the panel still shows his masked name
        // and phone.
        accept(doc, DOC, pushTo(doc, "request_sos", 15000).getString("sos_id"));
        assertTrue(waitUntil(() -> "李**".equals(text(R.id.text_sos_helper_name)), 5000));
        assertEquals("医护人员信息：", text(R.id.text_sos_helper_info));
        assertEquals("139****0002", text(R.id.text_sos_helper_phone));
        // Earlier starts are cleared so that the next started activity is the call.
        clearStarts();
        v(R.id.relative_sos_helper_tel).performClick();
        assertEquals("tel:" + DOC, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void responderOutOfReachSinceTheSosIsKnownByTel() throws Exception {
        open(0, "赵会员");
        Peer doc = near(DOC, "李医生", 2);
        menu(R.id.sos_helper);
        awaitDialog(NO_HELPER, 5000);
        pressDialog(true);
        String id = pushTo(doc, "request_sos", 15000).getString("sos_id");
        doc.heartbeat(LAT + 0.1, LON); // 11 km away: in neither the list nor the next person data
        // The doctor is in the person data at first; the re-query leaves data_doc empty, so when
        // he accepts, the panel shows 1** as the name while his phone still appears masked.
        assertTrue(waitUntil(() -> sos.helper != null && sos.helper.optJSONArray("data_doc").length() == 1, 5000));
        sos.sendPersonJSON(); // the person query that a tap on "call helpers" sends
        assertTrue(waitUntil(() -> sos.helper.optJSONArray("data_doc").length() == 0, 5000));
        accept(doc, DOC, id);
        assertTrue(waitUntil(() -> "1**".equals(text(R.id.text_sos_helper_name)), 5000));
        assertEquals("139****0002", text(R.id.text_sos_helper_phone));
        // Cancelling from the panel still asks for confirmation in this state.
        v(R.id.text_sos_helper_cancel_sos).performClick();
        awaitDialog("是否确认取消求救？", 2000);
    }

    /**
     * Counts the markers whose object equals the given tag, such as "doctor" or "fs".
     */
    int count(Object object) {
        int n = 0;
        for (Marker m : markers()) {
            if (object.equals(m.getObject())) n++;
        }
        return n;
    }

    /** Sends to everyone on the list now; the sos_id. */
    String sendToAll(Peer helper) {
        // Waits until the app's send_sos_id equals the id the helper received, so the later steps
        // act on this SOS.
        v(R.id.helper_all).performClick();
        String id = pushTo(helper, "request_sos", 15000).optString("sos_id");
        assertTrue(waitUntil(() -> id.equals(sos.send_sos_id), 10000));
        return id;
    }

    /**
     * Sends the helper's accepting result_sos for this SOS and waits until the response panel is
     * visible.
     */
    void accept(Peer helper, String helperPhone, String sosId) throws Exception {
        helper.send(new JSONObject().put("opt", "result_sos").put("username", ME).put("helper_username", helperPhone)
                .put("result", true).put("sos_id", sosId));
        assertTrue(waitUntil(() -> v(R.id.linear_sos_helper).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void cancelMySosFromEachPlaceAndTheHelpersCancelReachesMe() throws Exception {
        open(0, "赵会员");
        Peer doc = near(DOC, "李医生", 2);
        helperList("1");
        String first = sendToAll(doc);
        // First place: the waiting view's cancel, after confirmation, sends cancel_sos with the id
        // to the doctor and empties send_sos_id.
        v(R.id.text_cancel_sos).performClick();
        awaitDialog("是否确认取消求救？", 2000);
        pressDialog(true);
        assertEquals(first, pushTo(doc, "cancel_sos", 10000).getString("sos_id"));
        assertTrue(waitUntil(() -> ShadowToast.showedToast("已取消发出的求救信号"), 10000));
        assertEquals("", sos.send_sos_id);

        menu(R.id.sos_helper);
        String second = sendToAll(doc);
        main.findViewById(R.id.image_main_sos).performClick(); // the main screen's SOS button, its menu
        popupClick(R.id.sos_popup_cancel_sos);
        assertEquals(second, pushTo(doc, "cancel_sos", 10000).getString("sos_id"));
        assertTrue(waitUntil(() -> "".equals(sos.send_sos_id), 10000));

        menu(R.id.sos_helper);
        String third = sendToAll(doc);
        // Third place: the response panel after the doctor accepted; cancelling there closes the
        // panel.
        accept(doc, DOC, third);
        v(R.id.text_sos_helper_cancel_sos).performClick();
        awaitDialog("是否确认取消求救？", 2000);
        pressDialog(true);
        assertEquals(third, pushTo(doc, "cancel_sos", 10000).getString("sos_id"));
        assertTrue(waitUntil(() -> v(R.id.linear_sos_helper).getVisibility() == View.GONE, 10000));

        menu(R.id.sos_helper);
        String fourth = sendToAll(doc);
        accept(doc, DOC, fourth);
        // This time the doctor cancels: the sender sees a toast naming him, the panel closes and
        // the state returns to 0.
        doc.request(new JSONObject().put("opt", "cancel_sos").put("sos_id", fourth).put("username", DOC));
        assertTrue(waitUntil(() -> ShadowToast.showedToast("李**已取消接受您的求救信号"), 10000));
        assertEquals(View.GONE, v(R.id.linear_sos_helper).getVisibility());
        assertEquals(0, Config.USER_SOS_STATUS);
    }

    @Test
    public void platformDispatchWhenNobodyIsNearAndDialling120() throws Exception {
        open(0, "赵会员");
        // The SOS popup dims the window to 0.3 alpha; its cancel entry closes the popup and
        // restores full alpha.
        v(R.id.sos_pressed).performClick();
        assertEquals("dimmed behind the menu", 0.3f, main.getWindow().getAttributes().alpha, 0);
        popupClick(R.id.sos_cancel);
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(1f, main.getWindow().getAttributes().alpha, 0);
        // Dialling 120 starts ACTION_CALL while the call permission is held; once it is denied,
        // the tap only requests the permission with request code 120.
        menu(R.id.sos_120);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:120", call.getDataString());
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        menu(R.id.sos_120);
        assertEquals("only asks for the permission", 120, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(Intent.ACTION_CALL.equals(shadowOf(app).getNextStartedActivity().getAction()));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        menu(R.id.sos_helper);
        awaitDialog(NO_HELPER, 5000);
        // Platform dispatch with nobody near sends an SOS that zero helpers received.
        pressDialog(true);
        assertTrue(waitUntil(() -> !TextUtils.isEmpty(sos.send_sos_id), 15000));
        assertTrue(ShadowToast.showedToast("已发送求救信号！"));
        assertEquals("已有0人收到了求救信号：", text(R.id.text_receive_sos_count));
        // A second dispatch while that SOS is out warns about it; confirming the warning cancels
        // the earlier SOS and empties send_sos_id.
        menu(R.id.sos_helper); // still nobody near
        awaitDialog(NO_HELPER, 5000);
        pressDialog(true);
        awaitDialog("您在之前发送过求救信号，请取消之后重新发送！", 2000);
        pressDialog(true);
        assertTrue(waitUntil(() -> "".equals(sos.send_sos_id), 10000));

        menu(R.id.sos_helper);
        pressDialog(true);
        assertTrue(waitUntil(() -> !TextUtils.isEmpty(sos.send_sos_id), 15000));
        // A doctor who comes near after the dispatch appears in the list, which opens in the
        // waiting state without any dialog.
        near(DOC, "李医生", 2); // a doctor comes near after the SOS went out
        menu(R.id.sos_helper);
        pressDialog(false);
        assertTrue(waitUntil(() -> "1".equals(text(R.id.doctor_online)), 10000));
        menu(R.id.sos_helper);
        assertEquals("已发送求救信号，请耐心等待...", text(R.id.text_sos_state_info));
        assertEquals(View.VISIBLE, v(R.id.helper_list_show).getVisibility());
        assertTrue(dialogs().isEmpty());
        assertNotNull(marker("doctor"));
        main.findViewById(R.id.image_main_sos).performClick();
        popupClick(R.id.sos_popup_cancel_sos);
        assertTrue(waitUntil(() -> "".equals(sos.send_sos_id), 10000));

        // With the server stopped and the connection closed, call-all shows the disconnection
        // dialog, sends nothing and leaves the button enabled.
        server.stop();
        assertTrue(waitUntil(() -> MainActivity.netserv.isClose(), 5000));
        ShadowToast.reset();
        menu(R.id.sos_helper);
        v(R.id.helper_all).performClick();
        awaitDialog("与服务器连接断开，请检查网络", 5000);
        assertFalse("not sent", ShadowToast.showedToast("已发送求救信号！"));
        assertTrue(v(R.id.helper_all).isEnabled());
    }
}
