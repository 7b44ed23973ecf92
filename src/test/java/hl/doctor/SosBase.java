package hl.doctor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.Marker;

import hl.doctor.fragment.SOSFragment;
import hl.doctor.lib.StatusDialog;
import hl.doctor.utils.SharedPreferenceUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

/** What the SOS job tests share: the logged-in main screen on the SOS tab, its map and popups, peers near by. */
abstract class SosBase extends AppTest {
    static final String ME = "13800000001", PW = "pw1";
    MainActivity main;
    SOSFragment sos;

    /**
     * Logs in a user of this type (0 member, 1 volunteer, 2 doctor) registered at LAT/LON, past
     * the first-run guide and prompts, and waits until the server has the connection and the
     * SOS tab has its first fix (returns as the search ring is drawn).
     */
    MainActivity open(int type, String name) throws Exception {
        server.addUser(ME, PW, name, type, LAT, LON);
        if (type == 0) server.markPaid(server.createOrder(ME));
        SharedPreferenceUtil.getInstance().saveIsShowGuide(app);
        SharedPreferenceUtil.getInstance().savePermissionInfo(app);
        ShadowSettings.setCanDrawOverlays(true);
        // the SOS ring tone, which this host cannot decode by itself
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://hl.doctor/" + R.raw.sos_120_music),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        main = autoLogin(ME, PW);
        assertTrue("online, the SOS tab drawing its search ring", waitUntil(() -> server.isOnline(ME) && MainActivity.netserv != null
                && main.sosFragment != null && ring() != null, 15000));
        sos = main.sosFragment;
        return main;
    }

    /** The search ring around the user on the SOS tab (the map draws none here); null before the first fix. */
    Circle ring() {
        return (Circle) get(main.sosFragment, "circle_helper");
    }

    double ringRadius() {
        return (double) get(ring(), "radius");
    }

    /** A helper (1 volunteer, 2 doctor) or member (0) on its own phone about 110 m north. */
    Peer near(String phone, String name, int type) throws Exception {
        server.addUser(phone, PW, name, type, LAT + 0.001, LON);
        if (type == 0) server.markPaid(server.createOrder(phone));
        Peer p = peer(phone, PW);
        p.heartbeat(LAT + 0.001, LON);
        return p;
    }

    /** The peer's next push of this opt, while the app runs (Peer.awaitPush blocks the main looper). */
    JSONObject pushTo(Peer p, String opt, long ms) {
        JSONObject[] got = new JSONObject[1];
        boolean ok = waitUntil(() -> {
            try {
                got[0] = p.awaitPush(opt, 1);
                return true;
            } catch (AssertionError | Exception none) {
                return false;
            }
        }, ms);
        assertTrue("peer got no " + opt, ok);
        return got[0];
    }

    /** The peer's own SOS, as its app sends one; returns the sos_id. */
    static String callSos(Peer p, String phone) throws Exception {
        JSONObject r = p.request(new JSONObject().put("opt", "call_sos").put("username", phone)
                .put("lat", LAT + 0.001).put("lon", LON).put("address", "断桥").put("time", "2024-05-01 10:00:00"));
        return r.getString("sos_id");
    }

    @SuppressWarnings("unchecked")
    <T extends View> T v(int id) {
        return (T) sos.getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /** Opens the SOS menu from the tab's SOS button and taps one of its rows. */
    void menu(int row) {
        v(R.id.sos_pressed).performClick();
        popupClick(row);
    }

    /** Taps a control of the popup shown last. */
    void popupClick(int id) {
        PopupWindow w = shadowOf(app).getLatestPopupWindow();
        assertTrue("popup showing", w != null && w.isShowing());
        w.getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The markers on the map, as the map view shows them. */
    List<Marker> markers() {
        MapView map = v(R.id.map_view);
        List<Marker> list = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() instanceof Marker) list.add((Marker) map.getChildAt(i).getTag());
        }
        return list;
    }

    /** The marker whose object (tag set by the app) equals this one; null when none. */
    Marker marker(Object object) {
        for (Marker m : markers()) {
            if (object.equals(m.getObject())) return m;
        }
        return null;
    }

    /** Taps a marker on the map. */
    void tapMarker(Marker m) {
        MapView map = v(R.id.map_view);
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() == m) map.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map's info window when shown, else null. */
    View infoWindow() {
        MapView map = v(R.id.map_view);
        View w = map.getChildAt(map.getChildCount() - 1);
        return w.getVisibility() == View.VISIBLE ? w : null;
    }

    /** The texts of every StatusDialog showing, oldest first. */
    static List<String> dialogs() {
        List<String> texts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof StatusDialog && d.isShowing()) {
                texts.add(((TextView) d.findViewById(R.id.alarm_context)).getText().toString());
            }
        }
        return texts;
    }

    /** Waits for a StatusDialog with this text on top. */
    void awaitDialog(String text, long ms) {
        if (!waitUntil(() -> text.equals(dialogText()), ms)) throw new AssertionError("no dialog " + text + ", showing: " + dialogs());
    }

    /** Advances the main looper's clock (its timers), without waiting. */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Every text a view tree shows, one per line. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Forgets the screens the app has started so far. */
    void clearStarts() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** Another app on the phone (a map app the SOS screen offers). */
    void installApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A private field of the app's (for state no screen shows). */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                assertNotNull(name, c);
            }
        }
    }
}
