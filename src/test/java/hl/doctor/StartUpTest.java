/*
 * Robolectric tests that start the app the way a user or the system would and check where it ends
 * up. They cover first-run consent, replay of a saved login, the GPS and permission prompts,
 * server-status display, the boot broadcast and the location service. Each test relies on
 * AppTest's helpers and its test server, and polls with waitUntil and a timeout in milliseconds,
 * because the app reaches each state asynchronously. Several tests stop or restart the server
 * partway through, which moves the app between connected and disconnected and wipes the server's
 * members.
 */
package hl.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.tencent.tinker.lib.tinker.Tinker;

import hl.doctor.lib.Config;
import hl.doctor.lib.application.BaseTinkerApplication;
import hl.doctor.lib.services.AmapServ;
import hl.doctor.utils.SharedPreferenceUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Start-up jobs: splash and agreement, auto-login, permissions, error bar, boot, connection. */
public class StartUpTest extends AppTest {

    @Test
    public void firstStartAsksAgreementUntilAccepted() {
        // the manifest's application, with Tinker installed (no patch) and Bugly failing quietly offline
        assertTrue(app instanceof BaseTinkerApplication && Tinker.with(app).isTinkerInstalled());
        startApp();
        // The agreement dialog is found by its status title, and the 5 s wait allows for the
        // splash to finish first.
        assertTrue(waitUntil(() -> statusDialog() != null, 5000));
        assertEquals("服务协议和隐私政策", statusDialog().status);
        pressDialog(false); // 暂不使用
        // Declining leaves no activity at all, so the test waits for current() to become null
        // rather than for a particular screen.
        assertTrue("the app closes", waitUntil(() -> current() == null, 2000));

        // Declining stored nothing, so a second start must show the same dialog again.
        startApp();
        assertTrue("asked again", waitUntil(() -> statusDialog() != null, 5000));
        assertTrue(dialogText().contains("《隐私政策和用户协议》"));
        pressDialog(true); // 同意
        follow(LoginActivity.class, 3000);

        startApp(); // agreed once: straight to login
        follow(LoginActivity.class, 3000);
        // After the agreement has been accepted once, reaching login must involve no status dialog
        // at all.
        assertNull(statusDialog());
    }

    @Test
    public void savedLoginOpensMainAndLogsInAgain() throws Exception {
        addMember("13900000001", "p/w1", "赵六"); // a "/" in the saved request must survive the replay
        autoLogin("13900000001", "p/w1");
        // Only the replayed saved request can bring this member online, because the login screen
        // is never used here.
        assertTrue("NetServ logs in with the saved request", waitUntil(() -> server.isOnline("13900000001"), 10000));
        assertTrue(current() instanceof MainActivity);
        // The display name comes from the server's reply and is kept under "user" in the login
        // info; "" is only the fallback when it is absent.
        assertEquals("赵六", Config.getLoginInfo("user", String.class, ""));
        // this start saved the login again, whole, so the next start logs in by it too
        current().finish();
        // Finishing the only activity ends the app, and the restart must open MainActivity
        // directly again, which needs the re-saved login to be intact.
        assertTrue(waitUntil(() -> current() == null, 5000));
        startApp();
        follow(MainActivity.class, 10000);
    }

    @Test
    public void gpsOffSendsToLocationSettings() {
        // With the agreement already accepted, the agreement dialog is not the first thing the
        // start screen raises.
        SharedPreferenceUtil.getInstance().saveAgreement(app);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity start = startApp();
        // Location settings must be opened for a result, so that the start screen learns when the
        // user comes back.
        ShadowActivity.IntentForResult settings = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(start).receiveResult(settings.intent, Activity.RESULT_CANCELED, null); // back, GPS still off
        assertEquals("您没有开启GPS，位置信息无法获取", dialogText());
    }

