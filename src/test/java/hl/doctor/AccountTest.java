/*
 * Robolectric tests that drive the login, forgot-password, server-settings and main screens by
 * typing into fields and tapping views. They check the dialogs, toasts and Config state that
 * result, against the stub server held in server. Helpers like answer, type, text, showForm and
 * wechatAnswers are static and take any AppTest or Activity they need, so they need no instance of
 * this class. Most steps wait with waitUntil, because replies arrive from the server off the main
 * thread.
 */
package hl.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import hl.doctor.lib.Config;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.StatusDialog;
import hl.doctor.manager.ForgetPasswordActivity;
import hl.doctor.manager.NetConfigActivity;
import hl.doctor.me.RenewActivity;
import hl.doctor.utils.SharedPreferenceUtil;
import hl.doctor.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** Account jobs: member and visitor login, remember me, WeChat login, forgot password, server settings. */
public class AccountTest extends AppTest {

    @Test
    public void memberLoginOpensMain() throws Exception {
        addMember("13800000001", "pw1", "张三");
        login("13800000001", "pw1");
        assertTrue(Config.isLogin);
        assertEquals("张三", Config.getLoginInfo("user", String.class, ""));
        assertEquals("13800000001", Config.Conf.getString(app.getString(R.string.app_username)));
        // Beyond the local Config flags, this checks that the stub server itself counts the
        // account as logged in.
        assertTrue(server.isOnline("13800000001"));
    }

    @Test
    public void memberLoginChecksAndRefusals() throws Exception {
        addMember("13800000002", "pw2", "李四");
        server.addUser("13800000003", "pw3", "王五", 0); // never paid: expired
        LoginActivity login = loginScreen(true);
        // The form checks run in this order: empty username, then empty password, then the server.
        // Each answer confirms its dialog so the next tap is not blocked by it.
        tap(login.findViewById(R.id.login_login));
        answer("用户名不能为空", 1000);
        type(login, R.id.login_username, "13800000002");
        tap(login.findViewById(R.id.login_login));
        answer("密码不能为空", 1000);
        type(login, R.id.login_password, "wrong");
        tap(login.findViewById(R.id.login_login));
        answer("密码错误", 15000); // VIPcheck passes, login refuses
        type(login, R.id.login_username, "13899999999");
        tap(login.findViewById(R.id.login_login));
        // An account the stub server does not know gets a different refusal from a wrong password.
        answer("未获取到用户注册信息，请联系平台", 10000);

        type(login, R.id.login_username, "13800000003");
        type(login, R.id.login_password, "pw3");
        tap(login.findViewById(R.id.login_login));
        answer("您的会员已过期，续费后才可以正常登录！是否前往续费？", 10000);
        // follow yields the screen that opened. The renew screen receives the refused username as
        // an intent extra.
        assertEquals("13800000003", follow(RenewActivity.class, 1000).getIntent().getStringExtra("username"));
        assertFalse(Config.isLogin);
    }

    @Test
    public void loginChecksPermissionsThenServer() throws Exception {
        // Both permissions are denied at first. Granting them one at a time shows that phone state
        // is checked before location, each warning appearing on its own tap.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = loginScreen(false);
        type(login, R.id.visitor_login_username, "13700000001");
        type(login, R.id.visitor_login_sms_code, "1234");
        tap(login.findViewById(R.id.login_login));
        assertEquals("没有获取状态，请检查是否含有获取手机状态权限。配置后，请重启。", dialogText());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Confirms the warning and returns from the settings screen it opened, so the next tap
        // starts the checks over.
        fromSettings(login);

        tap(login.findViewById(R.id.login_login));
        assertEquals("没有获取定位权限。配置后，请重启。", dialogText());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fromSettings(login);

        // Waits until the client notices the closed connection, so the tap takes the no-connection
        // branch instead of racing the shutdown.
        server.stop();
        assertTrue(waitUntil(() -> LoginActivity.netserv.isClose(), 10000));
        tap(login.findViewById(R.id.login_login));
        answer("没有连接到服务器，请检查网络。", 1000);
    }

