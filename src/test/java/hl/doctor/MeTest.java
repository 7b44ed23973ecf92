/*
 * Drives the Me tab and the screens it opens under Robolectric, checking what each screen shows,
 * which checks it makes and what it saves. Each test first seeds accounts, orders, withdrawals or
 * shipments through `server` or a `Peer` connection, then signs in and works the views by resource
 * id. Server answers arrive asynchronously, so results are read only after `waitUntil` sees the
 * expected text, dialog or row count. The private helpers at the end wrap repeated gestures:
 * `open` clicks a view on the screen on top and follows the activity it starts, `close` finishes a
 * screen and waits for it to be destroyed, `press` and `answer` collect dialog messages, and `row`
 * lays out a list row. Calls must follow the app's own order: sign in, show the Me tab, then open
 * screens one above the other and close them from the top down.
 */
package hl.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import hl.doctor.getaddr.GetAddrActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.StatusDialog;
import hl.doctor.manager.SystemActivity;
import hl.doctor.me.AccountBindActivity;
import hl.doctor.me.BindBraceletActivity;
import hl.doctor.me.HealthInfoActivity;
import hl.doctor.me.InvitationActivity;
import hl.doctor.me.PayBillsActivity;
import hl.doctor.me.PersonalInfoActivity;
import hl.doctor.me.RenewActivity;
import hl.doctor.me.ShippingActivity;
import hl.doctor.me.WithDrawActivity;
import hl.doctor.me.WithDrawHistoryActivity;
import hl.doctor.utils.Utils;
import hl.doctor.wxapi.WXEntryActivity;
import hl.doctor.wxapi.WXPayEntryActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Me jobs: the Me tab, personal and health info, invitation and withdrawals, bills, shipping, binding, renewal. */
public class MeTest extends AppTest {
    /**
     * PW is the password of every account made here. P1 is the account that signs in; P2 serves as
     * the invitee, the emergency contact and the other bracelet owner. STREET is handed to
     * `streetAddress` before the address picker opens and is expected back in the personal form.
     */
    private static final String PW = "pw1", P1 = "13900000011", P2 = "13900000012", STREET = "杭州市西湖区文三路1号";

