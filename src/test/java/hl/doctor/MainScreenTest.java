/*
 * Robolectric tests of MainActivity and the screens it leads to, built on SosBase, which provides
 * the server, main, ME, PW and helpers such as open, near, callSos and the dialog helpers. Each
 * test prepares state before launching: Config.LoginInfo or a saved login, shared-preference
 * flags, shadowed settings and server fields. It then checks what the app shows or starts: the
 * dialog stack, toasts, started intents, notifications and the pager position. The flags saved
 * through SharedPreferenceUtil decide which guide and permission prompts appear, so tests save
 * them to keep unrelated dialogs out.
 */
package hl.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import hl.doctor.guide.GuideActivity;
import hl.doctor.lib.Config;
import hl.doctor.manager.VersionActivity;
import hl.doctor.sos.AudioSOSActivity;
import hl.doctor.sos.SOSActivity;
import hl.doctor.utils.SharedPreferenceUtil;
import hl.doctor.view.HLViewPager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The main screen: tabs, leaving, reminders and prompts, re-login, update, guide, notifications, SOS screens. */
public class MainScreenTest extends SosBase {
    /**
     * The second user who chats with ME, sends a friend request and calls SOS in the notification
     * test.
     */
    static final String OTHER = "13900000001";

    static HLViewPager pager(MainActivity m) {
        return m.findViewById(R.id.main_viewpager);
    }

    @Test
    public void tabsSetTitleAndBadgesAndBackTwiceLeaves() throws Exception {
        open(0, "赵会员");
        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        TextView title = main.findViewById(R.id.title);
        // Page 2, the SOS page, is where the main screen opens.
        assertEquals("starts on the SOS tab", 2, pager(main).getCurrentItem());
        String[] names = {"橙信", "知识", "一键救援", "我的"};
        // Visits every tab and ends on 2, so the next step starts from the SOS page.
        for (int i : new int[]{0, 1, 3, 2}) {
            tabs.getTabAt(i).view.performClick();
            assertEquals(i, pager(main).getCurrentItem());
            assertEquals(names[i], title.getText().toString());
        }
        View badge = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_badge);
        // Because the current tab is not the knowledge tab, the pushed article shows as a badge on
        // tab 1.
        server.addKnowledge(new JSONObject().put("type", "急救技能").put("title", "止血").put("author", "平台")
                .put("style", "0").put("picture", "knowledge.png"), "<p>止血</p>");
        assertTrue("knowledge badge", waitUntil(() -> badge.getVisibility() == View.VISIBLE, 10000));
        tabs.getTabAt(1).view.performClick();
        assertEquals(View.GONE, badge.getVisibility());

        // The first back press only shows a toast; the second moves the task to the background
        // without finishing the activity.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        assertTrue("into the background, still running", shadowOf(main).isTaskMovedToBack() && !main.isFinishing());

