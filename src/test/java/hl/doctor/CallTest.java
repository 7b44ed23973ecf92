/*
 * Tests voice and video calls between the app, logged in as ME, and a Peer connection for PEER,
 * with call frames passing through the server. Call frames move through states 1, 2 and 3: a
 * request, then a connection whose push carries the relay ports, then an end. Once a state-2 push
 * arrives, a Calls.Udp joins the relay as the peer. It checks that the app's datagrams carry the
 * 24-byte header followed by an encoded frame, and sends one frame back to prove that it is
 * decoded or played. Each test ends by passing the call screen's UDPClient objects to Calls.wake.
 */
package hl.doctor;

import static hl.doctor.Calls.ME;
import static hl.doctor.Calls.PEER;
import static hl.doctor.Calls.PEER_NAME;
import static hl.doctor.Calls.PW;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import hl.doctor.chat.AudioChatActivity;
import hl.doctor.chat.VideoChatActivity;
import hl.doctor.lib.BaseActivity;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Voice and video calls: two users on the stand-in, media through its UDP relay. */
public class CallTest extends AppTest {
    /**
     * Set fresh by twoUsers before every test; push and peerCalls rely on it.
     */
    private Peer peer;

    @Before
    public void twoUsers() throws Exception {
        // Must run before any call screen opens a microphone or codec. It also zeroes
        // Calls.encoded and Calls.decoded, so the counts start again in each test.
        Calls.installMedia();
        addMember(ME, PW, "孙八");
        addMember(PEER, PW, PEER_NAME);
        login(ME, PW);
        // Waits until the server reports ME online, so that later call pushes have a connection to
        // reach.
        assertTrue(waitUntil(() -> server.isOnline(ME), 10000));
        peer = peer(PEER, PW);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The peer's next push of this opt and state, while the app runs (its call request goes out on a worker thread). */
    private JSONObject push(String opt, int state) {
        // A one-element array lets the lambda hand the frame out, because captured locals must be
        // effectively final.
        JSONObject[] got = new JSONObject[1];
        assertTrue("peer: no " + opt + " state " + state, waitUntil(() -> {
            try {
                // A frame that has not come yet surfaces as an AssertionError or
                // InterruptedException. Both count as "not yet", so waitUntil retries for up to 15
                // s.
                got[0] = peer.await(f -> opt.equals(f.optString("opt")) && f.optInt("state") == state, 0, opt);
                return true;
            } catch (AssertionError | InterruptedException notYet) {
                return false;
            }
        }, 15000));
        return got[0];
    }

    /** The next datagram the app sends through the relay (the app runs meanwhile). */
    private byte[] fromApp(Calls.Udp udp) {
        // Uses the same array trick as push, here for the datagram.
        byte[][] got = new byte[1][];
        // Each poll waits at most 20 ms, so the 10 s limit covers many short polls.
        assertTrue("no datagram from the app", waitUntil(() -> (got[0] = udp.poll()) != null, 10000));
        return got[0];
    }

    private void peerCalls(boolean video) throws Exception {
        // Rings ME with state 1. A reply holding an "error" field fails the test and prints the
        // reply.
        JSONObject r = peer.request(new JSONObject().put("opt", video ? "call_video" : "call_audio").put("state", 1)
                .put("request_id", new JSONArray().put(ME)));
        assertTrue(r.toString(), !r.has("error"));
    }

    @Test
    public void voiceCallFromChatConnectsAndHangsUp() throws Exception {
        // Sums the bytes handed to any AudioTrack, so a positive total shows that the peer's frame
        // reached playback.
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        launch(Calls.chat(app)).findViewById(R.id.chat_menu_audio).performClick();
        AudioChatActivity call = follow(AudioChatActivity.class, 3000);
        assertEquals("正在呼叫中...", text(call, R.id.text_audio_chat_title));

        // The ring names the caller, ME, in request_id. The peer accepts by sending back the
        // frame's own id with "ok".
        JSONObject ring = push("request_audio", 1);
        assertEquals(ME, ring.getString("request_id"));
        peer.send(new JSONObject().put("opt", "request_audio").put("id", ring.getString("id")).put("request_id", ME).put("ok", "ok"));
        // The state-2 push carries udp_port and chat_id for the relay session that the Udp joins
        // below.
        JSONObject port = push("request_audio", 2);
        // The result is not asserted here; the assertEquals that follows reports a mismatch with
        // its message.
        waitUntil(() -> PEER_NAME.equals(text(call, R.id.text_audio_chat_title)), 10000);
        assertEquals("caller's screen shows the callee", PEER_NAME, text(call, R.id.text_audio_chat_title));
        try (Calls.Udp udp = new Calls.Udp(port.getInt("udp_port"), port.getInt("chat_id"))) {
            byte[] d = fromApp(udp); // a captured AAC frame, as the app sends it
            // Bytes 0 and 23 match the values that Calls.Udp.send writes into its header. The
            // app's datagram therefore carries the same 24-byte header, and the payload starts at
            // index 24.
            assertEquals(-18, d[0]);
            assertEquals(-35, d[23]);
            assertEquals((byte) 0xFF, d[24]); // ADTS sync word
            // Sends back only the payload; send puts its own header, with this chat id, in front
            // of it.
            udp.send(Arrays.copyOfRange(d, 24, d.length));
            assertTrue("the peer's frame is decoded and played", waitUntil(() -> played.get() > 0, 5000));
        }
        // The timer must read like 00:05, and the volume image's drawable level must exceed 3000.
        assertTrue("timer and volume", waitUntil(() -> text(call, R.id.text_audio_chat_time).matches("\\d\\d:\\d\\d")
                && ((ImageView) call.findViewById(R.id.image_audio_chat_volume)).getDrawable().getLevel() > 3000, 5000));

        // Read before hanging up, so that its socket can still be woken after the screen finishes.
        Object client = ReflectionHelpers.getField(call, "udpClient");
        call.findViewById(R.id.image_audio_chat_close).performClick(); // hang up
        assertTrue("the call screen closes", call.isFinishing());
        // The hang-up reaches the peer as request_audio state 3.
        push("request_audio", 3);
        Calls.wake(client);
    }

    @Test
    public void incomingVoiceCallAnsweredThenPeerHangsUp() throws Exception {
        // Here the peer is the caller, so the app opens the call screen from the push instead of
        // from the chat menu.
        peerCalls(false);
        AudioChatActivity call = follow(AudioChatActivity.class, 10000); // from the request_audio push
        assertEquals(PEER + "请求语音通话...", text(call, R.id.text_audio_chat_title));
        call.findViewById(R.id.image_audio_chat_agree).performClick();
        // Answering an incoming call gives a call_audio state-2 push, which carries the same
        // udp_port and chat_id fields.
        JSONObject port = push("call_audio", 2);
        // An incoming call titles the screen with the number PEER, whereas the outgoing call above
        // shows PEER_NAME.
        assertTrue(waitUntil(() -> PEER.equals(text(call, R.id.text_audio_chat_title)), 10000));
        try (Calls.Udp udp = new Calls.Udp(port.getInt("udp_port"), port.getInt("chat_id"))) {
            // A single datagram carrying the sync byte at index 24 shows that capture started
            // after the answer.
            assertEquals((byte) 0xFF, fromApp(udp)[24]);
        }
        Object client = ReflectionHelpers.getField(call, "udpClient");
        // State 3 from the peer is its hang-up.
        peer.request(new JSONObject().put("opt", "call_audio").put("state", 3));
        assertTrue("the peer's hang-up closes the call", waitUntil(call::isFinishing, 10000));
        Calls.wake(client);
    }

    @Test
    public void voiceCallLeftWithBackStopsItsSound() throws Exception {
        peerCalls(false);
        AudioChatActivity call = follow(AudioChatActivity.class, 10000);
        call.findViewById(R.id.image_audio_chat_agree).performClick();
        JSONObject port = push("call_audio", 2);
        try (Calls.Udp udp = new Calls.Udp(port.getInt("udp_port"), port.getInt("chat_id"))) {
            fromApp(udp);
            Object client = ReflectionHelpers.getField(call, "udpClient");
            call.onBackPressed();
            assertTrue(waitUntil(call::isDestroyed, 3000));
            // Gives datagrams sent before destruction time to arrive, so the drain below removes
            // all of them.
            pause(300);
            while (udp.poll() != null) {
                // what was on its way
            }
            pause(500);
            // After the drain plus another 500 ms, any datagram at all would show that capture
            // went on after the screen was destroyed.
            assertNull("no more sound once the screen is gone", udp.poll());
            Calls.wake(client);
        }
    }

    @Test
    public void voiceCallRejectedAndCancelled() throws Exception {
        peerCalls(false);
        AudioChatActivity in = follow(AudioChatActivity.class, 10000);
        // Closing before answering refuses the incoming call.
        in.findViewById(R.id.image_audio_chat_close).performClick();
        assertTrue(in.isFinishing());
        push("call_audio", 3); // the caller learns of the refusal

        // Second half of the test: an outgoing call that the app cancels while it is still
        // ringing.
        launch(Calls.chat(app)).findViewById(R.id.chat_menu_audio).performClick();
        AudioChatActivity out = follow(AudioChatActivity.class, 3000);
        push("request_audio", 1);
        out.findViewById(R.id.image_audio_chat_close).performClick(); // cancel before an answer
        assertTrue(out.isFinishing());
        push("request_audio", 3);
    }

    @Test
    public void microphoneRefusedWithdrawsTheCall() throws Exception {
        // Preset to true so that the assertion below shows the microphone refusal leaves the flag
        // alone.
        ReflectionHelpers.setStaticField(BaseActivity.class, "HAS_LOCATION", true);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        peerCalls(false);
        AudioChatActivity call = follow(AudioChatActivity.class, 10000);
        // Reuses the request code the screen asked with, so the denial reaches its own handler.
        int code = shadowOf(call).getLastRequestedPermission().requestCode;
        call.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("使用语音通话需要麦克风权限，请前往系统设置开启权限", dialogText());
        assertTrue("the location grant is untouched", ReflectionHelpers.getStaticField(BaseActivity.class, "HAS_LOCATION"));
        pressDialog(false); // 取消 rejects the call and closes the screen
        assertTrue(call.isFinishing());
        push("call_audio", 3);
    }

    @Test
    public void videoCallsFromPushRejectedThenAnswered() throws Exception {
        peerCalls(true);
        VideoChatActivity in = follow(VideoChatActivity.class, 10000); // from the request_video push
        assertEquals(PEER + "请求视频通话...", text(in, R.id.text_video_chat_title));
        in.findViewById(R.id.text_video_chat_close).performClick(); // reject
        push("call_video", 3);

        peerCalls(true); // ChatActivity's chat_menu_video stays INVISIBLE: calls come in by push
        VideoChatActivity call = follow(VideoChatActivity.class, 10000);
        // Robolectric creates no real surface, so each registered callback gets surfaceCreated by
        // hand. That step opens the camera preview checked below.
        ShadowSurfaceView.FakeSurfaceHolder local = shadowOf((SurfaceView) call.findViewById(R.id.surface_video_chat_local)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : local.getCallbacks()) c.surfaceCreated(local); // the preview surface comes up
        Camera camera = ReflectionHelpers.getField(call, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        call.findViewById(R.id.text_video_chat_agree).performClick();
        JSONObject ports = push("call_video", 2);
        waitUntil(() -> PEER.equals(text(call, R.id.text_video_chat_title)), 10000);
        assertEquals(PEER, text(call, R.id.text_video_chat_title));
        // Video and audio each use their own relay port, and each Udp joins its port separately.
        try (Calls.Udp video = new Calls.Udp(ports.getInt("udp_video"), -1);
             Calls.Udp audio = new Calls.Udp(ports.getInt("udp_audio"), -1)) {
            assertEquals((byte) 0xFF, fromApp(audio)[24]);
            // One YUV 4:2:0 frame at 640x480 takes 640 * 480 * 3 / 2 = 460800 bytes. The encoder
            // config keeps the first 1024 bytes, so the marker 42 in byte 0 reaches payload index
            // 24.
            byte[] frame = new byte[640 * 480 * 3 / 2];
            frame[0] = 42;
            // Waits for the connected timer before feeding frames, so the encoded frame is sent on
            // an open session.
            assertTrue("connected", waitUntil(() -> text(call, R.id.text_video_chat_time).matches("\\d\\d:\\d\\d"), 5000));
            shadowOf(camera).invokePreviewCallback(frame);
            shadowOf(camera).invokePreviewCallback(frame); // an encoder gives its first frame out with the next
            byte[] d = fromApp(video); // the encoded camera frame
            assertEquals(42, d[24]);
            video.send(Arrays.copyOfRange(d, 24, d.length));
            // Calls.decoded is counted by the decoder config that installMedia registers, so a
            // value above zero means the returned frame went through it.
            assertTrue("the peer's picture is decoded", waitUntil(() -> Calls.decoded.get() > 0, 5000));
        }
        Object[] clients = {ReflectionHelpers.getField(call, "udpVideoClient"), ReflectionHelpers.getField(call, "udpAudioClient")};
        // The executor that runs the codec threads. It is taken before the hang-up so that its
        // termination can be awaited afterwards.
        ExecutorService codecThreads = ReflectionHelpers.getField(ReflectionHelpers.getField(call, "videoChatUtils"), "executors");
        call.findViewById(R.id.text_video_chat_close).performClick(); // hang up
        assertTrue(call.isFinishing());
        assertTrue("the encoder and decoder threads end", waitUntil(codecThreads::isTerminated, 5000));
        push("call_video", 3);
        // Wakes both stopped clients, video first and then audio.
        for (Object c : clients) Calls.wake(c);
    }
}
