/*
 * Stand-in for the app's backend server (not part of the app): the long connection, its
 * requests and pushes, and the public calls tests use.
 */
package stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's server: answers every request of NetServ's long
 * connection from the state in {@link Store}, and pushes to the other users' connections what
 * their requests cause. Replies carry the request's "opt" and "id" and are shaped so NetServ
 * files them as replies (no "chatid" on message, no "sos_id" on cancel_sos, no "state" on call
 * replies); the replies that are meant to act as pushes are person, the accepting result_sos and
 * arrive. Short-socket transfers are in {@link ShortPort}, call media in {@link UdpRelay}, and a
 * small HTTP port serves the stored files by name (/res/&lt;key&gt;) for the knowledge pictures.
 *
 * Settings are the public fields below, filled from system properties.
 */
public class StubServer {
    private static final Logger logger = Logger.getLogger(StubServer.class);

    /** The version "version" answers; the app's own is 0.2.1, so there is no update by default. */
    public volatile String version = System.getProperty("stub.version", "0.2.1");
    /** Release notes of that version (sent Base64-coded as "log"). */
    public volatile String versionLog = System.getProperty("stub.version.log", "");
    /** The file getapk serves and whose size and MD5 "version" announces; "" = none. */
    public volatile String apk = System.getProperty("stub.apk", "");
    /** The address the phones reach this machine by, for udp_ip and picture URLs. */
    public volatile String host = System.getProperty("stub.host", "127.0.0.1");
    /** Price shown on a membership order and its bill. */
    public volatile String vipPrice = System.getProperty("stub.vip.price", "0.01");
    /** Yuan an inviter earns for each paid membership order of a user they invited. */
    public volatile int inviteReward = Integer.getInteger("stub.invite.reward", 0);
    /** Minutes a new membership order stays payable (its time_expire); below 0, already past. */
    public volatile int orderMinutes = Integer.getInteger("stub.order.minutes", 30);

    // Opts a connection may send before it has logged in.
    private static final Set<String> OPEN_OPTS = Set.of("heartbeat", "login", "sms_code", "register", "check",
            "VIPcheck", "forget_sms", "forget_change", "repassword", "logout", "version", "payVIP", "buyVIP",
            "wechat_get_access_token", "log");
    // The friend search/request pair of SearchFriendActivity.
    static final String OPT_SEARCH_FRIEND = "search";
    static final String OPT_APPLY_FRIEND = "apply";

    /**
     * All state lives in memory in this stub. Users, orders, messages and uploaded files exist
     * only while the process runs, and only the knowledge file is read back at start.
     */
    final Store store = new Store();
    private final ServerSocket longSocket;
    private final ShortPort shortPort;
    private final UdpRelay udp;
    private final HttpServer http;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final AtomicInteger chatIds = new AtomicInteger();

    /** Starts on the given loopback ports; 0 picks a free one. */
    public StubServer(int longPort, int shortPort, int udpPort, int httpPort) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        File knowledge = new File(System.getProperty("stub.knowledge", "stubs/server/knowledge.json"));
        if (!knowledge.exists()) {
            knowledge = new File(new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                    "../../stubs/server/knowledge.json");
        }
        store.loadKnowledge(knowledge);
        // Like the short, UDP and HTTP ports, this socket binds the loopback address, so only
        // connections made on this machine reach it.
        longSocket = new ServerSocket(longPort, 50, lo);
        this.shortPort = new ShortPort(this, shortPort);
        udp = new UdpRelay(udpPort);
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/res/", ex -> {
            byte[] b = store.resources.get(ex.getRequestURI().getPath().substring(5));
            if (b == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        http.start();
        Thread t = new Thread(this::acceptLoop, "stub-long-" + getLongPort());
        t.setDaemon(true);
        t.start();
        logger.info("stub server: long " + getLongPort() + ", short " + getShortPort() + ", udp " + getUdpPort()
                + ", http " + getHttpPort());
    }

    public static StubServer start(int longPort, int shortPort) throws Exception {
        return new StubServer(longPort, shortPort, 0, 0);
    }

    public int getLongPort() {
        return longSocket.getLocalPort();
    }

    public int getShortPort() {
        return shortPort.getPort();
    }

    public int getUdpPort() {
        return udp.getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        try {
            longSocket.close();
        } catch (Exception ignored) {
        }
        for (Conn c : conns) {
            c.close();
        }
        shortPort.close();
        udp.close();
        http.stop(0);
        synchronized (store) {
            for (Call call : calls.values()) {
                call.closeRelays();
            }
        }
        logger.info("stub server stopped");
    }

    // ---- calls for tests and runs ----

    /** Seeds a user as register would; persontype 0 member, 1 volunteer, 2 doctor. */
    public void addUser(String phone, String password, String name, int personType) throws Exception {
        addUser(phone, password, name, personType, -1, -1);
    }

    public void addUser(String phone, String password, String name, int personType, double lat, double lon) throws Exception {
        synchronized (store) {
            store.addUser(phone, password, name, personType).put("lat", lat).put("lon", lon);
        }
    }

    public void addAed(String name, String address, double lat, double lon) throws Exception {
        synchronized (store) {
            store.aeds.add(new JSONObject().put("name", name).put("address", address).put("lat", lat).put("lon", lon));
        }
    }

    /** A system notice to one user's connections (null: every logged-in one); returns how many got it. */
    public int pushNotice(String username, String text) throws Exception {
        // The app keeps notices in a file split on ";".
        JSONObject p = push("notice").put("data", text.replace(";", "；")).put("time", Store.now());
        synchronized (store) {
            int n = 0;
            for (Conn c : conns) {
                if (c.username != null && (username == null || username.equals(c.username))) {
                    n += c.send(p) ? 1 : 0;
                }
            }
            return n;
        }
    }

    /**
     * Adds a knowledge article ({type, title, author, style, picture}; its page is html) and pushes
     * know_add to every connection; returns its fileid.
     */
    public String addKnowledge(JSONObject item, String html) throws Exception {
        String fileid = "k" + Store.digits(8) + ".html";
        synchronized (store) {
            store.resources.put(fileid, html.getBytes(StandardCharsets.UTF_8));
            store.articles.add(0, new JSONObject(item.toString()).put("fileid", fileid).put("time", Store.now()));
            for (Conn c : conns) {
                c.send(push("know_add"));
            }
        }
        return fileid;
    }