        // With isLogin false, the SOS button keeps page 2 and shows the members-only dialog.
        Config.isLogin = false; // as after a visitor's (SMS) login
        main.findViewById(R.id.image_main_sos).performClick();
        assertEquals(2, pager(main).getCurrentItem());
        assertEquals("此功能仅限注册会员使用！", dialogText());
    }

    /**
     * The pattern matches the closetime format used in these tests; for example, day(7) is the
     * date a week from today.
     */
    static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat("yyyy年MM月dd日").format(c.getTime());
    }

    /** MainActivity as the login leaves it for a member whose membership ends on that day. */
    MainActivity memberUntil(String closetime) throws Exception {
        Config.LoginInfo = new JSONObject().put("persontype", 0).put("username", ME).put("user", "赵会员").put("closetime", closetime);
        return launch(MainActivity.class);
    }

    /**
     * Waits for destroy so that the next launch builds a fresh MainActivity.
     */
    void close(MainActivity m) {
        m.finish();
        assertTrue(waitUntil(m::isDestroyed, 3000));
    }

    @Test
    public void membershipRemindersAndReLoginWithoutLoginInfo() throws Exception {
        // Marking the guide and permission prompts as already shown keeps them off the dialog
        // list.
        SharedPreferenceUtil.getInstance().saveIsShowGuide(app);
        SharedPreferenceUtil.getInstance().savePermissionInfo(app);
        // Closing in 7 days gives the seven-day reminder, 0 gives the ends-today reminder, and 8
        // gives no dialog.
        for (int days : new int[]{7, 0, 8}) {
            MainActivity m = memberUntil(day(days));
            assertEquals(days == 7 ? List.of("您的会员还有7天即将到期，请尽快充值！")
                    : days == 0 ? List.of("您的会员今天结束就到期了，请尽快充值！") : List.of(), dialogs());
            // The 8-day case has no dialog to press.
            if (days != 8) pressDialog(true);
            close(m);
        }
        // A closing date of yesterday blocks entry, sends the user to login and clears LoginInfo.
        memberUntil(day(-1));
        assertEquals("您已欠费，续费后才可登录", dialogText());
        pressDialog(true);
        follow(LoginActivity.class, 3000);
        assertNull(Config.LoginInfo);
        // An empty closing date gives the dialog saying member info could not be fetched.
        memberUntil("");
        assertEquals("获取会员信息失败，请重新登录", dialogText());
        pressDialog(true);
        follow(LoginActivity.class, 3000);

        Config.LoginInfo = null; // the login info is gone
        launch(MainActivity.class);
        assertEquals("未检测到登录信息或登录信息已过期，请重新登录！", dialogText());
        pressDialog(true);
        // The login screen is told through the isLogined extra that a login had existed.
        assertTrue(follow(LoginActivity.class, 3000).getIntent().getBooleanExtra("isLogined", false));
    }

    @Test
    public void helpersAreAskedForSettingsAndOnceForBackgroundRunning() throws Exception {
        server.addUser(ME, PW, "王志愿", 1);
        SharedPreferenceUtil.getInstance().saveIsShowGuide(app);
        // Denying overlays and notifications makes both settings prompts appear.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        String overlay = "为了方便您能随时收到求救信息，建议您允许本软件在其他应用上层显示";
        String lockScreen = "建议您打开锁屏通知,以方便随时接收附近的求救信息";
        main = autoLogin(ME, PW);
        // Three dialogs are stacked; pressDialog answers the top one first, the background-running
        // prompt, as the first started intent shows.
        assertEquals(Arrays.asList(overlay, lockScreen,
                "强烈建议您允许本软件后台运行, 同时建议设置为自启动, 以方便您不会错过求救信号.(若已设置，可忽略此提示)"), dialogs());
        pressDialog(true);
        // The first vendor autostart page this host resolves.
        assertEquals("the first vendor page this host has", "com.miui.permcenter.autostart.AutoStartManagementActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        pressDialog(true);
        Intent notify = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notify.getAction());
        assertEquals("hl.doctor", notify.getStringExtra("android.provider.extra.APP_PACKAGE"));
        pressDialog(true);
        Intent draw = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, draw.getAction());
        assertEquals("package:hl.doctor", draw.getDataString());

        close(main);
        launch(MainActivity.class);
        // After a relaunch, only the two settings prompts return; the background prompt is asked
        // once.
        assertEquals(Arrays.asList(overlay, lockScreen), dialogs());
    }

    @Test
    public void newerServerVersionOffersTheUpdateAndOldApksGo() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), Config.default_storage);
        // An apk named like an older app build and an unrelated file: starting up deletes the apk
        // and keeps the other file.
        File apk = new File(dir, "hldoctor_0.2.0.apk"), kept = new File(dir, "notes.txt");
        Files.write(apk.toPath(), new byte[]{1});
        Files.write(kept.toPath(), new byte[]{1});
        server.addUser(ME, PW, "赵会员", 0);
        server.markPaid(server.createOrder(ME));
        SharedPreferenceUtil.getInstance().saveIsShowGuide(app);
        SharedPreferenceUtil.getInstance().savePermissionInfo(app);
        // A newer server version makes the app offer the update.
        server.version = "0.10.0";
        main = autoLogin(ME, PW);
        assertFalse(apk.exists());
        assertTrue(kept.exists());
        awaitDialog("检查到新版本APP，是否更新？", 15000);
        pressDialog(true);
        VersionActivity version = follow(VersionActivity.class, 3000);

        version.finish();
        close(main);
        // A version in this other form gives the error dialog instead.
        server.version = "1.0";
        launch(MainActivity.class);
        awaitDialog("服务器软件版本错误，请通知运维人员", 15000);
    }

    @Test
    public void firstRunGuideReturnsOnceThenHighlightsSosAndRadius() throws Exception {
        server.addUser(ME, PW, "赵会员", 0, LAT, LON);
        server.markPaid(server.createOrder(ME));
        // The guide flag is not saved, so the guide opens on login.
        SharedPreferenceUtil.getInstance().savePermissionInfo(app);
        main = autoLogin(ME, PW);
        GuideActivity guide = follow(GuideActivity.class, 5000);
        ViewPager2 pages = guide.findViewById(R.id.guide_view_page);
        ViewGroup dots = guide.findViewById(R.id.point_view);
        assertEquals(5, pages.getAdapter().getItemCount());
        assertEquals(5, dots.getChildCount());
        pages.setCurrentItem(1, false);
        later(100);
        // The dot for page 1 takes the highlight colour.
        assertEquals(0xFFFF7F00, ((GradientDrawable) dots.getChildAt(1).getBackground()).getColor().getDefaultColor());
        // Back moves one page back rather than closing the guide.
        guide.onBackPressed(); // a page back
        assertEquals(0, pages.getCurrentItem());
        assertFalse(guide.isFinishing());
        pages.setCurrentItem(4, false);
        // Clears earlier starts so that the null check below sees only starts caused by
        // start_main.
        clearStarts();
        later(100);
        // The skip control is hidden on the last page.
        assertEquals(View.GONE, guide.findViewById(R.id.skip).getVisibility());
        guide.findViewById(R.id.start_main).performClick();
        assertTrue(guide.isFinishing());
        assertNull("back to the main screen it came from", shadowOf(app).getNextStartedActivity());
        assertTrue(waitUntil(guide::isDestroyed, 3000));

        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The highlight masks are added as the decor view's last child.
        View mask = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(texts(mask).contains("点击这里一键求救"));
        tap(mask);
        View mask2 = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(texts(mask2).contains("点击切换搜索半径"));
        // The shown flag is saved once the first mask is passed.
        assertTrue(SharedPreferenceUtil.getInstance().getIsShown(app));
        tap(mask2);
        assertFalse(texts(decor).contains("点击切换搜索半径"));

        close(main);
        clearStarts();
        launch(MainActivity.class);
        // The guide does not start again on a later launch.
        assertNull("shown once", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationsForEachKindOpenTheirTab() throws Exception {
        open(1, "王志愿");
        Peer other = near(OTHER, "张三", 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server.addKnowledge(new JSONObject().put("type", "急救技能").put("title", "止血").put("author", "平台")
                .put("style", "0").put("picture", "knowledge.png"), "<p>止血</p>");
        // A chat, a message, a friend request and an SOS from OTHER, together with the added
        // article, produce notifications 0 to 3 with the texts below.
        String chatId = other.request(new JSONObject().put("opt", "chat").put("username", new JSONArray().put(OTHER).put(ME))
                .put("type", 1).put("creator", OTHER)).getString("chatid");
        other.request(new JSONObject().put("opt", "message").put("chatid", chatId).put("type", 1).put("content", "你好"));
        other.request(new JSONObject().put("opt", "apply").put("data", ME));
        callSos(other, OTHER);
        String[] texts = {"收到了1条橙信消息", "您收到了一条求救信号！请迅速查看", "您收到了一条好友申请!", "知识库更新知识啦！"};
        assertTrue(waitUntil(() -> shadowOf(nm).getNotification(0) != null && shadowOf(nm).getNotification(1) != null
                && shadowOf(nm).getNotification(2) != null && shadowOf(nm).getNotification(3) != null, 15000));
        PendingIntent[] taps = new PendingIntent[4];
        for (int id = 0; id < 4; id++) {
            Notification n = shadowOf(nm).getNotification(id);
            assertEquals(texts[id], n.extras.getString(Notification.EXTRA_TEXT));
            taps[id] = n.contentIntent;
        }
        // The SOS also raises a dialog, which is declined.
        awaitDialog("距离您111.19米处，有人发出了求救信号，是否前往救助？", 5000);
        pressDialog(false);

        // Pairs of notification id and expected tab: knowledge 3 opens tab 1, chat 0 opens tab 0,
        // SOS 1 opens tab 2.
        int[][] tapAndTab = {{3, 1}, {0, 0}, {1, 2}};
        for (int[] t : tapAndTab) {
            taps[t[0]].send();
            assertEquals(main, follow(MainActivity.class, 3000));
            assertEquals(t[1], pager(main).getCurrentItem());
            // Sending a notification's intent clears all notifications.
            assertTrue("cleared", shadowOf(nm).getAllNotifications().isEmpty());
        }
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).view.performClick();
        // The friend request names no tab, so the pager stays on tab 3.
        taps[2].send(); // a friend request names no tab
        assertEquals(main, follow(MainActivity.class, 3000));
        assertEquals(3, pager(main).getCurrentItem());
    }

    @Test
    public void hostStartsSosConfirmationAndAudioSos() throws Exception {
        open(0, "赵会员");
        main.startActivityForResult(new Intent(main, SOSActivity.class), 3333);
        SOSActivity confirm = follow(SOSActivity.class, 3000);
        // The countdown shows 4 or 5, depending on how much time has already passed.
        assertTrue(((TextView) confirm.findViewById(R.id.text_sos_count_down)).getText().toString().matches("[45]"));
        confirm.findViewById(R.id.text_sos_cancel_sos).performClick();
        assertTrue(waitUntil(confirm::isDestroyed, 3000));
        assertEquals("取消求救", ShadowToast.getTextOfLatestToast());

        main.startActivityForResult(new Intent(main, SOSActivity.class), 3333);
        SOSActivity again = follow(SOSActivity.class, 3000);
        // Letting the countdown run out returns RESULT_OK and sends the SOS.
        later(5000); // nobody cancels
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(waitUntil(() -> !TextUtils.isEmpty(sos.send_sos_id), 15000));
        assertTrue("sent", ShadowToast.showedToast("已发送求救信号！"));

        AudioSOSActivity audio = launch(AudioSOSActivity.class);
        // Without the picture-in-picture feature, shrinking shows the low-memory dialog.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        audio.findViewById(R.id.image_audio_shrink).performClick();
        assertEquals("手机内存太低，不支持画中画模式！", dialogText());
        pressDialog(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // Leaving the activity enters picture-in-picture mode once the feature is present.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(audio); // leaving shrinks it
        assertTrue(audio.isInPictureInPictureMode());
        // The mode-changed callback is called by hand to swap the layouts.
        audio.onPictureInPictureModeChanged(true, new Configuration()); // as the system answers
        assertEquals(View.GONE, audio.findViewById(R.id.linear_sos_audio_main).getVisibility());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.linear_sos_audio_in_picture).getVisibility());
        audio.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.linear_sos_audio_main).getVisibility());
    }
}
