package hl.doctor;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONObject;

import stub.server.Codec;

/**
 * A second user of the server stand-in: another phone on its own long connection, speaking the
 * app's line coding (stub.server.Codec). Get one from {@link AppTest#peer}; it is closed after the
 * test. Frames the server sends are kept until a request or an await takes them.
 */
public class Peer implements Closeable {
    private final Socket socket;
    private final OutputStream out;
    private final List<JSONObject> inbox = new ArrayList<>();

    public Peer(int longPort) throws Exception {
        socket = new Socket(InetAddress.getLoopbackAddress(), longPort);
        out = socket.getOutputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.trim().isEmpty()) continue;
                    JSONObject frame = Codec.decode(line);
                    synchronized (inbox) {
                        inbox.add(frame);
                        inbox.notifyAll();
                    }
                }
            } catch (Exception closed) {
                // the connection ended
            }
        }, "peer-" + longPort);
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends a frame without waiting; an "id" is added when missing. Returns the frame sent. */
    public synchronized JSONObject send(JSONObject frame) throws Exception {
        if (!frame.has("id")) frame.put("id", UUID.randomUUID().toString().replace("-", ""));
        out.write((Codec.encode(frame) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return frame;
    }

    /** Sends a request and returns the server's reply (the frame with its id); fails after 5 s. */
    public JSONObject request(JSONObject req) throws Exception {
        String id = send(req).getString("id");
        return await(f -> id.equals(f.optString("id")), 5000, "reply to " + req.optString("opt"));
    }

    /** Logs in as a member; returns the server's login reply, or fails on an error reply. */
    public JSONObject login(String phone, String password) throws Exception {
        JSONObject r = request(new JSONObject().put("opt", "login").put("username", phone).put("password", password)
                .put("uuid", "peer" + phone).put("isAutoLogin", false));
        if (r.has("error")) throw new AssertionError("peer login " + phone + ": " + r.getString("error"));
        return r;
    }

    /** Reports this phone's position, as the app's heartbeat does (the stand-in finds helpers by it). */
    public JSONObject heartbeat(double lat, double lon) throws Exception {
        return request(new JSONObject().put("opt", "heartbeat").put("lat", lat).put("lon", lon).put("m", 500));
    }

    /** The first frame (push or late reply) with this opt, waiting up to timeoutMs. */
    public JSONObject awaitPush(String opt, long timeoutMs) throws Exception {
        return await(f -> opt.equals(f.optString("opt")), timeoutMs, "push " + opt);
    }

    /** Takes the first frame the test accepts, waiting up to timeoutMs; fails when none comes. */
    public JSONObject await(Predicate<JSONObject> test, long timeoutMs, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (inbox) {
            while (true) {
                for (int i = 0; i < inbox.size(); i++) {
                    if (test.test(inbox.get(i))) return inbox.remove(i);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("peer: no " + what + " within " + timeoutMs + " ms");
                inbox.wait(left);
            }
        }
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (Exception ignored) {
            // already closed
        }
    }
}
