/*
 * Drives the app's settings screens under Robolectric and checks what each action leaves behind.
 * Each test registers a member, logs in with the saved login through openSettings, and reaches the
 * settings screen from the Me tab. It then clicks real views and checks the dialog texts, the
 * files under Config.storage, the shared preferences, the media players and the intents the app
 * starts. openSettings stores the main screen in the main field, and the log-out test reads it.
 * The helpers at the bottom read texts, rows and media-store entries the way the screens show
 * them.
 */
package hl.doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hl.doctor.lib.Config;
import hl.doctor.manager.AboutActivity;
import hl.doctor.manager.HarddiskActivity;
import hl.doctor.manager.RePasswordActivity;
import hl.doctor.manager.ReSOSMusicActivity;
import hl.doctor.manager.SystemActivity;
import hl.doctor.manager.VersionActivity;
import hl.doctor.manager.harddisk.OneDirctory;
import hl.doctor.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Settings jobs: the menu, log out, factory reset, about, password, storage, SOS ring, update. */
public class SettingsTest extends AppTest {
    /**
     * Credentials of the member that openSettings always logs in with; the SOS ring test registers
     * this phone as a volunteer instead.
     */
    private static final String PHONE = "13900001601", PW = "pw1601";
    /**
     * Set by openSettings; the log-out test expects it to be destroyed once the login screen is
     * up.
     */
    private MainActivity main;