    @Test
    public void visitorLoginWithSmsCode() throws Exception {
        LoginActivity login = loginScreen(false);
        TextView getCode = login.findViewById(R.id.button_get_sms_code);
        getCode.performClick();
        answer("手机号不能为空！", 1000);
        type(login, R.id.visitor_login_username, "23700000002");
        // A number not starting with 1 keeps the get-code button disabled.
        assertFalse("mainland numbers only", getCode.isEnabled());
        type(login, R.id.visitor_login_username, "13700000002");
        getCode.performClick();
        assertTrue(waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(getCode.getText().toString().matches("\\d+秒后可重新发送") && !getCode.isEnabled());
        // Advancing the main looper's clock by 61 seconds runs the whole resend countdown, after
        // which the button's text and enabled state come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());

        tap(login.findViewById(R.id.login_login));
        answer("验证码不能为空！", 1000);
        type(login, R.id.visitor_login_username, "");
        type(login, R.id.visitor_login_sms_code, "1234");
        tap(login.findViewById(R.id.login_login));
        answer("手机号不能为空！", 1000);
        type(login, R.id.visitor_login_username, "1370000");
        tap(login.findViewById(R.id.login_login));
        answer("手机号格式不正确，请重新填写！", 1000);
        // A badly formed number is refused and the field is cleared. The same happens to a short
        // code below.
        assertEquals("", text(login, R.id.visitor_login_username));
        type(login, R.id.visitor_login_username, "13700000002");
        type(login, R.id.visitor_login_sms_code, "12");
        tap(login.findViewById(R.id.login_login));
        answer("验证码长度不正确，请重新填写！", 1000);
        assertEquals("", text(login, R.id.visitor_login_sms_code));

        // The stub server records the code it sent, so the real one is typed here.
        type(login, R.id.visitor_login_sms_code, server.lastSmsCode("13700000002"));
        tap(login.findViewById(R.id.login_login));
        // the spinner reused after the code request shows its new text
        assertEquals("登陆中...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.doing_msg)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the request goes out, off the main thread
        assertTrue("the main thread does not wait for the reply", ShadowDialog.getLatestDialog().isShowing());
        follow(MainActivity.class, 20000);
        // A visitor login reaches the main screen yet leaves isLogin and the identity flag false,
        // with only the phone number stored.
        assertFalse("a visitor is no member", Config.isLogin);
        assertFalse(Config.LoginInfo.getBoolean("identity"));
        assertEquals("13700000002", Config.getLoginInfo("username", String.class, ""));
    }

    @Test
    public void rememberMeFillsPasswordAndLogsInAtNextStart() throws Exception {
        // Stores the agreement as accepted before any screen opens.
        SharedPreferenceUtil.getInstance().saveAgreement(app);
        addMember("13800000005", "p/w5", "赵五");
        LoginActivity login = loginScreen(true);
        type(login, R.id.login_username, "13800000005");
        // A slash in the password shows the remembered value comes back unchanged.
        type(login, R.id.login_password, "p/w5");
        ((CheckBox) login.findViewById(R.id.checkbox_auto_login)).setChecked(true);
        tap(login.findViewById(R.id.login_login));
        follow(MainActivity.class, 20000);

        // A fresh login screen shows the remembered password and a ticked box.
        login = launch(LoginActivity.class);
        assertEquals("p/w5", text(login, R.id.login_password));
        assertTrue(((CheckBox) login.findViewById(R.id.checkbox_auto_login)).isChecked());
        while (current() != null) current().finish();

        startApp();
        // With remember me set, the app logs in on its own at start: no tap reaches the main
        // screen.
        follow(MainActivity.class, 10000);
        assertTrue(waitUntil(() -> server.isOnline("13800000005"), 10000));
        assertEquals("赵五", Config.getLoginInfo("user", String.class, ""));
    }

    @Test
    public void wechatLoginRefusedByServerOrWithoutConnection() throws Exception {
        LoginActivity login = loginScreen(true);
        login.findViewById(R.id.text_wechat_login).performClick();
        // The test environment has no WeChat client, so the login button only shows a toast.
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());

        // WeChat hands the sign-in code to WXEntryActivity through its SDK; the login screen goes on with it
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-code-1";
        // WXEntryActivity stores the code and closes; the login screen then sends it to the stub
        // server, which refuses it. WX_Auth_CODE is empty again after the attempt.
        wechatAnswers(resp, WXEntryActivity.class.getName());
        follow(WXEntryActivity.class, 2000);
        assertTrue(waitUntil(() -> current() == login && dialogText() != null, 20000));
        assertEquals("微信一键登录失败！\n失败原因：微信登录服务不可用", dialogText());
        assertEquals("", Config.WX_Auth_CODE);
        assertFalse(Config.isLogin);

        // The same response object is sent again with a new code, this time with the server down,
        // to reach the no-connection message.
        pressDialog(true);
        server.stop();
        assertTrue(waitUntil(() -> LoginActivity.netserv.isClose(), 10000));
        resp.code = "wx-code-2";
        wechatAnswers(resp, WXEntryActivity.class.getName());
        follow(WXEntryActivity.class, 2000);
        assertTrue(waitUntil(() -> current() == login && dialogText() != null, 5000));
        assertEquals("微信一键登录失败！\n失败原因：没有连接到服务器，请检查网络。", dialogText());
        // Every dialog shown during the test is checked, so no spinner may still be showing after
        // the failure.
        assertTrue("the spinner is gone", ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof DoingDialog && d.isShowing()));
    }

