/*
 * Walks the registration form's pages, the renew flow and the membership payment screens against
 * the test server, asserting each validation message through AccountTest.answer. Helpers chain the
 * steps. registerScreen opens the form from a connected login screen, fillAccount completes page
 * one including the address picker, and takeWorkPhoto feeds a camera result. submitAndAgree
 * finishes the last page, and payScreen with payInWechat drives WXPayEntryActivity. A payment only
 * succeeds after server.markPaid receives the order text shown on screen; otherwise the server
 * reports it unpaid. Many checks poll with waitUntil because server replies arrive off the main
 * thread.
 */
package hl.doctor;

import static hl.doctor.AccountTest.answer;
import static hl.doctor.AccountTest.showForm;
import static hl.doctor.AccountTest.text;
import static hl.doctor.AccountTest.type;
import static hl.doctor.AccountTest.wechatAnswers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.modelpay.PayResp;

import hl.doctor.getaddr.GetAddrActivity;
import hl.doctor.lib.Config;
import hl.doctor.manager.RegisterUserActivity;
import hl.doctor.me.InvitationActivity;
import hl.doctor.me.RenewActivity;
import hl.doctor.pay.PayActivity;
import hl.doctor.wxapi.WXPayEntryActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Register, renew and membership payment. Payments are refused unless a test marks the order paid. */
public class RegisterPayTest extends AppTest {
    /**
     * The street address set for the picker. It is expected back in the page-one address field and
     * on the fee page.
     */
    private static final String ADDRESS = "浙江省杭州市西湖区文三路1号";

    @Test
    public void registerPageOneChecks() throws Exception {
        // Pre-registers 13500000001 so the duplicate check has a taken number to report.
        server.addUser("13500000001", "x", "占用", 1);
        RegisterUserActivity reg = registerScreen();
        View next = reg.findViewById(R.id.button_next);
        next.performClick();
        answer(this, "请输入正确的手机号！", 1000);
        type(reg, R.id.register_username, "23500000009");
        assertEquals("mainland numbers only", "", text(reg, R.id.register_username));
        // Typing twelve digits, 135000000019, leaves the first eleven, 13500000001, so the field
        // holds at most 11 characters.
        type(reg, R.id.register_username, "135000000019");
        assertEquals("13500000001", text(reg, R.id.register_username));
        leavePhoneField(reg);
        // The taken-number result comes from the server only after focus leaves the field, so it
        // is polled for up to 15 s.
        assertTrue(waitUntil(() -> "手机号已被注册！".equals(text(reg, R.id.register_check_user_name_result)), 15000));
        next.performClick();
        answer(this, "密码不能为空！", 1000);
        // This password is 21 characters long and triggers the too-long message; the two-character
        // "pw" is accepted.
        type(reg, R.id.register_password, "123456789012345678901");
        next.performClick();
        answer(this, "密码太长！", 1000);
        type(reg, R.id.register_password, "pw");
        type(reg, R.id.register_repassword, "pw2");
        next.performClick();
        answer(this, "两次密码输入不一致！", 1000);
        type(reg, R.id.register_repassword, "pw");
        next.performClick();
        answer(this, "姓名不能为空！", 1000);
        // Thirteen characters trigger the name-too-long message; the two-character name that
        // follows passes.
        type(reg, R.id.register_user, "一二三四五六七八九十一二三");
        next.performClick();
        answer(this, "姓名太长！", 1000);
        type(reg, R.id.register_user, "孙九");
        next.performClick();
        answer(this, "手机号已被注册！", 1000);
        type(reg, R.id.register_username, "13500000002"); // not checked until the field is left
        next.performClick();
        // Because the new number was not checked yet, next is refused even though every other
        // field is valid.
        answer(this, "未检查手机号是否重复，请检查网络连接", 1000);
        leavePhoneField(reg);
        assertTrue(waitUntil(() -> reg.findViewById(R.id.image_register_username_ok).getVisibility() == View.VISIBLE, 15000));
        next.performClick();
        answer(this, "请获取注册地址", 1000);

        // The return button asks for confirmation first; the activity finishes only after the
        // dialog is answered.
        reg.findViewById(R.id.activity_return).performClick();
        answer(this, "是否确认退出注册界面？", 1000);
        assertTrue(reg.isFinishing());
    }

