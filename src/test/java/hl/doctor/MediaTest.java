/*
 * Drives the short-video recorder and the audio/video test bench under Robolectric, using cameras
 * that exist only in shadows. Before each test, media() registers a back camera "0" and a front
 * camera "1". Each has a sensor orientation of 90 and a 1280x720 output size. PlanesImage gives
 * camera images real planes, so the app's frame conversion has buffers to read. The tests feed
 * frames in two ways: by posting a canvas onto the ImageReader's surface, or by putting byte
 * arrays on VideoActivity.YUVQueue. They then idle the main looper and poll with waitUntil for
 * results produced on other threads. Private fields are reached through ReflectionHelpers, so
 * renaming them in the app breaks these tests.
 */
package hl.doctor;

import static hl.doctor.Calls.ME;
import static hl.doctor.Calls.PW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.PopupWindow;

import hl.doctor.chat.ChatActivity;
import hl.doctor.chat.VideoActivity;
import hl.doctor.chat.bean.ChatMsg;
import hl.doctor.codetest.TestActivity;
import hl.doctor.utils.AvcEncoder;
import hl.doctor.utils.Utils;
import hl.doctor.utils.VideoMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Short video and the media test bench. */
public class MediaTest extends AppTest {

    /** Camera images with planes (Robolectric's have none): Y, then V and U interleaved, as phones give. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class PlanesImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Builds three new planes on each call, so bytes written through one call's buffers are
         * not seen by the next call. The luma plane holds w*h bytes at pixel stride 1. Each chroma
         * plane holds w*h/2 - 1 bytes at pixel stride 2, the span of one half of an interleaved
         * V/U plane. For a 720x405 image that is 291600 luma bytes and 145799 bytes per chroma
         * plane.
         */
        @Implementation
        protected Image.Plane[] getPlanes() {
            int w = getWidth(), h = getHeight();
            return new Image.Plane[]{plane(w * h, 1, w), plane(w * h / 2 - 1, 2, w), plane(w * h / 2 - 1, 2, w)};
        }