    @Test
    public void forgotPasswordThenLoginWithNewOne() throws Exception {
        addMember("13800000007", "old7", "周七");
        LoginActivity first = loginScreen(true);
        tap(first.findViewById(R.id.login_forget));
        // The form checks go in this order: empty account, new password, code, confirmation; then
        // account length, code length; then password match. So each value fixes exactly one
        // message.
        ForgetPasswordActivity forget = follow(ForgetPasswordActivity.class, 1000);
        View sure = forget.findViewById(R.id.button_forget_password_sure);
        sure.performClick();
        answer("请输入账号！", 1000);
        type(forget, R.id.forget_username, "1380000");
        sure.performClick();
        answer("新密码不能为空！", 1000);
        type(forget, R.id.forget_password, "new/7");
        sure.performClick();
        answer("验证码不能为空！", 1000);
        type(forget, R.id.forget_sms_code, "12");
        sure.performClick();
        answer("请再输入确认密码！", 1000);
        type(forget, R.id.forget_password_confirm, "new");
        sure.performClick();
        answer("账号长度不正确！", 1000);
        type(forget, R.id.forget_username, "13800000007");
        sure.performClick();
        answer("验证码长度不正确！", 1000);
        type(forget, R.id.forget_sms_code, "0000");
        sure.performClick();
        answer("两次输入的密码不一致，请重新输入！", 1000);
        type(forget, R.id.forget_password_confirm, "new/7");
        sure.performClick();
        // All local checks now pass, and the server refuses the code because none was asked for.
        answer("验证码错误", 15000); // no code was asked for

        TextView getCode = forget.findViewById(R.id.button_forget_sms_code);
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        assertTrue(waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(getCode.getText().toString().endsWith("秒后可重新发送"));
        type(forget, R.id.forget_sms_code, server.lastSmsCode("13800000007"));
        sure.performClick();
        // Success closes the form and opens a login screen, so the member form is chosen again
        // before typing.
        LoginActivity login = follow(LoginActivity.class, 15000);
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
        showForm(login, true);
        type(login, R.id.login_username, "13800000007");
        type(login, R.id.login_password, "new/7");
        tap(login.findViewById(R.id.login_login));
        follow(MainActivity.class, 20000);
    }

    @Test
    public void serverSettingsBehindHiddenButtonReconnect() throws Exception {
        LoginActivity login = loginScreen(true);
        View config = login.findViewById(R.id.login_config);
        assertEquals(View.INVISIBLE, config.getVisibility());
        // The server-settings button stays invisible until the header image is tapped three times.
        for (int i = 0; i < 3; i++) login.findViewById(R.id.image_login_header).performClick();
        assertEquals("three taps on the header show it", View.VISIBLE, config.getVisibility());
        config.performClick();
        NetConfigActivity net = follow(NetConfigActivity.class, 1000);

        View identify = net.findViewById(R.id.button_identify_confirm);
        identify.performClick();
        answer("请输入开发密码，验证身份！", 1000);
        type(net, R.id.edit_identify_password, "hl12");
        identify.performClick();
        assertEquals("密码错误！", ShadowToast.getTextOfLatestToast());
        // A wrong developer password is refused with a toast and cleared from the field.
        assertEquals("", text(net, R.id.edit_identify_password));
        type(net, R.id.edit_identify_password, "hl123");
        identify.performClick();
        assertEquals("验证通过！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, net.findViewById(R.id.linear_net_config).getVisibility());
        // The settings screen opens filled with the current server's address and long-connection
        // port.
        assertEquals("127.0.0.1", text(net, R.id.login_config_data_servaddr));
        assertEquals(String.valueOf(server.getLongPort()), text(net, R.id.login_config_data_servport));

        // A second stub server lets the test prove the app really switches servers.
        StubServer other = new StubServer(0, 0, 0, 0);
        try {
            other.addUser("13600000008", "pw8", "吴八", 1); // only the new server knows this volunteer
            View save = net.findViewById(R.id.login_config_confirm);
            // Each row is address, long port, short port and expected message. Empty fields are
            // checked first, then digits only, then the range 1..65500. Note that an empty short
            // port gives the long-port message.
            String[][] steps = {{"", "1", "1", "数据服务器域名不能为空"}, {"127.0.0.1", "", "1", "数据服务器端口不能为空"},
                    {"127.0.0.1", "1", "", "数据服务器端口不能为空"}, {"127.0.0.1", "1", "9x", "数据服务器端口只能为10进制数字"},
                    {"127.0.0.1", "1", "0", "数据短连接端口不能大于65500，小于等于0"}, {"127.0.0.1", "65501", "1", "数据服务器端口不能大于65500，小于等于0"}};
            for (String[] s : steps) {
                type(net, R.id.login_config_data_servaddr, s[0]);
                type(net, R.id.login_config_data_servport, s[1]);
                type(net, R.id.login_config_data_short_serverport, s[2]);
                save.performClick();
                answer(s[3], 1000);
            }
            type(net, R.id.login_config_data_servport, String.valueOf(other.getLongPort()));
            type(net, R.id.login_config_data_short_serverport, String.valueOf(other.getShortPort()));
            save.performClick();
            assertTrue(net.isFinishing());
            // Saved settings land in config.ini under Config.storage as JSON, keyed by the Config
            // names.
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(Config.storage, "config.ini").toPath()), "UTF-8"));
            assertEquals(other.getLongPort(), saved.getInt(Config.data_domain_port));
            assertEquals(other.getShortPort(), saved.getInt(Config.data_domain_short_port));

            // The login screen reconnects to the new server on its own. Logging in an account only
            // that server knows proves the switch.
            assertTrue("reconnected", waitUntil(() -> current() == login && !LoginActivity.netserv.isClose(), 15000));
            type(login, R.id.login_username, "13600000008");
            type(login, R.id.login_password, "pw8");
            tap(login.findViewById(R.id.login_login));
            follow(MainActivity.class, 20000);
            assertTrue(other.isOnline("13600000008"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void mainWithoutLoginOnlyAsksToLogIn() {
        launch(MainActivity.class);
        // Without login info the main screen only shows this notice, then returns to the login
        // screen.
        answer("未检测到登录信息或登录信息已过期，请重新登录！", 3000);
        follow(LoginActivity.class, 2000);
        // No membership dialog may have been shown along the way.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("no membership dialog without login info",
                    d instanceof StatusDialog && ((TextView) d.findViewById(R.id.alarm_context)).getText().toString().contains("会员"));
        }
    }

    // ---- helpers ----

    /** The login screen, connected, showing the member (true) or the visitor form. */
    private LoginActivity loginScreen(boolean member) {
        LoginActivity login = launch(LoginActivity.class);
        // LoginActivity.netserv is static, so it is read from the class once the screen starts its
        // connection.
        assertTrue("no server connection", waitUntil(() -> LoginActivity.netserv != null && !LoginActivity.netserv.isClose(), 10000));
        showForm(login, member);
        return login;
    }

    static void showForm(LoginActivity login, boolean member) {
        // Clicks the switch only when the visible form differs from the one wanted, so calling
        // this twice does not flip it back.
        if ((login.findViewById(R.id.linear_vip_login).getVisibility() == View.VISIBLE) != member) {
            login.findViewById(R.id.text_switch_vip_visitor).performClick();
        }
    }

    /** Waits for the app's dialog with exactly this text, then confirms it. */
    static void answer(AppTest t, String text, long timeoutMs) {
        // On timeout the failure message names the dialog text actually showing, if any.
        assertTrue("expected dialog \"" + text + "\", showing: " + dialogText(), t.waitUntil(() -> text.equals(dialogText()), timeoutMs));
        pressDialog(true);
    }

    private void answer(String text, long timeoutMs) {
        answer(this, text, timeoutMs);
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The user comes back from the app's settings screen that a permission warning opened. */
    private void fromSettings(Activity screen) {
        pressDialog(true); // 去设置
        // The warning's confirm button must have opened the app-details settings screen for a
        // result. Cancelling that result stands for the user coming back.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    }

    /** WeChat answering the app: its SDK's own sender, to the app's entry activity. */
    static void wechatAnswers(BaseResp resp, String entryClass) {
        // The response is turned into a bundle with the token key the SDK's channel expects. send
        // starts the named entry class in this app's package, and returns whether it could.
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "hl.doctor";
        args.targetClassName = entryClass;
        args.content = "wechat";
        args.bundle = b;
        assertTrue(MMessageActV2.send(org.robolectric.RuntimeEnvironment.getApplication(), args));
    }
}