    @Test
    public void volunteerRegistersThenLogsIn() throws Exception {
        RegisterUserActivity reg = registerScreen();
        fillAccount(reg, "13500000003", "郑十");
        ((Spinner) reg.findViewById(R.id.spinner_register_type)).setSelection(1);
        assertTrue(waitUntil(() -> reg.findViewById(R.id.linear_register_image).getVisibility() == View.VISIBLE, 1000));
        View next = reg.findViewById(R.id.button_next);
        next.performClick();
        answer(this, "没有工作证照片，请点击拍摄", 1000);
        // With storage denied, the photo button must request both CAMERA and
        // WRITE_EXTERNAL_STORAGE. Answering with only camera granted shows the refusal toast.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        reg.findViewById(R.id.add_picture_work).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(reg).getLastRequestedPermission();
        assertEquals("asks for what it checks", List.of(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(asked.requestedPermissions));
        reg.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("该功能需要授权方可使用", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // takeWorkPhoto makes the width 3/4 of the height. A 300x400 picture is refused as too low
        // resolution, and 900x1200 is accepted.
        takeWorkPhoto(reg, 400);
        assertEquals("图片清晰的过低，请重新拍照", ShadowToast.getTextOfLatestToast());
        takeWorkPhoto(reg, 1200);
        next.performClick();
        assertEquals(View.VISIBLE, reg.findViewById(R.id.second_page).getVisibility());
        submitAndAgree(reg);
        // Finds the saved photo by its pic_work_ prefix in Config.storage and compares it byte for
        // byte with what the server stored under the same name.
        File[] photo = new File(Config.storage).listFiles((d, n) -> n.startsWith("pic_work_"));
        assertArrayEquals("uploaded", Files.readAllBytes(photo[0].toPath()), server.getResource(photo[0].getName()));

        assertTrue(waitUntil(() -> current() instanceof LoginActivity, 2000));
        LoginActivity login = (LoginActivity) current();
        showForm(login, true);
        type(login, R.id.login_username, "13500000003");
        // fillAccount sets the password to "pw" plus the phone's last digit, so 13500000003 logs
        // in with pw3.
        type(login, R.id.login_password, "pw3");
        tap(login.findViewById(R.id.login_login));
        follow(MainActivity.class, 20000);
        assertEquals(1, (int) Config.getLoginInfo("persontype", Integer.class, -1));
    }

    @Test
    public void invitedCommonUserStopsAtFeeUntilPaid() throws Exception {
        addMember("13500000005", "pw5", "卫二"); // the inviter, whose code (Me → 邀请) the new user types
        String code;
        // The peer only reads the inviter's invitecode from its login reply; try-with-resources
        // closes its socket straight after.
        try (Peer p = new Peer(server.getLongPort())) {
            code = p.login("13500000005", "pw5").getString("invitecode");
        }
        RegisterUserActivity reg = registerScreen();
        fillAccount(reg, "13500000004", "冯一");
        // Appends the code one character at a time, as typing would, then checks that the field
        // kept the whole code.
        for (char c : code.toCharArray()) {
            ((TextView) reg.findViewById(R.id.register_invitation_code)).append(String.valueOf(c));
        }
        assertEquals("the form keeps a code the server issued", code, text(reg, R.id.register_invitation_code));
        reg.findViewById(R.id.button_next).performClick();
        // A valid invitation code sends next to the fee page, which repeats the name, phone and
        // address from page one.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.pay_page).getVisibility());
        assertEquals("冯一", text(reg, R.id.vip_ship_name));
        assertEquals("13500000004", text(reg, R.id.vip_ship_tel));
        assertEquals(ADDRESS, text(reg, R.id.vip_ship_address));
        View feeNext = reg.findViewById(R.id.button_next_second);
        feeNext.performClick();
        answer(this, "您还没有支付会费！请支付会费后继续注册", 1000);

        reg.findViewById(R.id.linear_pay).performClick();
        WXPayEntryActivity pay = payScreen("13500000004");
        // Backing out and cancelling the order marks the payment failed and relabels the pay
        // button for a retry.
        pay.onBackPressed();
        answer(this, "是否确认取消订单？", 1000);
        assertTrue(waitUntil(() -> "支付失败".equals(text(reg, R.id.text_vip_pay_result)), 2000));
        assertTrue(waitUntil(() -> "再次支付".equals(text(reg, R.id.text_vip_pay))
                && reg.findViewById(R.id.text_vip_pay).getVisibility() == View.VISIBLE, 3000));
        feeNext.performClick();
        answer(this, "您还没有支付会费！请支付会费后继续注册", 1000);

        // only a test can have an order paid: the success branch
        reg.findViewById(R.id.linear_pay).performClick();
        pay = payScreen("13500000004");
        // markPaid takes the order text the screen shows and must find that order on the server.
        assertTrue(server.markPaid(text(pay, R.id.text_pay_order_details)));
        payInWechat(pay, R.string.pay_result_ok);
        pay.findViewById(R.id.button_close_pay).performClick();
        answer(this, "确认返回上一级？", 1000);
        // The pay result is shown only after the pay screen closes and the registration screen
        // handles its return.
        assertTrue(waitUntil(() -> "支付成功".equals(text(reg, R.id.text_vip_pay_result)), 2000));
        assertEquals("shown after an earlier failure", View.VISIBLE, reg.findViewById(R.id.text_vip_pay_result).getVisibility());
        feeNext.performClick();
        assertEquals(View.VISIBLE, reg.findViewById(R.id.second_page).getVisibility());
        submitAndAgree(reg);

        // Logs in as the inviter; the invitee count is polled for up to 10 s because it comes from
        // the server.
        MainActivity inviter = login("13500000005", "pw5");
        meTab(inviter);
        assertEquals(View.VISIBLE, inviter.findViewById(R.id.linear_me).getVisibility());
        inviter.findViewById(R.id.linear_invitation_info).performClick();
        InvitationActivity page = follow(InvitationActivity.class, 5000);
        assertTrue("the invitee counts", waitUntil(() -> "1人".equals(text(page, R.id.text_invitation_sum)), 10000));
    }

    @Test
    public void renewRefusedUntilPaid() throws Exception {
        server.addUser("13400000001", "pw1", "钱一", 0); // a member who never paid
        LoginActivity login = launch(LoginActivity.class);
        // The login button only works once LoginActivity.netserv exists and is open, so the test
        // waits up to 10 s for the connection.
        assertTrue(waitUntil(() -> LoginActivity.netserv != null && !LoginActivity.netserv.isClose(), 10000));
        showForm(login, true);
        type(login, R.id.login_username, "13400000001");
        type(login, R.id.login_password, "pw1");
        tap(login.findViewById(R.id.login_login));
        answer(this, "您的会员已过期，续费后才可以正常登录！是否前往续费？", 15000);
        RenewActivity renew = follow(RenewActivity.class, 1000);

        renew.findViewById(R.id.linear_pay).performClick();
        WXPayEntryActivity pay = payScreen("13400000001");
        pay.onBackPressed();
        assertEquals("是否确认取消订单？", dialogText());
        pressDialog(false);
        // Paying without choosing a payment type is refused before any order goes to WeChat.
        pay.findViewById(R.id.text_goto_pay).performClick();
        answer(this, "请选择支付方式！", 1000);
        ((CheckBox) pay.findViewById(R.id.checkbox_pay_type)).setChecked(true);
        pay.findViewById(R.id.text_goto_pay).performClick(); // hands the order to WeChat (not installed here)
        payInWechat(pay, R.string.pay_result_failed); // the server has no payment: refused
        assertEquals(View.VISIBLE, pay.findViewById(R.id.button_restart_pay).getVisibility());
        pay.findViewById(R.id.button_close_pay).performClick();
        answer(this, "确认返回上一级？", 1000);
        // Closing the pay screen after a failed payment leaves the renew screen with the cancel
        // toast.
        assertTrue(waitUntil(() -> "取消充值".equals(ShadowToast.getTextOfLatestToast()), 2000));
        renew.findViewById(R.id.activity_renew_return).performClick();
        // Returning from renew must resume the same LoginActivity instance, which the later taps
        // reuse.
        assertTrue(waitUntil(() -> current() == login, 2000));
        tap(login.findViewById(R.id.login_login));
        answer(this, "您的会员已过期，续费后才可以正常登录！是否前往续费？", 15000); // still refused

        RenewActivity again = follow(RenewActivity.class, 1000);
        again.findViewById(R.id.linear_pay).performClick();
        pay = payScreen("13400000001");
        assertTrue(server.markPaid(text(pay, R.id.text_pay_order_details)));
        payInWechat(pay, R.string.pay_result_ok);
        pay.findViewById(R.id.button_close_pay).performClick();
        answer(this, "确认返回上一级？", 1000);
        assertTrue(waitUntil(() -> "会员充值成功！".equals(ShadowToast.getTextOfLatestToast()), 2000));
        // A paid renewal sets RESULT_OK on the renew screen before it returns to login.
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        again.findViewById(R.id.activity_renew_return).performClick();
        assertTrue(waitUntil(() -> current() == login, 2000));
        tap(login.findViewById(R.id.login_login));
        follow(MainActivity.class, 20000);
    }

    @Test
    public void olderPayScreenShowsOrderOnlyWithUsername() throws Exception {
        launch(LoginActivity.class);
        assertTrue(waitUntil(() -> LoginActivity.netserv != null && !LoginActivity.netserv.isClose(), 10000));
        PayActivity pay = (PayActivity) launch(new Intent(app, PayActivity.class).putExtra("username", "13400000002"));
        assertTrue(waitUntil(() -> text(pay, R.id.text_pay_order_details).length() > 10, 15000));
        // The countdown uses two-digit minutes and seconds, for example 29分59秒.
        assertTrue(text(pay, R.id.text_pay_count_down).matches("请您于\\d\\d分\\d\\d秒之内完成支付"));
        pay.findViewById(R.id.text_goto_pay).performClick();
        answer(this, "请选择支付方式！", 1000);
        pay.onBackPressed();
        answer(this, "是否确认取消订单？", 1000);
        assertTrue(pay.isFinishing());

        // A negative orderMinutes makes the server issue an order whose expiry has already passed,
        // so the screen reports the timeout and closes.
        server.orderMinutes = -1; // an order already past its expiry by the phone's clock
        PayActivity late = (PayActivity) launch(new Intent(app, PayActivity.class).putExtra("username", "13400000002"));
        answer(this, "订单超时！", 15000);
        assertEquals("订单已超时", text(late, R.id.text_pay_count_down));
        assertTrue(late.isFinishing());

        PayActivity none = launch(PayActivity.class);
        answer(this, "获取用户数据出错，请稍后再试！", 1000);
        assertTrue(none.isFinishing());
    }

    // ---- helpers ----

    /** Login screen (connected) → "注册"; the street address for the picker is set. */
    private RegisterUserActivity registerScreen() throws Exception {
        // Waits for the long connection before tapping register, since page one's duplicate check
        // needs the server.
        LoginActivity login = launch(LoginActivity.class);
        assertTrue(waitUntil(() -> LoginActivity.netserv != null && !LoginActivity.netserv.isClose(), 10000));
        streetAddress(ADDRESS);
        tap(login.findViewById(R.id.login_register));
        return follow(RegisterUserActivity.class, 1000);
    }

    /** Moves the focus off the phone field, which asks the server whether the number is taken. */
    private void leavePhoneField(Activity reg) {
        // Focus goes to the phone field and then to the password field. The second move takes
        // focus away from the phone field, and that is what starts the server check. Both calls
        // must succeed, or the check never runs.
        assertTrue(reg.findViewById(R.id.register_username).requestFocus());
        assertTrue(reg.findViewById(R.id.register_password).requestFocus());
    }

    /** Page 1 filled and checked: phone (checked free), password pw + last digit, name, address from the picker. */
    private void fillAccount(RegisterUserActivity reg, String phone, String name) throws Exception {
        type(reg, R.id.register_username, phone);
        leavePhoneField(reg);
        // The password is "pw" plus the character at index 10, the last of an 11-digit phone:
        // 13500000004 gives pw4.
        type(reg, R.id.register_password, "pw" + phone.charAt(10));
        type(reg, R.id.register_repassword, "pw" + phone.charAt(10));
        type(reg, R.id.register_user, name);
        assertTrue(waitUntil(() -> reg.findViewById(R.id.image_register_username_ok).getVisibility() == View.VISIBLE, 15000));

        reg.findViewById(R.id.get_address).performClick();
        GetAddrActivity picker = follow(GetAddrActivity.class, 1000);
        RecyclerView list = picker.findViewById(R.id.getaddr_list);
        // Waits until the list has more than one row, then picks the first. The assertion after it
        // requires that row to carry ADDRESS.
        assertTrue("an address from the location stand-in", waitUntil(() -> list.getChildCount() > 1, 10000));
        list.getChildAt(0).findViewById(R.id.getaddr_addr).performClick();
        assertTrue(waitUntil(() -> ADDRESS.equals(text(reg, R.id.register_address)), 2000));
    }

    /** The work-card photo button, the camera app writing a picture of this height, and back. */
    private void takeWorkPhoto(RegisterUserActivity reg, int height) throws Exception {
        reg.findViewById(R.id.add_picture_work).performClick();
        // Takes the pending capture request so that the result can be delivered against the same
        // intent.
        ShadowActivity.IntentForResult camera = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The JPEG is written to register.jpg under Config.storage before the result is delivered,
        // so the file exists when RESULT_OK is handled. For height 1200 it is 900x1200.
        ImageIO.write(new BufferedImage(height * 3 / 4, height, BufferedImage.TYPE_INT_RGB), "jpg", new File(Config.storage, "register.jpg"));
        shadowOf(reg).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** Page 3: submit refused until the terms are agreed, then registered. */
    private void submitAndAgree(RegisterUserActivity reg) {
        View submit = reg.findViewById(R.id.button_submission);
        submit.performClick();
        answer(this, "您还没有同意免责条款，不能提交", 1000);
        ((CheckBox) reg.findViewById(R.id.register_agree)).setChecked(true);
        answer(this, "确定已经查看所有的免责条款，并同意所有条款", 1000);
        submit.performClick();
        // Success can take up to 20 s because registration and any photo upload go through the
        // server; the form then finishes.
        answer(this, "注册成功，审核后即可登陆", 20000);
        assertTrue(reg.isFinishing());
    }

    /** The WeChat pay screen for this user, showing the server's order and its countdown. */
    private WXPayEntryActivity payScreen(String username) {
        // The screen must show the given username, an order text longer than 10 characters (polled
        // up to 15 s) and a running countdown.
        WXPayEntryActivity pay = follow(WXPayEntryActivity.class, 1000);
        assertEquals(username, text(pay, R.id.text_pay_order_username));
        assertTrue(waitUntil(() -> text(pay, R.id.text_pay_order_details).length() > 10, 15000));
        assertTrue(text(pay, R.id.text_pay_count_down).matches("请您于\\d\\d分\\d\\d秒之内完成支付"));
        return pay;
    }

    /** WeChat reports the payment done; the screen asks the server and shows what it answers. */
    private void payInWechat(WXPayEntryActivity pay, int result) {
        PayResp resp = new PayResp();
        // errCode 0 reports success from WeChat's side. The final text still depends on the
        // server's answer, so the same response ends in the ok or the failed message.
        resp.errCode = 0;
        wechatAnswers(resp, WXPayEntryActivity.class.getName());
        // Delivering the response must bring back the same WXPayEntryActivity instance rather than
        // start a new one.
        assertTrue(follow(WXPayEntryActivity.class, 1000) == pay);
        String expected = app.getString(result);
        assertTrue(waitUntil(() -> expected.equals(text(pay, R.id.text_pay_result)), 15000));
    }
}