    @Test
    public void permissionsAskedThenSettingsLoaded() throws Exception {
        // Every permission starts out denied, so the start screen has to ask for them.
        shadowOf(app).denyPermissions(PERMISSIONS);
        Activity start = startApp();
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        // Both sides must use the same request code, 2000, because the grant below is delivered
        // with it.
        assertEquals(2000, asked.requestCode);
        List<String> names = Arrays.asList(asked.requestedPermissions);
        assertTrue(names.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)));
        // Config.storage stays null while storage access is refused, which shows that settings
        // loading has not begun.
        assertNull("no storage, no settings yet", Config.storage);

        // Robolectric does not answer permission requests by itself, so the shadow grants first
        // and the all-granted result is then delivered by hand.
        shadowOf(app).grantPermissions(PERMISSIONS);
        int[] granted = new int[names.size()];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        start.onRequestPermissionsResult(2000, asked.requestedPermissions, granted);
        // Settings count as read once Config.Conf has a uuid, and data.port must equal the test
        // server's port.
        assertTrue("config.ini read", waitUntil(() -> Config.Conf != null && Config.Conf.has("uuid"), 5000));
        assertEquals(server.getLongPort(), Config.Conf.getInt("data.port"));
        assertTrue("then on to the agreement", waitUntil(() -> statusDialog() != null, 5000));
    }

    @Test
    public void errorBarShowsWhileServerUnreachable() throws Exception {
        addMember("13900000002", "pw2", "钱七");
        saveLogin("13900000002", "pw2");
        // With the server down before the start, the saved login cannot connect and MainActivity
        // must show the error bar with the disconnect text.
        server.stop();
        startApp();
        TextView bar = follow(MainActivity.class, 10000).findViewById(R.id.activity_errors);
        assertTrue(waitUntil(() -> bar.getVisibility() == View.VISIBLE
                && bar.getText().toString().contains(app.getString(R.string.server_disconnect)), 10000));

        restartServer();
        // The member is added again because a restarted server knows no users, which the
        // refused-login test also relies on.
        addMember("13900000002", "pw2", "钱七");
        assertTrue("hidden once connected", waitUntil(() -> bar.getVisibility() == View.GONE, 15000));
    }

    @Test
    public void bootCompletedOpensLogin() {
        // The broadcast goes to the app's receivers, and LoginActivity must appear within 3 s.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        follow(LoginActivity.class, 3000);
    }

    @Test
    public void locationServiceWakesIn15sAndFollowsTheCompass() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Robolectric's SensorManager has no sensors until one is added, so the orientation sensor
        // must exist before the service registers for it.
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
        launch(LoginActivity.class);
        assertTrue(waitUntil(() -> LoginActivity.amapserv != null, 5000));
        // A trigger time counted from 0 would lie far in the past, so a time more than 5 s ahead
        // shows it was counted from now.
        long wake = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
        assertTrue("15 s from now, not from 1970", wake > System.currentTimeMillis() + 5000);
        // values[0] of an orientation event is the azimuth, and 90 must reach AmapServ.mAngle
        // unchanged.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {90, 0, 0}).setTimestamp(1).build(), compass);
        assertEquals("heading in degrees", 90f, AmapServ.mAngle, 0.01f);
    }

    @Test
    public void loginScreenShowsServerState() throws Exception {
        TextView state = launch(LoginActivity.class).findViewById(R.id.text_server_status);
        String ok = app.getString(R.string.net_serv_status_ok), fail = app.getString(R.string.net_serv_status_fail);
        // contentEquals is used because getText returns a CharSequence, which may be styled text
        // and not a String.
        assertTrue("connected", waitUntil(() -> ok.contentEquals(state.getText()), 10000));
        server.stop();
        assertTrue("disconnect", waitUntil(() -> fail.contentEquals(state.getText()), 10000));
        restartServer();
        // The longer 15 s wait gives the heartbeat time to notice that the server is back.
        assertTrue("reconnected (heartbeat)", waitUntil(() -> ok.contentEquals(state.getText()), 15000));
    }

    @Test
    public void refusedLoginOnReconnectReturnsToLogin() throws Exception {
        addMember("13900000003", "pw3", "孙八");
        autoLogin("13900000003", "pw3");
        assertTrue(waitUntil(() -> server.isOnline("13900000003"), 10000));
        // The app's automatic re-login on reconnect is refused with "user not found", which sends
        // it back to login.
        restartServer(); // the new server does not know the user
        follow(LoginActivity.class, 15000);
        assertEquals("登录失败:用户不存在，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(waitUntil(() -> current() instanceof LoginActivity, 2000));
        // Config.login_json must be cleared so that later connections do not replay the refused
        // login.
        assertNull("no replay on the next connection", Config.login_json);
    }
}