    /**
     * Opens each settings row in turn and requires the back button to return to this same settings
     * instance, not a new one. It ends by reaching settings again from the SOS tab.
     */
    @Test
    public void settingsMenuFromMeAndSosOpensEachScreen() throws Exception {
        addMember(PHONE, PW, "周九");
        SystemActivity settings = openSettings();
        // A LinkedHashMap keeps the put order, so the screens always open in the listed sequence
        // and a failure is repeatable.
        Map<Integer, Class<? extends Activity>> rows = new LinkedHashMap<>();
        rows.put(R.id.chanage_password, RePasswordActivity.class);
        rows.put(R.id.harddisk_manager, HarddiskActivity.class);
        rows.put(R.id.version_update, VersionActivity.class);
        rows.put(R.id.change_music, ReSOSMusicActivity.class);
        rows.put(R.id.about, AboutActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> row : rows.entrySet()) {
            settings.findViewById(row.getKey()).performClick();
            Activity screen = follow(row.getValue(), 3000);
            // Only the About screen gets extra checks: the version label and the two links it
            // starts.
            if (screen instanceof AboutActivity) {
                assertEquals("版本号：0.2.1", text(screen, R.id.about_version));
                screen.findViewById(R.id.about_agreement).performClick();
                // The agreement row must start an activity whose data string is exactly
                // Config.agreementPath.
                assertEquals(Config.agreementPath, shadowOf(app).getNextStartedActivity().getDataString());
                screen.findViewById(R.id.about_policy).performClick();
                Intent link = shadowOf(app).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, link.getAction());
                assertEquals(Config.policyPath, link.getDataString());
            }
            // The ring screen has no activity_return view and uses system_sos_music_return as its
            // back control, so the lookup falls back to that id.
            View back = screen.findViewById(R.id.activity_return);
            (back != null ? back : screen.findViewById(R.id.system_sos_music_return)).performClick();
            // An identity check (==), so a freshly started settings screen would fail it.
            assertTrue(waitUntil(() -> current() == settings, 2000));
        }
        settings.findViewById(R.id.activity_return).performClick();
        assertTrue(waitUntil(() -> current() instanceof MainActivity, 2000));
        current().findViewById(R.id.helper_config).performClick(); // the SOS tab's settings
        follow(SystemActivity.class, 3000);
    }

    /**
     * Runs the password form through four rejections and one success, then logs out and logs in
     * again with the new password.
     */
    @Test
    public void changePasswordThenLogOutAndLogInWithIt() throws Exception {
        addMember(PHONE, PW, "周九");
        SystemActivity settings = openSettings(); // auto-login: LoginActivity never ran
        settings.findViewById(R.id.chanage_password).performClick();
        RePasswordActivity re = follow(RePasswordActivity.class, 3000);
        // Paired by index with says. Each form fails at a different check: empty original, blank
        // new password, mismatch, then a wrong original with " n1 ". That last message is not the
        // mismatch one, so the padded confirmation must pass the match check.
        String[][] forms = {{"", "", ""}, {" x ", " ", ""}, {"x", "n1", "n2"}, {"wrong", "n1", " n1 "}, {PW, "n1", "n1"}};
        String[] says = {"原始密码不能为空", "新密码不能为空", "两次密码不一致。", "原密码错误", "密码修改成功"};
        for (int i = 0; i < forms.length; i++) {
            ((TextView) re.findViewById(R.id.repassword_origpassword)).setText(forms[i][0]);
            ((TextView) re.findViewById(R.id.repassword_newpassword)).setText(forms[i][1]);
            ((TextView) re.findViewById(R.id.repassword_renewpassword)).setText(forms[i][2]);
            re.findViewById(R.id.user_btn_confirm).performClick();
            String expected = says[i];
            // The expected text doubles as the failure message, so a timeout names the dialog that
            // never showed.
            assertTrue(expected, waitUntil(() -> expected.equals(dialogText()), 10000));
            // Each dialog is closed with OK before the next form is filled; after the final
            // success that OK also closes the screen.
            pressDialog(true);
        }
        assertTrue("the success OK closes the screen", waitUntil(() -> current() == settings, 2000));

        settings.findViewById(R.id.logout).performClick();
        assertEquals("确定注销吗?", dialogText());
        pressDialog(true);
        follow(LoginActivity.class, 10000);
        // Checked on the test server, so the app must have told the server it left, not just
        // dropped its local state.
        assertFalse("logout sent", server.isOnline(PHONE));
        assertTrue("every other screen closed", settings.isDestroyed() && main.isDestroyed());
        assertNull(Config.LoginInfo);
        assertNull(Config.login_json);

        // Succeeds only if the server kept "n1", so this proves the change reached the server.
        login(PHONE, "n1");
        assertEquals("周九", Config.getLoginInfo("user", String.class, ""));
    }

    @Test
    public void factoryResetClearsFilesAndPreferences() throws Exception {
        addMember(PHONE, PW, "周九");
        SystemActivity settings = openSettings();
        File storage = new File(Config.storage), conf = new File(storage, "config.ini");
        settings.findViewById(R.id.restorator).performClick();
        pressDialog(false);
        assertTrue("cancel keeps everything", conf.exists());

        settings.findViewById(R.id.restorator).performClick();
        assertTrue(dialogText().endsWith("恢复出厂设置？注：数据不可以恢复！"));
        pressDialog(true);
        assertEquals("恢复出厂配置成功，点击确定，系统将会自动重启。", dialogText());
        // Directories may remain; only regular files must be gone, hence the filter.
        try (Stream<Path> s = Files.walk(storage.toPath())) {
            assertEquals(List.of(), s.filter(Files::isRegularFile).toList());
        }
        // The storage folder itself survives the reset.
        assertTrue(storage.isDirectory());
        assertTrue(app.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getAll().isEmpty());
        // Its OK sets the restart alarm and calls System.exit(0) at once,
        // which would end the test run: the test stops before it.
    }

    @Test
    public void storageManagerListsSizesAndCleans() throws Exception {
        addMember(PHONE, PW, "周九");
        SystemActivity settings = openSettings();
        File storage = new File(Config.storage);
        Files.write(new File(storage, "log.log.1").toPath(), new byte[20480]);
        Files.write(new File(storage, "cache.bin").toPath(), new byte[512]);
        // A folder's row shows the size of its contents: photos holds one 100-byte file and shows
        // "100.0B".
        new File(storage, "photos").mkdir();
        Files.write(new File(storage, "photos/a.jpg").toPath(), new byte[100]);
        // A file in the user's own folder, which cleaning must not touch.
        File chat = new File(Utils.getUserFilePath(), "chat1");
        Files.write(chat.toPath(), new byte[10]);
        settings.findViewById(R.id.harddisk_manager).performClick();
        HarddiskActivity disk = follow(HarddiskActivity.class, 3000);

        Map<String, String> rows = rows(disk);
        HashSet<String> listed = new HashSet<>(Arrays.asList(storage.list()));
        // remove returns true only when the name was present, so both excluded entries must exist
        // on disk while being absent from the list.
        assertTrue("the settings and the users' data are kept out", listed.remove("config.ini") && listed.remove(Config.user));
        assertEquals(listed, rows.keySet());
        assertEquals("日志文件 20.0KB", rows.get("log.log.1"));
        assertEquals(" 512.0B", rows.get("cache.bin"));
        assertEquals(" 100.0B", rows.get("photos"));
        double total = 0;
        // The header total must equal the item sizes summed and formatted by the screen's own
        // double2String.
        for (int i = 0; i < disk.adapter.getCount(); i++) total += ((OneDirctory) disk.adapter.getItem(i)).file_size;
        assertEquals(HarddiskActivity.double2String(total), text(disk, R.id.history_size));

        disk.findViewById(R.id.clean_history).performClick();
        assertFalse(new File(storage, "cache.bin").exists());
        // Cleaning empties folders but keeps their rows, so every row reads zero.
        for (String row : rows(disk).values()) assertEquals(" 0.0B", row); // folders stay, emptied
        assertEquals("0.0B", text(disk, R.id.history_size));
        assertTrue(new File(storage, "config.ini").exists());
        assertTrue(chat.exists());
    }

    @Test
    public void sosRingChosenFromMediaStoreThenNetServRingsWithIt() throws Exception {
        server.addUser(PHONE, PW, "周九", 1, LAT, LON); // a volunteer near the caller
        addMember("13900001602", "pw2", "吴十");
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every source reports 60 s of audio, so any file can be prepared and started here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Records every player the app creates, including those made off this thread, hence the
        // copy-on-write list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        byte[] ring = "ring-bytes".getBytes(StandardCharsets.UTF_8);
        String path = audio("alarm.mp3", ring);
        // Three entries, one expected in the list: LOUD.MP3 has an upper-case extension, and
        // gone.mp3 is in the store but its file was deleted.
        audio("LOUD.MP3", ring);
        new File(audio("gone.mp3", ring)).delete();

        SystemActivity settings = openSettings();
        settings.findViewById(R.id.change_music).performClick();
        ReSOSMusicActivity screen = follow(ReSOSMusicActivity.class, 3000);
        assertEquals("default_sos.mp3", text(screen, R.id.text_sos_music));
        ListView list = screen.findViewById(R.id.music_list);
        assertTrue(waitUntil(() -> list.getAdapter() != null, 3000));
        assertEquals("only existing .mp3 files", 1, list.getAdapter().getCount());

        ImageView preview = screen.findViewById(R.id.image_music_control);
        preview.performClick();
        // The preview plays the bundled raw ring until a file is chosen; a second click ends the
        // player and restores the play icon.
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(R.raw.sos_120_music, played.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        preview.performClick();
        assertEquals(ShadowMediaPlayer.State.END, played.getState());
        assertEquals(R.drawable.play, shadowOf(preview.getDrawable()).getCreatedFromResId());

        // getView with a null convert view builds the row afresh; clicking it copies the file to
        // default_sos.mp3 in the user folder and writes its name and path to config.ini.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("alarm.mp3", text(screen, R.id.text_sos_music));
        File copy = new File(Utils.getUserFilePath() + "default_sos.mp3");
        assertArrayEquals(ring, Files.readAllBytes(copy.toPath()));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(Config.storage, "config.ini").toPath()), StandardCharsets.UTF_8));
        assertEquals("alarm.mp3", saved.getString("sos_music"));
        assertEquals(path, saved.getString("sos_music_path"));

        // The call only reaches this phone once its connection is up on the server.
        assertTrue(waitUntil(() -> server.isOnline(PHONE), 10000));
        Peer caller = peer("13900001602", "pw2");
        caller.heartbeat(LAT, LON);
        caller.request(new JSONObject().put("opt", "call_sos").put("username", "13900001602").put("lat", LAT).put("lon", LON)
                .put("address", "").put("time", "2026-01-01 10:00:00"));
        // Matched against each player's data source, so the ring must come from the copy, not the
        // original path.
        DataSource rung = DataSource.toDataSource(copy.getPath());
        assertTrue("NetServ rings with the copy", waitUntil(() -> players.stream()
                .anyMatch(p -> rung.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED), 10000));

        screen.findViewById(R.id.text_default_sos_music).performClick();
        assertEquals("default_sos.mp3", text(screen, R.id.text_sos_music));
        // The default row clears the stored path in memory and removes the key from config.ini.
        assertNull(Config.sosMusicPath);
        saved = new JSONObject(new String(Files.readAllBytes(new File(Config.storage, "config.ini").toPath()), StandardCharsets.UTF_8));
        assertFalse(saved.has("sos_music_path"));

        preview.performClick(); // left playing as the screen closes
        ShadowMediaPlayer left = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, left.getState());
        screen.findViewById(R.id.system_sos_music_return).performClick();
        assertTrue(waitUntil(screen::isDestroyed, 3000));
        // The screen must release its own player when it is destroyed, even while the player is
        // still playing.
        assertEquals("released with the screen", ShadowMediaPlayer.State.END, left.getState());
    }

    @Test
    public void updateFromMainDialogDownloadsChecksAndHandsOff() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "served");
        dir.mkdirs();
        File tiny = new File(dir, "tiny.apk"), apk = new File(dir, "hldoctor-0.3.0.apk");
        Files.write(tiny.toPath(), new byte[100]);
        byte[] bytes = new byte[30000];
        // A fixed seed makes the 30000 bytes the same on every run.
        new Random(16).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        server.version = "0.3.0";
        server.versionLog = "修复若干问题";
        // The server first offers the 100-byte file, which must be refused as too short.
        server.apk = tiny.getPath();
        addMember(PHONE, PW, "周九");
        autoLogin(PHONE, PW);
        assertTrue(waitUntil(() -> "检查到新版本APP，是否更新？".equals(dialogText()), 15000));
        pressDialog(true);
        VersionActivity version = follow(VersionActivity.class, 3000);
        assertEquals("0.2.1", text(version, R.id.version_now));
        assertTrue(waitUntil(() -> "0.3.0".equals(text(version, R.id.version_last)), 10000));
        assertEquals(View.VISIBLE, version.findViewById(R.id.update_opterate).getVisibility());
        assertEquals("修复若干问题", text(version, R.id.version_log));

        version.findViewById(R.id.update_opterate).performClick();
        assertTrue(waitUntil(() -> "服务器升级文件大小太短".equals(dialogText()), 10000));
        pressDialog(true);

        server.apk = apk.getPath();
        version.findViewById(R.id.update_opterate).performClick(); // the card is not mounted (the host's default)
        assertTrue(waitUntil(() -> "没有权限写文件".equals(dialogText()), 10000));
        pressDialog(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        version.findViewById(R.id.update_opterate).performClick();
        // Peek leaves the intent queued so it can be taken and inspected below.
        assertTrue("install hand-off", waitUntil(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && Intent.ACTION_VIEW.equals(i.getAction());
        }, 15000));
        assertEquals("当前版本0.2.1，最新版本0.3.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.update_version)).getText().toString());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download lands in Config.storage under the served file's name and must match it byte
        // for byte.
        File got = new File(Config.storage, apk.getName());
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
        int sdk = Build.VERSION.SDK_INT;
        // Restored in finally so later tests see the real SDK level even if this wait fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25); // a phone below Android 8
        try {
            version.findViewById(R.id.update_opterate).performClick();
            assertTrue("install hand-off there too", waitUntil(() -> {
                Intent i = shadowOf(app).peekNextStartedActivity();
                return i != null && Intent.ACTION_VIEW.equals(i.getAction());
            }, 15000));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Drops the second hand-off so it cannot be mistaken for a later start.
        shadowOf(app).getNextStartedActivity();

        // back from the install permission screen the checks run again on the file as it is now
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // One byte short, so the size check fails before any checksum.
        Files.write(got.toPath(), Arrays.copyOf(bytes, bytes.length - 1));
        // The result is delivered directly with request code 4627, as the install permission
        // screen would return it.
        version.onActivityResult(4627, Activity.RESULT_OK, null);
        assertEquals("升级文件下载错误，文件大小不一致", dialogText());
        pressDialog(true);
        // Same length but one bit changed, so only the checksum can catch it.
        bytes[0] ^= 1;
        Files.write(got.toPath(), bytes);
        version.onActivityResult(4627, Activity.RESULT_OK, null);
        assertEquals("升级文件下载错误，文件校验错误", dialogText());
    }

    /** Logs in with the saved login and opens the settings from the Me tab. */
    private SystemActivity openSettings() throws Exception {
        // Sets main as well as returning settings, so tests that call this can check the main
        // screen later.
        main = autoLogin(PHONE, PW);
        main.findViewById(R.id.linear_system_config).performClick();
        return follow(SystemActivity.class, 3000);
    }

    /** An audio file as the media store holds it (what the media scanner records); returns its path. */
    private String audio(String name, byte[] data) throws Exception {
        // Only the name and duration are given; the store picks the DATA path, which is read back
        // and written to so the file really exists.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Audio.Media.DURATION, 3000);
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            Files.createDirectories(Paths.get(c.getString(0)).getParent());
            Files.write(Paths.get(c.getString(0)), data);
            return c.getString(0);
        }
    }

    /**
     * Text of a view on the given screen, assumed to be a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The storage list as shown: name → "label size". */
    private static Map<String, String> rows(HarddiskActivity disk) {
        // Key is the dir_name text; value is label, a space, then the size, so an empty label
        // yields values like " 512.0B".
        ListView list = disk.findViewById(R.id.files_list);
        ListAdapter adapter = list.getAdapter();
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.dir_name)).getText().toString(),
                    ((TextView) row.findViewById(R.id.dir_name_c)).getText() + " " + ((TextView) row.findViewById(R.id.dir_size)).getText());
        }
        return rows;
    }
}