    /** A membership order for a user, as payVIP makes one; returns its out_trade_no. */
    public String createOrder(String username) throws Exception {
        synchronized (store) {
            return newOrder(username).getString("out_trade_no");
        }
    }

    /** For tests only: records the order as paid, as a payment notice would. */
    public boolean markPaid(String orderId) throws Exception {
        synchronized (store) {
            JSONObject o = store.orders.get(orderId);
            if (o == null || o.optBoolean("paid")) {
                return false;
            }
            o.put("paid", true).put("paytime", Store.now());
            logger.info("order " + orderId + " of " + o.getString("username") + " marked paid");
            return true;
        }
    }

    /** Records that a user's gift was shipped under a tracking number, which track then answers. */
    public void shipGift(String username, String tracknum) throws Exception {
        synchronized (store) {
            store.users.get(username).put("tracknum", tracknum);
        }
    }

    /** The last code sms_code/forget_sms issued for a phone (a person reads it in the log). */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.smsCodes.get(phone);
        }
    }

    public void putResource(String key, byte[] data) {
        store.resources.put(key, data);
    }

    public byte[] getResource(String key) {
        return store.resources.get(key);
    }

    public boolean isOnline(String username) {
        for (Conn c : conns) {
            if (username.equals(c.username)) {
                return true;
            }
        }
        return false;
    }

    // ---- the long connection ----

    private class Conn {
        final Socket socket;
        final OutputStream out;
        volatile String username;
        String uuid = "";
        double lat = -1, lon = -1;
        int radius = 500;

        Conn(Socket socket) throws Exception {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized boolean send(JSONObject frame) {
            try {
                out.write((Codec.encode(frame) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (!frame.optString("opt").equals("heartbeat")) {
                    logger.info("-> " + (username == null ? socket.getRemoteSocketAddress() : username) + " "
                            + frame.optString("opt") + (frame.has("error") ? " error " + frame.optString("error") : ""));
                }
                return true;
            } catch (Exception e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!longSocket.isClosed()) {
            try {
                Socket s = longSocket.accept();
                s.setTcpNoDelay(true);
                Conn c = new Conn(s);
                conns.add(c);
                Thread t = new Thread(() -> readLoop(c), "stub-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                if (!longSocket.isClosed()) {
                    logger.warn("accept: " + e);
                }
            }
        }
    }

    private void readLoop(Conn c) {
        logger.info("connected " + c.socket.getRemoteSocketAddress());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JSONObject req;
                try {
                    req = Codec.decode(line);
                } catch (Exception e) {
                    logger.warn("bad frame from " + c.socket.getRemoteSocketAddress() + ": " + e);
                    continue;
                }
                JSONObject reply;
                synchronized (store) {
                    try {
                        reply = handle(c, req);
                    } catch (Exception e) {
                        logger.warn("handling " + req.optString("opt") + ": " + e, e);
                        reply = reply(req).put("error", "服务器内部错误");
                    }
                }
                if (reply != null) {
                    c.send(reply);
                }
            }
        } catch (Exception e) {
            logger.info("connection " + c.socket.getRemoteSocketAddress() + ": " + e);
        } finally {
            conns.remove(c);
            c.close();
            logger.info("disconnected " + (c.username == null ? c.socket.getRemoteSocketAddress() : c.username));
            if (c.username != null && !isOnline(c.username)) {
                synchronized (store) {
                    Call call = callOf(c.username);
                    if (call != null) {
                        try {
                            endCall(call, c.username);
                        } catch (Exception e) {
                            logger.warn("ending call: " + e);
                        }
                    }
                }
            }
        }
    }

    static JSONObject reply(JSONObject req) throws Exception {
        return new JSONObject().put("opt", req.optString("opt")).put("id", req.optString("id"));
    }

    static JSONObject push(String opt) throws Exception {
        return new JSONObject().put("opt", opt).put("id", Store.newId());
    }

    /** Sends a push to every connection of a user; the count of connections reached. */
    private int pushTo(String username, JSONObject frame) {
        int n = 0;
        for (Conn c : conns) {
            if (username.equals(c.username)) {
                n += c.send(frame) ? 1 : 0;
            }
        }
        return n;
    }

    private static JSONObject error(JSONObject r, String text) throws Exception {
        return r.put("error", text);
    }

    /** Answers one request under the store's lock; null when the reply was already sent. */
    private JSONObject handle(Conn c, JSONObject req) throws Exception {
        String opt = req.optString("opt");
        JSONObject r = reply(req);
        String me = c.username;
        if (!opt.equals("heartbeat")) {
            logger.info("<- " + (me == null ? c.socket.getRemoteSocketAddress() : me) + " " + opt);
        }
        if (me == null && !OPEN_OPTS.contains(opt)) {
            return error(r, "请先登录");
        }
        JSONObject u = me == null ? null : store.users.get(me);
        switch (opt) {
            case "heartbeat":
                c.uuid = req.optString("uuid");
                c.lat = req.optDouble("lat", -1);
                c.lon = req.optDouble("lon", -1);
                c.radius = req.optInt("m", c.radius);
                return r;
            case "login":
                return login(c, req, r);
            case "sms_code":
            case "forget_sms": {
                String phone = req.optString("username");
                if (phone.isEmpty() || (opt.equals("forget_sms") && !store.users.containsKey(phone))) {
                    return error(r, phone.isEmpty() ? "手机号不能为空" : "该手机号未注册");
                }
                String code = Store.digits(6);
                store.smsCodes.put(phone, code);
                // No text message is sent in this stub. The code is only written to the log at
                // warn level and kept in smsCodes for forget_change, the visitor login and
                // lastSmsCode.
                logger.warn("SMS code for " + phone + ": " + code);
                return r;
            }
            case "forget_change": {
                String phone = req.optString("username");
                JSONObject target = store.users.get(phone);
                if (target == null) {
                    return error(r, "该手机号未注册");
                }
                if (!req.optString("sms").equals(store.smsCodes.get(phone))) {
                    return error(r, "验证码错误");
                }
                if (req.optString("password").isEmpty()) {
                    return error(r, "密码不能为空");
                }
                store.smsCodes.remove(phone);
                target.put("password", req.getString("password"));
                return r;
            }
            case "repassword": {
                JSONObject target = store.users.get(req.optString("username"));
                if (target == null || !target.optString("password").equals(req.optString("oldpassword"))) {
                    return error(r, "原密码错误");
                }
                if (req.optString("newpassword").isEmpty()) {
                    return error(r, "新密码不能为空");
                }
                target.put("password", req.getString("newpassword"));
                return r.put("ok", "ok");
            }
            case "logout":
                c.username = null;
                return r;
            case "register":
                return register(req, r);
            case "check":
                if (store.users.containsKey(req.optString("name"))) {
                    return error(r, "手机号已被注册！");
                }
                return r.put("ispay", !store.paidOrders(req.optString("name")).isEmpty());
            case "VIPcheck": {
                JSONObject target = store.users.get(req.optString("username"));
                if (target == null) {
                    // No registration to check: neither result nor error ("未获取到用户注册信息").
                    return r;
                }
                return r.put("result", store.vipValid(target));
            }
            case "version":
                return version(r);
            case "wechat_get_access_token":
                // This stub offers no WeChat login, so the token request always gets this error.
                return error(r, "微信登录服务不可用");
            case "log":
            // In this stub call_120 is only logged and answered with an empty reply; nothing else
            // is done with it.
            case "call_120":
                logger.info(opt + ": " + req);
                return r;
            case "payVIP": {
                // The order is made here without asking any payment service. appid, partnerid and
                // sign come from newOrder's fixed values and local MD5, so only the shape of a
                // payment request reaches the app.
                JSONObject o = newOrder(req.optString("username"));
                for (String k : new String[]{"appid", "partnerid", "prepayid", "package", "noncestr", "timestamp",
                        "sign", "time_start", "time_expire", "out_trade_no"}) {
                    r.put(k, o.get(k));
                }
                return r;
            }
            case "buyVIP": {
                JSONObject o = store.orders.get(req.optString("out_trade_no"));
                if (o == null) {
                    for (JSONObject each : store.orders.values()) {
                        if (each.optString("username").equals(req.optString("username"))) {
                            o = each;
                        }
                    }
                }
                if (o == null || !o.optBoolean("paid")) {
                    return error(r, "2");
                }
                String close = store.closetime(o.getString("username"));
                return close == null ? r : r.put("closetime", close);
            }
            case "person":
                return person(c, r);
            case "call_sos":
                return callSos(c, req, r);
            case "result_sos":
                return resultSos(me, req, r);
            case "cancel_sos":
                return cancelSos(me, req, r);
            case "arrive":
                return arrive(me, req, r);
            case "AED_add": {
                if (req.optString("name").isEmpty() || Double.isNaN(req.optDouble("lat")) || Double.isNaN(req.optDouble("lon"))) {
                    return error(r, "急救箱信息不完整");
                }
                JSONObject aed = new JSONObject();
                for (String k : new String[]{"name", "address", "place", "landmark", "user", "username", "lat", "lon", "image"}) {
                    aed.put(k, req.opt(k));
                }
                store.aeds.add(aed.put("applicant", me).put("time", Store.now()));
                return r;
            }
            case "chat":
                return chat(me, req, r);
            case "chat_list":
                return chatList(me, r);
            case "message":
                return message(me, req, r);
            case "message_ack": {
                Set<String> to = store.unacked.get(req.optString("id"));
                if (to != null) {
                    to.remove(me);
                }
                return r;
            }
            case "remark":
                store.remarks.computeIfAbsent(me, k -> new HashMap<>()).put(req.optString("reusername"), req.optString("remark"));
                return r;
            case "friend_list": {
                JSONArray content = new JSONArray().put(userEntry(me, me));
                for (String f : Store.set(store.friends, me)) {
                    content.put(userEntry(me, f));
                }
                return r.put("content", content);
            }
            case "delete": {
                String other = req.optString("data");
                if (!Store.set(store.friends, me).remove(other)) {
                    return error(r, "对方不是您的好友");
                }
                Store.set(store.friends, other).remove(me);
                return r;
            }
            case "applylist": {
                JSONArray data = new JSONArray();
                for (JSONObject a : store.applies) {
                    if (a.getString("to").equals(me)) {
                        JSONObject from = store.users.get(a.getString("from"));
                        data.put(new JSONObject().put("username", a.getString("from"))
                                .put("type", String.valueOf(from == null ? 3 : from.optInt("persontype")))
                                .put("user", from == null ? "" : from.optString("user"))
                                .put("isFriend", Store.set(store.friends, me).contains(a.getString("from"))));
                    }
                }
                return r.put("data", data);
            }
            case "agree":
                return agree(me, req, r);
            case OPT_SEARCH_FRIEND: {
                JSONArray content = new JSONArray();
                String phone = req.optString("data", req.optString("phone")).trim();
                if (store.users.containsKey(phone)) {
                    JSONObject e = userEntry(me, phone);
                    e.remove("remark");
                    content.put(e);
                }
                return r.put("content", content);
            }
            case OPT_APPLY_FRIEND:
                return applyFriend(me, req, r);
            case "basic":
                return r.put("data", new JSONArray(store.categories));
            case "knowledge":
                return knowledge(req, r);
            case "personal_apply":
                return personalOf(me, u, r);
            case "personal":
            case "health": {
                JSONObject rec = new JSONObject();
                String[] keys = opt.equals("personal")
                        ? new String[]{"name", "sex", "id_card", "disabled", "disabled_level", "age", "address", "detail_address",
                                "emergency_user", "emergency_tel"}
                        : new String[]{"height", "weight", "blood", "drugs", "chronic", "allergy", "other"};
                for (String k : keys) {
                    rec.put(k, req.opt(k) == null ? "" : req.get(k));
                }
                if (u == null) {
                    return error(r, "用户不存在");
                }
                u.put(opt, rec);
                return r;
            }
            case "health_apply": {
                JSONObject h = u == null ? null : u.optJSONObject("health");
                for (String k : new String[]{"height", "weight", "blood", "drugs", "chronic", "allergy", "other"}) {
                    r.put(k, h == null ? "" : h.opt(k));
                }
                return r;
            }
            case "invitelist":
                return inviteList(me, u, r);
            case "withdraw":
                return withdraw(me, u, req, r);
            case "his_withdraw": {
                List<JSONObject> list = store.withdrawals(me);
                JSONArray data = new JSONArray();
                int off = Math.max(0, req.optInt("offset")), lim = req.optInt("limit", 10);
                for (int i = off; i < list.size() && i < off + lim; i++) {
                    data.put(list.get(i));
                }
                return r.put("data", data);
            }
            case "bills": {
                JSONArray data = new JSONArray();
                for (JSONObject o : store.paidOrders(me)) {
                    data.put(new JSONObject().put("out_trade_no", o.get("out_trade_no")).put("price", o.get("price"))
                            .put("time", o.get("paytime")).put("product", o.get("product")));
                }
                return r.put("data", data);
            }
            case "track":
                if (u == null) {
                    return error(r, "用户不存在");
                }
                for (String k : new String[]{"tracknum", "shipname", "shipaddress"}) {
                    if (u.optString(k).length() > 0) {
                        r.put(k, u.getString(k));
                    }
                }
                return r;
            case "bindBracelet": {
                String id = req.optString("braceletid");
                if (id.isEmpty() || u == null) {
                    return error(r, "手环编号不能为空");
                }
                for (JSONObject other : store.users.values()) {
                    if (other != u && id.equals(other.optString("braceletid"))) {
                        return error(r, "该手环已被其他用户绑定");
                    }
                }
                u.put("braceletid", id);
                return r.put("braceletid", id);
            }
            case "header": {
                byte[] b = store.resources.get(ShortPort.avatarKey(me));
                if (b == null) {
                    return error(r, "未上传头像");
                }
                int part = 20000, sum = Math.max(1, (b.length + part - 1) / part);
                for (int i = 0; i < sum; i++) {
                    byte[] slice = java.util.Arrays.copyOfRange(b, i * part, Math.min(b.length, (i + 1) * part));
                    c.send(reply(req).put("username", me).put("count", i + 1).put("sum", sum)
                            .put("data", Base64.getEncoder().encodeToString(slice)));
                }
                return null;
            }
            case "call_audio":
            case "call_video":
                return call(me, req, r, opt.endsWith("video"));
            case "request_audio":
            case "request_video":
                return answer(me, req, r, opt.endsWith("video"));
            default:
                return error(r, "未知请求：" + opt);
        }
    }

    // ---- account ----

    private JSONObject login(Conn c, JSONObject req, JSONObject r) throws Exception {
        String phone = req.optString("username");
        JSONObject u = store.users.get(phone);
        boolean sms = req.optString("password").isEmpty() && req.has("sms_code");
        if (sms) {
            // A visitor login: any phone that was sent a code. The code stays valid for the
            // replays of this login on every reconnect.
            if (phone.isEmpty() || !req.optString("sms_code").equals(store.smsCodes.get(phone))) {
                return error(r, "验证码错误");
            }
        } else if (u == null) {
            return error(r, "用户不存在");
        } else if (!u.optString("password").equals(req.optString("password"))) {
            return error(r, "密码错误");
        }
        c.username = phone;
        r.put("user", u == null ? phone : u.optString("user"));
        r.put("persontype", u == null ? 3 : u.optInt("persontype"));
        // A new random token is made on each login, but in this stub no later request is checked
        // against it. The only gate is whether the connection has a username.
        r.put("token", Store.newId());
        if (u != null) {
            r.put("invitecode", u.optString("invitecode"));
            String close = store.closetime(phone);
            if (close != null) {
                r.put("closetime", close);
            }
            if (u.has("braceletid")) {
                r.put("braceletid", u.getString("braceletid"));
            }
            double[] p = position(phone);
            if (p[0] >= 0 && p[1] >= 0) {
                r.put("lat", p[0]).put("lon", p[1]);
            }
        }
        if (!sms) {
            // NetServ keeps the stored password on a replayed login only when this key is there.
            r.put("password", "");
        }
        c.send(r);
        // Messages not yet acknowledged follow the login reply.
        for (Map.Entry<String, Set<String>> e : store.unacked.entrySet()) {
            if (e.getValue().contains(phone)) {
                c.send(store.messages.get(e.getKey()));
            }
        }
        return null;
    }

    private JSONObject register(JSONObject req, JSONObject r) throws Exception {
        String phone = req.optString("username").trim();
        int type = List.of("common", "volunteer", "docter").indexOf(req.optString("type"));
        if (phone.isEmpty() || req.optString("password").isEmpty() || req.optString("user").isEmpty()) {
            return error(r, "注册信息不完整");
        }
        if (store.users.containsKey(phone)) {
            return error(r, "手机号已被注册！");
        }
        if (type < 0) {
            return error(r, "用户类型错误");
        }
        JSONObject u = store.addUser(phone, req.getString("password"), req.getString("user"), type);
        for (String k : new String[]{"idnum", "invitePerson", "lat", "lon", "address", "shipname", "shiptele", "shipaddress",
                "picture_work", "openid"}) {
            if (req.has(k)) {
                u.put(k, req.get(k));
            }
        }
        logger.info("registered " + phone + " as " + req.optString("type") + ", invite code " + u.getString("invitecode"));
        return r;
    }

    private JSONObject version(JSONObject r) throws Exception {
        r.put("version", version).put("log", Base64.getEncoder().encodeToString(versionLog.getBytes(StandardCharsets.UTF_8)));
        File f = new File(apk);
        if (!apk.isEmpty() && f.isFile()) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(java.nio.file.Files.readAllBytes(f.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(String.format("%02x", b));
            }
            return r.put("filename", f.getName()).put("filesize", f.length()).put("md5", hex.toString());
        }
        return r.put("filename", "").put("filesize", 0).put("md5", "");
    }

    private JSONObject newOrder(String username) throws Exception {
        long now = System.currentTimeMillis();
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        // appid and partnerid are fixed values and prepayid is a random id in this stub. The order
        // stays unpaid until markPaid is called, because no payment notice is received anywhere in
        // this code.
        JSONObject o = new JSONObject()
                .put("out_trade_no", f.format(now) + Store.digits(6))
                .put("username", username)
                .put("price", vipPrice)
                .put("product", "会员年费")
                .put("time", Store.now())
                .put("paid", false)
                .put("appid", "YOUR_WECHAT_APP_ID")
                .put("partnerid", "stub-partner")
                .put("prepayid", "wx" + Store.newId())
                .put("package", "Sign=WXPay")
                .put("noncestr", Store.newId())
                .put("timestamp", now / 1000)
                .put("time_start", f.format(now))
                .put("time_expire", f.format(now + orderMinutes * 60 * 1000L));
        // The sign is the uppercase hex MD5 of these six fields joined in this order, with no
        // merchant key added. It has the form of a payment signature but is checked by nothing in
        // this stub.
        String text = "appid=" + o.get("appid") + "&noncestr=" + o.get("noncestr") + "&package=" + o.get("package")
                + "&partnerid=" + o.get("partnerid") + "&prepayid=" + o.get("prepayid") + "&timestamp=" + o.get("timestamp");
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format("%02X", b));
        }
        o.put("sign", sign.toString());
        store.orders.put(o.getString("out_trade_no"), o);
        logger.info("order " + o.getString("out_trade_no") + " for " + username + " (unpaid)");
        return o;
    }

    // ---- positions and SOS ----

    /** A user's last fix from a connection's heartbeat, else the registered position. */
    private double[] position(String username) {
        for (Conn c : conns) {
            if (username.equals(c.username) && c.lat >= 0 && c.lon >= 0) {
                return new double[]{c.lat, c.lon};
            }
        }
        JSONObject u = store.users.get(username);
        return u == null ? new double[]{-1, -1} : new double[]{u.optDouble("lat", -1), u.optDouble("lon", -1)};
    }

    private static double metres(double[] a, double[] b) {
        double r1 = Math.toRadians(a[0]), r2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((r2 - r1) / 2), 2)
                + Math.cos(r1) * Math.cos(r2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static boolean near(double[] p, double[] centre, int radius) {
        return p[0] >= 0 && p[1] >= 0 && centre[0] >= 0 && centre[1] >= 0 && metres(p, centre) <= radius;
    }

    /** Online users of a persontype within the radius of a centre, as {user, username, lat, lon}. */
    private JSONArray helpers(String me, int type, double[] centre, int radius) throws Exception {
        JSONArray list = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        for (Conn c : conns) {
            JSONObject u = c.username == null ? null : store.users.get(c.username);
            if (u != null && !c.username.equals(me) && u.optInt("persontype") == type && seen.add(c.username)) {
                double[] p = position(c.username);
                if (near(p, centre, radius)) {
                    list.put(new JSONObject().put("user", u.optString("user")).put("username", c.username).put("lat", p[0]).put("lon", p[1]));
                }
            }
        }
        return list;
    }

    private double[] centre(Conn c) {
        return c.lat >= 0 && c.lon >= 0 ? new double[]{c.lat, c.lon} : position(c.username);
    }

    private JSONObject person(Conn c, JSONObject r) throws Exception {
        double[] centre = centre(c);
        int doc = 0, vol = 0;
        for (JSONObject u : store.users.values()) {
            if (near(position(u.getString("username")), centre, c.radius)) {
                doc += u.optInt("persontype") == 2 ? 1 : 0;
                vol += u.optInt("persontype") == 1 ? 1 : 0;
            }
        }
        JSONArray fs = new JSONArray();
        for (JSONObject aed : store.aeds) {
            if (near(new double[]{aed.optDouble("lat", -1), aed.optDouble("lon", -1)}, centre, c.radius)) {
                fs.put(new JSONObject().put("name", aed.optString("name")).put("lat", aed.getDouble("lat"))
                        .put("lon", aed.getDouble("lon")).put("address", aed.optString("address")));
            }
        }
        // The reply keeps opt "person", so NetServ treats it as the person push it waits for.
        return r.put("num_doc_register", doc).put("num_vol_register", vol)
                .put("data_doc", helpers(c.username, 2, centre, c.radius)).put("data_vol", helpers(c.username, 1, centre, c.radius))
                .put("data_fs", fs);
    }

    private JSONObject callSos(Conn c, JSONObject req, JSONObject r) throws Exception {
        String me = c.username;
        for (JSONObject s : store.sos.values()) {
            if (s.getString("owner").equals(me) && s.getBoolean("open")) {
                return error(r, "您已发出求救信号，请先取消").put("sos_id", s.getString("sos_id"));
            }
        }
        double lat = req.optDouble("lat", -1), lon = req.optDouble("lon", -1);
        double[] at = lat >= 0 && lon >= 0 ? new double[]{lat, lon} : centre(c);
        JSONObject s = new JSONObject().put("sos_id", Store.newId()).put("owner", me).put("lat", at[0]).put("lon", at[1])
                .put("address", req.optString("address")).put("time", req.optString("time", Store.now())).put("open", true)
                .put("recipients", new JSONArray()).put("accepted", new JSONArray()).put("refused", new JSONArray());
        store.sos.put(s.getString("sos_id"), s);
        JSONObject owner = store.users.get(me);
        JSONObject p = push("request_sos").put("latitude", at[0]).put("longitude", at[1]).put("sos_id", s.get("sos_id"))
                .put("username", me).put("user", owner == null ? me : owner.optString("user")).put("time", s.get("time"));
        if (!s.getString("address").isEmpty()) {
            p.put("address", s.get("address"));
        }
        JSONObject personal = owner == null ? null : owner.optJSONObject("personal");
        JSONObject health = owner == null ? null : owner.optJSONObject("health");
        if (personal != null) {
            putIfText(p, "age", personal.optString("age"));
            putIfText(p, "disabled", personal.optBoolean("disabled")
                    ? ("是 " + personal.optString("disabled_level")).trim() : "否");
        }
        if (health != null) {
            for (String k : new String[]{"other", "allergy", "chronic", "blood", "weight", "height"}) {
                putIfText(p, k, health.optString(k));
            }
            // The health form sends "drugs"; the SOS window reads "drug".
            putIfText(p, "drug", health.optString("drugs"));
        }
        for (int type = 2; type >= 1; type--) {
            JSONArray list = helpers(me, type, centre(c), c.radius);
            for (int i = 0; i < list.length(); i++) {
                String helper = list.getJSONObject(i).getString("username");
                s.getJSONArray("recipients").put(helper);
                pushTo(helper, p);
            }
        }
        logger.info("SOS " + s.get("sos_id") + " of " + me + " sent to " + s.getJSONArray("recipients"));
        return r.put("sos_id", s.get("sos_id")).put("count", s.getJSONArray("recipients").length());
    }

    private static void putIfText(JSONObject p, String key, String value) throws Exception {
        if (value != null && !value.isEmpty()) {
            p.put(key, value);
        }
    }

    private static boolean inArray(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) {
            if (value.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static void removeFromArray(JSONArray a, String value) {
        for (int i = a.length() - 1; i >= 0; i--) {
            if (value.equals(a.optString(i))) {
                a.remove(i);
            }
        }
    }

    private JSONObject resultSos(String me, JSONObject req, JSONObject r) throws Exception {
        JSONObject s = store.sos.get(req.optString("sos_id"));
        boolean accept = req.optBoolean("result");
        if (s == null || !s.getBoolean("open") || !inArray(s.getJSONArray("recipients"), me)) {
            // An accepting helper gets the error form of result_sos, which clears the marker.
            return accept ? error(r, "该求救信号已结束").put("sos_id", req.optString("sos_id"))
                    : reply(req).put("opt", "result_sos_ack");
        }
        s.getJSONArray(accept ? "accepted" : "refused").put(me);
        pushTo(s.getString("owner"), push("result_sos").put("tel", me).put("result", accept).put("sos_id", s.get("sos_id")));
        // Accepting: this reply, with sos_id and no tel, is the push that puts the helper in the
        // helping state. A refusal gets an opt that is filed as a plain reply.
        return accept ? r.put("sos_id", s.get("sos_id")) : reply(req).put("opt", "result_sos_ack");
    }

    private JSONObject cancelSos(String me, JSONObject req, JSONObject r) throws Exception {
        JSONObject s = store.sos.get(req.optString("sos_id"));
        if (s == null) {
            return error(r, "求救信息不存在");
        }
        JSONObject p = push("cancel_sos").put("sos_id", s.get("sos_id"));
        if (s.getString("owner").equals(me)) {
            if (s.getBoolean("open")) {
                s.put("open", false);
                JSONArray to = s.getJSONArray("recipients");
                for (int i = 0; i < to.length(); i++) {
                    if (!inArray(s.getJSONArray("refused"), to.getString(i))) {
                        pushTo(to.getString(i), p);
                    }
                }
            }
            return r;
        }
        if (!inArray(s.getJSONArray("recipients"), me)) {
            return error(r, "无权取消该求救");
        }
        if (inArray(s.getJSONArray("accepted"), me)) {
            removeFromArray(s.getJSONArray("accepted"), me);
            pushTo(s.getString("owner"), p);
        }
        s.getJSONArray("refused").put(me);
        return r;
    }

    private JSONObject arrive(String me, JSONObject req, JSONObject r) throws Exception {
        JSONObject s = store.sos.get(req.optString("sos_id"));
        // The request is fire-and-forget: this reply keeps sos_id, so the sender's own screen takes
        // it as the arrive push and closes the SOS there too.
        r.put("sos_id", req.optString("sos_id"));
        if (s == null || !(s.getString("owner").equals(me) || inArray(s.getJSONArray("recipients"), me))) {
            return error(r, "求救信息不存在");
        }
        s.put("open", false);
        JSONObject p = push("arrive").put("sos_id", s.get("sos_id"));
        if (s.getString("owner").equals(me)) {
            JSONArray helpers = s.getJSONArray("accepted");
            for (int i = 0; i < helpers.length(); i++) {
                pushTo(helpers.getString(i), p);
            }
        } else {
            pushTo(s.getString("owner"), p);
        }
        return r;
    }

    // ---- chat and friends ----

    /** A user as the friend and chat lists show one, seen by viewer. */
    private JSONObject userEntry(String viewer, String username) throws Exception {
        JSONObject u = store.users.get(username);
        String avatar = ShortPort.avatarKey(username);
        return new JSONObject().put("name", u == null ? username : u.optString("user")).put("username", username)
                .put("persontype", String.valueOf(u == null ? 3 : u.optInt("persontype")))
                .put("picture", store.resources.containsKey(avatar) ? url(avatar) : "")
                .put("remark", store.remark(viewer, username));
    }

    String url(String key) {
        return "http://" + host + ":" + getHttpPort() + "/res/" + key;
    }

    private JSONObject chat(String me, JSONObject req, JSONObject r) throws Exception {
        JSONArray names = req.optJSONArray("username");
        Set<String> members = new LinkedHashSet<>();
        for (int i = 0; names != null && i < names.length(); i++) {
            members.add(names.getString(i));
        }
        members.add(me);
        if (members.size() < 2) {
            return error(r, "聊天成员不足");
        }
        for (String m : members) {
            if (!store.users.containsKey(m) && !isOnline(m)) {
                return error(r, "用户不存在：" + m);
            }
        }
        for (JSONObject room : store.rooms.values()) {
            Set<String> have = new LinkedHashSet<>();
            JSONArray a = room.getJSONArray("members");
            for (int i = 0; i < a.length(); i++) {
                have.add(a.getString(i));
            }
            if (have.equals(members)) {
                return r.put("chatid", room.getString("chatid"));
            }
        }
        JSONObject room = new JSONObject().put("chatid", Store.newId()).put("type", req.optInt("type", 1))
                .put("members", new JSONArray(members)).put("creator", req.optString("creator", me));
        store.rooms.put(room.getString("chatid"), room);
        return r.put("chatid", room.getString("chatid"));
    }

    private JSONObject chatList(String me, JSONObject r) throws Exception {
        JSONArray content = new JSONArray();
        for (JSONObject room : store.rooms.values()) {
            JSONArray a = room.getJSONArray("members");
            if (!inArray(a, me)) {
                continue;
            }
            for (int i = 0; i < a.length(); i++) {
                if (!a.getString(i).equals(me)) {
                    String peer = a.getString(i);
                    JSONObject e = userEntry(me, peer);
                    JSONObject member = new JSONObject().put("username", peer).put("user", e.get("name"))
                            .put("status", Integer.parseInt(e.getString("persontype"))).put("remark", e.get("remark"))
                            .put("online", isOnline(peer) ? 1 : 0);
                    // SOS rooms (type 4) are listed as single chats, the types the chat list shows.
                    int type = room.getInt("type") == 4 ? 1 : room.getInt("type");
                    content.put(new JSONObject().put("chatid", room.get("chatid")).put("type", type).put("member", member));
                    break;
                }
            }
        }
        return r.put("content", content);
    }

    private JSONObject message(String me, JSONObject req, JSONObject r) throws Exception {
        JSONObject room = store.rooms.get(req.optString("chatid"));
        if (room == null || !inArray(room.getJSONArray("members"), me)) {
            return error(r, "聊天室不存在");
        }
        String id = req.optString("id");
        if (store.messages.containsKey(id)) {
            return r;
        }
        JSONObject p = new JSONObject().put("opt", "message").put("id", id).put("chatid", room.get("chatid"))
                .put("type", req.optInt("type", 1)).put("content", req.optString("content")).put("sender", me)
                .put("time", Store.now());
        store.messages.put(id, p);
        Set<String> to = new LinkedHashSet<>();
        JSONArray a = room.getJSONArray("members");
        for (int i = 0; i < a.length(); i++) {
            if (!a.getString(i).equals(me)) {
                to.add(a.getString(i));
                pushTo(a.getString(i), p);
            }
        }
        store.unacked.put(id, to);
        // No chatid here, or NetServ would take the reply for a message push.
        return r;
    }

    private JSONObject agree(String me, JSONObject req, JSONObject r) throws Exception {
        String from = req.optString("reusername");
        int status = req.optInt("status");
        JSONObject found = null;
        for (JSONObject a : store.applies) {
            if (a.getString("from").equals(from) && a.getString("to").equals(me)) {
                found = a;
            }
        }
        if (found == null) {
            return error(r, "没有该好友申请");
        }
        if (status != 1 && status != 2) {
            return error(r, "请选择同意或拒绝");
        }
        store.applies.remove(found);
        if (status == 1) {
            Store.set(store.friends, me).add(from);
            Store.set(store.friends, from).add(me);
        }
        return r;
    }

    private JSONObject applyFriend(String me, JSONObject req, JSONObject r) throws Exception {
        String to = req.optString("data", req.optString("reusername")).trim();
        if (!store.users.containsKey(to)) {
            return error(r, "该用户不存在");
        }
        if (to.equals(me)) {
            return error(r, "不能添加自己为好友");
        }
        if (Store.set(store.friends, me).contains(to)) {
            return error(r, "对方已是您的好友");
        }
        for (JSONObject a : store.applies) {
            if (a.getString("from").equals(me) && a.getString("to").equals(to)) {
                return r;
            }
        }
        store.applies.add(new JSONObject().put("from", me).put("to", to).put("time", Store.now()));
        JSONObject u = store.users.get(me);
        pushTo(to, push("notice_apply").put("name", u == null ? me : u.optString("user")).put("username", me));
        return r;
    }

    // ---- knowledge and me ----

    private JSONObject knowledge(JSONObject req, JSONObject r) throws Exception {
        String type = req.optString("type");
        int off = Math.max(0, req.optInt("offset")), lim = req.optInt("limit", 15), seen = 0;
        JSONArray data = new JSONArray();
        for (JSONObject a : store.articles) {
            if (!type.isEmpty() && !type.equals(a.optString("type"))) {
                continue;
            }
            if (seen++ >= off && data.length() < lim) {
                JSONObject item = new JSONObject(a.toString());
                String pic = item.optString("picture");
                if (!pic.isEmpty() && !pic.startsWith("http")) {
                    item.put("picture", url(pic));
                }
                data.put(item);
            }
        }
        return r.put("data", data);
    }

    private JSONObject personalOf(String me, JSONObject u, JSONObject r) throws Exception {
        JSONObject p = u == null ? null : u.optJSONObject("personal");
        r.put("username", me);
        r.put("name", p != null ? p.opt("name") : u == null ? "" : u.optString("user"));
        r.put("id_card", p != null ? p.opt("id_card") : u == null ? "" : u.optString("idnum"));
        r.put("address", p != null ? p.opt("address") : u == null ? "" : u.optString("address"));
        r.put("disabled", p != null && p.optBoolean("disabled"));
        for (String k : new String[]{"sex", "disabled_level", "age", "detail_address", "emergency_user", "emergency_tel"}) {
            r.put(k, p == null ? "" : p.optString(k));
        }
        return r;
    }

    /** Earned from invitees' paid orders, minus what was applied for or paid out: {amount, apply, pay}. */
    private int[] money(JSONObject u) {
        int earned = 0, apply = 0, pay = 0;
        for (JSONObject i : store.invitees(u)) {
            earned += inviteReward * store.paidOrders(i.optString("username")).size();
        }
        for (JSONObject w : store.withdrawals(u.optString("username"))) {
            if (w.optInt("status") == 2) {
                pay += w.optInt("withdraw");
            } else if (w.optInt("status") != 3) {
                apply += w.optInt("withdraw");
            }
        }
        return new int[]{earned - apply - pay, apply, pay};
    }

    private JSONObject inviteList(String me, JSONObject u, JSONObject r) throws Exception {
        if (u == null) {
            return error(r, "用户不存在");
        }
        int[] m = money(u);
        return r.put("content", store.invitees(u).size()).put("amount", String.valueOf(m[0]))
                .put("apply", String.valueOf(m[1])).put("pay", String.valueOf(m[2]));
    }

    private JSONObject withdraw(String me, JSONObject u, JSONObject req, JSONObject r) throws Exception {
        if (u == null) {
            return error(r, "用户不存在");
        }
        int amount = req.optInt("withdraw"), balance = money(u)[0];
        if (amount <= 0 || amount > balance) {
            return error(r, "可提现余额不足，当前余额" + balance + "元");
        }
        // The request is only recorded, with status "0". Nothing in this stub moves it to status 2
        // (paid) or 3, which money treats as paid out and as not counted.
        JSONObject w = new JSONObject().put("username", me).put("withdraw", String.valueOf(amount)).put("time", Store.now())
                .put("paytime", "").put("status", "0");
        for (String k : new String[]{"collection_name", "collection_account", "remark"}) {
            w.put(k, req.optString(k));
        }
        store.withdrawals.add(w.put("collection_type", String.valueOf(req.optInt("collection_type"))));
        return r.put("diff", balance - amount);
    }

    // ---- voice and video calls ----

    private static class Call {
        final String id = Store.newId();
        final boolean video;
        final String caller;
        final Set<String> callees = new LinkedHashSet<>();
        String callee;
        int chatId;
        UdpRelay videoRelay, audioRelay;

        Call(String caller, boolean video) {
            this.caller = caller;
            this.video = video;
        }

        void closeRelays() {
            if (videoRelay != null) {
                videoRelay.close();
            }
            if (audioRelay != null) {
                audioRelay.close();
            }
        }
    }

    private Call callOf(String username) {
        for (Call call : calls.values()) {
            if (call.caller.equals(username) || call.callees.contains(username)) {
                return call;
            }
        }
        return null;
    }

    private JSONObject call(String me, JSONObject req, JSONObject r, boolean video) throws Exception {
        int state = req.optInt("state");
        if (state == 3) {
            Call call = callOf(me);
            if (call != null) {
                endCall(call, me);
            }
            return r;
        }
        if (state != 1) {
            return error(r, "通话状态错误");
        }
        if (callOf(me) != null) {
            return error(r, "您正在通话中");
        }
        Call call = new Call(me, video);
        JSONArray ids = req.optJSONArray("request_id");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String name = ids.get(i) instanceof JSONObject ? ids.getJSONObject(i).optString("username") : ids.optString(i);
            if (!name.equals(me) && isOnline(name) && callOf(name) == null) {
                call.callees.add(name);
            }
        }
        if (call.callees.isEmpty()) {
            return error(r, "对方不在线或正在通话中");
        }
        calls.put(call.id, call);
        JSONObject p = new JSONObject().put("opt", video ? "request_video" : "request_audio").put("id", call.id)
                .put("state", 1).put("request_id", me);
        for (String callee : call.callees) {
            pushTo(callee, p);
        }
        return r;
    }

    private JSONObject answer(String me, JSONObject req, JSONObject r, boolean video) throws Exception {
        if (req.optInt("state") == 3) {
            Call call = callOf(me);
            if (call != null) {
                endCall(call, me);
            }
            return r;
        }
        Call call = calls.get(req.optString("id"));
        if (call == null || !call.callees.contains(me) || call.callee != null) {
            return error(r, "通话已结束");
        }
        String calling = video ? "call_video" : "call_audio", called = video ? "request_video" : "request_audio";
        if (!req.has("ok")) {
            call.callees.remove(me);
            if (call.callees.isEmpty()) {
                calls.remove(call.id);
                pushTo(call.caller, push(calling).put("state", 3));
            }
            return r;
        }
        call.callee = me;
        for (String other : call.callees) {
            if (!other.equals(me)) {
                pushTo(other, push(called).put("state", 3));
            }
        }
        call.callees.retainAll(Set.of(me));
        JSONObject toCaller = push(calling).put("state", 2), toCallee = push(called).put("state", 2);
        if (video) {
            call.videoRelay = new UdpRelay(0);
            call.audioRelay = new UdpRelay(0);
            call.videoRelay.open(-1);
            call.audioRelay.open(-1);
            for (JSONObject p : new JSONObject[]{toCaller, toCallee}) {
                p.put("udp_video", call.videoRelay.getPort()).put("udp_audio", call.audioRelay.getPort());
            }
        } else {
            call.chatId = chatIds.incrementAndGet();
            udp.open(call.chatId);
            for (JSONObject p : new JSONObject[]{toCaller, toCallee}) {
                p.put("udp_ip", host).put("udp_port", udp.getPort()).put("chat_id", call.chatId);
            }
            toCaller.put("person_id", 1);
            toCallee.put("person_id", 2);
        }
        pushTo(call.caller, toCaller);
        pushTo(me, toCallee);
        return r;
    }

    /** Ends a call for everyone: state 3 to the other side, the relay closed. */
    private void endCall(Call call, String by) throws Exception {
        calls.remove(call.id);
        String calling = call.video ? "call_video" : "call_audio", called = call.video ? "request_video" : "request_audio";
        if (!by.equals(call.caller)) {
            pushTo(call.caller, push(calling).put("state", 3));
        }
        for (String callee : call.callees) {
            if (!callee.equals(by)) {
                pushTo(callee, push(called).put("state", 3));
            }
        }
        if (call.chatId > 0) {
            udp.close(call.chatId);
        }
        call.closeRelays();
        logger.info("call " + call.id + " of " + call.caller + " ended by " + by);
    }

    // ---- main ----

    /**
     * Usage: StubServer longPort shortPort [udpPort [httpPort]]. Then reads commands from stdin:
     * "notice <username|*> <text>", "know_add <type> <title>", "users", "quit".
     */
    public static void main(String[] args) throws Exception {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        if (args.length < 2) {
            System.err.println("usage: StubServer longPort shortPort [udpPort [httpPort]]");
            System.exit(2);
        }
        StubServer s = new StubServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 0, args.length > 3 ? Integer.parseInt(args[3]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                if (w[0].equals("notice") && w.length == 3) {
                    System.out.println("notice reached " + s.pushNotice(w[1].equals("*") ? null : w[1], w[2]) + " connection(s)");
                } else if (w[0].equals("know_add") && w.length == 3) {
                    JSONObject item = new JSONObject().put("type", w[1]).put("title", w[2]).put("author", "平台").put("style", "0");
                    System.out.println("added " + s.addKnowledge(item, "<html><body><h2>" + w[2] + "</h2></body></html>"));
                } else if (w[0].equals("users")) {
                    synchronized (s.store) {
                        for (JSONObject u : s.store.users.values()) {
                            System.out.println(u.optString("username") + " " + u.optString("user") + " type "
                                    + u.optInt("persontype") + (s.isOnline(u.optString("username")) ? " online" : ""));
                        }
                    }
                } else if (w[0].equals("quit")) {
                    break;
                } else if (!w[0].isEmpty()) {
                    System.out.println("commands: notice <username|*> <text> | know_add <type> <title> | users | quit");
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        if (line == null) {
            // No console (started in the background): keep serving.
            Thread.currentThread().join();
        }
        System.exit(0);
    }
}
