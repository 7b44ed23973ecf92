package hl.doctor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import hl.doctor.lib.Config;
import hl.doctor.lib.StatusDialog;
import hl.doctor.utils.SharedPreferenceUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

/**
 * Base class of every job test: each test starts a clean app on Robolectric (SDK 35, paused
 * looper) against its own server stand-in, and this class plays Android's part. Extend it, write
 * {@code @Test} methods, use the members below.
 * <ul>
 * <li><b>Before each test:</b> every static field of the app's classes (hl.doctor.*) is set back to
 * its value at class load (collections emptied); {@link #server} is a fresh StubServer on free
 * loopback ports ({@link #restartServer()} replaces it with an empty one on the same ports,
 * {@code server.stop()} makes it unreachable); {@code <external storage>/hldoctor/config.ini}
 * points the app at it (data.domain 127.0.0.1, data.port, data.short.port); the manifest's
 * dangerous permissions are granted (take some back with {@code shadowOf(app).denyPermissions(..)}
 * before launching); GPS is on with a fix at {@link #LAT}/{@link #LON}, which the AMap stand-in
 * reports. Services bind for real (robolectric.bindRealServices): NetServ/AmapServ are created by
 * the first bindService and destroyed by the last unbind.
 * <li><b>After:</b> peers closed, every screen destroyed (so the services stop), the server
 * stopped, then it waits until no thread runs app code.
 * <li><b>Screens:</b> Robolectric records startActivity but creates nothing, so this class is the
 * activity manager. {@link #startApp()} launches the launcher activity (StartPageActivity),
 * {@link #launch} any screen, {@link #follow(Class, long)} waits until the app starts a screen of
 * that class and creates it. The screen below is paused and stopped; singleTask, singleTop and
 * CLEAR_TOP reuse a live instance through onNewIntent. Finished screens are destroyed, a result
 * goes back to the screen that started one for result, and the screen below resumes.
 * {@link #current()} is the top screen, null once the app has closed. Intents the harness does
 * not follow (settings, permission requests, unfollowed screens) stay readable with
 * {@code shadowOf(app).peekNextStartedActivity()}.
 * <li><b>Waiting:</b> replies come on real sockets: {@link #waitUntil} runs the main looper's due
 * work while real time passes (the looper clock keeps pace), {@link #pause} just lets time pass.
 * NetServ.sendjson often takes 3-5 s against the stand-in: wait generously.
 * <li><b>Logged in:</b> {@link #addMember} (members need a paid year; server.addUser(.., 1 or 2)
 * for volunteers/doctors), then {@link #login} through LoginActivity's member form (about 5 s), or
 * {@link #autoLogin}: the login saved as the app saves it with "remember me" (and the user name
 * an earlier form login left in config.ini), replayed by
 * StartPage into MainActivity (about 1 s; NetServ logs in on connect, so wait for
 * {@code server.isOnline(phone)} before expecting pushes). MainActivity then starts GuideActivity
 * on a first start (unfollowed unless the test follows it) and may show its own prompts.
 * <li><b>Another user:</b> {@link #peer} logs a {@link Peer} in on its own connection (requests,
 * pushes, heartbeat position).
 * <li><b>Place:</b> {@link #streetAddress} names the fix, as the phone's geocoder would.
 * <li><b>Controls:</b> {@link #tap} (touch down/up, for OnTouchListener controls such as
 * login_login); {@code view.performClick()} for click listeners; {@link #statusDialog()},
 * {@link #dialogText()}, {@link #pressDialog} for the app's StatusDialog (DialogBuild); Robolectric's
 * ShadowDialog, ShadowToast ({@code getTextOfLatestToast()}), ShadowActivity for the rest.
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Where the phone is (the GPS fix every test starts with). */
    protected static final double LAT = 30.2741, LON = 120.1551;
    protected static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final long STEP = 20;
    private static Map<Field, Object[]> pristine;

    protected Application app;
    protected StubServer server;
    private final List<Screen> screens = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();

    private static class Screen {
        ActivityController<? extends Activity> ctl;
        Activity caller;
        Intent intent;
        int requestCode;
        boolean resumed = true, stopped;
        long finishedAt;
    }

    @Before
    public void startDevice() throws Exception {
        resetStatics();
        // FileProvider keeps its roots, which hold the test's own storage folder, in a static map
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(0, 0, 0, 0);
        shadowOf(app).grantPermissions(PERMISSIONS);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        File dir = new File(Environment.getExternalStorageDirectory(), Config.default_storage);
        dir.mkdirs();
        JSONObject conf = new JSONObject().put(Config.data_domain_ip, "127.0.0.1")
                .put(Config.data_domain_port, server.getLongPort()).put(Config.data_domain_short_port, server.getShortPort());
        Files.write(new File(dir, "config.ini").toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopDevice() throws Exception {
        for (Peer p : peers) p.close();
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).ctl.close();
            } catch (Throwable ignored) {
                // a screen the test left half-made
            }
        }
        screens.clear();
        shadowOf(Looper.getMainLooper()).idle();
        if (server != null) server.stop();
        long end = System.currentTimeMillis() + 10000;
        for (List<Thread> left = appThreads(); !left.isEmpty(); left = appThreads()) {
            if (System.currentTimeMillis() > end) {
                System.err.println("AppTest: app threads still running after the test: " + left);
                break;
            }
            Thread.sleep(50);
        }
        Glide.tearDown();
    }

    // ---- screens ----

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    protected Activity startApp() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return cls.cast(launch(new Intent(app, cls)));
    }

    /** Brings up the screen an intent names, as the activity manager would. */
    protected Activity launch(Intent intent) {
        return launch(intent, -1);
    }

    private Activity launch(Intent intent, int requestCode) {
        try {
            String cls = intent.getComponent().getClassName();
            int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
            Screen top = top();
            Screen old = null;
            for (Screen s : screens) {
                if (!s.ctl.get().isFinishing() && s.ctl.get().getClass().getName().equals(cls)) old = s;
            }
            boolean clearTop = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            if (old != null && (clearTop || (singleTop && old == top))) {
                for (Screen s : screens.subList(screens.indexOf(old) + 1, screens.size())) s.ctl.get().finish();
                if (old.resumed) old.ctl.pause();
                old.resumed = false;
                old.ctl.newIntent(intent);
                settle(true);
                return old.ctl.get();
            }
            Screen last = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            if (last != null && last.resumed) {
                last.ctl.pause();
                last.resumed = false;
            }
            Screen s = new Screen();
            s.intent = intent;
            s.requestCode = requestCode;
            s.caller = requestCode >= 0 && last != null ? last.ctl.get() : null;
            s.ctl = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
            screens.add(s);
            s.ctl.setup();
            if (last != null && !last.ctl.get().isFinishing()) {
                last.ctl.stop();
                last.stopped = true;
            }
            settle(true);
            return s.ctl.get();
        } catch (Exception e) {
            throw new IllegalStateException("launching " + intent, e);
        }
    }

    /**
     * Waits until the app has started a screen of this class (the latest start), then creates it
     * as {@link #launch} does and returns it.
     */
    protected <T extends Activity> T follow(Class<T> cls, long timeoutMs) {
        ShadowApplication sa = shadowOf(app);
        assertTrue("the app started no " + cls.getSimpleName() + " (latest start: " + sa.peekNextStartedActivity() + ")",
                waitUntil(() -> {
                    Intent i = sa.peekNextStartedActivity();
                    return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
                }, timeoutMs));
        Intent intent = sa.getNextStartedActivity();
        ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
        return cls.cast(launch(intent, r != null && r.intent == intent ? r.requestCode : -1));
    }

    /** The screen on top (created, not finishing), or null when the app has no screen left. */
    protected Activity current() {
        settle(false);
        Screen s = top();
        return s == null ? null : s.ctl.get();
    }

    private Screen top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).ctl.get().isFinishing()) return screens.get(i);
        }
        return null;
    }

    /**
     * Destroys finished screens, hands results back, resumes the screen that comes on top. As on
     * a device, a screen that finishes while starting another goes once the new one is up: unless
     * a launch just happened, a finished screen goes 500 ms after it is first seen finishing.
     */
    private void settle(boolean launched) {
        List<Screen> done = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.get(i);
            if (s.ctl.get().isFinishing() && s.finishedAt == 0) s.finishedAt = now;
            if (s.ctl.get().isFinishing() && (launched || now - s.finishedAt >= 500)) {
                s.ctl.close();
                screens.remove(i);
                done.add(s);
            }
        }
        Screen top = top();
        if (top == null || top.resumed || screens.get(screens.size() - 1) != top) return;
        if (top.stopped) top.ctl.restart();
        top.stopped = false;
        for (Screen s : done) {
            if (s.caller != null && !s.caller.isDestroyed()) {
                ShadowActivity a = shadowOf(s.ctl.get());
                // by the screen's own request code: a later intent to the same screen (onNewIntent) has the same filter
                shadowOf(s.caller).internalCallDispatchActivityResult(null, s.requestCode, a.getResultCode(), a.getResultIntent());
            }
        }
        top.ctl.resume();
        top.resumed = true;
    }

    // ---- waiting ----

    /**
     * Lets the app run (main looper and real threads) until the condition holds; false when
     * timeoutMs of real time pass first.
     */
    protected boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            settle(false);
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app run for ms (main looper and real threads). */
    protected void pause(long ms) {
        waitUntil(() -> false, ms);
    }

    // ---- logged in ----

    /**
     * Logs a member in through LoginActivity's account form, as a user does (VIPcheck, then
     * login); returns the MainActivity it opens. The server must know the user: {@link #addMember}
     * (a member needs a paid membership), or server.addUser(.., 1 or 2) for a volunteer or doctor.
     */
    protected MainActivity login(String phone, String password) {
        LoginActivity login = launch(LoginActivity.class);
        assertTrue("no server connection", waitUntil(() -> LoginActivity.netserv != null && !LoginActivity.netserv.isClose(), 10000));
        if (login.findViewById(R.id.linear_vip_login).getVisibility() != View.VISIBLE) {
            login.findViewById(R.id.text_switch_vip_visitor).performClick();
        }
        ((TextView) login.findViewById(R.id.login_username)).setText(phone);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        tap(login.findViewById(R.id.login_login));
        return follow(MainActivity.class, 20000);
    }

    /**
     * Saves a member's login as the app does after a login with "remember me" (the login request
     * and the login info, from the stand-in's own reply), then starts the app: StartPage replays it
     * and opens MainActivity, which is returned.
     */
    protected MainActivity autoLogin(String phone, String password) throws Exception {
        saveLogin(phone, password);
        startApp();
        return follow(MainActivity.class, 10000);
    }

    /** The saved login of {@link #autoLogin}, without starting the app. */
    protected void saveLogin(String phone, String password) throws Exception {
        JSONObject reply;
        try (Peer p = new Peer(server.getLongPort())) {
            reply = p.login(phone, password);
        }
        JSONObject info = new JSONObject().put("identity", true).put("isAutoLogin", true).put("user", reply.getString("user"))
                .put("username", phone).put("password", password).put("persontype", reply.getInt("persontype"));
        for (String k : new String[]{"invitecode", "closetime", "token", "braceletid"}) {
            if (reply.has(k)) info.put(k, reply.getString(k));
        }
        Config.LoginInfo = info;
        LoginActivity.login_json = new JSONObject().put("opt", "login").put("username", phone).put("password", password)
                .put("isAutoLogin", true);
        SharedPreferenceUtil.getInstance().saveLoginInfo(app);
        Config.LoginInfo = null;
        LoginActivity.login_json = null;
        // the user name and password an earlier login through the form left in config.ini
        File ini = new File(Environment.getExternalStorageDirectory(), Config.default_storage + "/config.ini");
        JSONObject conf = new JSONObject(new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8));
        conf.put(app.getString(R.string.app_username), phone).put(app.getString(R.string.app_userpass), password);
        Files.write(ini.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stops the stand-in (if running) and starts an empty one on the same ports, as a server
     * restart looks to the app; add the users again. For an unreachable server just stop it.
     */
    protected StubServer restartServer() throws Exception {
        server.stop();
        // the old connections hold the ports until the app's side has closed them
        assertTrue("ports free", waitUntil(() -> free(server.getLongPort()) && free(server.getShortPort()), 5000));
        server = new StubServer(server.getLongPort(), server.getShortPort(), 0, 0);
        return server;
    }

    private static boolean free(int port) {
        try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (Exception inUse) {
            return false;
        }
    }

    /** A member (persontype 0) with a paid year: members without one are refused at login. */
    protected void addMember(String phone, String password, String name) throws Exception {
        server.addUser(phone, password, name, 0);
        server.markPaid(server.createOrder(phone));
    }

    /** Another user, logged in on its own connection; closed after the test. */
    protected Peer peer(String phone, String password) throws Exception {
        Peer p = new Peer(server.getLongPort());
        peers.add(p);
        p.login(phone, password);
        return p;
    }

    /** Selects MainActivity's 我的 tab and waits until it shows (logged in or not). */
    protected void meTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        assertTrue(waitUntil(() -> main.findViewById(R.id.linear_me).getVisibility() == View.VISIBLE
                || main.findViewById(R.id.fragment_include_me_no_login).getVisibility() == View.VISIBLE, 3000));
    }

    // ---- controls ----

    /** A finger down and up on the view (what OnTouchListener controls act on), then idle. */
    protected void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest StatusDialog still showing, or null. */
    protected static StatusDialog statusDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof StatusDialog && shown.get(i).isShowing()) return (StatusDialog) shown.get(i);
        }
        return null;
    }

    /** The message of the latest showing StatusDialog (as shown, HTML rendered), or null. */
    protected static String dialogText() {
        StatusDialog d = statusDialog();
        return d == null ? null : ((TextView) d.findViewById(R.id.alarm_context)).getText().toString();
    }

    /** Presses the confirm (true) or cancel (false) button of the latest showing StatusDialog. */
    protected static void pressDialog(boolean confirm) {
        StatusDialog d = statusDialog();
        assertNotNull("no dialog showing", d);
        d.findViewById(confirm ? R.id.alarm_confirm : R.id.alarm_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- clean state ----

    private static List<Thread> appThreads() {
        List<Thread> left = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() != Thread.currentThread() && Arrays.stream(e.getValue())
                    .anyMatch(f -> f.getClassName().startsWith("hl.doctor.") && !f.getClassName().startsWith("hl.doctor.Peer"))) {
                left.add(e.getKey());
            }
        }
        return left;
    }

    /**
     * Robolectric keeps one class loader for the tests of a run, so the app's statics would leak
     * from test to test: the first call records every static field of the app's classes (the
     * non-final ones, and final collections), later calls restore them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void resetStatics() throws Exception {
        if (pristine == null) {
            pristine = new LinkedHashMap<>();
            Path root = Paths.get(AppTest.class.getClassLoader().getResource("hl/doctor/lib/Config.class").toURI())
                    .getParent().getParent().getParent().getParent();
            List<Path> files;
            try (Stream<Path> s = Files.walk(root.resolve("hl/doctor"))) {
                files = s.filter(p -> p.toString().endsWith(".class")).toList();
            }
            for (Path p : files) {
                String name = root.relativize(p).toString().replace(File.separatorChar, '.');
                try {
                    for (Field f : Class.forName(name.substring(0, name.length() - 6), false, AppTest.class.getClassLoader()).getDeclaredFields()) {
                        int m = f.getModifiers();
                        boolean coll = Collection.class.isAssignableFrom(f.getType()) || Map.class.isAssignableFrom(f.getType());
                        if (!Modifier.isStatic(m) || f.isSynthetic() || (Modifier.isFinal(m) && !coll)) continue;
                        f.setAccessible(true);
                        Object v = f.get(null);
                        pristine.put(f, new Object[]{v, v instanceof Collection ? new ArrayList<>((Collection) v)
                                : v instanceof Map ? new HashMap<>((Map) v) : null});
                    }
                } catch (Throwable notOnThisHost) {
                    // a class whose types or static setup this host lacks: it keeps no state here
                }
            }
            return;
        }
        for (Map.Entry<Field, Object[]> e : pristine.entrySet()) {
            Field f = e.getKey();
            Object v = e.getValue()[0];
            try {
                if (!Modifier.isFinal(f.getModifiers())) f.set(null, v);
                if (v instanceof Collection) {
                    ((Collection) v).clear();
                    ((Collection) v).addAll((Collection) e.getValue()[1]);
                } else if (v instanceof Map) {
                    ((Map) v).clear();
                    ((Map) v).putAll((Map) e.getValue()[1]);
                }
            } catch (UnsupportedOperationException immutable) {
                // nothing to restore
            }
        }
    }

    /**
     * The street address the AMap stand-in gives the phone's fix from its next report (every 3 s),
     * as a geocoding service would; the location service must be running (a screen bound it).
     */
    protected static void streetAddress(String line) throws Exception {
        hl.doctor.lib.services.AmapServ serv = LoginActivity.amapserv != null ? LoginActivity.amapserv : MainActivity.amapserv;
        Field f = com.amap.api.location.AMapLocationClient.class.getDeclaredField("geocoder");
        f.setAccessible(true);
        android.location.Address a = new android.location.Address(java.util.Locale.CHINA);
        a.setAddressLine(0, line);
        a.setLatitude(LAT);
        a.setLongitude(LON);
        shadowOf((android.location.Geocoder) f.get(serv.mLocationClient)).setFromLocation(List.of(a));
    }
}
