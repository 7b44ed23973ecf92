package hl.doctor;

import android.content.Context;
import android.content.Intent;

import hl.doctor.chat.ChatActivity;
import hl.doctor.chat.bean.ChatRoomData;
import hl.doctor.friends.bean.FriendsData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the call and media tests share: the chat room of the app's user and the peer, the peer's
 * UDP end of a call, and the microphone and codecs this host lacks.
 */
final class Calls {
    static final String ME = "13900000101", PEER = "13900000102", PEER_NAME = "钱七", PW = "pw";
    /** Frames the H.264 stand-ins have taken in (by codec name). */
    static final AtomicInteger encoded = new AtomicInteger(), decoded = new AtomicInteger();

    private Calls() {
    }

    /** ChatActivity on the two-member room, as the chat list opens it. */
    static Intent chat(Context app) {
        ChatRoomData room = new ChatRoomData();
        room.setId("1");
        room.setType(1);
        room.setRoomName(PEER_NAME);
        List<FriendsData> members = new ArrayList<>();
        for (String[] m : new String[][]{{ME, "孙八"}, {PEER, PEER_NAME}}) {
            FriendsData f = new FriendsData();
            f.setTel(m[0]);
            f.setName(m[1]);
            members.add(f);
        }
        room.setMembers(members);
        return new Intent(app, ChatActivity.class).putExtra("chat_room", room);
    }

    /**
     * A microphone that delivers a tone in real time (Robolectric's returns silence at once, so
     * the capture loops would spin), and the two H.264 codecs the app opens by name: the encoder
     * stand-in keeps the first kilobyte of a frame (a datagram must stay small), the decoder
     * copies. AAC uses Robolectric's copying codec.
     */
    static void installMedia() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try {
                    Thread.sleep(Math.max(1, len / 16)); // 8000 Hz, 16 bit: 16 bytes a millisecond
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = off; i + 1 < off + len; i += 2, sample++) {
                    short s = (short) (6000 * Math.sin(sample * 0.3));
                    b[i] = (byte) s;
                    b[i + 1] = (byte) (s >> 8);
                }
                return len;
            }
        });
        // opened by name, which the shadow files as a decoder unless MediaCodecList lists it
        int frame = 720 * 720 * 3 / 2;
        ShadowMediaCodec.addDecoder("OMX.google.h264.encoder", new ShadowMediaCodec.CodecConfig(frame, 1024, (in, out) -> {
            encoded.incrementAndGet();
            while (in.hasRemaining() && out.hasRemaining()) out.put(in.get());
        }));
        ShadowMediaCodec.addDecoder("OMX.google.h264.decoder", new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> {
            // closeVideoChat wakes its decoder thread with an empty packet for the released codec
            // to refuse, as a real one does; the shadow's takes it, so the stand-in refuses it
            if (!in.hasRemaining()) throw new IllegalStateException("released");
            decoded.incrementAndGet();
            out.put(in);
        }));
        encoded.set(0);
        decoded.set(0);
    }

    /**
     * Ends the listening thread of a stopped UDPClient: it closes its socket only when a receive
     * returns (5 min timeout), so a datagram is sent to it.
     */
    static void wake(Object udpClient) throws Exception {
        DatagramSocket app = ReflectionHelpers.getField(udpClient, "socket");
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), app.getLocalPort()));
        }
    }

    /** The peer's end of a call's UDP relay, speaking UDPClient's 24-byte header. */
    static final class Udp implements AutoCloseable {
        final DatagramSocket socket;
        final int port, chatId;

        /** Joins the relay session as UDPClient does ("ok"), and takes the relay's answer. */
        Udp(int port, int chatId) throws Exception {
            this.port = port;
            this.chatId = chatId;
            socket = new DatagramSocket();
            socket.setSoTimeout(10000);
            send("ok".getBytes());
            receive();
        }

        void send(byte[] payload) throws Exception {
            byte[] d = new byte[24 + payload.length];
            d[0] = -18;
            d[1] = 1;
            d[2] = 2;
            for (int i = 0; i < 4; i++) {
                d[4 + i] = (byte) (chatId >> (8 * i));
                d[8 + i] = (byte) (payload.length >> (8 * i));
            }
            d[23] = -35;
            System.arraycopy(payload, 0, d, 24, payload.length);
            socket.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), port));
        }

        /** The next datagram if one comes within 20 ms, else null. */
        byte[] poll() {
            try {
                socket.setSoTimeout(20);
                return receive();
            } catch (java.net.SocketTimeoutException none) {
                return null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The next datagram, header included. */
        byte[] receive() throws Exception {
            DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
            socket.receive(p);
            return Arrays.copyOf(p.getData(), p.getLength());
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
