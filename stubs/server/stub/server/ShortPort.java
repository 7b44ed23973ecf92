/*
 * Stand-in for the app's backend server (not part of the app): the short-socket file port.
 */
package stub.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * One exchange per socket, decided by its first frame (NetServ.sendRequestData, sendJsonList and
 * VersionActivity's download):
 * getresource {id} → parts {opt, id, count, sum, data}, then the client's {ok} or {error} line;
 * putresource {id} → an answer, parts putresource_ack {id, data, count, sum}, a final answer;
 * header {username, data} (the avatar, its first slice in the header line) → likewise;
 * getapk → parts getapk_ack {count, sum, data}, then the client's {ok}.
 */
public class ShortPort implements Closeable {
    private static final Logger logger = Logger.getLogger(ShortPort.class);
    private static final int PART = 32 * 1024;

    private final StubServer server;
    private final ServerSocket socket;

    public ShortPort(StubServer server, int port) throws Exception {
        this.server = server;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Thread w = new Thread(() -> serve(s), "stub-short-" + s.getPort());
                    w.setDaemon(true);
                    w.start();
                } catch (Exception e) {
                    if (!socket.isClosed()) {
                        logger.warn("short accept: " + e);
                    }
                }
            }
        }, "stub-short-" + getPort());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    /** Where an uploaded avatar is kept among the resources. */
    static String avatarKey(String username) {
        return "header_" + username + ".jpg";
    }

    /** The names NetServ accepts as a local file name. */
    static boolean plainName(String name) {
        return !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && !name.equals(".") && !name.equals("..");
    }

    private static void send(OutputStream out, JSONObject frame) throws Exception {
        out.write((Codec.encode(frame) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private void serve(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII))) {
            s.setSoTimeout(30000);
            OutputStream out = s.getOutputStream();
            JSONObject first = Codec.decode(in.readLine());
            String opt = first.optString("opt"), key = first.optString("id");
            logger.info("short <- " + opt + " " + key);
            switch (opt) {
                case "getresource": {
                    byte[] b = plainName(key) ? server.store.resources.get(key) : null;
                    if (b == null) {
                        send(out, new JSONObject().put("opt", opt).put("id", key).put("error", "资源不存在"));
                    } else {
                        sendParts(out, opt, key, b);
                    }
                    logger.info("short <- " + Codec.decode(in.readLine()));
                    break;
                }
                case "getapk": {
                    File f = new File(server.apk);
                    if (server.apk.isEmpty() || !f.isFile()) {
                        send(out, new JSONObject().put("opt", "getapk_ack").put("error", "没有可下载的升级文件"));
                        break;
                    }
                    sendParts(out, "getapk_ack", null, Files.readAllBytes(f.toPath()));
                    logger.info("short <- " + Codec.decode(in.readLine()));
                    break;
                }
                case "putresource":
                case "header": {
                    boolean avatar = opt.equals("header");
                    if (avatar ? first.optString("username").isEmpty() : !plainName(key)) {
                        send(out, new JSONObject().put("opt", opt).put("error", "文件名错误"));
                        break;
                    }
                    send(out, new JSONObject().put("opt", opt).put("id", key));
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    if (avatar) {
                        data.write(Base64.getMimeDecoder().decode(first.optString("data")));
                        key = avatarKey(first.getString("username"));
                    }
                    readParts(s, in, data);
                    server.store.resources.put(key, data.toByteArray());
                    logger.info("stored " + key + ", " + data.size() + " bytes");
                    send(out, new JSONObject().put("opt", opt).put("id", key).put("ok", "ok").put("size", data.size()));
                    break;
                }
                default:
                    send(out, new JSONObject().put("opt", opt).put("error", "未知请求：" + opt));
            }
        } catch (Exception e) {
            logger.info("short socket: " + e);
        }
    }

    private void sendParts(OutputStream out, String opt, String key, byte[] b) throws Exception {
        int sum = Math.max(1, (b.length + PART - 1) / PART);
        for (int i = 0; i < sum; i++) {
            JSONObject part = new JSONObject().put("opt", opt).put("count", i + 1).put("sum", sum)
                    .put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(b, i * PART, Math.min(b.length, (i + 1) * PART))));
            send(out, key == null ? part : part.put("id", key));
        }
        logger.info("short -> " + opt + " " + (key == null ? "" : key) + ", " + b.length + " bytes in " + sum + " part(s)");
    }

    /**
     * Reads numbered parts until count reaches sum. An empty file sends none and the client at
     * once waits for the final answer, so a short silence before the first part means no parts.
     */
    private static void readParts(Socket s, BufferedReader in, ByteArrayOutputStream data) throws Exception {
        s.setSoTimeout(2000);
        String line;
        try {
            line = in.readLine();
        } catch (SocketTimeoutException e) {
            return;
        }
        s.setSoTimeout(30000);
        while (line != null) {
            JSONObject part = Codec.decode(line);
            data.write(Base64.getMimeDecoder().decode(part.optString("data")));
            if (part.optInt("count") >= part.optInt("sum")) {
                return;
            }
            line = in.readLine();
        }
    }
}
