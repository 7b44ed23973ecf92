/*
 * Walks a helper through adding an AED. Each submit with a field empty or broken must answer with
 * its own dialog. The place is filled through the address picker and the photo comes after a
 * refused album pick, a missing file and a camera permission round trip. The form then uploads,
 * and the map must show a marker with the AED's name. The helpers set, submit and photoBy all act
 * on form, so they work only after the add-AED screen has been followed.
 */
package hl.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.model.Marker;

import hl.doctor.getaddr.GetAddrActivity;
import hl.doctor.lib.services.AmapServ;
import hl.doctor.lib.services.NetServ;
import hl.doctor.sos.AddAEDActivity;
import hl.doctor.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Adding an AED: every field check, the address picker, album and camera photos, the upload, the map. */
public class AedTest extends SosBase {
    /**
     * The line the geocoder gives the fix. The picker's first row and the form's address field
     * must both show it.
     */
    static final String PLACE = "浙江省杭州市西湖区湖滨路1号";

    /**
     * Assigned once follow creates the add-AED screen.
     */
    AddAEDActivity form;

    void set(int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /** Submits the form; the dialog it answers with (pressed away), or null. */
    String submit() {
        form.findViewById(R.id.button_add_aed_info).performClick();
        // Read straight after the click with no waiting, so null means no dialog was up at that
        // moment. Pressing confirm closes it, so the next submit reads a fresh dialog.
        String text = dialogText();
        if (text != null) pressDialog(true);
        return text;
    }

    /** Picks a photo through the photo menu's row; the request the app made for it. */
    ShadowActivity.IntentForResult photoBy(int row) {
        form.findViewById(R.id.add_aed_picture).performClick();
        popupClick(row);
        // The popup row makes the app start an activity for result. Returning that request lets
        // the test feed a result back to the same request code.
        return shadowOf(form).getNextStartedActivityForResult();
    }

    /**
     * A real 30×40 JPEG, which the form accepts. The PNG of the same size is refused with the
     * format dialog.
     */
    static File jpeg(File f) throws Exception {
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    @Test
    public void addAedChecksFieldsTakesPlaceAndPhotoUploadsAndMapListsIt() throws Exception {
        open(1, "王志愿"); // helpers may add AEDs
        streetAddress(PLACE);
        // AmapServ.latest_address takes the geocoded line only on a later location report, so this
        // allows several report rounds.
        assertTrue(waitUntil(() -> PLACE.equals(AmapServ.latest_address), 10000));
        v(R.id.button_add_aed).performClick();
        form = follow(AddAEDActivity.class, 3000);
        assertEquals("王志愿", ((TextView) form.findViewById(R.id.edit_add_aed_applicant)).getText().toString());
        assertEquals(ME, ((TextView) form.findViewById(R.id.edit_add_aed_telephone)).getText().toString());

        // Submits run their checks in a fixed order: name, address, landmark, coordinates,
        // placement, applicant, telephone, photo. Each assert below clears one check to reach the
        // next.
        assertEquals("急救箱名称不能为空！", submit());
        set(R.id.edit_add_aed_name, "湖滨AED");
        assertEquals("地址不能为空!", submit());
        form.findViewById(R.id.image_add_aed_location).performClick();
        GetAddrActivity picker = follow(GetAddrActivity.class, 3000);
        RecyclerView list = picker.findViewById(R.id.getaddr_list);
        assertTrue(waitUntil(() -> list.getChildCount() > 1, 3000));
        TextView row = list.getChildAt(0).findViewById(R.id.getaddr_addr);
        assertEquals(PLACE, row.getText().toString());
        row.performClick();
        assertTrue(waitUntil(picker::isDestroyed, 3000));
        assertEquals(PLACE, ((TextView) form.findViewById(R.id.edit_add_aed_address)).getText().toString());
        // Picking the row also copies the fix's coordinates into the form, as decimal strings.
        assertEquals(String.valueOf(LAT), ((TextView) form.findViewById(R.id.edit_add_aed_latitude)).getText().toString());
        assertEquals(String.valueOf(LON), ((TextView) form.findViewById(R.id.edit_add_aed_longitude)).getText().toString());

        assertEquals("地标不能为空!", submit());
        set(R.id.edit_add_aed_landmark, "音乐喷泉");
        set(R.id.edit_add_aed_latitude, " ");
        // A latitude of one space counts as empty here, so whitespace-only input is rejected.
        assertEquals("经纬度不能为空!", submit());
        set(R.id.edit_add_aed_latitude, String.valueOf(LAT));
        assertEquals("详细位置不能为空!", submit());
        set(R.id.edit_add_aed_placement, "服务亭内");
        set(R.id.edit_add_aed_applicant, "");
        // Applicant and telephone were prefilled from the login, so clearing them yields
        // login-failure messages.
        assertEquals("获取用户名失败，请重新登录！", submit());
        set(R.id.edit_add_aed_applicant, "王志愿");
        set(R.id.edit_add_aed_telephone, "");
        assertEquals("获取联系方式失败，请重新登录！", submit());
        set(R.id.edit_add_aed_telephone, ME);
        assertEquals("请添加现场照片！", submit());

        File png = new File(app.getCacheDir(), "aed.png");
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        ShadowActivity.IntentForResult pick = photoBy(R.id.camera_album);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals("暂不支持此图片格式", dialogText());
        pressDialog(true);
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.jpg"))));
        assertEquals("图片不存在！", dialogText());
        pressDialog(true);

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        form.findViewById(R.id.add_aed_picture).performClick();
        popupClick(R.id.camera_photo);
        // With CAMERA denied, the camera row requests the permission with code 2 instead of
        // opening the camera. The grant is then replayed by hand.
        assertEquals(2, shadowOf(form).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        form.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("the camera opens once allowed", MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String photo = out.getLastPathSegment();
        // The capture intent names its output file. Writing a JPEG at that name under the user
        // file path plays the camera's part, and the name is kept for the server check.
        jpeg(new File(Utils.getUserFilePath(), photo)); // what the camera app writes
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A cancelled second capture and a refused album pick both leave the earlier photo
        // attached.
        shadowOf(form).receiveResult(photoBy(R.id.camera_photo).intent, Activity.RESULT_CANCELED, null); // keeps the photo
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals("暂不支持此图片格式", dialogText()); // and so does a refused pick
        pressDialog(true);

        set(R.id.edit_add_aed_latitude, "-"); // not a number yet
        // "-" passes the empty check but is not a number. The test waits for the failure dialog,
        // then checks that doingDialog is no longer showing.
        form.findViewById(R.id.button_add_aed_info).performClick();
        assertTrue("told, not left waiting", waitUntil(() -> dialogText() != null, 5000));
        pressDialog(true);
        assertFalse(((Dialog) get(form, "doingDialog")).isShowing());
        set(R.id.edit_add_aed_latitude, String.valueOf(LAT));
        // No validation dialog this time. Success arrives later as a toast, after the slow upload
        // and request.
        assertEquals(null, submit());
        assertTrue(waitUntil(() -> ShadowToast.showedToast("提交添加急救箱申请成功！请耐心等待管理员审核。"), 30000));
        // The server holds the camera file under the same name the app gave it.
        assertNotNull("the photo is on the server", server.getResource(photo));

        NetServ bound = MainActivity.netserv;
        // With netserv null, submitting reports no server connection instead of sending. The
        // binding is restored before the map is opened.
        MainActivity.netserv = null; // the service connection lost
        form.findViewById(R.id.button_add_aed_info).performClick();
        awaitDialog("未连接到服务器", 3000);
        MainActivity.netserv = bound;
        form.finish();
        assertTrue(waitUntil(form::isDestroyed, 3000));
        menu(R.id.sos_helper);
        // Cancels the StatusDialog shown once the sos_helper menu entry is chosen.
        pressDialog(false);
        // Passes once some marker carries the name entered in the form.
        assertTrue("listed on the map", waitUntil(() -> {
            for (Marker m : markers()) {
                if ("湖滨AED".equals(m.getTitle())) return true;
            }
            return false;
        }, 10000));
    }
}