    /**
     * A visitor who signs in by SMS code gets the no-login placeholder on the Me tab, and its
     * button leads back to the login screen.
     */
    @Test
    public void visitorSeesLoginPrompt() {
        LoginActivity login = launch(LoginActivity.class);
        // The SMS request goes over LoginActivity's static `netserv` connection, so the test waits
        // for it to exist and be open before clicking.
        assertTrue(waitUntil(() -> LoginActivity.netserv != null && !LoginActivity.netserv.isClose(), 10000));
        // The login screen may open on the member form or the visitor form; the switch is clicked
        // only when the visitor form is hidden, so the test runs the same whichever form shows
        // first.
        if (login.findViewById(R.id.linear_visitor).getVisibility() != View.VISIBLE) {
            login.findViewById(R.id.text_switch_vip_visitor).performClick();
        }
        type(login, R.id.visitor_login_username, P1);
        login.findViewById(R.id.button_get_sms_code).performClick();
        // Both conditions are needed: the server must have issued a code for P1, and the progress
        // DoingDialog must be gone, so the request has finished before the code is typed.
        assertTrue("code sent", waitUntil(() -> server.lastSmsCode(P1) != null && !spinnerShowing(), 10000));
        type(login, R.id.visitor_login_sms_code, server.lastSmsCode(P1));
        tap(login.findViewById(R.id.login_login));
        MainActivity main = follow(MainActivity.class, 20000);
        meTab(main);
        // For a visitor the placeholder is visible and the member layout `linear_me` is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_include_me_no_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.linear_me).getVisibility());
        main.findViewById(R.id.button_login).performClick();
        // The placeholder's button starts LoginActivity again.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A member's card shows name, phone, member type and expiry, and each menu row starts its own
     * screen.
     */
    @Test
    public void memberCardShowsProfileAndEachRowOpensItsScreen() throws Exception {
        addMember(P1, PW, "张三");
        MainActivity main = signIn(P1);
        meTab(main);
        assertEquals("张三", text(main, R.id.me_user_name));
        assertEquals(P1, text(main, R.id.me_user_tel));
        assertEquals(app.getString(R.string.user), text(main, R.id.me_user_type));
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        // The expiry is expected one calendar year after today, in the yyyy年MM月dd日 pattern;
        // `Calendar.add(YEAR, 1)` keeps month and day.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(end.getTime()), text(main, R.id.text_me_vip_expire_date));
        // These three rows are shown for a member; the helper test below expects all three gone
        // for a volunteer.
        for (int id : new int[]{R.id.linear_vip_info, R.id.linear_shipping_info, R.id.linear_pay_bills}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // Each pair is a clickable view id and the activity its click must start.
        Object[][] rows = {{R.id.linear_system_config, SystemActivity.class}, {R.id.me_menu_personal_info, PersonalInfoActivity.class},
                {R.id.me_menu_health_info, HealthInfoActivity.class}, {R.id.linear_invitation_info, InvitationActivity.class},
                {R.id.linear_shipping_info, ShippingActivity.class}, {R.id.linear_pay_bills, PayBillsActivity.class},
                {R.id.me_menu_account_bind, AccountBindActivity.class}, {R.id.text_vip_renew, RenewActivity.class}};
        for (Object[] row : rows) {
            // The click is not followed, so `main` stays on top and each later row is still
            // reachable on it.
            main.findViewById((Integer) row[0]).performClick();
            // `getNextStartedActivity` takes the oldest queued start, and each loop pass removes
            // the one it checks, so each pass sees only the start its own click made.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
        }
        // The renewal row starts its screen for a result, so it is also recorded in the activity's
        // for-result list; the intent carries the member's phone as "username".
        assertEquals("renewal for this member", P1, shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("username"));
    }

    /**
     * A volunteer's card hides the member rows, and the header picture is saved from both the
     * camera and the album.
     */
    @Test
    public void helperCardAndHeaderPictureFromCameraAndAlbum() throws Exception {
        server.addUser(P1, PW, "赵六", 1);
        MainActivity main = signIn(P1);
        meTab(main);
        // The account added with type 1 is shown with the R.string.volunteer label.
        assertEquals(app.getString(R.string.volunteer), text(main, R.id.me_user_type));
        for (int id : new int[]{R.id.linear_vip_info, R.id.linear_shipping_info, R.id.linear_pay_bills}) {
            assertEquals("members only", View.GONE, main.findViewById(id).getVisibility());
        }
        File header = new File(Utils.getUserFilePath(), "header.jpg");
        // No header file may exist yet, so the later reads see only what this test's results
        // wrote.
        assertFalse(header.exists());

        // The camera item starts ACTION_IMAGE_CAPTURE with an output Uri from the app's
        // FileProvider authority.
        Intent camera = headerMenu(main, R.id.take_photo_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its photo where the app asked: headerCache.jpg, through the app's FileProvider
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("hl.doctor.fileprovider", out.getAuthority());
        // Plays the camera's part: writes a 10 by 20 image into the user file path under the Uri's
        // last segment, the file the app will read.
        ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB), "png", new File(Utils.getUserFilePath(), out.getLastPathSegment()));
        // Delivering RESULT_OK with no data is what a camera does when it has written to
        // EXTRA_OUTPUT.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        BufferedImage saved = ImageIO.read(header);
        // The saved picture keeps the aspect ratio and is scaled to 2048 high: 10 by 20 becomes
        // 1024 by 2048.
        assertEquals("scaled to 2048 high", 2048, saved.getHeight());
        assertEquals(1024, saved.getWidth());

        // The album item starts ACTION_PICK for any image type; the picked file comes back as the
        // result's data Uri.
        Intent pick = headerMenu(main, R.id.take_photo_album);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The image sits in the app's external pictures directory and is returned as a file Uri.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "album.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        saved = ImageIO.read(header);
        // A wide picture is also scaled to 2048 high: 30 by 20 times 102.4 gives 3072 by 2048.
        assertEquals(3072, saved.getWidth());
        assertEquals(2048, saved.getHeight());
    }

    /**
     * The personal form rejects each missing or malformed field in turn, saves to the server and
     * shows the saved values on the next visit.
     */
    @Test
    public void personalInfoChecksSavesAndComesBack() throws Exception {
        addMember(P1, PW, "张三");
        meTab(signIn(P1));
        // The address picker opened later must offer STREET, so it is set before the form opens.
        streetAddress(STREET);
        PersonalInfoActivity p = open(R.id.me_menu_personal_info, PersonalInfoActivity.class);
        assertTrue("loaded", waitUntil(() -> "张三".equals(text(p, R.id.text_person_user_name)), 10000));
        assertEquals(P1, text(p, R.id.text_person_tel));
        View save = p.findViewById(R.id.button_person_save);
        // Save starts disabled and is enabled by the first edit.
        assertFalse(save.isEnabled());
        // Each step types one field; when the third cell holds a message, Save is pressed and that
        // message must be the first failing check. The order matters, since each step leaves the
        // fields so that the next expected check is the first to fail; for example, once name and
        // phone are filled, the missing contact name is reported. A 7-digit number is rejected for
        // both phone fields, and the ID card must have 18 characters.
        Object[][] walk = {{R.id.text_person_user_name, "", "姓名不能为空！"}, {R.id.text_person_user_name, "张三", null},
                {R.id.text_person_tel, "", "手机号不能为空！"}, {R.id.text_person_tel, P1, "紧急联系人的姓名不能为空！"},
                {R.id.text_person_helper_name, "李四", "紧急联系人的联系方式不能为空！"},
                {R.id.text_person_helper_tel, "1390000", "手机号码的格式不正确！"},
                {R.id.text_person_helper_tel, P2, null}, {R.id.text_person_tel, "1390000", "手机号码的格式不正确！"},
                {R.id.text_person_tel, P1, null}, {R.id.text_person_id_card, "3301", "请输入18位身份证号码！"},
                {R.id.text_person_id_card, "330106199001011234", null}};
        for (Object[] step : walk) {
            type(p, (Integer) step[0], (String) step[1]);
            // `press` returns the check message and dismisses its dialog, so the next step starts
            // with no dialog open.
            if (step[2] != null) assertEquals(step[2], press(p, R.id.button_person_save));
        }
        assertTrue("typing enabled Save", save.isEnabled());
        // Item 1 of the disabled list is 是; it reveals the disability-level row, which then
        // becomes a required field.
        choose(p, R.id.linear_person_disabled, 1);
        assertEquals("是", text(p, R.id.text_person_disabled));
        assertEquals(View.VISIBLE, p.findViewById(R.id.linear_person_disabled_level).getVisibility());
        assertEquals("伤残等级不能为空！", press(p, R.id.button_person_save));
        type(p, R.id.text_person_disabled_level, "二级");
        type(p, R.id.text_person_detail_address, "3幢201室");
        // Item 1 of the sex list is 女, as the reload below shows.
        choose(p, R.id.linear_person_sex, 1);
        p.findViewById(R.id.linear_person_address).performClick();
        GetAddrActivity g = follow(GetAddrActivity.class, 3000);
        // Waits for more than one row in the picker's list before clicking the address in row 0.
        assertTrue("an address", waitUntil(() -> ((RecyclerView) g.findViewById(R.id.getaddr_list)).getAdapter().getItemCount() > 1, 10000));
        row(g.findViewById(R.id.getaddr_list), 0).findViewById(R.id.getaddr_addr).performClick();
        // Picking an address finishes the picker and writes the address into the form below it.
        assertTrue(waitUntil(g::isDestroyed, 2000));
        assertEquals(STREET, text(p, R.id.text_person_address));
        // null means no check failed, so the form goes to the server and success comes back as a
        // toast.
        assertNull(press(p, R.id.button_person_save));
        assertTrue(waitUntil(() -> "更新成功！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        close(p);

        // The form is opened afresh, so every value below has to come back from the server.
        PersonalInfoActivity again = open(R.id.me_menu_personal_info, PersonalInfoActivity.class);
        assertTrue("saved data back", waitUntil(() -> "李四".equals(text(again, R.id.text_person_helper_name)), 10000));
        assertEquals("女", text(again, R.id.text_person_sex));
        assertEquals("是", text(again, R.id.text_person_disabled));
        assertEquals(View.VISIBLE, again.findViewById(R.id.linear_person_disabled_level).getVisibility());
        assertEquals("二级", text(again, R.id.text_person_disabled_level));
        assertEquals("330106199001011234", text(again, R.id.text_person_id_card));
        assertEquals(P2, text(again, R.id.text_person_helper_tel));
        assertEquals(STREET, text(again, R.id.text_person_address));
        assertEquals("3幢201室", text(again, R.id.text_person_detail_address));
    }

    /**
     * Health info saves height, blood type, the chronic-disease tree and allergies, and shows them
     * again on the next visit.
     */
    @Test
    public void healthInfoEditsTreeAndAllergyAndComesBack() throws Exception {
        addMember(P1, PW, "张三");
        meTab(signIn(P1));
        HealthInfoActivity h = open(R.id.me_menu_health_info, HealthInfoActivity.class);
        Spinner allergy = h.findViewById(R.id.spinner_health_allergy);
        // Loaded means the allergy spinner is at position 1 with the allergy details hidden and no
        // progress dialog left; editing earlier would race the loaded values.
        assertTrue("loaded: no allergy", waitUntil(() -> allergy.getSelectedItemPosition() == 1 && !spinnerShowing()
                && h.findViewById(R.id.linear_health_allergy_info).getVisibility() == View.GONE, 10000));
        View save = h.findViewById(R.id.button_health_save);
        type(h, R.id.text_health_height, "170");
        // Item 4 of the blood list is O型RH+.
        choose(h, R.id.linear_health_blood, 4);
        assertEquals("O型RH+", text(h, R.id.text_health_blood));

        RecyclerView tree = chronicTree(h);
        // rows: 无既往病史, 既往病史 (open), its seven diseases; the last is "other" with its own field
        ((CheckBox) row(tree, 2).findViewById(R.id.checkbox)).performClick();
        ((CheckBox) row(tree, 8).findViewById(R.id.checkbox)).performClick();
        // Runs the work the two clicks posted, so the parent's checkbox and the other-disease
        // field are updated before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Checking a child disease also checks its parent row.
        assertTrue("parent follows", ((CheckBox) row(tree, 1).findViewById(R.id.checkbox)).isChecked());
        TextView other = row(tree, 8).findViewById(R.id.checkbox_edit);
        assertEquals(View.VISIBLE, other.getVisibility());
        other.setText("痛风");
        // Confirming writes each checked name followed by ';', and the "other" row adds its typed
        // text after its label: 高血压, 其他疾病 and 痛风 give "高血压;其他疾病;痛风;".
        ShadowDialog.getLatestDialog().findViewById(R.id.health_chronic_confirm).performClick();
        assertEquals("高血压;其他疾病;痛风;", text(h, R.id.text_health_chronic));

        // Position 0 of the allergy spinner reveals the food and drug fields.
        allergy.setSelection(0);
        assertTrue(waitUntil(() -> h.findViewById(R.id.linear_health_allergy_info).getVisibility() == View.VISIBLE, 2000));
        type(h, R.id.text_health_allergy_food, "花生");
        type(h, R.id.text_health_allergy_drug, "青霉素");
        save.performClick();
        // Save shows a DoingDialog with this message while the request is out.
        assertEquals("正在保存中...", ((DoingDialog) ShadowDialog.getLatestDialog()).msg);
        assertTrue(waitUntil(() -> "更新成功！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        close(h);

        HealthInfoActivity again = open(R.id.me_menu_health_info, HealthInfoActivity.class);
        assertTrue("saved data back", waitUntil(() -> "170".equals(text(again, R.id.text_health_height)), 10000));
        assertEquals("O型RH+", text(again, R.id.text_health_blood));
        assertEquals("高血压;其他疾病;痛风;", text(again, R.id.text_health_chronic));
        // The spinner is set once the server's data has loaded, so the test waits for it.
        assertTrue(waitUntil(() -> ((Spinner) again.findViewById(R.id.spinner_health_allergy)).getSelectedItemPosition() == 0, 2000));
        assertEquals("花生", text(again, R.id.text_health_allergy_food));
        assertEquals("青霉素", text(again, R.id.text_health_allergy_drug));
        RecyclerView reloaded = chronicTree(again);
        // The reloaded tree keeps row 2 checked, leaves row 3 unchecked and refills the "other"
        // field.
        assertTrue(((CheckBox) row(reloaded, 2).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) row(reloaded, 3).findViewById(R.id.checkbox)).isChecked());
        assertEquals("痛风", text(row(reloaded, 8), R.id.checkbox_edit));
    }

    /**
     * When the server cannot be reached, both forms offer the copy saved on a previous visit, or a
     * blank form when there is no copy.
     */
    @Test
    public void infoFormsFallBackToLocalCopyOrBlankForm() throws Exception {
        addMember(P1, PW, "张三");
        meTab(signIn(P1));
        // These first visits load from the server and leave the local copies that the deletes
        // below require to exist.
        PersonalInfoActivity p = open(R.id.me_menu_personal_info, PersonalInfoActivity.class);
        assertTrue(waitUntil(() -> "张三".equals(text(p, R.id.text_person_user_name)), 10000));
        close(p);
        HealthInfoActivity h = open(R.id.me_menu_health_info, HealthInfoActivity.class);
        assertTrue(waitUntil(() -> !spinnerShowing(), 10000));
        close(h);
        // With the server stopped, every later load fails and the forms show the fallback prompts.
        server.stop();

        String local = "未获取到服务器数据，检测到存在本地数据，是否显示本地数据？";
        String blank = "未获取到服务器数据且无本地备份，是否重新填写提交？";
        PersonalInfoActivity p2 = open(R.id.me_menu_personal_info, PersonalInfoActivity.class);
        // Confirming the prompt fills the form from the local copy.
        assertEquals(local, answer(p2, true));
        assertEquals("张三", text(p2, R.id.text_person_user_name));
        close(p2);
        HealthInfoActivity h2 = open(R.id.me_menu_health_info, HealthInfoActivity.class);
        assertEquals(local, answer(h2, true));
        // The local health copy holds the loaded state, with the allergy spinner at position 1.
        assertEquals(1, ((Spinner) h2.findViewById(R.id.spinner_health_allergy)).getSelectedItemPosition());
        close(h2);

        // `delete` returns true only if the file existed, so this also proves the copies were
        // written.
        assertTrue(new File(Utils.getUserFilePath(), Config.personFileName).delete());
        assertTrue(new File(Utils.getUserFilePath(), Config.healthFileName).delete());
        PersonalInfoActivity p3 = open(R.id.me_menu_personal_info, PersonalInfoActivity.class);
        assertEquals(blank, answer(p3, true));
        // The blank form still takes the phone from the saved login settings.
        assertEquals("phone from the settings", P1, text(p3, R.id.text_person_tel));
        type(p3, R.id.text_person_user_name, "张三");
        assertTrue("typing enables Save", p3.findViewById(R.id.button_person_save).isEnabled());
        close(p3);
        HealthInfoActivity h3 = open(R.id.me_menu_health_info, HealthInfoActivity.class);
        assertEquals(blank, answer(h3, true));
        type(h3, R.id.text_health_height, "170");
        assertTrue("typing enables Save", h3.findViewById(R.id.button_health_save).isEnabled());
        // The blank health form still offers the full tree of 9 rows, the same count the health
        // test walks.
        assertEquals("a tree to choose from", 9, chronicTree(h3).getAdapter().getItemCount());
        close(h3);

        PersonalInfoActivity p4 = open(R.id.me_menu_personal_info, PersonalInfoActivity.class);
        // Cancelling the blank-form prompt finishes the screen.
        assertEquals(blank, answer(p4, false));
        assertTrue("取消 closes", p4.isFinishing());
    }

    @Test
    public void invitationFiguresCopyAndWithdrawal() throws Exception {
        // Each invitee earns 100 yuan, so one invitee gives the 100元 balance seen below.
        server.inviteReward = 100;
        addMember(P1, PW, "张三");
        MainActivity main = signIn(P1);
        // P1's invite code is read from the saved login info and given as invitePerson when P2
        // registers.
        String code = Config.getLoginInfo("invitecode", String.class, "");
        register(P2, "李四", new JSONObject().put("invitePerson", code));
        meTab(main);
        InvitationActivity inv = open(R.id.linear_invitation_info, InvitationActivity.class);
        assertEquals(code, text(inv, R.id.text_invitation_code));
        assertTrue(waitUntil(() -> "1人".equals(text(inv, R.id.text_invitation_sum)), 10000));
        assertEquals("100元", text(inv, R.id.text_invitation_withdraw));
        assertEquals("0元", text(inv, R.id.text_invitation_withdraw_applying));
        assertEquals("0元", text(inv, R.id.text_invitation_withdraw_history));
        // Tapping the copy row puts the code on the clipboard and shows a toast.
        inv.findViewById(R.id.linear_invitation_copy).performClick();
        assertEquals(code, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制邀请码！", ShadowToast.getTextOfLatestToast());

        WithDrawActivity w = open(R.id.button_invitation_withdraw, WithDrawActivity.class);
        assertEquals("可提现余额：100元", text(w, R.id.text_withdraw_balance));
        assertEquals("请输入要提现的金额！", press(w, R.id.button_withdraw_apply));
        // An amount above the balance is replaced by the balance: 500 becomes 100.
        type(w, R.id.edit_withdraw_amount, "500");
        assertEquals("capped at the balance", "100", text(w, R.id.edit_withdraw_amount));
        // Same pattern as the personal form: each step types a field and, when a message is given,
        // Save must fail with it. Here an account of one digit is too short, and 30 is under the
        // 50 yuan minimum.
        Object[][] walk = {{R.id.edit_withdraw_amount, "100", "请输入收款人账号！"},
                {R.id.edit_withdraw_account, "6", "收款账号长度非法，请重新确认收款账号！"},
                {R.id.edit_withdraw_account, "6222021234567890", "请输入收款人姓名！"},
                {R.id.edit_withdraw_account_name, "王五", null}, {R.id.edit_withdraw_amount, "30", "暂不支持低于50元的提现！"}};
        for (Object[] step : walk) {
            type(w, (Integer) step[0], (String) step[1]);
            if (step[2] != null) assertEquals(step[2], press(w, R.id.button_withdraw_apply));
        }
        type(w, R.id.edit_withdraw_amount, "60");
        type(w, R.id.edit_withdraw_remark, "第一次");
        w.findViewById(R.id.button_withdraw_apply).performClick();
        // A valid application first asks for confirmation, quoting the amount.
        assertEquals("是否确认申请提现60元？(注意：申请提现不可撤回！)", dialogText());
        pressDialog(true);
        assertTrue(waitUntil(() -> dialogText() != null && dialogText().startsWith("申请提现成功！"), 10000));
        pressDialog(true);
        // After success the balance drops by the amount, 100 minus 60 giving 40, and the amount
        // field is cleared.
        assertEquals("可提现余额：40元", text(w, R.id.text_withdraw_balance));
        assertEquals("", text(w, R.id.edit_withdraw_amount));

        WithDrawHistoryActivity his = open(R.id.text_withdraw_history, WithDrawHistoryActivity.class);
        RecyclerView list = his.findViewById(R.id.recycler_withdraw_history);
        // Two items are one record plus the list's footer row, the same footer the bills list
        // shows as 加载完成.
        assertTrue(waitUntil(() -> list.getAdapter().getItemCount() == 2 && row(list, 0) != null, 10000));
        View r = row(list, 0);
        assertEquals("王五", text(r, R.id.item_withdraw_history_text_account_name));
        assertEquals("60", text(r, R.id.item_withdraw_history_text_amount));
        // The collection account is shown masked: the 16-digit number keeps its first and last
        // three digits around eight stars.
        assertEquals("622********890", text(r, R.id.item_withdraw_history_text_account));
        assertEquals("账号类型：银行卡", text(r, R.id.item_withdraw_history_text_account_type));
        assertEquals("已提交", text(r, R.id.item_withdraw_history_text_status));
        assertEquals("备注：第一次", text(r, R.id.item_withdraw_history_text_remark));
        assertTrue(text(r, R.id.item_withdraw_history_text_apply_time).startsWith("申请时间：20"));
        close(his);
        close(w);

        // Going back to the invitation screen reloads its figures: 60 pending and 40 available.
        assertTrue("figures refreshed on return", waitUntil(() -> "60元".equals(text(inv, R.id.text_invitation_withdraw_applying)), 10000));
        assertEquals("40元", text(inv, R.id.text_invitation_withdraw));
        close(open(R.id.linear_invitation_withdraw_history, WithDrawHistoryActivity.class));
        WithDrawActivity w2 = open(R.id.button_invitation_withdraw, WithDrawActivity.class);
        assertEquals("可提现余额：40元", text(w2, R.id.text_withdraw_balance));
        // The account and name from the last application are kept for the next one.
        assertEquals("account kept", "6222021234567890", text(w2, R.id.edit_withdraw_account));
        assertEquals("王五", text(w2, R.id.edit_withdraw_account_name));
    }

    /**
     * The withdrawal history loads in pages, appends the next page once at the end, starts over on
     * a pull and closes after a failed load.
     */
    @Test
    public void withdrawHistoryPagesRefreshesAndClosesOnError() throws Exception {
        // A 1000 balance covers thirteen withdrawals of 50.
        server.inviteReward = 1000;
        addMember(P1, PW, "张三");
        signIn(P1);
        register(P2, "李四", new JSONObject().put("invitePerson", Config.getLoginInfo("invitecode", String.class, "")));
        Peer phone = peer(P1, PW); // the same member on another phone
        // Twelve applications with remarks 第1次 to 第12次, made outside this screen.
        for (int i = 1; i <= 12; i++) withdraw(phone, i);
        WithDrawHistoryActivity his = launch(WithDrawHistoryActivity.class);
        RecyclerView list = his.findViewById(R.id.recycler_withdraw_history);
        // The first page is 10 records plus the footer row, 11 items.
        assertTrue("first page", waitUntil(() -> list.getAdapter().getItemCount() == 11 && row(list, 0) != null, 10000));
        assertEquals("newest first", "备注：第12次", text(row(list, 0), R.id.item_withdraw_history_text_remark));
        // Position 10 is the footer; reaching it should trigger the next page.
        list.smoothScrollToPosition(10);
        assertTrue(waitUntil(() -> ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == 10
                && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE, 3000));
        list.smoothScrollBy(0, -1); // a touch at the end stops it there again before the next page comes
        list.stopScroll();
        // The second page adds the remaining two records: 12 records plus the footer make 13.
        assertTrue("next page at the end", waitUntil(() -> list.getAdapter().getItemCount() == 13, 15000));
        pause(6000); // the second answer lands
        // The duplicate answer must not add the same page again.
        assertEquals("appended once", 13, list.getAdapter().getItemCount());
        // Row 11 is the oldest record; the footer follows at 12.
        assertEquals("备注：第1次", text(row(list, 11), R.id.item_withdraw_history_text_remark));

        withdraw(phone, 13);
        // A pull reloads from the first page, so the list drops back to 11 items, headed by the
        // new 13th record.
        refresh(his.findViewById(R.id.swipe_refresh_layout_withdraw_history));
        assertTrue("refresh: first page again", waitUntil(() -> list.getAdapter().getItemCount() == 11 && row(list, 0) != null
                && "备注：第13次".equals(text(row(list, 0), R.id.item_withdraw_history_text_remark)), 10000));

        server.stop();
        refresh(his.findViewById(R.id.swipe_refresh_layout_withdraw_history));
        // With the server stopped, the pull ends in an error dialog mentioning the server, and
        // confirming it finishes the screen.
        assertTrue("the error (disconnected or timed out)", answer(his, true).contains("服务器"));
        assertTrue("its OK closes", his.isFinishing());
    }

    @Test
    public void billsAndGiftShipping() throws Exception {
        // The shipping details go in as registration fields; `register` also pays one order, and
        // the lines below add a second paid order and ship the gift.
        register(P1, "张三", new JSONObject().put("shipname", "张三").put("shiptele", P1).put("shipaddress", "杭州市西湖区文三路1号"));
        String second = server.createOrder(P1);
        server.markPaid(second);
        server.shipGift(P1, "SF1234567890");
        MainActivity main = signIn(P1);
        meTab(main);
        PayBillsActivity bills = open(R.id.linear_pay_bills, PayBillsActivity.class);
        RecyclerView list = bills.findViewById(R.id.recyclerview_pay_bills);
        // Two orders plus the footer row make 3 items.
        assertTrue(waitUntil(() -> list.getAdapter().getItemCount() == 3 && row(list, 2) != null, 10000));
        assertEquals(second, text(row(list, 1), R.id.text_out_trade_no));
        assertEquals("会员年费", text(row(list, 1), R.id.text_product));
        assertEquals(server.vipPrice, text(row(list, 1), R.id.text_price));
        assertTrue(text(row(list, 1), R.id.text_time).startsWith("20"));
        assertEquals("加载完成", text(row(list, 2), R.id.recycler_load_tips));
        close(bills);

        ShippingActivity ship = open(R.id.linear_shipping_info, ShippingActivity.class);
        assertTrue(waitUntil(() -> "SF1234567890".equals(text(ship, R.id.text_shipping_track)), 10000));
        assertEquals("张三", text(ship, R.id.text_shipping_name));
        assertEquals("杭州市西湖区文三路1号", text(ship, R.id.text_shipping_address));
        // Tapping the tracking row copies the tracking number and confirms with a toast.
        ship.findViewById(R.id.linear_shipping_track).performClick();
        assertEquals("SF1234567890", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("SF1234567890 已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Account binding shows the signed-in phone, refuses a phone change and fails a WeChat
     * binding.
     */
    @Test
    public void accountBindingShowsPhoneAndRefusesWechat() throws Exception {
        addMember(P1, PW, "张三");
        meTab(signIn(P1));
        AccountBindActivity a = open(R.id.me_menu_account_bind, AccountBindActivity.class);
        assertEquals(P1, text(a, R.id.text_bind_telephone));
        assertEquals("暂不提供更换手机号服务，请等待后续更新!", press(a, R.id.button_bind_telephone));
        a.findViewById(R.id.button_bind_wechat).performClick();
        // With no WeChat app on the device, the bind button only shows this toast.
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
        // were WeChat there, it would call back with a sign-in code; the stand-in refuses it
        SendAuth.Resp granted = new SendAuth.Resp();
        granted.code = "wxcode1";
        // The callback is delivered straight to WXEntryActivity, as WeChat would send it.
        launch(wechat(WXEntryActivity.class, granted));
        assertTrue(waitUntil(() -> "绑定失败!".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // After the failure the bind button is usable again and no auth code is kept in `Config`.
        assertTrue(a.findViewById(R.id.button_bind_wechat).isEnabled());
        assertEquals("", Config.WX_Auth_CODE);
    }

    /**
     * An unpaid renewal leaves the expiry as it was; a paid one moves it a year on.
     */
    @Test
    public void renewalUnpaidKeepsExpiryPaidAddsAYear() throws Exception {
        addMember(P1, PW, "张三");
        MainActivity main = signIn(P1);
        meTab(main);
        // The expiry before any payment, used by both halves of the test.
        String expiry = text(main, R.id.text_me_vip_expire_date);

        WXPayEntryActivity pay = startPayment();
        // Pay without a chosen payment type is refused with this message.
        assertEquals("请选择支付方式！", press(pay, R.id.text_goto_pay));
        ((CheckBox) pay.findViewById(R.id.checkbox_pay_type)).setChecked(true);
        pay.findViewById(R.id.text_goto_pay).performClick(); // to WeChat (absent here)
        // The server never recorded this order as paid, so the app shows a failure even though
        // WeChat reported success.
        finishPayment(pay, "支付失败");
        assertEquals("取消充值", ShadowToast.getTextOfLatestToast());
        // Closes the renewal screen, now on top once the pay screen is gone, to return to the Me
        // tab.
        close(current());
        assertEquals("unpaid: expiry kept", expiry, text(main, R.id.text_me_vip_expire_date));
        // Both the shown date and the saved "closetime" keep the old expiry.
        assertEquals(expiry, Config.getLoginInfo("closetime", String.class, ""));
        assertNull(dialogText());

        WXPayEntryActivity again = startPayment();
        // Marks the new order paid on the server by the 20-digit number the screen shows, before
        // WeChat's callback arrives.
        assertTrue(server.markPaid(text(again, R.id.text_pay_order_details))); // paid, as a payment notice would record
        finishPayment(again, "支付成功");
        assertEquals("会员充值成功！", ShadowToast.getTextOfLatestToast());
        close(current());
        // Back on the Me tab the app reports the renewal and shows the new expiry.
        assertTrue(waitUntil(() -> "续费成功！".equals(dialogText()), 2000));
        SimpleDateFormat day = new SimpleDateFormat("yyyy年MM月dd日");
        Calendar next = Calendar.getInstance();
        // The expected date is the old expiry plus one calendar year, both in the same pattern.
        next.setTime(day.parse(expiry));
        next.add(Calendar.YEAR, 1);
        assertEquals(day.format(next.getTime()), text(main, R.id.text_me_vip_expire_date));
    }

    /**
     * Bracelet binding checks the number's format, refuses a bracelet bound to another account and
     * then binds a free one.
     */
    @Test
    public void braceletChecksThenBinds() throws Exception {
        addMember(P1, PW, "张三");
        addMember(P2, PW, "李四");
        signIn(P1);
        // P2 binds bracelet ...002 first from another connection, so P1's attempt on it must be
        // refused.
        peer(P2, PW).request(new JSONObject().put("opt", "bindBracelet").put("braceletid", "860000000000002").put("username", P2));
        BindBraceletActivity b = launch(BindBraceletActivity.class);
        assertEquals("请输入手环编号！", press(b, R.id.button_bind_bracelet));
        // An 11-digit number fails the format check; the 15-digit numbers below pass it.
        type(b, R.id.edit_bracelet_id, "86000000000");
        assertEquals("手环编号格式错误！", press(b, R.id.button_bind_bracelet));
        type(b, R.id.edit_bracelet_id, "860000000000002");
        b.findViewById(R.id.button_bind_bracelet).performClick();
        // The check runs behind a DoingDialog showing 正在验证...
        assertEquals("正在验证..", ((DoingDialog) ShadowDialog.getLatestDialog()).msg);
        assertTrue(waitUntil(() -> "该手环已被其他用户绑定".equals(dialogText()), 10000));
        pressDialog(true);
        // The spaces around the number are stripped: the saved id has none.
        type(b, R.id.edit_bracelet_id, " 860000000000001 ");
        b.findViewById(R.id.button_bind_bracelet).performClick();
        assertTrue(waitUntil(() -> "绑定手环成功！".equals(dialogText()), 10000));
        pressDialog(true);
        assertEquals("860000000000001", Config.getLoginInfo("braceletid", String.class, ""));
        // Once bound, the number field is disabled and the button reads 已绑定.
        assertFalse(b.findViewById(R.id.edit_bracelet_id).isEnabled());
        assertEquals("已绑定", text(b, R.id.button_bind_bracelet));
        close(b);
        // A fresh screen shows the saved id, with binding disabled.
        BindBraceletActivity b2 = launch(BindBraceletActivity.class);
        assertEquals("860000000000001", text(b2, R.id.edit_bracelet_id));
        assertFalse(b2.findViewById(R.id.button_bind_bracelet).isEnabled());
    }

    // ---- helpers ----

    /** The saved login of a user the server knows; returns MainActivity once online. */
    private MainActivity signIn(String phone) throws Exception {
        // background running allowed earlier, so MainActivity does not ask for it
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Signs in with the shared password PW, then waits until the server counts the phone as
        // online, so later requests have a live session.
        MainActivity main = autoLogin(phone, PW);
        assertTrue(waitUntil(() -> server.isOnline(phone), 10000));
        return main;
    }

    /** A member registered from another phone (extra fields as register takes them), with a paid year. */
    private void register(String phone, String name, JSONObject extra) throws Exception {
        // The Peer connects on the server's long port and is closed by try-with-resources. The
        // caller's `extra` object is changed in place by the `put` calls, so its own fields and
        // the registration fields travel in one request.
        try (Peer p = new Peer(server.getLongPort())) {
            JSONObject r = p.request(extra.put("opt", "register").put("username", phone).put("password", PW).put("user", name).put("type", "common"));
            // Any "error" key fails the test, with the whole reply as the message.
            assertFalse(r.toString(), r.has("error"));
        }
        // Pays a newly created order, giving the account a paid year.
        server.markPaid(server.createOrder(phone));
    }

    private static void withdraw(Peer phone, int n) throws Exception {
        // Each call withdraws 50 to the same account holder; the remark 第n次 is what the history
        // tests use to tell records apart and check their order.
        JSONObject r = phone.request(new JSONObject().put("opt", "withdraw").put("username", P1).put("withdraw", 50)
                .put("collection_account", "6222021234567890").put("collection_name", "王五").put("collection_type", 1).put("remark", "第" + n + "次"));
        assertFalse(r.toString(), r.has("error"));
    }

    private <T extends Activity> T open(int id, Class<T> cls) {
        // The view is looked up on the screen on top, so it has to belong to that screen; `follow`
        // then waits up to 5 seconds for the started activity.
        current().findViewById(id).performClick();
        return follow(cls, 5000);
    }

    private void close(Activity a) {
        // Waits for destruction, not just finishing, so the next `open` finds the screen below on
        // top.
        a.finish();
        assertTrue(waitUntil(a::isDestroyed, 3000));
    }

    private static String text(Activity a, int id) {
        // The id must name a TextView or a subclass on the activity; any other view type fails the
        // cast.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * `setText` fires the field's TextWatchers as typing would; the tests rely on this to enable
     * Save.
     */
    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** Clicks; returns the check message it shows (then dismissed), or null. */
    private static String press(Activity a, int id) {
        // Idling the main looper runs the click's posted work, so any check dialog is showing
        // before it is read.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = dialogText();
        // Confirms the dialog so the next step starts with none open.
        if (shown != null) pressDialog(true);
        return shown;
    }

    /**
     * Waits for the StatusDialog this screen shows (MainActivity below may show its own when the
     * server is gone), presses confirm or cancel, returns its message.
     */
    private String answer(Activity a, boolean confirm) {
        // A one-element array carries the lambda's result out, because a captured local must be
        // effectively final.
        Dialog[] found = new Dialog[1];
        assertTrue("no dialog on " + a, waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only a showing StatusDialog whose base context is this activity counts, so a
                // dialog MainActivity shows beneath is ignored; if several match, the last one in
                // the list wins.
                if (d instanceof StatusDialog && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == a) found[0] = d;
            }
            return found[0] != null;
        }, 10000));
        // The message comes from `alarm_context`, read before the button is pressed.
        String shown = ((TextView) found[0].findViewById(R.id.alarm_context)).getText().toString();
        found[0].findViewById(confirm ? R.id.alarm_confirm : R.id.alarm_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** Picks an item of the single-choice list a row opens. */
    private static void choose(Activity a, int rowId, int item) {
        a.findViewById(rowId).performClick();
        // The row's click is expected to show a single-choice AlertDialog as the latest one.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the item lets the dialog's own listener run, as a tap would, and idling then
        // applies its result to the form.
        shadowOf(list).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean spinnerShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Any showing DoingDialog counts as work in progress.
            if (d instanceof DoingDialog && d.isShowing()) return true;
        }
        return false;
    }

    /** The row at a position of a list, scrolled into view; null before it is laid out. */
    private static View row(RecyclerView list, int position) {
        // A position past the adapter's count has no row yet, so null lets `waitUntil` poll
        // instead of failing.
        if (position >= list.getAdapter().getItemCount()) return null;
        list.scrollToPosition(position);
        // Scrolling only requests layout; idling the looper lays the row out so its holder can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        // The holder is still null when the row has not been laid out.
        return h == null ? null : h.itemView;
    }

    private RecyclerView chronicTree(Activity a) {
        // Each call clicks the row and opens a new tree dialog; the latest shown dialog is taken
        // as that dialog.
        a.findViewById(R.id.linear_health_chronic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.health_chronic_recycler);
    }

    /** Header picture menu item; returns the intent the app starts for a result. */
    private static Intent headerMenu(MainActivity main, int item) {
        // Clicking the header picture shows a PopupMenu; its listener is called directly with the
        // chosen item, as a tap would do.
        main.findViewById(R.id.me_image_header).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        // Both menu items start their picker for a result, so the intent is taken from the
        // for-result record.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** A pull on the list, as the user's swipe ends (the layout's refresh listener). */
    private static void refresh(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout stores its refresh listener in the private field `mListener`;
        // reflection reads it and calls `onRefresh` directly, which is what the layout calls when
        // a pull ends.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    /** What WeChat sends back to the app's entry screens after a request (its callback intent). */
    private Intent wechat(Class<? extends Activity> cls, BaseResp resp) {
        // The response object writes its fields into the bundle that becomes the intent's extras.
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp?appid=app", pkg = "com.tencent.mm";
        // The SDK version number is passed unchanged to both the extra and the checksum.
        int sdk = 0x27000D00;
        // The checksum is computed by the WeChat SDK from the same content, version and package
        // that are put beside it, so the extras stay consistent with each other.
        return new Intent(app, cls).putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", sdk).putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, pkg));
    }

    /** Me → renew → pay: the order screen once it shows its order. */
    private WXPayEntryActivity startPayment() {
        // The pay screen opens from the renewal screen, which opens from the Me tab.
        open(R.id.text_vip_renew, RenewActivity.class);
        WXPayEntryActivity pay = open(R.id.linear_pay, WXPayEntryActivity.class);
        // The screen is returned only once a 20-digit order number shows, since `markPaid` needs
        // that number.
        assertTrue("order number shown", waitUntil(() -> text(pay, R.id.text_pay_order_details).matches("\\d{20}"), 10000));
        return pay;
    }

    /** WeChat reports the payment done; the app asks the server, shows its answer, and the user goes back. */
    private void finishPayment(WXPayEntryActivity pay, String result) {
        // WeChat always reports success here; the expected `result` depends on what the server has
        // recorded for the order.
        PayResp done = new PayResp();
        done.errCode = BaseResp.ErrCode.ERR_OK;
        launch(wechat(WXPayEntryActivity.class, done));
        // Up to 20 seconds, since the app asks the server before showing the result.
        assertTrue(waitUntil(() -> result.equals(text(pay, R.id.text_pay_result)), 20000));
        pay.findViewById(R.id.button_close_pay).performClick();
        // Leaving the pay screen asks for confirmation first; confirming it finishes the screen,
        // and the wait below makes sure it is gone before the caller goes on.
        assertEquals("确认返回上一级？", dialogText());
        pressDialog(true);
        assertTrue(waitUntil(pay::isDestroyed, 3000));
    }
}