        /**
         * Each plane owns one zero-filled heap buffer and returns that same object on every
         * getBuffer call, so a reader that moves its position sees the moved position on the next
         * call.
         */
        private static Image.Plane plane(int size, int pixelStride, int rowStride) {
            ByteBuffer b = ByteBuffer.allocate(size);
            return new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return b;
                }
            };
        }
    }

    /**
     * Installs the media hooks from Calls first, then adds both cameras to the shadow
     * CameraManager. Ids are assigned by facing: back gets "0" and front gets "1". cameraId later
     * compares the opened device against these ids.
     */
    @Before
    public void media() throws Exception {
        Calls.installMedia();
        CameraManager cm = app.getSystemService(CameraManager.class);
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            // One size is listed without a format and one, 1280x960, for JPEG. Any size selection
            // in the app can only choose among these.
            shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(new Size(1280, 720)).addOutputSize(0x21 /* BLOB: JPEG */, new Size(1280, 960)).build());
            shadowOf(cm).addCamera(String.valueOf(facing == CameraCharacteristics.LENS_FACING_BACK ? 0 : 1), c);
        }
    }

    /**
     * Sends one touch event at (1,1) with no meta state, then runs everything queued on the main
     * looper. This ensures work posted by the touch listener has happened before the caller
     * asserts. Down and up are separate calls, so time spent between them counts as the hold.
     */
    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the private mCameraDevice; this throws NullPointerException if no camera has been
     * opened yet.
     */
    private static String cameraId(VideoActivity va) {
        return ((CameraDevice) ReflectionHelpers.getField(va, "mCameraDevice")).getId();
    }

    @Test
    @Config(shadows = PlanesImage.class)
    public void shortVideoRecordedAndHandedToChat() throws Exception {
        addMember(ME, PW, "孙八");
        autoLogin(ME, PW);
        ChatActivity chat = (ChatActivity) launch(Calls.chat(app));
        while (shadowOf(app).getNextStartedActivityForResult() != null) {
            // earlier starts for a result that were never followed: AppTest.follow takes the oldest
        }
        for (int take = 1; take <= 2; take++) { // the muxer is one for the app: a second video starts afresh
            chat.findViewById(R.id.chat_menu_camera).performClick();
            ((PopupWindow) ReflectionHelpers.getField(chat, "popupWindow")).getContentView().findViewById(R.id.camera_video).performClick();
            // The menu click starts VideoActivity for a result; follow waits up to 3000 ms for
            // that start.
            VideoActivity va = follow(VideoActivity.class, 3000);

            TextureView preview = va.findViewById(R.id.chat_short_video_texture);
            assertEquals(View.VISIBLE, preview.getVisibility());
            // the platform runs camera callbacks on the caller's looper when the app passes no handler
            // (VideoActivity never sets mHandler); Robolectric's camera device needs one
            ReflectionHelpers.setField(va, "mHandler", new Handler(Looper.getMainLooper()));
            SurfaceTexture st = new SurfaceTexture(0);
            preview.setSurfaceTexture(st); // the system hands the view its surface
            // Calling the listener by hand at 720x405 is what opens the camera. The frames built
            // below use that size turned upright.
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 720, 405);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("back camera previewing", "0", cameraId(va));
            // Switching closes the back device and opens the front one on the main looper, hence
            // the idle before reading the id.
            va.findViewById(R.id.chat_camera_change_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("front camera", "1", cameraId(va));
            ImageReader reader = ReflectionHelpers.getField(va, "mImageReader");
            // An empty canvas posted to the reader's surface makes the shadow deliver one image,
            // whose planes come from PlanesImage.
            reader.getSurface().unlockCanvasAndPost(reader.getSurface().lockCanvas(null)); // a 720x405 camera frame
            shadowOf(Looper.getMainLooper()).idle();

            // frames as getBitmapFromImage queues them (720x405 turned upright)
            byte[] frame = new byte[405 * 720 * 3 / 2];
            View control = va.findViewById(R.id.chat_short_video_control);
            touch(control, MotionEvent.ACTION_DOWN);
            // Three frames are queued while the control is held. pause(500) gives the recording
            // thread time to take them before the release.
            for (int i = 0; i < 3; i++) VideoActivity.YUVQueue.put(frame);
            pause(500);
            touch(control, MotionEvent.ACTION_UP);
            assertTrue("recording ends the screen", va.isFinishing());
            VideoActivity.YUVQueue.put(frame); // the camera's next frame, which the encoder ends on
            // The result's fileName extra is a bare name, resolved here against
            // Utils.getUserFilePath().
            String name = shadowOf(va).getResultIntent().getStringExtra("fileName");
            File mp4 = new File(Utils.getUserFilePath(), name);
            // Polls up to 5 s for a message of type 4 whose content equals the returned file name.
            // Delivery to the adapter happens after ChatActivity receives the result.
            assertTrue("the chat shows and sends the video", waitUntil(() -> ReflectionHelpers.<List<ChatMsg>>getField(
                    ReflectionHelpers.getField(chat, "chatMsgAdapter"), "mChatMsgList").stream()
                    .anyMatch(m -> m.getType() == 4 && name.equals(m.getContent())), 5000));
            AvcEncoder encoder = ReflectionHelpers.getField(va, "avcEncoder");
            // Teardown is done only when three things hold: the file exceeds 3 KiB (3072 bytes),
            // the encoder's mediaCodec is null, and the muxer singleton's mMediaMuxer is null. The
            // last must hold before the second take, because VideoMuxer.getInstance hands both
            // takes the same object.
            assertTrue("the encoder ends, both tracks end, the MP4 is finished (take " + take + ")", waitUntil(() -> mp4.length() > 3 * 1024
                    && ReflectionHelpers.getField(encoder, "mediaCodec") == null
                    && ReflectionHelpers.getField(VideoMuxer.getInstance(), "mMediaMuxer") == null, 5000));
        }
    }

    @Test
    public void shortVideoThatCannotStartHandsNothingBack() throws Exception {
        addMember(ME, PW, "孙八");
        autoLogin(ME, PW);
        // the encoder refuses, as a phone's does the 0x0 size the screen has before its first frame
        ShadowMediaCodec.addDecoder("OMX.google.h264.encoder", new ShadowMediaCodec.CodecConfig(-1, -1, (in, out) -> { }));
        VideoActivity va = launch(VideoActivity.class);
        View control = va.findViewById(R.id.chat_short_video_control);
        touch(control, MotionEvent.ACTION_DOWN);
        touch(control, MotionEvent.ACTION_UP);
        assertFalse("nothing recorded: the screen stays for another try", va.isFinishing());
    }

    @Test
    public void shortVideoPermissionsRefusedThenClose() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        VideoActivity va = launch(VideoActivity.class);
        int code = shadowOf(va).getLastRequestedPermission().requestCode;
        // Robolectric does not answer permission requests, so the denial is delivered by hand with
        // the request code the activity used.
        va.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("使用该功能需要拍照和麦克风权限，请前往系统设置开启权限", dialogText());
        pressDialog(false);
        assertTrue(va.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        VideoActivity again = launch(VideoActivity.class);
        again.findViewById(R.id.chat_video_close).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    @Config(shadows = PlanesImage.class)
    public void testBenchLoopsAudioAndVideo() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Counts bytes written to any AudioTrack; any positive total means the recorded sound
        // reached playback.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        addMember(ME, PW, "孙八");
        autoLogin(ME, PW);
        launch(Calls.chat(app)).findViewById(R.id.audio_test).performClick();
        TestActivity bench = follow(TestActivity.class, 3000);

        View audio = bench.findViewById(R.id.audio_input);
        touch(audio, MotionEvent.ACTION_DOWN);
        assertTrue("recorded sound comes back through AACDecoder", waitUntil(() -> played.get() > 0, 5000));
        touch(audio, MotionEvent.ACTION_UP);
        // Release must stop the audio polling thread, checked by scanning live stacks for bench
        // code.
        assertTrue("its poll thread ends", waitUntil(() -> !benchThreadRuns(), 3000));

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) bench.findViewById(R.id.surfaceview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder); // camera "1" opens
        View video = bench.findViewById(R.id.video_input);
        touch(video, MotionEvent.ACTION_DOWN);
        AvcEncoder encoder = ReflectionHelpers.getField(bench, "avcEncoder");
        ImageReader reader = ReflectionHelpers.getField(bench, "imageReader");
        for (int i = 0; i < 2; i++) { // an encoder gives its first frame out with the next
            reader.getSurface().unlockCanvasAndPost(reader.getSurface().lockCanvas(null)); // a camera frame
        }
        // Calls.decoded counts frames the decoder produced; it is shared across the app.
        assertTrue("the encoded frame reaches the decoder", waitUntil(() -> Calls.decoded.get() > 0, 5000));
        touch(video, MotionEvent.ACTION_UP);
        assertTrue("its decode thread ends", waitUntil(() -> !benchThreadRuns(), 3000));
        // The bench's encoder needs setEnd and a frame to end (left as is).
        encoder.setEnd(true);
        // The 640x480 YUV420 buffer (460800 bytes) is one more queued frame. The encoder reads the
        // end flag after it.
        VideoActivity.YUVQueue.put(new byte[640 * 480 * 3 / 2]);

        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder); // the screen leaves the foreground
        CameraDevice camera = ReflectionHelpers.getField(bench, "mCameraDevice");
        // A shadow camera that has been closed throws IllegalStateException from
        // createCaptureRequest, which shows that surfaceDestroyed closed it.
        assertThrows("the camera is closed", IllegalStateException.class, () -> camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    /** Whether a thread runs the bench's own code (TestActivity and its inner classes). */
    private static boolean benchThreadRuns() {
        // Flattens every live thread's stack and matches class names by prefix. TestActivity and
        // names such as TestActivity$1 match, as would any class whose name merely starts with
        // that string.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().startsWith(TestActivity.class.getName()));
    }
}
